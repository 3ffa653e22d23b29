/*
 * Passes a message straight to SCLog.toFile for file logging.
 */
package cn.jaldevel.sip_log;

import velvirio.cn.sc_base.log.SCLog;

public class SipLogHelper {
    public static void write2file(String msg) {
        SCLog.toFile(msg);
    }
}
