// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): SIP status codes; the stand-in stack maps every status line it sees onto these.
package org.pjsip.pjsua2;

/**
 * pjsip defines many more codes, such as PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED (407), and
 * swigToEnum throws for any code that is not listed here.
 */
public enum pjsip_status_code {
  PJSIP_SC_TRYING(100),
  PJSIP_SC_RINGING(180),
  PJSIP_SC_PROGRESS(183),
  PJSIP_SC_OK(200),
  PJSIP_SC_ACCEPTED(202),
  PJSIP_SC_BAD_REQUEST(400),
  PJSIP_SC_UNAUTHORIZED(401),
  PJSIP_SC_FORBIDDEN(403),
  PJSIP_SC_NOT_FOUND(404),
  PJSIP_SC_REQUEST_TIMEOUT(408),
  PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
  PJSIP_SC_CALL_TSX_DOES_NOT_EXIST(481),
  PJSIP_SC_BUSY_HERE(486),
  PJSIP_SC_REQUEST_TERMINATED(487),
  PJSIP_SC_NOT_ACCEPTABLE_HERE(488),
  PJSIP_SC_INTERNAL_SERVER_ERROR(500),
  PJSIP_SC_SERVICE_UNAVAILABLE(503),
  PJSIP_SC_DECLINE(603);

  public final int swigValue() {
    return swigValue;
  }

  public static pjsip_status_code swigToEnum(int swigValue) {
    for (pjsip_status_code v : values()) {
      if (v.swigValue == swigValue) {
        return v;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsip_status_code.class + " with value " + swigValue);
  }

  private final int swigValue;

  pjsip_status_code(int swigValue) {
    this.swigValue = swigValue;
  }
}
