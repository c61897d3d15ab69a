// Stand-in for PJSIP's pjsua2 Java binding (native, not served): an SDP body.
package org.pjsip.pjsua2;

public class SdpSession {
	Object pjSdpSession;

	public Object getPjSdpSession() {
		return pjSdpSession;
	}
}
