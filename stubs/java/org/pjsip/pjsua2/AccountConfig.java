// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): account settings.
package org.pjsip.pjsua2;

/**
 * Keeps only the id URI and the registration, SIP, NAT and video groups, while pjsua2's
 * AccountConfig also has others, such as the media and presence settings.
 */
public class AccountConfig {
  private String idUri = "";
  private AccountRegConfig regConfig = new AccountRegConfig();
  private AccountSipConfig sipConfig = new AccountSipConfig();
  private AccountNatConfig natConfig = new AccountNatConfig();
  private AccountVideoConfig videoConfig = new AccountVideoConfig();

  public AccountConfig() {
  }

  public String getIdUri() {
    return idUri;
  }

  public void setIdUri(String value) {
    idUri = value;
  }

  public AccountRegConfig getRegConfig() {
    return regConfig;
  }

  public AccountSipConfig getSipConfig() {
    return sipConfig;
  }

  public AccountNatConfig getNatConfig() {
    return natConfig;
  }

  public AccountVideoConfig getVideoConfig() {
    return videoConfig;
  }
}
