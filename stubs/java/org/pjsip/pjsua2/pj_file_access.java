// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): log file open flags.
package org.pjsip.pjsua2;

public enum pj_file_access {
  PJ_O_APPEND(4360);

  public final int swigValue() {
    return swigValue;
  }

  public static pj_file_access swigToEnum(int swigValue) {
    for (pj_file_access v : values()) {
      if (v.swigValue == swigValue) {
        return v;
      }
    }
    throw new IllegalArgumentException("No enum " + pj_file_access.class + " with value " + swigValue);
  }

  private final int swigValue;

  pj_file_access(int swigValue) {
    this.swigValue = swigValue;
  }
}
