package org.bratebex.lovefmguinee2;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

// Subclass of LogWriter that discards all log output
class MyLogWriter extends LogWriter {

    public void write(LogEntry entry)
    {
    }

}
