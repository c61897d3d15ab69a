// Stand-in for PJSIP's pjsua2 Java binding (native, not served): an account's settings.
package org.pjsip.pjsua2;

public class AccountConfig {
	/**
	 * Null until set, where pjsua2 gives an empty string.
	 */
	private String idUri;

	public String getIdUri() {
		return idUri;
	}

	public void setIdUri(String idUri) {
		this.idUri = idUri;
	}

	private final AccountCallConfig callConfig = new AccountCallConfig();
	private final AccountNatConfig natConfig = new AccountNatConfig();

	public AccountCallConfig getCallConfig() {
		return callConfig;
	}

	public AccountNatConfig getNatConfig() {
		return natConfig;
	}
}
