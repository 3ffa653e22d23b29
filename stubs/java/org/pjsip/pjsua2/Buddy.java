// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): a buddy, used here to send MESSAGE
// requests through the stand-in stack.
package org.pjsip.pjsua2;

public class Buddy {
  protected transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  private Account account;
  private String uri;

  public Buddy() {
    swigCPtr = 1;
    swigCMemOwn = true;
  }

  protected void finalize() {
    delete();
  }

  /**
   * This stub only drops the account link, whereas pjsua2's Buddy also removes the buddy from the
   * library.
   */
  public synchronized void delete() {
    swigCPtr = 0;
    account = null;
  }

  public void create(Account acc, BuddyConfig cfg) throws Exception {
    if (acc == null || !acc.isValid()) {
      throw StandInStack.error("pjsua_buddy_add()", 70004, "Invalid argument (PJ_EINVAL)");
    }
    String u = SipMsg.uri(cfg.getUri());
    if (!u.startsWith("sip:") || SipMsg.hostPort(u).isEmpty()) {
      throw StandInStack.error("pjsua_buddy_add()", 171039, "Invalid URI (PJSIP_EINVALIDURI)");
    }
    account = acc;
    uri = u;
  }

  public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
    if (account == null) {
      throw StandInStack.error("pjsua_im_send()", 70013, "Invalid operation (PJ_EINVALIDOP)");
    }
    StandInStack.get().sendMessage(account, uri, prm);
  }
}
