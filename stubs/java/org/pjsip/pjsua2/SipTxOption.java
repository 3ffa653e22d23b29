// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): headers and body added to an outgoing request or response.
package org.pjsip.pjsua2;

public class SipTxOption {
  private String contentType = "";
  private String msgBody = "";
  private SipHeaderVector headers = new SipHeaderVector();

  public SipTxOption() {
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String value) {
    contentType = value;
  }

  public String getMsgBody() {
    return msgBody;
  }

  public void setMsgBody(String value) {
    msgBody = value;
  }

  public SipHeaderVector getHeaders() {
    return headers;
  }

  public void setHeaders(SipHeaderVector value) {
    headers = value;
  }
}
