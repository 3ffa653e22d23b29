// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): log line decoration bits.
package org.pjsip.pjsua2;

/**
 * This stub lacks several pjlib decoration bits, such as PJ_LOG_HAS_DAY_NAME (1), so swigToEnum(1)
 * throws here.
 */
public enum pj_log_decoration {
  PJ_LOG_HAS_TIME(16),
  PJ_LOG_HAS_MICRO_SEC(32),
  PJ_LOG_HAS_SENDER(64),
  PJ_LOG_HAS_NEWLINE(128),
  PJ_LOG_HAS_CR(256),
  PJ_LOG_HAS_SPACE(512),
  PJ_LOG_HAS_THREAD_SWC(8192),
  PJ_LOG_HAS_INDENT(16384);

  public final int swigValue() {
    return swigValue;
  }

  public static pj_log_decoration swigToEnum(int swigValue) {
    for (pj_log_decoration v : values()) {
      if (v.swigValue == swigValue) {
        return v;
      }
    }
    throw new IllegalArgumentException("No enum " + pj_log_decoration.class + " with value " + swigValue);
  }

  private final int swigValue;

  pj_log_decoration(int swigValue) {
    this.swigValue = swigValue;
  }
}
