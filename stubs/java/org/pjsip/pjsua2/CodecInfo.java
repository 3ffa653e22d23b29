// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): one codec and its priority.
package org.pjsip.pjsua2;

public class CodecInfo {
  private final String codecId;
  private short priority;

  CodecInfo(String codecId, short priority) {
    this.codecId = codecId;
    this.priority = priority;
  }

  public String getCodecId() {
    return codecId;
  }

  short getPriority() {
    return priority;
  }

  void setPriority(short value) {
    priority = value;
  }
}
