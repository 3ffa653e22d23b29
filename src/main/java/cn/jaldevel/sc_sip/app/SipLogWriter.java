/*
 * Sends each pjsua2 log entry's message text to standard output, one line per entry.
 */
package cn.jaldevel.sc_sip.app;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class SipLogWriter extends LogWriter
{

    @Override
    public void write(LogEntry entry) {
        System.out.println(entry.getMsg());
    }

}
