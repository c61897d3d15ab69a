// Stand-in for PJSIP's pjsua2 Java binding (native, not served): what to add to an outgoing request.
package org.pjsip.pjsua2;

public class SipTxOption {
	private SipHeaderVector headers = new SipHeaderVector();

	public SipHeaderVector getHeaders() {
		return headers;
	}

	public void setHeaders(SipHeaderVector headers) {
		this.headers = headers;
	}
}
