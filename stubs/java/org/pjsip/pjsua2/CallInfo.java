// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): snapshot of a call.
package org.pjsip.pjsua2;

/**
 * Holds only part of pjsua2's CallInfo, which also has fields such as the account id, the role and
 * the call durations.
 */
public class CallInfo {
  final int id;
  final String callIdString;
  final String localUri;
  final String remoteUri;
  final pjsip_inv_state state;
  final String stateText;
  final pjsip_status_code lastStatusCode;
  final String lastReason;
  final CallMediaInfoVector media;

  CallInfo(int id, String callIdString, String localUri, String remoteUri, pjsip_inv_state state, String stateText, pjsip_status_code lastStatusCode, String lastReason, CallMediaInfoVector media) {
    this.id = id;
    this.callIdString = callIdString;
    this.localUri = localUri;
    this.remoteUri = remoteUri;
    this.state = state;
    this.stateText = stateText;
    this.lastStatusCode = lastStatusCode;
    this.lastReason = lastReason;
    this.media = media;
  }

  public int getId() {
    return id;
  }

  public String getCallIdString() {
    return callIdString;
  }

  public String getLocalUri() {
    return localUri;
  }

  public String getRemoteUri() {
    return remoteUri;
  }

  public pjsip_inv_state getState() {
    return state;
  }

  public String getStateText() {
    return stateText;
  }

  public pjsip_status_code getLastStatusCode() {
    return lastStatusCode;
  }

  public String getLastReason() {
    return lastReason;
  }

  public CallMediaInfoVector getMedia() {
    return media;
  }
}
