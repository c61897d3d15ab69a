// Stand-in for PJSIP's pjsua2 Java binding (native, not served): the media lines of a call.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector extends ArrayList<CallMediaInfo> {
}
