// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): callback parameter: message waiting indication.
package org.pjsip.pjsua2;

public class OnMwiInfoParam {
}
