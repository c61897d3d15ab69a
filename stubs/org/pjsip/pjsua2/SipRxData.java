// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a received SIP message, described on one line.
package org.pjsip.pjsua2;

public class SipRxData {
	String info;

	public String getInfo() {
		return info;
	}
}
