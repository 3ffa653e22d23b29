// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): receiver of the stack's log lines.
package org.pjsip.pjsua2;

public class LogWriter {

  public void write(LogEntry entry) {
  }
}
