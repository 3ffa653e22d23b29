// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): one side of a SIP dialog (an INVITE
// session) of the stand-in stack or the stand-in peer.
package org.pjsip.pjsua2;

final class SipDialog {
  final String callId;
  /** Own From/To value with its tag. */
  String local;
  /** Other side's From/To value, with its tag once known. */
  String remote;
  /** Where in-dialog requests go: the other side's Contact. */
  String target;
  final String via;
  String route;
  int cseq;
  /** The INVITE this side received (UAS) or sent (UAC). */
  SipMsg invite;

  SipDialog(String callId, String local, String remote, String target, String via) {
    this.callId = callId;
    this.local = local;
    this.remote = remote;
    this.target = target;
    this.via = via;
  }

  SipMsg request(String method) {
    return request(method, method.equals("ACK") || method.equals("CANCEL") ? invite.cseq() : ++cseq);
  }

  SipMsg request(String method, int seq) {
    String uri = method.equals("CANCEL") || (method.equals("ACK") && target == null) ? invite.requestUri() : target;
    SipMsg m = SipMsg.request(method, uri);
    // ACK always gets a new branch here, whereas SIP gives the ACK of a non-2xx final response the
    // INVITE's own branch.
    m.add("Via", method.equals("CANCEL") ? invite.header("Via") : via + ";branch=" + SipMsg.branch());
    m.add("Max-Forwards", "70");
    m.add("From", local).add("To", method.equals("CANCEL") ? invite.header("To") : remote);
    m.add("Call-ID", callId).add("CSeq", seq + " " + method);
    if (route != null) {
      m.add("Route", route);
    }
    return m;
  }

  /** Takes the other side's tag and Contact from a message it sent in this dialog. */
  void learn(SipMsg m, boolean fromRemoteRequest) {
    String remoteValue = fromRemoteRequest ? m.header("From") : m.header("To");
    if (remoteValue != null && SipMsg.tag(remoteValue) != null) {
      remote = remoteValue;
    }
    String contact = m.header("Contact");
    if (contact != null) {
      target = SipMsg.uri(contact);
    }
  }
}
