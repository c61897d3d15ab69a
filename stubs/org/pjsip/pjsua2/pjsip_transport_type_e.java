// Stand-in for PJSIP's pjsua2 Java binding (native, not served): the kind of a SIP transport.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
	PJSIP_TRANSPORT_UDP
}
