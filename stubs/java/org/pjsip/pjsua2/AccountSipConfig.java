// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): SIP settings of an account.
package org.pjsip.pjsua2;

public class AccountSipConfig {
  private AuthCredInfoVector authCreds = new AuthCredInfoVector();
  private StringVector proxies = new StringVector();

  public AccountSipConfig() {
  }

  public AuthCredInfoVector getAuthCreds() {
    return authCreds;
  }

  public StringVector getProxies() {
    return proxies;
  }
}
