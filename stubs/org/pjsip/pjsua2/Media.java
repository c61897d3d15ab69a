// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a media port.
package org.pjsip.pjsua2;

public class Media {
}
