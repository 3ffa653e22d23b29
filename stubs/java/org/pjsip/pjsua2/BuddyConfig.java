// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): buddy settings.
package org.pjsip.pjsua2;

public class BuddyConfig {
  private String uri = "";
  private boolean subscribe;

  public BuddyConfig() {
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String value) {
    uri = value;
  }

  public void setSubscribe(boolean value) {
    // Never read here; in pjsua2, setting it starts presence subscription to the buddy.
    subscribe = value;
  }
}
