// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a media line's type.
package org.pjsip.pjsua2;

public enum pjmedia_type {
	PJMEDIA_TYPE_NONE, PJMEDIA_TYPE_AUDIO, PJMEDIA_TYPE_VIDEO
}
