// Stand-in for the SIP side of the pjsua2 binding's world (org.pjsip.pjsua2): the registrar, the
// phones the app calls and the meeting server, all in-process. It reads every SIP message the
// stand-in stack sends and answers with SIP text computed from it: digest-checked registrations,
// ringing and answered or refused calls, BYE/CANCEL, INFO meeting control with member events,
// REFER transfers, MESSAGE. Tests set it up and look at what it received through the static API.
//
// Under Robolectric: the stack's callbacks run on its worker thread, and the app sends ordered
// broadcasts from them. Robolectric sets an ordered broadcast's pending result on the sending
// thread, so the worker lets the main looper drain before each callback. A test should therefore
// keep the main looper running in short idle steps while it waits (poll received(), callState(),
// ...); awaitReceived and awaitIdle block the main thread and are meant for moments without call
// events, e.g. after shutdown.
package org.pjsip.pjsua2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInPeer {

  /** How a number the peer plays answers a call. */
  public enum Answer { ANSWER, BUSY, NO_ANSWER }

  private static final StandInPeer ENGINE = new StandInPeer();

  static StandInPeer engine() {
    return ENGINE;
  }

  /** A dialog of the peer with the app. */
  private static final class PeerCall {
    final SipDialog dlg;
    final String party;
    final String appUser;
    final boolean peerCalls;
    String state = "calling";
    String appSdp = "";
    Meeting meeting;
    boolean meetingInvite;
    final StringBuilder dtmf = new StringBuilder();
    String transferTarget;

    PeerCall(SipDialog dlg, String party, String appUser, boolean peerCalls) {
      this.dlg = dlg;
      this.party = party;
      this.appUser = appUser;
      this.peerCalls = peerCalls;
    }
  }

  /** A meeting the peer hosts on a call with the app. */
  private static final class Meeting {
    final String chairman;
    final boolean video;
    final Set<String> online = new LinkedHashSet<String>();
    final Set<String> all = new LinkedHashSet<String>();
    final Set<String> closedWebcams = new LinkedHashSet<String>();
    boolean locked;
    boolean allAudience;
    String vSrc = "";

    Meeting(String chairman, boolean video) {
      this.chairman = chairman;
      this.video = video;
      online.add(chairman);
      all.add(chairman);
    }
  }

  private final Map<String, String> accounts = new HashMap<String, String>();
  private final Map<String, Answer> numbers = new HashMap<String, Answer>();
  /** Registered user -> {contact URI, registrar host}. */
  private final Map<String, String[]> bindings = new HashMap<String, String[]>();
  private final Map<String, PeerCall> calls = new HashMap<String, PeerCall>();
  private final List<String> received = new ArrayList<String>();
  private final List<String> preStreams = new ArrayList<String>();
  private long ringMillis = 200;
  private boolean multiScreen = true;
  private String lastCallId;
  private int audioPort = 20000;
  private VideoSink sink;

  private StandInPeer() {
  }

  // ================================================================ test-facing API

  /** The registrar accepts user with this password (digest-checked). The user also answers calls. */
  public static void addAccount(String user, String password) {
    synchronized (ENGINE) {
      ENGINE.accounts.put(user, password);
    }
  }

  /** A number the peer plays and how it answers; numbers not added (and not accounts) get 404. */
  public static void addNumber(String number, Answer answer) {
    synchronized (ENGINE) {
      ENGINE.numbers.put(number, answer);
    }
  }

  /** Time between 180 Ringing and 200 OK of an answering number (default 200 ms). */
  public static void setRingMillis(long ms) {
    synchronized (ENGINE) {
      ENGINE.ringMillis = ms;
    }
  }

  /** Whether the registrar announces multi-screen meetings (default true). */
  public static void setMultiScreen(boolean on) {
    synchronized (ENGINE) {
      ENGINE.multiScreen = on;
    }
  }

  /** Forgets accounts, numbers, bindings, calls and everything received. */
  public static void reset() {
    synchronized (ENGINE) {
      ENGINE.accounts.clear();
      ENGINE.numbers.clear();
      ENGINE.bindings.clear();
      ENGINE.calls.clear();
      ENGINE.received.clear();
      ENGINE.preStreams.clear();
      ENGINE.ringMillis = 200;
      ENGINE.multiScreen = true;
      ENGINE.lastCallId = null;
      if (ENGINE.sink != null) {
        ENGINE.sink.clear();
      }
    }
  }

  /** Every SIP message the peer received from the app, as sent (after onWillSendMsg). */
  public static List<String> received() {
    synchronized (ENGINE) {
      return new ArrayList<String>(ENGINE.received);
    }
  }

  /**
   * Waits for the first received message whose start line begins with prefix ("INFO ",
   * "SIP/2.0 180", "MESSAGE sip:1003@") and returns its text, or null after timeoutMs.
   */
  public static String awaitReceived(String prefix, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    boolean main = mainWaits(true);
    try {
      synchronized (ENGINE) {
        while (true) {
          for (String m : ENGINE.received) {
            if (m.startsWith(prefix)) {
              return m;
            }
          }
          long left = end - System.currentTimeMillis();
          if (left <= 0) {
            return null;
          }
          ENGINE.wait(left);
        }
      }
    } finally {
      if (main) {
        mainWaits(false);
      }
    }
  }

  /** Tells the stack's worker not to wait for the main looper while the main thread waits here. */
  private static boolean mainWaits(boolean waiting) {
    android.os.Looper main = android.os.Looper.getMainLooper();
    if (main == null || main.getThread() != Thread.currentThread()) {
      return false;
    }
    StandInStack.get().mainWaiting = waiting;
    return true;
  }

  /** Waits until no message, answer or timer is pending between the stack and the peer. */
  public static boolean awaitIdle(long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    boolean main = mainWaits(true);
    try {
      while (!StandInStack.get().isIdle()) {
        if (System.currentTimeMillis() > end) {
          return false;
        }
        Thread.sleep(10);
      }
      return true;
    } finally {
      if (main) {
        mainWaits(false);
      }
    }
  }

  public static boolean isRegistered(String user) {
    synchronized (ENGINE) {
      return ENGINE.bindings.containsKey(user);
    }
  }

  /** Call-ID of the latest call between the app and the peer, either direction. */
  public static String lastCallId() {
    synchronized (ENGINE) {
      return ENGINE.lastCallId;
    }
  }

  /** "calling", "ringing", "answered", "confirmed" or "ended"; null for an unknown Call-ID. */
  public static String callState(String callId) {
    synchronized (ENGINE) {
      PeerCall pc = ENGINE.calls.get(callId);
      return pc == null ? null : pc.state;
    }
  }

  /** DTMF digits the app sent on the call. */
  public static String dtmf(String callId) {
    synchronized (ENGINE) {
      PeerCall pc = ENGINE.calls.get(callId);
      return pc == null ? null : pc.dtmf.toString();
    }
  }

  /** Number the app transferred the call to with REFER, once the transfer was carried out. */
  public static String transferTarget(String callId) {
    synchronized (ENGINE) {
      PeerCall pc = ENGINE.calls.get(callId);
      return pc == null ? null : pc.transferTarget;
    }
  }

  /** Online members of the meeting held on the call, chairman first; null when it holds none. */
  public static List<String> meetingMembers(String callId) {
    synchronized (ENGINE) {
      PeerCall pc = ENGINE.calls.get(callId);
      return pc == null || pc.meeting == null ? null : new ArrayList<String>(pc.meeting.online);
    }
  }

  /** Pre-stream ids the app sent through Call.sendPreStream. */
  public static List<String> preStreams() {
    synchronized (ENGINE) {
      return new ArrayList<String>(ENGINE.preStreams);
    }
  }

  /** Call-ids the app sent in pre-call-id packets to the peer's video port (UDP or TCP). */
  public static List<String> videoStreamIds() {
    synchronized (ENGINE) {
      return ENGINE.sink == null ? new ArrayList<String>() : ENGINE.sink.ids();
    }
  }

  /** RTP packets received on the peer's video port. */
  public static int videoPackets() {
    synchronized (ENGINE) {
      return ENGINE.sink == null ? 0 : ENGINE.sink.rtpCount();
    }
  }

  /**
   * The peer calls registered user to from number from. callInfo (may be null) goes out as a
   * Call-Info header, e.g. "PoC" or "type=JK_MEET;media=open;meet_type=multi_screen". Returns the
   * Call-ID, or null when to is not registered.
   */
  public static String placeIncomingCall(final String from, final String to, final String callInfo, final boolean video) {
    final String[] binding;
    final String callId = SipMsg.token(32);
    synchronized (ENGINE) {
      binding = ENGINE.bindings.get(to);
      if (binding == null) {
        return null;
      }
      ENGINE.lastCallId = callId;
    }
    StandInStack.get().post(new Runnable() {
      @Override
      public void run() {
        ENGINE.invite(callId, from, to, binding, callInfo, video);
      }
    }, 0);
    return callId;
  }

  /** The peer's party answers a call of the app that is still ringing. */
  public static void answer(final String callId) {
    StandInStack.get().post(new Runnable() {
      @Override
      public void run() {
        PeerCall pc = ENGINE.call(callId);
        if (pc != null && !pc.peerCalls && pc.state.equals("ringing")) {
          ENGINE.answerCall(pc);
        }
      }
    }, 0);
  }

  /** The peer's party hangs up: BYE when connected, CANCEL or 603 Decline before that. */
  public static void hangup(final String callId) {
    StandInStack.get().post(new Runnable() {
      @Override
      public void run() {
        PeerCall pc = ENGINE.call(callId);
        if (pc == null || pc.state.equals("ended")) {
          return;
        }
        if (pc.state.equals("confirmed")) {
          ENGINE.send(pc.dlg.request("BYE"), 0);
        } else if (pc.peerCalls) {
          ENGINE.send(pc.dlg.request("CANCEL"), 0);
        } else {
          ENGINE.send(ENGINE.response(pc, pc.dlg.invite, 603), 0);
        }
        ENGINE.end(pc);
      }
    }, 0);
  }

  /** The peer sends an INFO with this (one-line JSON) body in the call's dialog. */
  public static void sendInfo(final String callId, final String body) {
    StandInStack.get().post(new Runnable() {
      @Override
      public void run() {
        PeerCall pc = ENGINE.call(callId);
        if (pc != null) {
          ENGINE.info(pc, body);
        }
      }
    }, 0);
  }

  // ================================================================ engine (worker thread)

  private synchronized PeerCall call(String callId) {
    return callId == null ? null : calls.get(callId);
  }

  private void send(SipMsg m, long delayMs) {
    StandInStack.get().receive(m.toString(), delayMs);
  }

  private SipMsg response(PeerCall pc, SipMsg req, int code) {
    return SipMsg.response(req, code, StandInStack.reasonText(code), SipMsg.tag(pc.dlg.local));
  }

  private synchronized Answer answerOf(String number) {
    Answer a = numbers.get(number);
    return a != null ? a : accounts.containsKey(number) ? Answer.ANSWER : null;
  }

  void onDtmf(String callId, String digits) {
    PeerCall pc = call(callId);
    if (pc != null) {
      synchronized (this) {
        pc.dtmf.append(digits);
      }
    }
  }

  void onPreStream(String callId, String streamId) {
    synchronized (this) {
      preStreams.add(streamId);
    }
  }

  void onMessage(String text) {
    synchronized (this) {
      received.add(text);
      notifyAll();
    }
    SipMsg m = SipMsg.parse(text);
    String method = m.method();
    PeerCall pc = call(m.callId());
    if (!m.isRequest()) {
      if (pc != null && method.equals("INVITE") && pc.peerCalls) {
        onInviteResponse(pc, m);
      }
      return;
    }
    if (method.equals("REGISTER")) {
      register(m);
    } else if (method.equals("INVITE") && pc == null) {
      onInvite(m);
    } else if (method.equals("ACK")) {
      if (pc != null && pc.state.equals("answered")) {
        setState(pc, "confirmed");
        if (pc.meeting != null) {
          meetingState(pc, null);
        }
      }
    } else if (method.equals("MESSAGE") || method.equals("OPTIONS")) {
      send(SipMsg.response(m, 200, "OK", SipMsg.token(16)), 0);
    } else if (pc == null) {
      send(SipMsg.response(m, 481, StandInStack.reasonText(481), SipMsg.token(16)), 0);
    } else if (method.equals("BYE")) {
      send(response(pc, m, 200), 0);
      end(pc);
    } else if (method.equals("CANCEL")) {
      send(response(pc, m, 200), 0);
      if (!pc.state.equals("confirmed") && !pc.state.equals("ended")) {
        send(response(pc, pc.dlg.invite, 487), 0);
        end(pc);
      }
    } else if (method.equals("INVITE")) {
      send(response(pc, m, 200).add("Contact", "<" + pc.dlg.local.substring(1, pc.dlg.local.indexOf('>')) + ">")
          .body("application/sdp", answerSdp(pc.appSdp)), 0);
    } else if (method.equals("INFO")) {
      send(response(pc, m, 200), 0);
      onInfo(pc, m.body.trim());
    } else if (method.equals("REFER")) {
      send(response(pc, m, 202), 0);
      refer(pc, m);
    } else {
      send(response(pc, m, 200), 0);
    }
  }

  private synchronized void setState(PeerCall pc, String state) {
    pc.state = state;
  }

  private void end(PeerCall pc) {
    setState(pc, "ended");
  }

  // ---------------------------------------------------------------- registrar

  private void register(SipMsg m) {
    String user = SipMsg.user(m.header("To"));
    String host = SipMsg.hostPort(m.requestUri());
    String expiresHeader = m.header("Expires");
    // Only the Expires header sets the binding time, capped at 3600 seconds; an expires parameter
    // on the Contact, which SIP registrars also honour and prefer, is ignored here.
    int expires = expiresHeader == null ? 3600 : Math.min(3600, Integer.parseInt(expiresHeader.trim()));
    String password;
    boolean announce;
    synchronized (this) {
      password = accounts.get(user);
      announce = multiScreen;
    }
    // Without valid credentials the registrar answers 403 at once, not the 401 challenge with a
    // WWW-Authenticate nonce that SIP digest registration uses; realm and nonce are taken back
    // from the request's own Authorization header, so any nonce the client chose is accepted.
    if (password == null || !digestOk(m, user, password)) {
      send(SipMsg.response(m, 403, "Forbidden", SipMsg.token(16)), 0);
      return;
    }
    SipMsg r = SipMsg.response(m, 200, "OK", SipMsg.token(16));
    synchronized (this) {
      if (expires == 0) {
        bindings.remove(user);
      } else {
        // One contact is kept per user: a new REGISTER replaces it, unlike a SIP registrar, which
        // keeps a set of contacts per address of record, and any expires of 0 removes the user's
        // binding whatever the Contact.
        bindings.put(user, new String[] {SipMsg.uri(m.header("Contact")), host});
        r.add("Contact", m.header("Contact") + ";expires=" + expires);
      }
    }
    r.add("Expires", String.valueOf(expires));
    if (announce) {
      r.add("Supported", "replaces, support-multi-screen");
    }
    send(r, 0);
  }

  private static boolean digestOk(SipMsg m, String user, String password) {
    String auth = m.header("Authorization");
    if (auth == null) {
      return false;
    }
    String username = param(auth, "username");
    String realm = param(auth, "realm");
    String uri = param(auth, "uri");
    // The digest is computed in the form without qop, MD5 of HA1:nonce:HA2; a client answering
    // with qop=auth, whose digest also covers nc and cnonce, does not match here.
    String expected = StandInStack.md5(StandInStack.md5(user + ":" + realm + ":" + password) + ":" + param(auth, "nonce")
        + ":" + StandInStack.md5(m.method() + ":" + uri));
    return user.equals(username) && expected.equals(param(auth, "response"));
  }

  private static String param(String header, String name) {
    int i = header.indexOf(name + "=\"");
    if (i < 0) {
      return "";
    }
    int start = i + name.length() + 2;
    return header.substring(start, header.indexOf('"', start));
  }

  // ---------------------------------------------------------------- calls from the app

  private void onInvite(SipMsg m) {
    String callee = SipMsg.user(m.requestUri());
    String callInfo = m.header("Call-Info");
    SipDialog dlg = new SipDialog(m.callId(), m.header("To") + ";tag=" + SipMsg.token(16), m.header("From"),
        SipMsg.uri(m.header("Contact")), "SIP/2.0/UDP " + SipMsg.hostPort(m.requestUri()));
    dlg.invite = m;
    final PeerCall pc = new PeerCall(dlg, callee, SipMsg.user(m.header("From")), false);
    pc.appSdp = m.body;
    boolean meeting = callInfo != null && callInfo.contains("JK_MEET");
    Answer answer = meeting ? Answer.ANSWER : answerOf(callee);
    long ring;
    synchronized (this) {
      calls.put(m.callId(), pc);
      lastCallId = m.callId();
      ring = ringMillis;
    }
    send(response(pc, m, 100), 0);
    if (answer == null || answer == Answer.BUSY) {
      send(response(pc, m, answer == null ? 404 : 486), 10);
      end(pc);
      return;
    }
    if (meeting) {
      pc.meeting = new Meeting(pc.appUser, !callInfo.contains("media=close"));
    }
    setState(pc, "ringing");
    send(response(pc, m, 180).add("Contact", "<sip:" + callee + "@" + SipMsg.hostPort(m.requestUri()) + ">"), 10);
    if (answer == Answer.ANSWER) {
      StandInStack.get().post(new Runnable() {
        @Override
        public void run() {
          if (pc.state.equals("ringing")) {
            answerCall(pc);
          }
        }
      }, meeting ? 20 : ring);
    }
  }

  private void answerCall(PeerCall pc) {
    setState(pc, "answered");
    SipMsg r = response(pc, pc.dlg.invite, 200);
    r.add("Contact", "<sip:" + pc.party + "@" + SipMsg.hostPort(pc.dlg.invite.requestUri()) + ">");
    send(r.body("application/sdp", answerSdp(pc.appSdp)), 0);
  }

  // ---------------------------------------------------------------- calls to the app

  private void invite(String callId, String from, String to, String[] binding, String callInfo, boolean video) {
    String host = binding[1];
    SipDialog dlg = new SipDialog(callId, "<sip:" + from + "@" + host + ">;tag=" + SipMsg.token(16),
        "<sip:" + to + "@" + host + ">", binding[0], "SIP/2.0/UDP " + host);
    dlg.cseq = 1;
    PeerCall pc = new PeerCall(dlg, from, to, true);
    pc.meetingInvite = callInfo != null && callInfo.contains("JK_MEET");
    synchronized (this) {
      calls.put(callId, pc);
    }
    SipMsg inv = dlg.request("INVITE");
    dlg.invite = inv;
    inv.add("Contact", "<sip:" + from + "@" + host + ">").add("Allow", "INVITE, ACK, BYE, CANCEL, INFO, REFER, NOTIFY, MESSAGE");
    if (callInfo != null) {
      inv.add("Call-Info", callInfo);
    }
    inv.body("application/sdp", sdp(audioLine(new String[] {"8", "0"}) + (video ? videoLine("tcp") : "")));
    send(inv, 0);
  }

  private void onInviteResponse(PeerCall pc, SipMsg m) {
    int code = m.code();
    if (code < 200) {
      if (code > 100) {
        setState(pc, "ringing");
      }
      return;
    }
    pc.dlg.learn(m, false);
    send(pc.dlg.request("ACK", m.cseq()), 0);
    if (code >= 300) {
      end(pc);
      return;
    }
    pc.appSdp = m.body;
    setState(pc, "confirmed");
    if (pc.meetingInvite) {
      pc.meeting = new Meeting(pc.party, true);
      synchronized (this) {
        pc.meeting.online.add(pc.appUser);
        pc.meeting.all.add(pc.appUser);
      }
      meetingState(pc, null);
    }
  }

  // ---------------------------------------------------------------- SDP

  private String sdp(String media) {
    int port;
    synchronized (this) {
      port = audioPort;
      audioPort += 2;
    }
    long id = System.currentTimeMillis() / 1000;
    return "v=0\r\no=peer " + id + " " + id + " IN IP4 127.0.0.1\r\ns=stand-in peer\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
        + media.replace("m=audio 0 ", "m=audio " + port + " ");
  }

  private static String audioLine(String[] payloads) {
    StringBuilder sb = new StringBuilder("m=audio 0 RTP/AVP");
    for (String pt : payloads) {
      sb.append(' ').append(pt);
    }
    sb.append(" 101\r\n");
    for (String pt : payloads) {
      String name = pt.equals("8") ? "PCMA/8000" : pt.equals("0") ? "PCMU/8000" : null;
      if (name != null) {
        sb.append("a=rtpmap:").append(pt).append(' ').append(name).append("\r\n");
      }
    }
    return sb.append("a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-16\r\na=sendrecv\r\n").toString();
  }

  private String videoLine(String transport) {
    int port = videoSink().port;
    StringBuilder sb = new StringBuilder("m=video ").append(port).append(" RTP/AVP 98\r\nc=IN IP4 127.0.0.1\r\n")
        .append("a=sendrecv\r\na=rtpmap:98 H264/90000\r\na=pro:").append(transport).append("\r\n");
    return sb.toString();
  }

  /** Answers the app's offer: its first audio payload, and a video line when it offered one. */
  private String answerSdp(String offer) {
    String audio = null;
    String audioPro = null;
    String videoPro = null;
    String rtpmap = null;
    boolean inVideo = false;
    for (String line : offer.split("\r\n|\n")) {
      if (line.startsWith("m=")) {
        inVideo = line.startsWith("m=video");
        if (line.startsWith("m=audio") && audio == null) {
          String[] parts = line.split(" ");
          audio = parts.length > 3 ? parts[3] : "8";
        }
        if (inVideo && videoPro == null) {
          videoPro = "tcp";
        }
      } else if (line.startsWith("a=pro:")) {
        if (inVideo) {
          videoPro = line.substring(6);
        } else {
          audioPro = line.substring(6);
        }
      } else if (!inVideo && audio != null && rtpmap == null && line.startsWith("a=rtpmap:" + audio + " ")) {
        rtpmap = line;
      }
    }
    StringBuilder media = new StringBuilder();
    if (audio != null) {
      media.append("m=audio 0 RTP/AVP ").append(audio).append(" 101\r\n");
      if (rtpmap != null) {
        media.append(rtpmap).append("\r\n");
      }
      media.append("a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-16\r\na=sendrecv\r\n");
      if (audioPro != null) {
        media.append("a=pro:").append(audioPro).append("\r\n");
      }
    }
    if (videoPro != null) {
      media.append(videoLine(videoPro));
    }
    return sdp(media.toString());
  }

  // ---------------------------------------------------------------- in-dialog requests

  private void info(PeerCall pc, String body) {
    SipMsg m = pc.dlg.request("INFO");
    m.add("Contact", "<sip:" + pc.party + "@" + SipMsg.hostPort(pc.dlg.local) + ">");
    send(m.body("application/xml", body), 0);
  }

  private void refer(final PeerCall pc, SipMsg m) {
    final String target = SipMsg.user(m.header("Refer-To"));
    Answer answer = answerOf(target);
    final boolean ok = answer == Answer.ANSWER;
    SipMsg notify = pc.dlg.request("NOTIFY");
    notify.add("Event", "refer").add("Subscription-State", "terminated;reason=noresource");
    notify.body("message/sipfrag;version=2.0", ok ? "SIP/2.0 200 OK" : answer == null ? "SIP/2.0 404 Not Found"
        : "SIP/2.0 486 Busy Here");
    long ring;
    synchronized (this) {
      ring = ringMillis;
    }
    send(notify, ok ? ring : 10);
    if (ok) {
      // the peer's party now talks to the target and leaves the app's call
      StandInStack.get().post(new Runnable() {
        @Override
        public void run() {
          synchronized (StandInPeer.this) {
            pc.transferTarget = target;
          }
          send(pc.dlg.request("BYE"), 0);
          end(pc);
        }
      }, ring + 10);
    }
  }

  private void onInfo(final PeerCall pc, String body) {
    JSONObject json;
    try {
      json = new JSONObject(body);
    } catch (JSONException e) {
      return;
    }
    String op = json.optString("op");
    String type = json.optString("type");
    if (pc.meeting == null || !"meeting".equals(json.optString("scope"))) {
      if (type.equals("ptt") || type.equals("release_ptt")) {
        info(pc, "{\"op\":\"response\",\"type\":\"" + type + "\",\"result\":\"success\",\"tel\":\"" + pc.appUser + "\"}");
      }
      return;
    }
    final Meeting mt = pc.meeting;
    if (op.equals("foward")) {
      JSONArray tels = json.optJSONArray("tel");
      synchronized (this) {
        for (int i = 0; tels != null && i < tels.length(); i++) {
          if (type.equals("close_webcam")) {
            mt.closedWebcams.add(tels.optString(i));
          } else {
            mt.closedWebcams.remove(tels.optString(i));
          }
        }
      }
      return;
    }
    if (!op.equals("request")) {
      return;
    }
    JSONArray telArray = json.optJSONArray("tel");
    String tel = telArray != null ? telArray.optString(0) : json.optString("tel");
    if (type.equals("join_meet")) {
      for (int i = 0; telArray != null && i < telArray.length(); i++) {
        join(pc, telArray.optString(i));
      }
    } else if (type.equals("leave_meet")) {
      boolean present;
      synchronized (this) {
        present = mt.all.remove(tel);
        mt.online.remove(tel);
      }
      if (present) {
        memberState(pc, tel, "leave");
        meetingState(pc, "\"leave\":[\"" + tel + "\"]");
      }
    } else if (type.equals("meet_lock") || type.equals("meet_unlock")) {
      mt.locked = type.equals("meet_lock");
      meetingState(pc, "\"locked\":\"" + (mt.locked ? "on" : "off") + "\"");
    } else if (type.equals("all_audience") || type.equals("all_speak")) {
      mt.allAudience = type.equals("all_audience");
      meetingState(pc, "\"all_audience\":\"" + (mt.allAudience ? "on" : "off") + "\"");
    } else if (type.equals("speaking") || type.equals("audience") || type.equals("private_talk")
        || type.equals("meet_talk")) {
      if (isMember(mt, tel)) {
        memberState(pc, tel, type);
      }
    } else if (type.equals("v_src")) {
      mt.vSrc = isMember(mt, tel) ? tel : "";
      meetingState(pc, mt.vSrc.isEmpty() ? "\"av_follow\":\"off\"" : "\"v_src\":\"" + mt.vSrc + "\",\"av_follow\":\"on\"");
    } else if (type.equals("look_video")) {
      String look = isMember(mt, tel) ? tel : mt.vSrc;
      if (!look.isEmpty()) {
        meetingState(pc, "\"state\":\"look_video\",\"tel\":\"" + look + "\"");
      }
    } else if (type.equals("add_video") || type.equals("close_video")) {
      boolean ok = isMember(mt, tel);
      StringBuilder sb = new StringBuilder("{\"op\":\"response\",\"scope\":\"meeting\",\"type\":\"").append(type)
          .append("\",\"tel\":\"").append(tel).append('"');
      if (ok && type.equals("add_video")) {
        String pro = pc.appSdp.contains("a=pro:udp") && pc.appSdp.indexOf("a=pro:udp") > pc.appSdp.indexOf("m=video")
            ? "udp" : "tcp";
        sb.append(",\"video_ip\":\"127.0.0.1\",\"video_port\":").append(videoSink().port).append(",\"drainage_id\":\"")
            .append(pc.dlg.callId).append('-').append(tel).append("\",\"protocol\":\"").append(pro).append('"');
      }
      info(pc, sb.append(",\"result\":\"").append(ok ? "success" : "fail").append("\"}").toString());
    }
  }

  private synchronized boolean isMember(Meeting mt, String tel) {
    return tel != null && mt.online.contains(tel);
  }

  private void join(final PeerCall pc, final String tel) {
    final Meeting mt = pc.meeting;
    Answer answer = answerOf(tel);
    synchronized (this) {
      if (mt.online.contains(tel)) {
        return;
      }
      mt.all.add(tel);
    }
    memberState(pc, tel, "callst_ring");
    if (answer != Answer.ANSWER) {
      if (answer != Answer.NO_ANSWER) {
        memberState(pc, tel, "callst_fail");
      }
      return;
    }
    long ring;
    synchronized (this) {
      ring = ringMillis;
    }
    StandInStack.get().post(new Runnable() {
      @Override
      public void run() {
        synchronized (StandInPeer.this) {
          if (!mt.all.contains(tel) || !pc.state.equals("confirmed")) {
            return;
          }
          mt.online.add(tel);
        }
        meetingState(pc, "\"join\":[\"" + tel + "\"]");
        memberState(pc, tel, mt.allAudience ? "audience" : "speaking");
      }
    }, ring);
  }

  private void memberState(PeerCall pc, String tel, String state) {
    info(pc, "{\"op\":\"notify\",\"scope\":\"meeting\",\"type\":\"member_state\",\"member\":\"" + tel
        + "\",\"member_type\":\"" + (pc.meeting.video ? 1 : 0) + "\",\"vol_level\":\"0\",\"state\":\"" + state + "\"}");
  }

  private void meetingState(PeerCall pc, String extra) {
    Meeting mt = pc.meeting;
    String members;
    String all;
    synchronized (this) {
      members = new JSONArray(new ArrayList<String>(mt.online)).toString();
      all = new JSONArray(new ArrayList<String>(mt.all)).toString();
    }
    info(pc, "{\"op\":\"notify\",\"scope\":\"meeting\",\"type\":\"meeting_state\",\"chairman\":\"" + mt.chairman
        + "\",\"members\":" + members + ",\"all_members\":" + all + (extra == null ? "" : "," + extra) + "}");
  }

  // ---------------------------------------------------------------- video port

  private synchronized VideoSink videoSink() {
    if (sink == null) {
      sink = new VideoSink();
    }
    return sink;
  }

  /**
   * The peer's video port: UDP and TCP on one port number. It takes the app's pre-call-id packets
   * (F5 00 len id 00) and RTP (plain on UDP, framed 24 00 len on TCP) and counts them.
   */
  private static final class VideoSink {
    final int port;
    private final List<String> ids = new ArrayList<String>();
    private int rtp;

    VideoSink() {
      DatagramSocket udp = null;
      ServerSocket tcp = null;
      for (int i = 0; i < 20 && tcp == null; i++) {
        try {
          udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
          tcp = new ServerSocket(udp.getLocalPort(), 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
          if (udp != null) {
            udp.close();
          }
        }
      }
      port = udp == null ? 0 : udp.getLocalPort();
      final DatagramSocket u = udp;
      final ServerSocket t = tcp;
      daemon(new Runnable() {
        @Override
        public void run() {
          byte[] buf = new byte[2048];
          while (u != null) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
              u.receive(p);
            } catch (IOException e) {
              return;
            }
            take(Arrays.copyOf(buf, p.getLength()));
          }
        }
      });
      daemon(new Runnable() {
        @Override
        public void run() {
          while (t != null) {
            final Socket s;
            try {
              s = t.accept();
            } catch (IOException e) {
              return;
            }
            daemon(new Runnable() {
              @Override
              public void run() {
                try {
                  DataInputStream in = new DataInputStream(s.getInputStream());
                  while (true) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    byte[] data = new byte[((head[2] & 0xff) << 8) | (head[3] & 0xff)];
                    in.readFully(data);
                    byte[] all = Arrays.copyOf(head, 4 + data.length);
                    System.arraycopy(data, 0, all, 4, data.length);
                    take(head[0] == 0x24 ? data : all);
                  }
                } catch (IOException e) {
                  // connection closed
                }
              }
            });
          }
        }
      });
    }

    private static void daemon(Runnable r) {
      Thread th = new Thread(r, "stand-in-peer-video");
      th.setDaemon(true);
      th.start();
    }

    private synchronized void take(byte[] p) {
      if (p.length >= 4 && (p[0] & 0xff) == 0xF5 && p[1] == 0) {
        int len = ((p[2] & 0xff) << 8) | (p[3] & 0xff);
        if (len >= 1 && 4 + len <= p.length) {
          String id = new String(p, 4, len - 1);
          if (!ids.contains(id)) {
            ids.add(id);
          }
        }
      } else if (p.length > 12 && (p[0] & 0xff) == 0x80) {
        rtp++;
      }
    }

    synchronized List<String> ids() {
      return new ArrayList<String>(ids);
    }

    synchronized int rtpCount() {
      return rtp;
    }

    synchronized void clear() {
      ids.clear();
      rtp = 0;
    }
  }
}
