// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): list of codecs.
package org.pjsip.pjsua2;

public class CodecInfoVector extends java.util.ArrayList<CodecInfo> {
}
