// Stand-in for PJSIP's pjsua2 Java binding (native, not served): the endpoint's settings.
package org.pjsip.pjsua2;

public class EpConfig {
	LogConfig logConfig = new LogConfig();

	public LogConfig getLogConfig() {
		return logConfig;
	}
}
