// Stand-in for PJSIP's pjsua2 Java binding (native, not served): the library's endpoint.
package org.pjsip.pjsua2;

public class Endpoint {
	static Endpoint instance;
	EpConfig config;
	TransportConfig transport;
	boolean started;
	private final AudDevManager audDevManager = new AudDevManager();

	public void libCreate() throws Exception {
		instance = this;
	}

	public void libInit(EpConfig prm) throws Exception {
		config = prm;
	}

	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		transport = cfg;
		return 0;
	}

	public void libStart() throws Exception {
		started = true;
	}

	public void libDestroy() {
		started = false;
		if (instance == this) {
			instance = null;
		}
	}

	public AudDevManager audDevManager() {
		return audDevManager;
	}
}
