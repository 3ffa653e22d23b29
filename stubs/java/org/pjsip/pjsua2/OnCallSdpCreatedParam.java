// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): callback parameter: local SDP created.
package org.pjsip.pjsua2;

public class OnCallSdpCreatedParam {
}
