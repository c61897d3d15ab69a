// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a SIP account, its id URI. No
// registrar is configured, so there is no REGISTER.
package org.pjsip.pjsua2;

public class Account {
	AccountConfig config;

	/**
	 * Only keeps cfg; no account is added to a native endpoint.
	 */
	public void create(AccountConfig cfg) throws Exception {
		config = cfg;
	}

	public AccountInfo getInfo() throws Exception {
		AccountInfo info = new AccountInfo();
		info.id = config.getIdUri();
		return info;
	}
}
