// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a list of SIP headers.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class SipHeaderVector extends ArrayList<SipHeader> {
}
