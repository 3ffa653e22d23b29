// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): body of a SIP event.
package org.pjsip.pjsua2;

public class SipEventBody {
  final TsxStateEvent tsxState;

  SipEventBody(TsxStateEvent tsxState) {
    this.tsxState = tsxState;
  }

  public TsxStateEvent getTsxState() {
    return tsxState;
  }
}
