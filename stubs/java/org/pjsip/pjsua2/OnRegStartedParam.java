// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): callback parameter: registration started.
package org.pjsip.pjsua2;

public class OnRegStartedParam {
}
