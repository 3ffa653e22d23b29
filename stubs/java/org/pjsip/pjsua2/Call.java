// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): a call. Its INVITE session runs on the
// stand-in stack; the on* methods are the callbacks subclasses override.
package org.pjsip.pjsua2;

public class Call {
  protected transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  /** pjsua call id; -1 before makeCall and after the DISCONNECTED callback. */
  transient volatile int id;
  private final Account account;

  public Call(Account acc, int call_id) {
    account = acc;
    swigCPtr = 1;
    swigCMemOwn = true;
    id = call_id;
    if (call_id >= 0) {
      StandInStack.get().bindCall(this, call_id);
    }
  }

  protected void finalize() {
    delete();
  }

  /** As pjsua2's Call destructor: a call still up is hung up. */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      swigCPtr = 0;
      StandInStack.get().deleteCall(this);
    }
  }

  public int getId() {
    return id;
  }

  public CallInfo getInfo() throws Exception {
    return StandInStack.get().getInfo(this);
  }

  public Media getMedia(long med_idx) {
    return StandInStack.get().getMedia(this, med_idx);
  }

  public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
    StandInStack.get().makeCall(this, account, dst_uri, prm);
  }

  public void answer(CallOpParam prm) throws Exception {
    StandInStack.get().answer(this, prm);
  }

  public void hangup(CallOpParam prm) throws Exception {
    StandInStack.get().hangup(this, prm.getStatusCode() == null ? 0 : prm.getStatusCode().swigValue());
  }

  public void dialDtmf(String digits) throws Exception {
    StandInStack.get().dialDtmf(this, digits);
  }

  public void sendRequest(CallSendRequestParam prm) throws Exception {
    StandInStack.get().sendRequest(this, prm);
  }

  /** Sends the packet that opens the call's media path at the far end, named by callId. */
  public void sendPreStream(String callId) throws Exception {
    StandInStack.get().sendPreStream(this, callId);
  }

  public void onCallState(OnCallStateParam prm) {
  }

  public void onCallTsxState(OnCallTsxStateParam prm) {
  }

  public void onCallMediaState(OnCallMediaStateParam prm) {
  }

  public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
  }

  public void onCallRxOffer(OnCallRxOfferParam prm) {
  }

  public void onCallTxOffer(OnCallTxOfferParam prm) {
  }

  public void onCallTransferStatus(OnCallTransferStatusParam prm) {
  }
}
