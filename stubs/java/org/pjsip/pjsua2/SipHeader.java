// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): one SIP header of a SipTxOption.
package org.pjsip.pjsua2;

public class SipHeader {
  private String hName = "";
  private String hValue = "";

  public SipHeader() {
  }

  public String getHName() {
    return hName;
  }

  public void setHName(String value) {
    hName = value;
  }

  public String getHValue() {
    return hValue;
  }

  public void setHValue(String value) {
    hValue = value;
  }
}
