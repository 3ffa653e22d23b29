// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): source of a transaction event.
package org.pjsip.pjsua2;

public class TsxStateEventSrc {
  final SipRxData rdata;

  TsxStateEventSrc(SipRxData rdata) {
    this.rdata = rdata;
  }

  public SipRxData getRdata() {
    return rdata;
  }
}
