// Stand-in for PJSIP's pjsua2 Java binding (native, not served): the answer to a redirect.
package org.pjsip.pjsua2;

public enum pjsip_redirect_op {
	PJSIP_REDIRECT_REJECT, PJSIP_REDIRECT_ACCEPT, PJSIP_REDIRECT_PENDING, PJSIP_REDIRECT_STOP
}
