// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): one digest credential.
package org.pjsip.pjsua2;

public class AuthCredInfo {
  private final String scheme;
  private final String realm;
  private final String username;
  private final int dataType;
  private final String data;

  public AuthCredInfo(String scheme, String realm, String user_name, int data_type, String data) {
    this.scheme = scheme;
    this.realm = realm;
    this.username = user_name;
    this.dataType = data_type;
    this.data = data;
  }

  /**
   * These getters are package-private and there are no setters, unlike pjsua2, which gives public
   * get and set methods.
   */
  String getScheme() {
    return scheme;
  }

  String getRealm() {
    return realm;
  }

  String getUsername() {
    return username;
  }

  int getDataType() {
    return dataType;
  }

  String getData() {
    return data;
  }
}
