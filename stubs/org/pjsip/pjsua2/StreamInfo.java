// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a media stream's description.
package org.pjsip.pjsua2;

public class StreamInfo {
}
