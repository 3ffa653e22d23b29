// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): a SIP account. Registration runs on
// the stand-in stack's worker and is answered by StandInPeer's registrar.
package org.pjsip.pjsua2;

public class Account {
  private static long nextPtr = 1;

  protected transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  /** pjsua account id; -1 until create() and after delete(). */
  transient int id = -1;

  public Account() {
    synchronized (Account.class) {
      swigCPtr = nextPtr++;
    }
    swigCMemOwn = true;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      swigCPtr = 0;
      StandInStack.get().accountDelete(this);
    }
  }

  public void create(AccountConfig cfg) throws Exception {
    id = StandInStack.get().accountCreate(this, cfg);
  }

  public void setRegistration(boolean renew) throws Exception {
    StandInStack.get().setRegistration(this, renew);
  }

  public boolean isValid() {
    return StandInStack.get().accountValid(this);
  }

  public int getId() {
    return id;
  }

  public void onIncomingCall(OnIncomingCallParam prm) {
  }

  public void onRegStarted(OnRegStartedParam prm) {
  }

  public void onRegState(OnRegStateParam prm) {
  }

  public void onMwiInfo(OnMwiInfoParam prm) {
  }
}
