// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a SIP transport's settings (port 0: any free port).
package org.pjsip.pjsua2;

public class TransportConfig {
	private long port;

	public long getPort() {
		return port;
	}

	public void setPort(long port) {
		this.port = port;
	}
}
