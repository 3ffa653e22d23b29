// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): list of SIP headers.
package org.pjsip.pjsua2;

public class SipHeaderVector extends java.util.ArrayList<SipHeader> {
}
