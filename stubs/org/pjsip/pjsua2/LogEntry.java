// Stand-in for PJSIP's pjsua2 Java binding (native, not served): one log line handed to a LogWriter.
package org.pjsip.pjsua2;

/**
 * Empty; pjsua2's LogEntry carries level, message and thread fields.
 */
public class LogEntry {
}
