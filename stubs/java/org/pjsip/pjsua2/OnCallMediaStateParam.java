// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): callback parameter: call media state changed.
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
