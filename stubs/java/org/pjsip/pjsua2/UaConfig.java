// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): user agent settings.
package org.pjsip.pjsua2;

/**
 * Only three settings are kept here; the pjsua2 UaConfig has more, such as maxCalls.
 */
public class UaConfig {
  private String userAgent = "";
  private long threadCnt = 1;
  private boolean mainThreadOnly;

  public UaConfig() {
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String value) {
    userAgent = value;
  }

  public long getThreadCnt() {
    return threadCnt;
  }

  public void setThreadCnt(long value) {
    threadCnt = value;
  }

  public boolean getMainThreadOnly() {
    return mainThreadOnly;
  }

  public void setMainThreadOnly(boolean value) {
    mainThreadOnly = value;
  }
}
