// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): callback parameter: transfer progress.
package org.pjsip.pjsua2;

public class OnCallTransferStatusParam {
}
