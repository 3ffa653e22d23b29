// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): callback parameter: registration result.
package org.pjsip.pjsua2;

public class OnRegStateParam {
  final pjsip_status_code code;
  final String reason;
  final int expiration;

  OnRegStateParam(pjsip_status_code code, String reason, int expiration) {
    this.code = code;
    this.reason = reason;
    this.expiration = expiration;
  }

  public pjsip_status_code getCode() {
    return code;
  }

  public String getReason() {
    return reason;
  }

  public int getExpiration() {
    return expiration;
  }
}
