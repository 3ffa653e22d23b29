// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): callback parameter: transaction of a call changed.
package org.pjsip.pjsua2;

public class OnCallTsxStateParam {
  final SipEvent e;

  OnCallTsxStateParam(SipEvent e) {
    this.e = e;
  }

  public SipEvent getE() {
    return e;
  }
}
