// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): parameters of an in-dialog request.
package org.pjsip.pjsua2;

public class CallSendRequestParam {
  private String method = "";
  private SipTxOption txOption = new SipTxOption();

  public CallSendRequestParam() {
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String value) {
    method = value;
  }

  public SipTxOption getTxOption() {
    return txOption;
  }

  public void setTxOption(SipTxOption value) {
    txOption = value;
  }
}
