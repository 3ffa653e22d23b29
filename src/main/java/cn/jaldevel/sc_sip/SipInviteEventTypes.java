/*
 * Mirrors the pjsua2 invite states as an app-level enum. p2s maps a pjsip_inv_state by comparing
 * SWIG integer values and returns null for null input.
 */
package cn.jaldevel.sc_sip;

import org.pjsip.pjsua2.pjsip_inv_state;

public enum SipInviteEventTypes {
	INCOMING,
	INPROGRESS,
	EARLY_MEDIA,
	CONNECTING,
	CONNECTED,
	TERMINATED;
	
	static public SipInviteEventTypes p2s(pjsip_inv_state ist){
		if(ist==null)return null;
		if(ist.swigValue()==pjsip_inv_state.PJSIP_INV_STATE_INCOMING.swigValue()) return INCOMING;
		else if(ist.swigValue()==pjsip_inv_state.PJSIP_INV_STATE_CALLING.swigValue()) return INPROGRESS;
		else if(ist.swigValue()==pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) return CONNECTED;
		else if(ist.swigValue()==pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) return TERMINATED;
		else if(ist.swigValue()==pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue()) return EARLY_MEDIA;
		else if(ist.swigValue()==pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) return CONNECTING;
			
		// Any state not listed above ends here, so callers must handle null as well as the six
		// constants.
		return null;
	}
}
