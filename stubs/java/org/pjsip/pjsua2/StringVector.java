// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): list of strings.
package org.pjsip.pjsua2;

public class StringVector extends java.util.ArrayList<String> {
}
