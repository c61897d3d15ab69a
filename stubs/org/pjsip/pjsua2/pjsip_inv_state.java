// Stand-in for PJSIP's pjsua2 Java binding (native, not served): the state of an INVITE session.
package org.pjsip.pjsua2;

/**
 * Lacks PJSIP's PJSIP_INV_STATE_INCOMING, so no state marks an incoming call.
 */
public enum pjsip_inv_state {
	PJSIP_INV_STATE_NULL, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_EARLY, PJSIP_INV_STATE_CONNECTING, PJSIP_INV_STATE_CONFIRMED, PJSIP_INV_STATE_DISCONNECTED
}
