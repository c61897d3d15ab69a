// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a SIP status code.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
	PJSIP_SC_OK(200);

	private final int value;

	pjsip_status_code(int value) {
		this.value = value;
	}

	public final int swigValue() {
		return value;
	}
}
