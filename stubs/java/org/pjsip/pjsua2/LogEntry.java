// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): one log line handed to a LogWriter.
package org.pjsip.pjsua2;

public class LogEntry {
  final int level;
  final String msg;
  final String threadName;

  LogEntry(int level, String msg, String threadName) {
    this.level = level;
    this.msg = msg;
    this.threadName = threadName;
  }

  public String getMsg() {
    return msg;
  }
}
