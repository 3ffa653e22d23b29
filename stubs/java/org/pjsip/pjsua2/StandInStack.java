// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): the in-process SIP stack behind
// Endpoint, Account, Call and Buddy. It writes each message as SIP text, passes it through
// Endpoint.onWillSendMsg, hands the result to StandInPeer, and parses what the peer sends back
// after Endpoint.onReceivedMsg. Callbacks run on one worker thread, as pjsua's do.
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;

import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class StandInStack {
  static final String LOCAL_IP = "127.0.0.1";
  private static final int MAX_CALLS = 32;
  private static final int MAX_ACCOUNTS = 8;
  private static final String ALLOW = "PRACK, INVITE, ACK, BYE, CANCEL, UPDATE, INFO, SUBSCRIBE, NOTIFY, REFER, MESSAGE, OPTIONS";
  private static final StandInStack INSTANCE = new StandInStack();

  static StandInStack get() {
    return INSTANCE;
  }

  /** An account as the stack keeps it. */
  static final class AccRec {
    final int id;
    final Account obj;
    final AccountConfig cfg;
    final String user;
    final String host;
    final String transport;
    String regCallId;
    int regCseq;
    boolean registered;
    /** Expiry of the REGISTER awaiting its response, -1 when none is. */
    int pendingExpires = -1;
    boolean deleted;
    ScheduledFuture<?> refresh;

    AccRec(int id, Account obj, AccountConfig cfg, String transport) {
      this.id = id;
      this.obj = obj;
      this.cfg = cfg;
      this.user = SipMsg.user(cfg.getIdUri());
      this.host = SipMsg.hostPort(cfg.getIdUri());
      this.transport = transport;
    }
  }

  /** A call as the stack keeps it. */
  static final class CallRec {
    final int id;
    final AccRec acc;
    final boolean outgoing;
    final SipDialog dlg;
    Call obj;
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    pjsip_status_code last;
    String lastReason = "";
    String localSdp;
    String remoteSdp;
    boolean hangingUp;
    pjsua_call_media_status audio = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;

    CallRec(int id, AccRec acc, boolean outgoing, SipDialog dlg) {
      this.id = id;
      this.acc = acc;
      this.outgoing = outgoing;
      this.dlg = dlg;
    }
  }

  private final ScheduledThreadPoolExecutor worker;
  private volatile Thread workerThread;
  private final AtomicInteger pending = new AtomicInteger();

  private Endpoint endpoint;
  private int libState;
  private EpConfig epConfig = new EpConfig();
  private final Map<String, Integer> transports = new TreeMap<String, Integer>();
  private final Set<Thread> threads = Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>());
  private final List<CodecInfo> codecs = new ArrayList<CodecInfo>();
  private final Map<String, String[]> codecSdp = new TreeMap<String, String[]>();
  private final AudDevManager audDevManager = new AudDevManager();
  private final Set<String> bridge = new HashSet<String>();
  private final Map<Integer, AccRec> accounts = new TreeMap<Integer, AccRec>();
  private final Map<Integer, CallRec> calls = new TreeMap<Integer, CallRec>();
  private int padFlag;
  private int opusRate;
  private int opusBitrate;
  private long receivedTcpRtpBytes;

  private StandInStack() {
    worker = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "pjsua-worker");
        t.setDaemon(true);
        workerThread = t;
        return t;
      }
    });
    // codec id, payload type, rtpmap, fmtp
    addCodec("opus/48000/2", "102", "opus/48000/2", "useinbandfec=1");
    addCodec("G722/16000/1", "9", "G722/8000", null);
    addCodec("PCMU/8000/1", "0", "PCMU/8000", null);
    addCodec("PCMA/8000/1", "8", "PCMA/8000", null);
    addCodec("GSM/8000/1", "3", "GSM/8000", null);
    addCodec("iLBC/8000/1", "103", "iLBC/8000", "mode=30");
  }

  private void addCodec(String id, String pt, String rtpmap, String fmtp) {
    codecs.add(new CodecInfo(id, (short) 128));
    codecSdp.put(id, new String[] {pt, rtpmap, fmtp});
  }

  static Exception error(String title, int status, String description) {
    return new Exception("Title:       " + title + "\nCode:        " + status + "\nDescription: " + description
        + "\nLocation:    pjsua2 stand-in");
  }

  // ---------------------------------------------------------------- worker

  /** Runs r on the worker after delayMs; counted as network activity for StandInPeer.awaitIdle. */
  void post(final Runnable r, long delayMs) {
    pending.incrementAndGet();
    worker.schedule(new Runnable() {
      @Override
      public void run() {
        try {
          r.run();
        } catch (Throwable t) {
          log(1, "worker: " + t);
          t.printStackTrace();
        } finally {
          pending.decrementAndGet();
        }
      }
    }, delayMs, TimeUnit.MILLISECONDS);
  }

  /** Set while the main thread waits in StandInPeer.awaitReceived/awaitIdle. */
  volatile boolean mainWaiting;

  /**
   * Before a callback that may broadcast: lets the main looper first handle everything earlier
   * callbacks posted (and what that posted in turn), as a device's main thread would have done
   * meanwhile. Does not wait while the main thread itself waits for the peer, and at most 1 s.
   */
  private void mainCatchUp() {
    Looper main = Looper.getMainLooper();
    if (main == null || main.getThread() == Thread.currentThread()) {
      return;
    }
    long end = System.currentTimeMillis() + 1000;
    try {
      while (!mainWaiting && System.currentTimeMillis() < end) {
        final CountDownLatch done = new CountDownLatch(1);
        if (!new Handler(main).post(new Runnable() {
          @Override
          public void run() {
            done.countDown();
          }
        })) {
          return;
        }
        while (!mainWaiting && !done.await(10, TimeUnit.MILLISECONDS)) {
          if (System.currentTimeMillis() > end) {
            return;
          }
        }
        if (main.getQueue().isIdle()) {
          return;
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  boolean isIdle() {
    return pending.get() == 0;
  }

  boolean onWorker() {
    return Thread.currentThread() == workerThread;
  }

  // ---------------------------------------------------------------- endpoint

  synchronized void endpointCreated(Endpoint ep) {
    if (endpoint != null) {
      throw new IllegalStateException("Endpoint instance already exists");
    }
    endpoint = ep;
  }

  synchronized Endpoint instance() throws Exception {
    if (endpoint == null) {
      throw error("Endpoint::instance()", 70004, "Endpoint has not been created (PJ_EINVALIDOP)");
    }
    return endpoint;
  }

  void endpointDeleted(Endpoint ep) {
    libDestroy();
    synchronized (this) {
      if (endpoint == ep) {
        endpoint = null;
      }
    }
  }

  synchronized void libCreate() throws Exception {
    if (libState != 0) {
      throw error("pjsua_create()", 70013, "Invalid operation (PJ_EINVALIDOP)");
    }
    libState = 1;
    threads.add(Thread.currentThread());
  }

  synchronized void libInit(EpConfig cfg) throws Exception {
    requireState(1, "pjsua_init()");
    epConfig = cfg;
    libState = 2;
    log(3, "pjsua version stand-in for " + cfg.getUaConfig().getUserAgent() + " initialized");
  }

  synchronized int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
    if (libState < 2) {
      requireState(2, "pjsua_transport_create()");
    }
    int port = cfg.getPort() == 0 ? 5060 : (int) cfg.getPort();
    if (transports.containsKey(type.toString())) {
      throw error("pjsua_transport_create()", 120098, "Address already in use (PJ_STATUS_FROM_OS(EADDRINUSE))");
    }
    transports.put(type.toString(), port);
    log(3, "SIP " + type.toString().substring("PJSIP_TRANSPORT_".length()) + " transport started, published address is "
        + LOCAL_IP + ":" + port);
    return transports.size() - 1;
  }

  synchronized void libStart() throws Exception {
    requireState(2, "pjsua_start()");
    libState = 3;
  }

  synchronized boolean started() {
    return libState == 3;
  }

  void libDestroy() {
    List<CallRec> ended;
    List<AccRec> unreg = new ArrayList<AccRec>();
    synchronized (this) {
      if (libState == 0) {
        return;
      }
      ended = new ArrayList<CallRec>(calls.values());
      calls.clear();
      for (AccRec a : accounts.values()) {
        a.deleted = true;
        cancelRefresh(a);
        if (a.registered) {
          unreg.add(a);
        }
        a.obj.id = -1;
      }
      accounts.clear();
      bridge.clear();
      transports.clear();
      libState = 0;
      log(3, "pjsua shutting down");
    }
    // What pjsua sends on the way down: BYE/CANCEL/decline for each call, REGISTER expires 0.
    for (CallRec c : ended) {
      SipMsg m = endMessage(c, 603);
      c.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
      if (c.obj != null) {
        c.obj.id = -1;
      }
      if (m != null) {
        sendLater(m);
      }
    }
    for (AccRec a : unreg) {
      sendLater(registerMessage(a, 0));
    }
  }

  private void requireState(int state, String title) throws Exception {
    if (libState != state) {
      throw error(title, 70013, "Invalid operation (PJ_EINVALIDOP)");
    }
  }

  synchronized void registerThread(String name) throws Exception {
    if (libState == 0) {
      throw error("pj_thread_register(" + name + ")", 70013, "Invalid operation (PJ_EINVALIDOP)");
    }
    threads.add(Thread.currentThread());
  }

  synchronized boolean isThreadRegistered() {
    return onWorker() || threads.contains(Thread.currentThread());
  }

  synchronized CodecInfoVector codecEnum() throws Exception {
    if (libState < 2) {
      requireState(2, "pjsua_enum_codecs()");
    }
    CodecInfoVector v = new CodecInfoVector();
    for (CodecInfo c : codecs) {
      v.add(new CodecInfo(c.getCodecId(), c.getPriority()));
    }
    return v;
  }

  /** As pjsua: the id matches every codec it is a case-insensitive prefix of. */
  synchronized void codecSetPriority(String id, short priority) throws Exception {
    boolean found = false;
    for (CodecInfo c : codecs) {
      if (c.getCodecId().toLowerCase(Locale.US).startsWith(id.toLowerCase(Locale.US))) {
        c.setPriority(priority);
        found = true;
      }
    }
    if (!found) {
      throw error("pjsua_codec_set_priority()", 70006, "Not found (PJ_ENOTFOUND)");
    }
  }

  synchronized void setPadFlag(int flag) {
    padFlag = flag;
    log(4, "stream pad flag " + flag);
  }

  synchronized void setOpus(int rate, int bitrate) {
    opusRate = rate;
    opusBitrate = bitrate;
  }

  synchronized void receiveTcpRtp(byte[] data, long length) {
    receivedTcpRtpBytes += length;
  }

  AudDevManager audDevManager() {
    return audDevManager;
  }

  synchronized void connect(AudioMedia src, AudioMedia sink) throws Exception {
    if (libState == 0) {
      throw error("pjsua_conf_connect()", 70013, "Invalid operation (PJ_EINVALIDOP)");
    }
    bridge.add(src.portId + ">" + sink.portId);
  }

  private synchronized void disconnectPort(int port) {
    for (Iterator<String> it = bridge.iterator(); it.hasNext(); ) {
      String[] p = it.next().split(">");
      if (Integer.parseInt(p[0]) == port || Integer.parseInt(p[1]) == port) {
        it.remove();
      }
    }
  }

  void hangupAll() {
    List<CallRec> list;
    synchronized (this) {
      list = new ArrayList<CallRec>(calls.values());
    }
    for (CallRec c : list) {
      if (c.obj != null && !c.hangingUp) {
        try {
          hangup(c.obj, 0);
        } catch (Exception e) {
          log(2, "hangup all: " + e.getMessage());
        }
      }
    }
  }

  // ---------------------------------------------------------------- log

  void log(int level, String msg) {
    LogConfig lc = epConfig.getLogConfig();
    String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " "
        + Thread.currentThread().getName() + " " + msg;
    LogWriter writer = lc.getWriter();
    if (writer != null && level <= lc.getConsoleLevel()) {
      writer.write(new LogEntry(level, line, Thread.currentThread().getName()));
    }
    String file = lc.getFilename();
    if (file != null && !file.isEmpty() && level <= lc.getLevel()) {
      synchronized (lc) {
        try {
          FileWriter fw = new FileWriter(file, true);
          fw.write(line + "\n");
          fw.close();
        } catch (IOException ignored) {
          // the log file is best effort, as pjsua's is
        }
      }
    }
  }

  // ---------------------------------------------------------------- transport

  private synchronized String via(String transport) {
    Integer port = transports.get("PJSIP_TRANSPORT_" + transport);
    return "SIP/2.0/" + transport + " " + LOCAL_IP + ":" + (port == null ? 5060 : port) + ";rport";
  }

  private synchronized String contact(AccRec a) {
    Integer port = transports.get("PJSIP_TRANSPORT_" + a.transport);
    return "<sip:" + a.user + "@" + LOCAL_IP + ":" + (port == null ? 5060 : port)
        + (a.transport.equals("TLS") ? ";transport=TLS" : "") + ";ob>";
  }

  private String route(AccRec a) {
    StringVector proxies = a.cfg.getSipConfig().getProxies();
    if (proxies.isEmpty()) {
      return null;
    }
    String p = proxies.get(0).replace(";hide", "");
    return "<" + p + ";lr>";
  }

  private void sendLater(final SipMsg m) {
    post(new Runnable() {
      @Override
      public void run() {
        send(m);
      }
    }, 0);
  }

  /** On the worker: the text goes through onWillSendMsg, then to the peer. */
  private void send(SipMsg m) {
    String text = m.toString();
    Endpoint ep;
    synchronized (this) {
      ep = endpoint;
    }
    if (ep != null) {
      OnWillSendMsgParam prm = new OnWillSendMsgParam();
      prm.setMsg(text);
      try {
        ep.onWillSendMsg(prm);
        if (prm.getMsg() != null && !prm.getMsg().isEmpty()) {
          text = prm.getMsg();
        }
      } catch (Throwable t) {
        log(1, "onWillSendMsg: " + t);
      }
      prm.delete();
    }
    log(4, "TX " + text.length() + " bytes " + (m.isRequest() ? "Request msg " + m.method() : "Response msg "
        + m.code() + "/" + m.method()) + "/cseq=" + m.cseq() + " to peer");
    StandInPeer.engine().onMessage(text);
  }

  /** Called by the peer: the text arrives on the worker after delayMs. */
  void receive(final String text, long delayMs) {
    post(new Runnable() {
      @Override
      public void run() {
        onReceive(text);
      }
    }, delayMs);
  }

  private void onReceive(String text) {
    Endpoint ep;
    synchronized (this) {
      ep = endpoint;
      if (libState != 3) {
        return;
      }
    }
    if (ep != null) {
      OnReceivedMsgParam prm = new OnReceivedMsgParam();
      prm.setMsg(text);
      try {
        ep.onReceivedMsg(prm);
        if (prm.getMsg() != null && !prm.getMsg().isEmpty()) {
          text = prm.getMsg();
        }
      } catch (Throwable t) {
        log(1, "onReceivedMsg: " + t);
      }
      prm.delete();
    }
    SipMsg m = SipMsg.parse(text);
    log(4, "RX " + text.length() + " bytes " + (m.isRequest() ? "Request msg " + m.method() : "Response msg "
        + m.code() + "/" + m.method()) + "/cseq=" + m.cseq() + " from peer");
    if (m.isRequest()) {
      onRequest(m, text);
    } else {
      onResponse(m, text);
    }
  }

  // ---------------------------------------------------------------- accounts

  synchronized int accountCreate(Account obj, AccountConfig cfg) throws Exception {
    if (libState < 2) {
      requireState(2, "pjsua_acc_add()");
    }
    String id = cfg.getIdUri();
    if (id == null || !id.startsWith("sip:") || SipMsg.hostPort(id).isEmpty()) {
      throw error("pjsua_acc_add()", 171039, "Invalid URI (PJSIP_EINVALIDURI)");
    }
    if (obj.id >= 0) {
      throw error("pjsua_acc_add()", 70013, "Invalid operation (PJ_EINVALIDOP)");
    }
    String transport = "UDP";
    StringVector proxies = cfg.getSipConfig().getProxies();
    if (!proxies.isEmpty() && proxies.get(0).toLowerCase(Locale.US).contains("transport=tls")) {
      transport = "TLS";
    }
    if (!transports.containsKey("PJSIP_TRANSPORT_" + transport)) {
      throw error("pjsua_acc_add()", 171060, "Unsupported transport (PJSIP_EUNSUPTRANSPORT)");
    }
    int accId = -1;
    for (int i = 0; i < MAX_ACCOUNTS && accId < 0; i++) {
      if (!accounts.containsKey(i)) {
        accId = i;
      }
    }
    if (accId < 0) {
      throw error("pjsua_acc_add()", 70010, "Too many objects of the specified type (PJ_ETOOMANY)");
    }
    final AccRec a = new AccRec(accId, obj, cfg, transport);
    accounts.put(accId, a);
    log(3, "Account " + id + " added with id " + accId);
    if (!cfg.getRegConfig().getRegistrarUri().isEmpty()) {
      startRegister(a, (int) cfg.getRegConfig().getTimeoutSec());
    }
    return accId;
  }

  synchronized void setRegistration(Account obj, boolean renew) throws Exception {
    AccRec a = accounts.get(obj.id);
    if (a == null) {
      throw error("pjsua_acc_set_registration()", 70004, "Invalid argument (PJ_EINVAL)");
    }
    if (a.cfg.getRegConfig().getRegistrarUri().isEmpty()) {
      throw error("pjsua_acc_set_registration()", 70013, "Invalid operation (PJ_EINVALIDOP)");
    }
    cancelRefresh(a);
    startRegister(a, renew ? (int) a.cfg.getRegConfig().getTimeoutSec() : 0);
  }

  void accountDelete(Account obj) {
    AccRec a;
    synchronized (this) {
      a = accounts.remove(obj.id);
      if (a == null) {
        return;
      }
      a.deleted = true;
      cancelRefresh(a);
      obj.id = -1;
      log(3, "Account " + a.cfg.getIdUri() + " deleted");
    }
    if (a.registered || a.pendingExpires > 0) {
      a.registered = false;
      sendLater(registerMessage(a, 0));
    }
  }

  synchronized boolean accountValid(Account obj) {
    return accounts.containsKey(obj.id);
  }

  private void cancelRefresh(AccRec a) {
    if (a.refresh != null) {
      a.refresh.cancel(false);
      a.refresh = null;
    }
  }

  private void startRegister(final AccRec a, final int expires) {
    post(new Runnable() {
      @Override
      public void run() {
        if (a.deleted) {
          return;
        }
        SipMsg m = registerMessage(a, expires);
        try {
          a.obj.onRegStarted(new OnRegStartedParam());
        } catch (Throwable t) {
          log(1, "onRegStarted: " + t);
        }
        send(m);
      }
    }, 0);
  }

  private synchronized SipMsg registerMessage(AccRec a, int expires) {
    String registrar = a.cfg.getRegConfig().getRegistrarUri();
    if (a.regCallId == null) {
      a.regCallId = SipMsg.token(32);
      a.regCseq = 1 + (int) (Math.random() * 30000);
    }
    SipMsg m = SipMsg.request("REGISTER", registrar);
    m.add("Via", via(a.transport) + ";branch=" + SipMsg.branch()).add("Max-Forwards", "70");
    m.add("From", "<" + a.cfg.getIdUri() + ">;tag=" + SipMsg.token(32)).add("To", "<" + a.cfg.getIdUri() + ">");
    m.add("Call-ID", a.regCallId).add("CSeq", (++a.regCseq) + " REGISTER");
    String route = route(a);
    if (route != null) {
      m.add("Route", route);
    }
    userAgent(m);
    m.add("Contact", contact(a)).add("Expires", String.valueOf(expires)).add("Allow", ALLOW);
    String auth = authorization(a, "REGISTER", registrar);
    if (auth != null) {
      m.add("Authorization", auth);
    }
    a.pendingExpires = expires;
    return m;
  }

  /** Digest credentials sent with the request; the stand-in registrar checks them, no challenge. */
  private String authorization(AccRec a, String method, String uri) {
    String realm = SipMsg.hostPort(uri);
    int colon = realm.indexOf(':');
    if (colon > 0) {
      realm = realm.substring(0, colon);
    }
    for (AuthCredInfo c : a.cfg.getSipConfig().getAuthCreds()) {
      if (!"Digest".equalsIgnoreCase(c.getScheme()) || !("*".equals(c.getRealm()) || realm.equals(c.getRealm()))) {
        continue;
      }
      String ha1 = c.getDataType() == 0 ? md5(c.getUsername() + ":" + realm + ":" + c.getData()) : c.getData();
      // The nonce is made up locally and the credentials go out with the first REGISTER. Real
      // pjsua sends a REGISTER without Authorization, and adds credentials only after a 401 or 407
      // challenge, using the realm and nonce the server gave.
      String nonce = SipMsg.token(32);
      String response = md5(ha1 + ":" + nonce + ":" + md5(method + ":" + uri));
      return "Digest username=\"" + c.getUsername() + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\""
          + uri + "\", response=\"" + response + "\", algorithm=MD5";
    }
    return null;
  }

  static String md5(String s) {
    try {
      byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (byte b : d) {
        sb.append(String.format(Locale.US, "%02x", b & 0xff));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private void onRegisterResponse(SipMsg m) {
    final AccRec a;
    synchronized (this) {
      AccRec found = null;
      for (AccRec r : accounts.values()) {
        if (m.callId().equals(r.regCallId) && m.cseq() == r.regCseq) {
          found = r;
        }
      }
      a = found;
    }
    if (a == null || m.code() < 200) {
      return;
    }
    a.pendingExpires = -1;
    int expires = 0;
    if (m.code() / 100 == 2) {
      String e = m.header("Expires");
      expires = e == null ? 0 : Integer.parseInt(e.trim());
    }
    a.registered = expires > 0;
    if (expires > 0) {
      long refreshSec = Math.max(1, expires - a.cfg.getRegConfig().getDelayBeforeRefreshSec());
      final int asked = (int) a.cfg.getRegConfig().getTimeoutSec();
      synchronized (this) {
        cancelRefresh(a);
        a.refresh = worker.schedule(new Runnable() {
          @Override
          public void run() {
            startRegister(a, asked);
          }
        }, refreshSec, TimeUnit.SECONDS);
      }
    }
    log(3, "Registration " + a.cfg.getIdUri() + ": " + m.code() + " " + m.reason() + ", expires " + expires);
    try {
      a.obj.onRegState(new OnRegStateParam(status(m.code()), m.reason(), expires));
    } catch (Throwable t) {
      log(1, "onRegState: " + t);
    }
  }

  static pjsip_status_code status(int code) {
    try {
      return pjsip_status_code.swigToEnum(code);
    } catch (IllegalArgumentException e) {
      return code < 300 ? pjsip_status_code.PJSIP_SC_OK : code < 500 ? pjsip_status_code.PJSIP_SC_BAD_REQUEST
          : pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR;
    }
  }

  // ---------------------------------------------------------------- calls

  synchronized void bindCall(Call obj, int callId) {
    CallRec c = calls.get(callId);
    if (c != null) {
      c.obj = obj;
    }
  }

  /** As pjsua2's Call destructor: the call this object still stands for is hung up. */
  void deleteCall(Call obj) {
    synchronized (this) {
      CallRec c = obj.id < 0 ? null : calls.get(obj.id);
      if (c == null || c.obj != obj) {
        return;
      }
    }
    try {
      hangup(obj, 0);
      synchronized (this) {
        CallRec c = calls.get(obj.id);
        if (c != null && c.obj == obj) {
          c.obj = null;
        }
      }
    } catch (Exception ignored) {
      // already ending
    }
  }

  private synchronized int freeCallId() throws Exception {
    for (int i = 0; i < MAX_CALLS; i++) {
      if (!calls.containsKey(i)) {
        return i;
      }
    }
    throw error("pjsua_call_make_call()", 70010, "Too many objects of the specified type (PJ_ETOOMANY)");
  }

  int makeCall(final Call obj, Account acc, String dstUri, CallOpParam prm) throws Exception {
    final CallRec c;
    final SipMsg inv;
    synchronized (this) {
      requireState(3, "pjsua_call_make_call()");
      AccRec a = accounts.get(acc.id);
      if (a == null) {
        throw error("pjsua_call_make_call()", 70004, "Invalid argument (PJ_EINVAL)");
      }
      String dst = SipMsg.uri(dstUri);
      if (!dst.startsWith("sip:") || SipMsg.hostPort(dst).isEmpty()) {
        throw error("pjsua_call_make_call()", 171039, "Invalid URI (PJSIP_EINVALIDURI)");
      }
      if (obj.id >= 0) {
        throw error("pjsua_call_make_call()", 70013, "Invalid operation (PJ_EINVALIDOP)");
      }
      SipDialog dlg = new SipDialog(SipMsg.token(32), "<" + a.cfg.getIdUri() + ">;tag=" + SipMsg.token(32),
          "<" + dst + ">", dst, via(a.transport));
      dlg.route = route(a);
      dlg.cseq = (int) (Math.random() * 30000);
      c = new CallRec(freeCallId(), a, true, dlg);
      c.obj = obj;
      c.state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
      calls.put(c.id, c);
      obj.id = c.id;
      inv = dlg.request("INVITE");
      dlg.invite = inv;
      inv.add("Contact", contact(a)).add("Allow", ALLOW).add("Supported", "replaces, 100rel, timer, norefersub");
      userAgent(inv);
      addHeaders(inv, prm.getTxOption());
      c.localSdp = offer(a, (int) prm.getOpt().getAudioCount(), c.id);
      inv.body("application/sdp", c.localSdp);
    }
    log(3, "Making call with acc #" + c.acc.id + " to " + dstUri);
    post(new Runnable() {
      @Override
      public void run() {
        callback(c, "sdp");
        send(inv);
        callback(c, "state");
      }
    }, 0);
    return c.id;
  }

  private void userAgent(SipMsg m) {
    String ua = epConfig.getUaConfig().getUserAgent();
    if (ua != null && !ua.isEmpty()) {
      m.add("User-Agent", ua);
    }
  }

  private void addHeaders(SipMsg m, SipTxOption opt) {
    if (opt == null) {
      return;
    }
    for (SipHeader h : opt.getHeaders()) {
      m.add(h.getHName(), h.getHValue());
    }
    if (opt.getMsgBody() != null && !opt.getMsgBody().isEmpty()) {
      m.body(opt.getContentType().isEmpty() ? "text/plain" : opt.getContentType(), opt.getMsgBody());
    }
  }

  private synchronized CallRec rec(Call obj, String title) throws Exception {
    CallRec c = obj.id < 0 ? null : calls.get(obj.id);
    if (c == null) {
      throw error(title, 70004, "Invalid argument (PJ_EINVAL)");
    }
    return c;
  }

  synchronized CallInfo getInfo(Call obj) throws Exception {
    CallRec c = rec(obj, "pjsua_call_get_info()");
    CallMediaInfoVector media = new CallMediaInfoVector();
    if (c.localSdp != null && c.localSdp.contains("m=audio")) {
      media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, c.audio));
    }
    String remote = c.dlg.remote;
    int semi = remote.indexOf(">;");
    if (semi > 0) {
      remote = remote.substring(0, semi + 1);
    }
    String local = c.dlg.local.substring(0, c.dlg.local.indexOf('>') + 1);
    return new CallInfo(c.id, c.dlg.callId, local, remote, c.state, stateText(c.state), c.last, c.lastReason, media);
  }

  synchronized Media getMedia(Call obj, long index) {
    CallRec c = obj.id < 0 ? null : calls.get(obj.id);
    if (c == null || index != 0 || c.audio == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE) {
      return null;
    }
    return new AudioMedia(c.id + 1);
  }

  private static String stateText(pjsip_inv_state s) {
    switch (s) {
      case PJSIP_INV_STATE_DISCONNECTED:
        return "DISCONNCTD";
      default:
        return s.toString().substring("PJSIP_INV_STATE_".length());
    }
  }

  void answer(Call obj, CallOpParam prm) throws Exception {
    final CallRec c;
    final int code = prm.getStatusCode() == null ? 200 : prm.getStatusCode().swigValue();
    synchronized (this) {
      c = rec(obj, "pjsua_call_answer()");
      if (c.outgoing || (c.state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING
          && c.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
        throw error("pjsua_call_answer()", 171060, "Invalid operation in this session state (PJSIP_ESESSIONSTATE)");
      }
    }
    final SipTxOption opt = prm.getTxOption();
    post(new Runnable() {
      @Override
      public void run() {
        SipMsg r = SipMsg.response(c.dlg.invite, code, reasonText(code), SipMsg.tag(c.dlg.local));
        r.add("Contact", contact(c.acc)).add("Allow", ALLOW);
        if (code / 100 == 2) {
          c.localSdp = answerSdp(c.acc, c.remoteSdp, c.id);
          callback(c, "sdp");
          r.body("application/sdp", c.localSdp);
        }
        addHeaders(r, opt);
        send(r);
        c.last = status(code);
        c.lastReason = reasonText(code);
        if (code >= 300) {
          disconnect(c);
        } else if (code / 100 == 2) {
          c.state = pjsip_inv_state.PJSIP_INV_STATE_CONNECTING;
          callback(c, "state");
        }
        // a provisional answer keeps the call INCOMING until it is answered with 2xx
      }
    }, 0);
  }

  void hangup(Call obj, int code) throws Exception {
    final CallRec c;
    synchronized (this) {
      c = rec(obj, "pjsua_call_hangup()");
      if (c.hangingUp) {
        return;
      }
      c.hangingUp = true;
    }
    final int status = code == 0 ? 603 : code;
    post(new Runnable() {
      @Override
      public void run() {
        SipMsg m = endMessage(c, status);
        if (m != null) {
          send(m);
        }
        if (!c.outgoing && c.state.swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
          c.last = status(status);
          c.lastReason = reasonText(status);
          disconnect(c);
        }
        // an outgoing call ends on 487 to its CANCEL, a connected one on the response to its BYE
      }
    }, 0);
  }

  /** CANCEL, a final response or BYE, whichever ends the call in its state. */
  private SipMsg endMessage(CallRec c, int status) {
    if (c.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
      return null;
    }
    if (c.state.swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
      return c.dlg.request("BYE");
    }
    if (c.outgoing) {
      return c.dlg.request("CANCEL");
    }
    int code = status < 300 ? 603 : status;
    return SipMsg.response(c.dlg.invite, code, reasonText(code), SipMsg.tag(c.dlg.local));
  }

  void dialDtmf(Call obj, final String digits) throws Exception {
    final CallRec c;
    synchronized (this) {
      c = rec(obj, "pjsua_call_dial_dtmf()");
      if (c.audio == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE) {
        throw error("pjsua_call_dial_dtmf()", 220048, "No audio media in the call (PJMEDIA_ENOTFOUND)");
      }
      if (!digits.matches("[0-9*#A-Da-d]+")) {
        throw error("pjsua_call_dial_dtmf()", 70004, "Invalid argument (PJ_EINVAL)");
      }
    }
    log(4, "Sending DTMF digits " + digits + " (RFC 2833) on call " + c.id);
    post(new Runnable() {
      @Override
      public void run() {
        // The digits are handed straight to the peer engine by Call-ID. In real pjsua, dialDtmf
        // sends RFC 2833 telephone events inside the RTP stream, as the log line above says.
        StandInPeer.engine().onDtmf(c.dlg.callId, digits);
      }
    }, 0);
  }

  void sendRequest(Call obj, CallSendRequestParam prm) throws Exception {
    final CallRec c;
    final SipMsg m;
    synchronized (this) {
      c = rec(obj, "pjsua_call_send_request()");
      if (SipMsg.tag(c.dlg.remote) == null || c.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
        throw error("pjsua_call_send_request()", 171060, "Invalid operation in this session state (PJSIP_ESESSIONSTATE)");
      }
      m = c.dlg.request(prm.getMethod());
      m.add("Contact", contact(c.acc));
      addHeaders(m, prm.getTxOption());
    }
    post(new Runnable() {
      @Override
      public void run() {
        send(m);
      }
    }, 0);
  }

  void sendPreStream(Call obj, final String streamId) throws Exception {
    final CallRec c = rec(obj, "pjsua_call_send_pre_stream()");
    post(new Runnable() {
      @Override
      public void run() {
        StandInPeer.engine().onPreStream(c.dlg.callId, streamId);
      }
    }, 0);
  }

  void sendMessage(Account acc, String uri, SendInstantMessageParam prm) throws Exception {
    final SipMsg m;
    synchronized (this) {
      requireState(3, "pjsua_im_send()");
      AccRec a = accounts.get(acc.id);
      if (a == null) {
        throw error("pjsua_im_send()", 70004, "Invalid argument (PJ_EINVAL)");
      }
      String to = SipMsg.uri(uri);
      SipDialog dlg = new SipDialog(SipMsg.token(32), "<" + a.cfg.getIdUri() + ">;tag=" + SipMsg.token(32),
          "<" + to + ">", to, via(a.transport));
      dlg.route = route(a);
      dlg.cseq = (int) (Math.random() * 30000);
      m = dlg.request("MESSAGE");
      userAgent(m);
      m.body(prm.getContentType(), prm.getContent());
    }
    post(new Runnable() {
      @Override
      public void run() {
        send(m);
      }
    }, 0);
  }

  /** On the worker: the call is over; after the DISCONNECTED callback the Call object has id -1. */
  private void disconnect(CallRec c) {
    synchronized (this) {
      if (calls.get(c.id) != c) {
        return;
      }
      c.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
      c.audio = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
    }
    disconnectPort(c.id + 1);
    log(3, "Call " + c.id + " is DISCONNECTED [reason=" + (c.last == null ? 0 : c.last.swigValue()) + " ("
        + c.lastReason + ")]");
    callback(c, "state");
    synchronized (this) {
      calls.remove(c.id);
      if (c.obj != null) {
        c.obj.id = -1;
      }
    }
  }

  /** Whether the call is still the stack's (libDestroy may have dropped it meanwhile). */
  private synchronized boolean current(CallRec c) {
    return calls.get(c.id) == c;
  }

  private void callback(CallRec c, String what) {
    Call obj = c.obj;
    if (obj == null) {
      return;
    }
    if (!what.equals("sdp")) {
      mainCatchUp();
    }
    if (!current(c)) {
      return;
    }
    try {
      if (what.equals("state")) {
        log(3, "Call " + c.id + " state changed to " + stateText(c.state));
        obj.onCallState(new OnCallStateParam());
      } else if (what.equals("media")) {
        obj.onCallMediaState(new OnCallMediaStateParam());
      } else if (what.equals("sdp")) {
        obj.onCallSdpCreated(new OnCallSdpCreatedParam());
      }
    } catch (Throwable t) {
      log(1, "call callback " + what + ": " + t);
      t.printStackTrace();
    }
  }

  private void tsx(CallRec c, String text) {
    if (c.obj == null) {
      return;
    }
    mainCatchUp();
    if (!current(c)) {
      return;
    }
    try {
      c.obj.onCallTsxState(new OnCallTsxStateParam(new SipEvent(new SipEventBody(new TsxStateEvent(
          new TsxStateEventSrc(new SipRxData(text)))))));
    } catch (Throwable t) {
      log(1, "onCallTsxState: " + t);
      t.printStackTrace();
    }
  }

  private void confirm(CallRec c) {
    c.state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
    callback(c, "state");
    String sdp = c.remoteSdp == null ? "" : c.remoteSdp;
    if (c.localSdp != null && c.localSdp.contains("m=audio") && sdp.contains("m=audio")) {
      boolean held = sdp.contains("a=sendonly") || sdp.contains("a=inactive");
      c.audio = held ? pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD : pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
      callback(c, "media");
    }
  }

  private synchronized CallRec byCallId(String callId) {
    for (CallRec c : calls.values()) {
      if (c.dlg.callId.equals(callId)) {
        return c;
      }
    }
    return null;
  }

  private void onResponse(SipMsg m, String text) {
    String method = m.method();
    if (method.equals("REGISTER")) {
      onRegisterResponse(m);
      return;
    }
    CallRec c = byCallId(m.callId());
    if (c == null) {
      return;
    }
    int code = m.code();
    if (method.equals("INVITE") && c.outgoing) {
      if (code == 100 || c.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
        return;
      }
      c.dlg.learn(m, false);
      c.last = status(code);
      c.lastReason = m.reason();
      if (code < 200) {
        if (c.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
          c.state = pjsip_inv_state.PJSIP_INV_STATE_EARLY;
          callback(c, "state");
        }
      } else if (code < 300) {
        if (c.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
          return;
        }
        c.remoteSdp = m.body;
        c.state = pjsip_inv_state.PJSIP_INV_STATE_CONNECTING;
        callback(c, "state");
        send(c.dlg.request("ACK", m.cseq()));
        if (c.hangingUp) {
          // answered while the CANCEL was on its way: end it with BYE
          send(c.dlg.request("BYE"));
          return;
        }
        confirm(c);
      } else {
        send(c.dlg.request("ACK", m.cseq()));
        disconnect(c);
      }
    } else if (method.equals("BYE") && code >= 200) {
      disconnect(c);
    } else if (!method.equals("CANCEL") && !method.equals("INVITE")) {
      tsx(c, text);
    }
  }

  private void respond(SipMsg req, int code, String toTag) {
    send(SipMsg.response(req, code, reasonText(code), toTag));
  }

  private void onRequest(SipMsg m, String text) {
    String method = m.method();
    CallRec c = byCallId(m.callId());
    if (method.equals("INVITE") && c == null) {
      onInvite(m, text);
      return;
    }
    if (method.equals("ACK")) {
      if (c != null && c.state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
        confirm(c);
      }
      return;
    }
    if (c == null) {
      // Outside a dialog, a MESSAGE gets 200 here and no callback runs. In pjsua such a MESSAGE is
      // also passed to the account's onInstantMessage.
      respond(m, method.equals("MESSAGE") || method.equals("OPTIONS") ? 200 : 481, null);
      return;
    }
    String tag = SipMsg.tag(c.dlg.local);
    if (method.equals("BYE")) {
      respond(m, 200, tag);
      c.lastReason = "Normal call clearing";
      disconnect(c);
    } else if (method.equals("CANCEL")) {
      respond(m, 200, tag);
      if (!c.outgoing && c.state.swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
        respond(c.dlg.invite, 487, tag);
        c.last = status(487);
        c.lastReason = reasonText(487);
        disconnect(c);
      }
    } else if (method.equals("INVITE")) {
      // re-INVITE: keep the media, answer with the current SDP
      send(SipMsg.response(m, 200, "OK", tag).add("Contact", contact(c.acc)).body("application/sdp",
          c.localSdp == null ? "" : c.localSdp));
    } else {
      respond(m, 200, tag);
      if (method.equals("NOTIFY") && "refer".equalsIgnoreCase(String.valueOf(m.header("Event")))) {
        try {
          if (c.obj != null) {
            c.obj.onCallTransferStatus(new OnCallTransferStatusParam());
          }
        } catch (Throwable t) {
          log(1, "onCallTransferStatus: " + t);
        }
      }
      tsx(c, text);
    }
  }

  private void onInvite(SipMsg m, String text) {
    String user = SipMsg.user(m.requestUri());
    AccRec a = null;
    int callId = -1;
    synchronized (this) {
      for (AccRec r : accounts.values()) {
        if (r.user.equals(user) || (a == null && r.user.equals(SipMsg.user(m.header("To"))))) {
          a = r;
        }
      }
      if (a != null) {
        for (int i = 0; i < MAX_CALLS && callId < 0; i++) {
          if (!calls.containsKey(i)) {
            callId = i;
          }
        }
      }
    }
    // If no account matches the request URI's user or the To user, this gives 404. Real pjsua
    // falls back to its default account for an incoming INVITE. The 486 comes only when all
    // MAX_CALLS slots are taken, a fixed limit here; pjsua uses the maxCalls of the endpoint's
    // UaConfig, which this code never reads.
    if (a == null || callId < 0) {
      respond(m, a == null ? 404 : 486, SipMsg.token(32));
      return;
    }
    SipDialog dlg = new SipDialog(m.callId(), m.header("To") + ";tag=" + SipMsg.token(32), m.header("From"),
        SipMsg.uri(m.header("Contact")), via(a.transport));
    dlg.invite = m;
    dlg.cseq = (int) (Math.random() * 30000);
    CallRec c = new CallRec(callId, a, false, dlg);
    c.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
    c.remoteSdp = m.body;
    synchronized (this) {
      calls.put(callId, c);
    }
    respond(m, 100, null);
    log(3, "Incoming " + m.startLine + " as call " + callId + " on acc #" + a.id);
    mainCatchUp();
    if (!current(c)) {
      return;
    }
    try {
      a.obj.onIncomingCall(new OnIncomingCallParam(callId, new SipRxData(text)));
    } catch (Throwable t) {
      log(1, "onIncomingCall: " + t);
      t.printStackTrace();
    }
  }

  // ---------------------------------------------------------------- SDP

  private synchronized List<CodecInfo> enabledCodecs() {
    List<CodecInfo> list = new ArrayList<CodecInfo>();
    for (CodecInfo c : codecs) {
      if (c.getPriority() > 0) {
        int i = 0;
        while (i < list.size() && list.get(i).getPriority() >= c.getPriority()) {
          i++;
        }
        list.add(i, c);
      }
    }
    return list;
  }

  private synchronized String sdpHead(int port) {
    long id = System.currentTimeMillis() / 1000 + 2208988800L;
    return "v=0\r\no=- " + id + " " + id + " IN IP4 " + LOCAL_IP + "\r\ns=pjmedia\r\nb=AS:84\r\nt=0 0\r\na=X-nat:0\r\n";
  }

  private synchronized String audioBlock(int port, List<CodecInfo> list) {
    StringBuilder m = new StringBuilder("m=audio ").append(port).append(" RTP/AVP");
    StringBuilder a = new StringBuilder();
    for (CodecInfo c : list) {
      String[] sdp = codecSdp.get(c.getCodecId());
      m.append(' ').append(sdp[0]);
      a.append("a=rtpmap:").append(sdp[0]).append(' ').append(sdp[1]).append("\r\n");
      String fmtp = sdp[2];
      if (c.getCodecId().startsWith("opus") && opusRate > 0) {
        fmtp = "maxplaybackrate=" + opusRate + ";sprop-maxcapturerate=" + opusRate + ";maxaveragebitrate=" + opusBitrate
            + ";useinbandfec=1";
      }
      if (fmtp != null) {
        a.append("a=fmtp:").append(sdp[0]).append(' ').append(fmtp).append("\r\n");
      }
    }
    m.append(" 101\r\nc=IN IP4 ").append(LOCAL_IP).append("\r\nb=TIAS:64000\r\na=rtcp:").append(port + 1)
        .append(" IN IP4 ").append(LOCAL_IP).append("\r\na=sendrecv\r\n");
    return m.append(a).append("a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-16\r\n").toString();
  }

  private String offer(AccRec a, int audioCount, int callId) {
    int port = 4000 + 2 * callId;
    String sdp = sdpHead(port);
    for (int i = 0; i < audioCount; i++) {
      sdp += audioBlock(port, enabledCodecs()) + ice(a, port);
    }
    return sdp;
  }

  /** With ICE on, the host candidates of the audio line (no STUN/TURN here). */
  private static String ice(AccRec a, int port) {
    if (!a.cfg.getNatConfig().getIceEnabled()) {
      return "";
    }
    return "a=ice-ufrag:" + SipMsg.token(8) + "\r\na=ice-pwd:" + SipMsg.token(24) + "\r\na=candidate:Hc0a80001 1 UDP 2130706431 "
        + LOCAL_IP + " " + port + " typ host\r\na=candidate:Hc0a80001 2 UDP 2130706430 " + LOCAL_IP + " " + (port + 1)
        + " typ host\r\n";
  }

  /** Answers with the first payload of the offer's audio line that is enabled here. */
  private String answerSdp(AccRec a, String remoteSdp, int callId) {
    int port = 4000 + 2 * callId;
    List<CodecInfo> enabled = enabledCodecs();
    List<CodecInfo> chosen = new ArrayList<CodecInfo>();
    String offer = remoteSdp == null ? "" : remoteSdp;
    for (String line : offer.split("\r\n|\n")) {
      if (!line.startsWith("m=audio") || !chosen.isEmpty()) {
        continue;
      }
      String[] parts = line.split(" ");
      for (int i = 3; i < parts.length && chosen.isEmpty(); i++) {
        for (CodecInfo c : enabled) {
          if (codecSdp.get(c.getCodecId())[0].equals(parts[i])) {
            chosen.add(c);
            break;
          }
        }
      }
    }
    if (!offer.contains("m=audio")) {
      return sdpHead(port);
    }
    if (chosen.isEmpty() && !enabled.isEmpty()) {
      chosen.add(enabled.get(0));
    }
    return sdpHead(port) + audioBlock(port, chosen) + ice(a, port);
  }

  static String reasonText(int code) {
    switch (code) {
      case 100: return "Trying";
      case 180: return "Ringing";
      case 183: return "Session Progress";
      case 200: return "OK";
      case 202: return "Accepted";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 408: return "Request Timeout";
      case 480: return "Temporarily Unavailable";
      case 481: return "Call/Transaction Does Not Exist";
      case 486: return "Busy Here";
      case 487: return "Request Terminated";
      case 488: return "Not Acceptable Here";
      case 500: return "Server Internal Error";
      case 501: return "Not Implemented";
      case 503: return "Service Unavailable";
      case 603: return "Decline";
      default: return "Status " + code;
    }
  }
}
