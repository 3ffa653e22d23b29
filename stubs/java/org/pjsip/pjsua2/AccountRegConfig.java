// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): registration settings of an account.
package org.pjsip.pjsua2;

public class AccountRegConfig {
  private String registrarUri = "";
  private long timeoutSec = 300;
  private long delayBeforeRefreshSec = 5;

  public AccountRegConfig() {
  }

  public String getRegistrarUri() {
    return registrarUri;
  }

  public void setRegistrarUri(String value) {
    registrarUri = value;
  }

  public long getTimeoutSec() {
    return timeoutSec;
  }

  public void setTimeoutSec(long value) {
    timeoutSec = value;
  }

  public long getDelayBeforeRefreshSec() {
    return delayBeforeRefreshSec;
  }

  public void setDelayBeforeRefreshSec(long value) {
    delayBeforeRefreshSec = value;
  }
}
