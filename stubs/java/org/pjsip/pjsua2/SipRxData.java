// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): a received SIP message.
package org.pjsip.pjsua2;

public class SipRxData {
  final String wholeMsg;

  SipRxData(String wholeMsg) {
    this.wholeMsg = wholeMsg;
  }

  public String getWholeMsg() {
    return wholeMsg;
  }
}
