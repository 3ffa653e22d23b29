// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): NAT settings of an account.
package org.pjsip.pjsua2;

public class AccountNatConfig {
  private boolean iceEnabled;

  public AccountNatConfig() {
  }

  boolean getIceEnabled() {
    return iceEnabled;
  }

  public void setIceEnabled(boolean value) {
    iceEnabled = value;
  }
}
