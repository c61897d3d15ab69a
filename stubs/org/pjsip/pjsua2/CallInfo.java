// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a call's state and media.
package org.pjsip.pjsua2;

public class CallInfo {
	pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
	CallMediaInfoVector media = new CallMediaInfoVector();
	TimeVal connectDuration = new TimeVal();

	public pjsip_inv_state getState() {
		return state;
	}

	public CallMediaInfoVector getMedia() {
		return media;
	}

	public void setConnectDuration(TimeVal connectDuration) {
		this.connectDuration = connectDuration;
	}

	/**
	 * Added here for logging; pjsua2's CallInfo has only Object's toString.
	 */
	public String toString() {
		return "CallInfo state=" + state + " media=" + media.size();
	}
}
