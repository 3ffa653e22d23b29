// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): video settings of an account.
package org.pjsip.pjsua2;

public class AccountVideoConfig {
  private boolean autoShowIncoming;
  private boolean autoTransmitOutgoing;

  public AccountVideoConfig() {
  }

  public void setAutoShowIncoming(boolean value) {
    autoShowIncoming = value;
  }

  public void setAutoTransmitOutgoing(boolean value) {
    autoTransmitOutgoing = value;
  }
}
