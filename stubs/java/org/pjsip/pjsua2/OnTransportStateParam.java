// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): callback parameter: transport state changed.
package org.pjsip.pjsua2;

public class OnTransportStateParam {
  final pjsip_transport_state state;
  final int lastError;

  OnTransportStateParam(pjsip_transport_state state, int lastError) {
    this.state = state;
    this.lastError = lastError;
  }

  public pjsip_transport_state getState() {
    return state;
  }

  public int getLastError() {
    return lastError;
  }
}
