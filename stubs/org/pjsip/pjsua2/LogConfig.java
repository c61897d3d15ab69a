// Stand-in for PJSIP's pjsua2 Java binding (native, not served): where the library's log goes.
package org.pjsip.pjsua2;

public class LogConfig {
	private LogWriter writer;

	public LogWriter getWriter() {
		return writer;
	}

	public void setWriter(LogWriter writer) {
		this.writer = writer;
	}
}
