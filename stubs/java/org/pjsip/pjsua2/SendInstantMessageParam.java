// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): parameters of a MESSAGE.
package org.pjsip.pjsua2;

public class SendInstantMessageParam {
  private String contentType = "text/plain";
  private String content = "";

  public SendInstantMessageParam() {
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String value) {
    contentType = value;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String value) {
    content = value;
  }
}
