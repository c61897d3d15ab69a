// Stand-in for PJSIP's pjsua2 Java binding (native, not served): one SIP header to send.
package org.pjsip.pjsua2;

public class SipHeader {
	private String hName;
	private String hValue;

	public String getHName() {
		return hName;
	}

	public void setHName(String hName) {
		this.hName = hName;
	}

	public String getHValue() {
		return hValue;
	}

	public void setHValue(String hValue) {
		this.hValue = hValue;
	}
}
