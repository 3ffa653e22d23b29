// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): the library endpoint. Its work is done
// by the in-process StandInStack; the on* methods are the callbacks subclasses override.
package org.pjsip.pjsua2;

public class Endpoint {
  protected transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Endpoint() {
    StandInStack.get().endpointCreated(this);
    // A fixed non-zero marker stands in for the native pointer that the real binding holds;
    // delete() only tests it against zero.
    swigCPtr = 1;
    swigCMemOwn = true;
  }

  public static Endpoint instance() throws Exception {
    return StandInStack.get().instance();
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      swigCPtr = 0;
      StandInStack.get().endpointDeleted(this);
    }
  }

  public void libCreate() throws Exception {
    StandInStack.get().libCreate();
  }

  public void libInit(EpConfig prmEpConfig) throws Exception {
    StandInStack.get().libInit(prmEpConfig);
  }

  public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
    return StandInStack.get().transportCreate(type, cfg);
  }

  public void libStart() throws Exception {
    StandInStack.get().libStart();
  }

  public void libDestroy() throws Exception {
    StandInStack.get().libDestroy();
  }

  public void libRegisterThread(String name) throws Exception {
    StandInStack.get().registerThread(name);
  }

  public boolean libIsThreadRegistered() {
    return StandInStack.get().isThreadRegistered();
  }

  public CodecInfoVector codecEnum() throws Exception {
    return StandInStack.get().codecEnum();
  }

  public void codecSetPriority(String codec_id, short priority) throws Exception {
    StandInStack.get().codecSetPriority(codec_id, priority);
  }

  public void codecSetParamOpus(int clockRate, int bitRate) throws Exception {
    StandInStack.get().setOpus(clockRate, bitRate);
  }

  public void streamAddPadFlag(int flag) throws Exception {
    StandInStack.get().setPadFlag(flag);
  }

  /** Audio RTP that the app's own TCP socket received, handed to the media stack. */
  public void onReceiveBytes(OnTcpRtpPacketParam prm) {
    StandInStack.get().receiveTcpRtp(prm.getBYTE(), prm.getLength());
  }

  public void hangupAllCalls() {
    StandInStack.get().hangupAll();
  }

  public AudDevManager audDevManager() {
    return StandInStack.get().audDevManager();
  }

  public void onWillSendMsg(OnWillSendMsgParam prm) {
  }

  public void onReceivedMsg(OnReceivedMsgParam prm) {
  }

  public void onTransportState(OnTransportStateParam prm) {
  }
}
