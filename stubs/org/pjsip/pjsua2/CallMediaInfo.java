// Stand-in for PJSIP's pjsua2 Java binding (native, not served): one media line of a call.
package org.pjsip.pjsua2;

public class CallMediaInfo {
	pjmedia_type type = pjmedia_type.PJMEDIA_TYPE_AUDIO;
	pjsua_call_media_status status = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;

	public pjmedia_type getType() {
		return type;
	}

	public pjsua_call_media_status getStatus() {
		return status;
	}
}
