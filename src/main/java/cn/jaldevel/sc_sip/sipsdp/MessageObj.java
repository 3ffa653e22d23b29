/*
 * Parses raw SIP message text into a start line, a list of header lines and a list of body lines,
 * splitting first on the blank line (CRLF CRLF) and then on CRLF. When the Content-Type is
 * application/sdp, the body lines feed an SdpInfo, which backs the media queries,
 * buildSessionMediaInfo and the rebuild methods. Header lookups scan msgHeader by name prefix, use
 * the first match, and return "" when nothing matches. Each rebuild method reassembles the start
 * line and the headers, recomputing Content-Length and dropping or replacing some headers, then
 * adds a blank line and a new body.
 */
package cn.jaldevel.sc_sip.sipsdp;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MessageObj {

    private static final String CONTENT_SPLIT = "\r\n\r\n";
    public static final String LINE_SPLIT = "\r\n";
    private SdpInfo sdpInfo;
    private String titleLine = "";

    private ArrayList<String> msgHeader = new ArrayList<>();
    private ArrayList<String> msgBody = new ArrayList<>();

    /**
     * 解析 sip 消息的标题行、消息头和消息体
     *
     * @param msg  sip 消息
     * @param both 未使用
     */
    public MessageObj(String msg, boolean both) {
        // Only the first blank line separates head from body. String.split drops trailing empty
        // pieces, so a message made only of separators yields zero pieces and the object stays
        // empty. Text after a second blank line is not kept.
        String[] split = msg.split(CONTENT_SPLIT);
        String headMsg = "";
        String bodyMsg = "";
        if (split.length == 1) {
            headMsg = split[0];
        } else if (split.length >= 2) {
            headMsg = split[0];
            bodyMsg = split[1];
        } else {
            return;
        }
        // With no body, bodyMsg is "" and its split gives one empty string, so msgBody then holds
        // a single empty entry rather than none.
        String[] headSplit = headMsg.split(LINE_SPLIT);
        String[] bodySplit = bodyMsg.split(LINE_SPLIT);

        // Requires the start line plus at least two header lines; a shorter head leaves titleLine
        // "" and both lists empty, so every query returns "" or false.
        if (headSplit.length <= 2) {
            return;
        }
        // 标题行
        titleLine = headSplit[0];
        //将头部数据行添加到数组里，便于后续使用
        msgHeader.addAll(Arrays.asList(headSplit));
        //去除标头行
        msgHeader.remove(0);

        msgBody.addAll(Arrays.asList(bodySplit));
        // This check comes last because hasSdpMessage reads both msgHeader (for Content-Type) and
        // msgBody, which must already be filled.
        if (hasSdpMessage()) {
            this.sdpInfo = new SdpInfo(this.msgBody);
        }
    }


    /**
     * A prefix test on the start line: "INVITE sip:100@host SIP/2.0" satisfies INVITE. A response
     * line begins with "SIP/", so it never matches a method.
     */
    public boolean isRequest(SipRequestMethod method) {
        if (!TextUtils.isEmpty(titleLine) && titleLine.startsWith(method.getMethod())) {
            return true;
        }
        return false;
    }

    /**
     * Drops the version token up to the first space and matches the rest. For example, "SIP/2.0
     * 180 Ringing" gives "180 Ringing", which S1XX accepts. A line with no space passes "" and
     * matchers returns false.
     */
    public boolean isResponse(SipResponseStatus responseStatus) {
        if (!TextUtils.isEmpty(titleLine) && titleLine.startsWith("SIP/")) {
            String responseStatusTitle;
            int index = titleLine.indexOf(" ");
            if (index == -1) {
                responseStatusTitle = "";
            } else {
                responseStatusTitle = titleLine.substring(index + 1);
            }
            return responseStatus.matchers(responseStatusTitle);
        }
        return false;
    }

    /**
     * A case-sensitive prefix scan in which the first match wins. Its value is cut after the
     * "Call-ID:" prefix and trimmed, so "Call-ID: a1b2@host" gives "a1b2@host".
     */
    public String getCallIDString() {
        for (String s : msgHeader) {
            if (s.startsWith("Call-ID")) {
                return s.substring("Call-ID:".length()).trim();
            }
        }
        return "";
    }

    /**
     * Uses the same prefix-and-trim lookup as getCallIDString, applied to the Subject header.
     */
    public String getSubject() {
        for (String s : msgHeader) {
            if (s.startsWith("Subject")) {
                return s.substring("Subject:".length()).trim();
            }
        }
        return "";
    }


    public String getContentType() {
        for (String s : msgHeader) {
            if (s.startsWith("Content-Type")) {
                return s.substring("Content-Type:".length()).trim();
            }
        }
        return "";
    }

    /**
     * Returns the whole header line, such as "Expires: 3600", whereas getExpiresVal returns only
     * the trimmed value.
     */
    public String getExpires() {
        for (String s : msgHeader) {
            if (s.startsWith("Expires")) {
                return s;
            }
        }
        return "";
    }

    public String getExpiresVal() {
        for (String s : msgHeader) {
            if (s.startsWith("Expires")) {
                return s.substring("Expires:".length()).trim();
            }
        }
        return "";
    }


    /**
     * After trimming and lowercasing, the content type must equal application/sdp exactly, so a
     * value carrying parameters after a semicolon does not count.
     */
    public boolean hasSdpMessage() {
        return msgBody.size() > 0 && TextUtils.equals(getContentType().trim().toLowerCase(), "application/sdp");
    }

    public boolean hasVideoSdpMessage() {
        return hasSdpMessage() && sdpInfo != null && sdpInfo.getVideoInfo() != null;
    }

    /**
     * Fills audio and video from the first audio and first video sections. A side counts as UDP
     * only when its a=pro: value is exactly "udp". A missing section leaves that side at null, 0
     * and false.
     */
    public SessionMediaInfo buildSessionMediaInfo() {
        SessionMediaInfo mediaInfo = new SessionMediaInfo(hasVideoSdpMessage());
        if (sdpInfo != null) {
            SdpMediaInfo audioInfo = sdpInfo.getAudioInfo();
            SdpMediaInfo videoInfo = sdpInfo.getVideoInfo();
            if (audioInfo != null) {
                mediaInfo.setAudioIp(audioInfo.getIp());
                mediaInfo.setAudioPort(audioInfo.getPort());
                mediaInfo.setAudioSocketUdp(TextUtils.equals("udp", audioInfo.getSocketType()));
                mediaInfo.setAudioSdp(audioInfo);
            }
            if (videoInfo != null) {
                mediaInfo.setVideoIp(videoInfo.getIp());
                mediaInfo.setVideoPort(videoInfo.getPort());
                mediaInfo.setVideoSocketUdp(TextUtils.equals("udp", videoInfo.getSocketType()));
                mediaInfo.setVideoSdp(videoInfo);
            }
        }
        return mediaInfo;
    }

    /**
     * Returns "" unless an SDP body was parsed. Otherwise it keeps the start line and headers but
     * replaces the body with the audio-only SDP from buildMsgNoVideo.
     */
    public String rebuildReceiveSip() {
        StringBuilder sb = new StringBuilder();
        if (msgBody == null || msgBody.size() == 0) {
            return sb.toString();
        }
        // 1、标头、起始行
        // 2、消息头
        // 3、空行
        // 4、消息体
        if (sdpInfo == null) {
            return sb.toString();
        }
        sb.append(titleLine).append(LINE_SPLIT);
        String msgNoVideo = sdpInfo.buildMsgNoVideo();
        for (String s : msgHeader) {
            if (s.startsWith("Content-Length")) {
                //计算消息体的长度
                sb.append("Content-Length: ").append(String.format(Locale.CHINA, "% 5d", msgNoVideo.length())).append(LINE_SPLIT);
            } else {
                sb.append(s).append(LINE_SPLIT);
            }
        }
        sb.append(LINE_SPLIT);
        sb.append(msgNoVideo);
        return sb.toString();
    }

    /**
     * Works like rebuildReceiveSip, but the body comes from SdpInfo.buildSendMsg with the flags
     * passed straight through, and Subject headers are left out.
     */
    public String rebuildSendSip(boolean openSwitchVideo, boolean supportUdp, boolean videoUdp, int videoPort) {
        StringBuilder sb = new StringBuilder();
        if (msgBody == null || msgBody.size() == 0) {
            return sb.toString();
        }
        if (sdpInfo == null) {
            return sb.toString();
        }
        sb.append(titleLine).append(LINE_SPLIT);
        // True only when the status part of the start line is exactly "200 OK"; the SDP builder
        // then leaves the H265 payload out of the video section.
        boolean responseStatus = isResponse(SipResponseStatus.S200OK);
        String msgSend = sdpInfo.buildSendMsg(openSwitchVideo, supportUdp, videoUdp, videoPort, responseStatus);
        for (String s : msgHeader) {
            if (s.startsWith("Content-Length")) {
                //计算消息体的长度
                sb.append("Content-Length: ").append(String.format(Locale.CHINA, "% 5d", msgSend.length())).append(LINE_SPLIT);
            } else if (s.startsWith("Subject")) {
                //跳过 Subject 头
            } else {
                sb.append(s).append(LINE_SPLIT);
            }
        }
        sb.append(LINE_SPLIT);
        sb.append(msgSend);
        return sb.toString();
    }


    /**
     * The headers are followed by a blank line and the parsed body; Content-Length is recomputed
     * from that body.
     */
    public String rebuildByExpires(String expires) {
        // Unlike the other rebuilds, this one runs even without a parsed body, and the body does
        // not end with CRLF. For example, msgBody ["v=0","o=x"] joins to "v=0\r\no=x", giving a
        // length of 8. An existing Expires header is replaced; none is added if absent.
        StringBuilder sb = new StringBuilder();
        sb.append(titleLine).append(LINE_SPLIT);
        String body = TextUtils.join(LINE_SPLIT, msgBody);
        for (String s : msgHeader) {
            if (s.startsWith("Expires")) {
                //替换过期时间
                sb.append("Expires: ").append(expires).append(LINE_SPLIT);
            } else if (s.startsWith("Content-Length")) {
                //计算消息体的长度
                sb.append("Content-Length: ").append(String.format(Locale.CHINA, "% 5d", body.length())).append(LINE_SPLIT);
            } else if (s.startsWith("Subject")) {
                //跳过 Subject 头
            } else {
                sb.append(s).append(LINE_SPLIT);
            }
        }
        sb.append(LINE_SPLIT);
        sb.append(body);
        return sb.toString();
    }
    /**
     * Returns the trimmed value of the first Call-Info header, or "" when there is none.
     */
    public String getCallInfo() {
        for (String s : msgHeader) {
            if (s.startsWith("Call-Info")) {
                Log.d(MessageObj.class.getCanonicalName(),"getCallInfo MutilTest 111");
                return s.substring("Call-Info:".length()).trim();
            }
        }
        return "";
    }

    public boolean isMultiMeetingInvite() {
        String callInfo =  getCallInfo();
        Log.d(MessageObj.class.getCanonicalName()," MutilTest 222 callInfo=="+callInfo);
        // Any Call-Info value containing the substring multi_screen anywhere counts.
        return !TextUtils.isEmpty(callInfo)
                && callInfo.contains("multi_screen");
    }
}
