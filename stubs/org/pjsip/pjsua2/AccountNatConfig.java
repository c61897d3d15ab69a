// Stand-in for PJSIP's pjsua2 Java binding (native, not served): an account's NAT settings.
package org.pjsip.pjsua2;

public class AccountNatConfig {
	private boolean iceEnabled;

	public boolean getIceEnabled() {
		return iceEnabled;
	}

	public void setIceEnabled(boolean iceEnabled) {
		this.iceEnabled = iceEnabled;
	}
}
