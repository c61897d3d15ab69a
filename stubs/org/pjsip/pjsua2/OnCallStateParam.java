// Stand-in for PJSIP's pjsua2 Java binding (native, not served): the parameter of a Call callback.
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
