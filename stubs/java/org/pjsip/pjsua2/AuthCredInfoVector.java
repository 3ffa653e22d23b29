// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): list of credentials.
package org.pjsip.pjsua2;

public class AuthCredInfoVector extends java.util.ArrayList<AuthCredInfo> {
}
