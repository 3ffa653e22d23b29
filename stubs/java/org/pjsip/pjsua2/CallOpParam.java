// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): parameters of makeCall/answer/hangup.
package org.pjsip.pjsua2;

public class CallOpParam {
  private pjsip_status_code statusCode;
  private CallSetting opt;
  private SipTxOption txOption = new SipTxOption();

  public pjsip_status_code getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(pjsip_status_code value) {
    statusCode = value;
  }

  public CallSetting getOpt() {
    return opt;
  }

  public void setOpt(CallSetting value) {
    opt = value;
  }

  public SipTxOption getTxOption() {
    return txOption;
  }

  public CallOpParam() {
    this(false);
  }

  public CallOpParam(boolean useDefaultCallSetting) {
    opt = new CallSetting(useDefaultCallSetting);
  }
}
