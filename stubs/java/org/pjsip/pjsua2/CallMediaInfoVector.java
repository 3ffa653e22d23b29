// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): media of a call.
package org.pjsip.pjsua2;

public class CallMediaInfoVector extends java.util.ArrayList<CallMediaInfo> {
}
