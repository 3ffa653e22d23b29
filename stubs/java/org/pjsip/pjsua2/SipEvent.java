// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): SIP event.
package org.pjsip.pjsua2;

public class SipEvent {
  final SipEventBody body;

  SipEvent(SipEventBody body) {
    this.body = body;
  }

  public SipEventBody getBody() {
    return body;
  }
}
