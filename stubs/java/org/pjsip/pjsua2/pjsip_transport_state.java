// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): transport states.
package org.pjsip.pjsua2;

/**
 * This stub lacks pjsip's SHUTDOWN and DESTROY transport states.
 */
public enum pjsip_transport_state {
  PJSIP_TP_STATE_CONNECTED(0),
  PJSIP_TP_STATE_DISCONNECTED(1);

  public final int swigValue() {
    return swigValue;
  }

  public static pjsip_transport_state swigToEnum(int swigValue) {
    for (pjsip_transport_state v : values()) {
      if (v.swigValue == swigValue) {
        return v;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsip_transport_state.class + " with value " + swigValue);
  }

  private final int swigValue;

  pjsip_transport_state(int swigValue) {
    this.swigValue = swigValue;
  }
}
