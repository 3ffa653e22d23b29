// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): SIP message text as the stand-in stack
// and the stand-in peer write and read it (start line, headers, body).
package org.pjsip.pjsua2;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class SipMsg {
  static final String CRLF = "\r\n";
  private static final Random RANDOM = new Random();

  final String startLine;
  final List<String[]> headers = new ArrayList<String[]>();
  String body = "";

  SipMsg(String startLine) {
    this.startLine = startLine;
  }

  static SipMsg request(String method, String uri) {
    return new SipMsg(method + " " + uri + " SIP/2.0");
  }

  /** A response to req: Via, From, To (with toTag when given), Call-ID and CSeq copied from it. */
  static SipMsg response(SipMsg req, int code, String reason, String toTag) {
    SipMsg m = new SipMsg("SIP/2.0 " + code + " " + reason);
    for (String[] h : req.headers) {
      if (h[0].equalsIgnoreCase("Via") || h[0].equalsIgnoreCase("From") || h[0].equalsIgnoreCase("Call-ID")
          || h[0].equalsIgnoreCase("CSeq")) {
        m.add(h[0], h[1]);
      } else if (h[0].equalsIgnoreCase("To")) {
        String to = h[1];
        if (toTag != null && tag(to) == null) {
          to = to + ";tag=" + toTag;
        }
        m.add("To", to);
      }
    }
    return m;
  }

  static SipMsg parse(String text) {
    int split = text.indexOf(CRLF + CRLF);
    String head = split < 0 ? text : text.substring(0, split);
    // Each line is parsed on its own, and a line whose colon is missing or first is dropped, so
    // folded header lines, which SIP permits, are not joined to the header above them.
    String[] lines = head.split("\r\n|\n");
    SipMsg m = new SipMsg(lines[0].trim());
    for (int i = 1; i < lines.length; i++) {
      int colon = lines[i].indexOf(':');
      if (colon > 0) {
        m.headers.add(new String[] {lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
      }
    }
    m.body = split < 0 ? "" : text.substring(split + 4);
    return m;
  }

  SipMsg add(String name, String value) {
    headers.add(new String[] {name, value});
    return this;
  }

  SipMsg body(String contentType, String text) {
    add("Content-Type", contentType);
    body = text;
    return this;
  }

  /**
   * Header names are matched in full, ignoring case, but the compact forms SIP allows, such as i
   * for Call-ID or f for From, are not mapped, so a message that uses them gives null here.
   */
  String header(String name) {
    for (String[] h : headers) {
      if (h[0].equalsIgnoreCase(name)) {
        return h[1];
      }
    }
    return null;
  }

  boolean isRequest() {
    return !startLine.startsWith("SIP/");
  }

  /** The request method, or for a response the method of its CSeq. */
  String method() {
    if (isRequest()) {
      return startLine.substring(0, startLine.indexOf(' '));
    }
    String cseq = header("CSeq");
    return cseq == null ? "" : cseq.substring(cseq.indexOf(' ') + 1).trim();
  }

  int cseq() {
    String cseq = header("CSeq");
    return cseq == null ? 0 : Integer.parseInt(cseq.substring(0, cseq.indexOf(' ')).trim());
  }

  String requestUri() {
    return startLine.split(" ")[1];
  }

  int code() {
    return isRequest() ? 0 : Integer.parseInt(startLine.split(" ")[1]);
  }

  String reason() {
    String[] parts = startLine.split(" ", 3);
    return parts.length > 2 ? parts[2] : "";
  }

  String callId() {
    return header("Call-ID");
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(startLine).append(CRLF);
    for (String[] h : headers) {
      if (!h[0].equalsIgnoreCase("Content-Length")) {
        sb.append(h[0]).append(": ").append(h[1]).append(CRLF);
      }
    }
    sb.append("Content-Length:  ").append(body.getBytes(Charset.forName("UTF-8")).length).append(CRLF);
    sb.append(CRLF).append(body);
    return sb.toString();
  }

  /** "sip:1001@host:5060;x" or "<sip:1001@host>;tag=a" -> "1001" ("" when the URI has no user). */
  static String user(String uriOrHeader) {
    String uri = uri(uriOrHeader);
    int colon = uri.indexOf(':');
    int at = uri.indexOf('@');
    return at > colon ? uri.substring(colon + 1, at) : "";
  }

  /** "sip:1001@host:5060;x" -> "host:5060". */
  static String hostPort(String uriOrHeader) {
    String uri = uri(uriOrHeader);
    int start = Math.max(uri.indexOf('@'), uri.indexOf(':'));
    String rest = uri.substring(start + 1);
    int semi = rest.indexOf(';');
    return semi < 0 ? rest : rest.substring(0, semi);
  }

  /** The URI of a name-addr ("<sip:a@b>;tag=x" -> "sip:a@b"), or the text itself. */
  static String uri(String value) {
    if (value == null) {
      return "";
    }
    int lt = value.indexOf('<');
    int gt = value.indexOf('>');
    return lt >= 0 && gt > lt ? value.substring(lt + 1, gt) : value.trim();
  }

  static String tag(String value) {
    int i = value.indexOf(";tag=");
    if (i < 0) {
      return null;
    }
    String t = value.substring(i + 5);
    int semi = t.indexOf(';');
    return semi < 0 ? t : t.substring(0, semi);
  }

  static String token(int len) {
    String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
    StringBuilder sb = new StringBuilder();
    synchronized (RANDOM) {
      for (int i = 0; i < len; i++) {
        sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
      }
    }
    return sb.toString();
  }

  static String branch() {
    return "z9hG4bKPj" + token(24);
  }
}
