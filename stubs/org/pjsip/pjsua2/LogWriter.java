// Stand-in for PJSIP's pjsua2 Java binding (native, not served): receives the library's log lines.
package org.pjsip.pjsua2;

public class LogWriter {

	public void write(LogEntry entry) {
	}
}
