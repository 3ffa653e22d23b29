/*
 * Parses SDP body lines into an ordered list of SdpMediaInfo, one per m= line, attaching each
 * later c=, b= and a= line to the most recent section. A c= line before any m= sets an address
 * that is copied into each section created afterwards. The raw lines stay in sdpBody, so the build
 * methods can copy the session part (everything before the first m=) unchanged and then append
 * only the audio section. buildSendMsg additionally appends a transport line and, on request, a
 * locally generated video section whose address comes from getHostIP.
 */
package cn.jaldevel.sc_sip.sipsdp;

import android.text.TextUtils;
import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.pjsip.decode.VideoDecodeFactory;

public class SdpInfo {
    private static final String SDP_LINE_MEDIA_TYPE = "m=";
    private static final String SDP_LINE_CONNECTION_DATA = "c=";
    private static final String SDP_LINE_BANDWIDTH_TYPE = "b=";
    private static final String SDP_LINE_ATTRIBUTES = "a=";
    private static final String SDP_LINE_SPACE = " ";
    private ArrayList<SdpMediaInfo> mediaInfos = new ArrayList<>();
    private ArrayList<String> sdpBody = new ArrayList<>();

    /**
     * Null or empty input leaves both lists empty: the getters return null and buildMsgNoVideo
     * returns "".
     */
    public SdpInfo(List<String> body) {
        if (body == null || body.size() == 0) {
            return;
        }
        this.sdpBody.addAll(body);
        SdpMediaInfo mediaInfo;
        // 会话级连接地址，用于之后出现的媒体行
        String ip = null;
        // Before the first m= there is no section, so b= and a= lines there remain only in
        // sdpBody. Lines with other prefixes are never attached to a section.
        for (String line : sdpBody) {
            if (line.startsWith(SDP_LINE_MEDIA_TYPE)) {
                mediaInfo = new SdpMediaInfo(line);
                // A c= line inside this section later overrides the session address through
                // setConnectionData.
                if (!TextUtils.isEmpty(ip)) {
                    mediaInfo.setIp(ip);
                }
                mediaInfos.add(mediaInfo);
            } else {
                if (mediaInfos.size() > 0) {
                    mediaInfo = mediaInfos.get(mediaInfos.size() - 1);
                } else {
                    mediaInfo = null;
                }
                if (line.startsWith(SDP_LINE_CONNECTION_DATA)) {
                    if (mediaInfo != null) {
                        mediaInfo.setConnectionData(line);
                    } else {
                        ip = SdpMediaInfo.parserConnectionData(line);
                    }

                } else if (line.startsWith(SDP_LINE_BANDWIDTH_TYPE)) {
                    if (mediaInfo != null) {
                        mediaInfo.setBandwidthType(line);
                    }

                } else if (line.startsWith(SDP_LINE_ATTRIBUTES)
                ) {
                    if (mediaInfo != null) {
                        mediaInfo.setAttribute(line);
                    }
                }
            }
        }
    }

    /**
     * Returns the first audio section in list order, or null; a second audio section is never
     * returned.
     */
    public SdpMediaInfo getAudioInfo() {
        for (SdpMediaInfo mediaInfo : mediaInfos) {
            if (TextUtils.equals(SdpMediaInfo.TYPE_AUDIO, mediaInfo.getType())) {
                return mediaInfo;
            }
        }
        return null;
    }

    public SdpMediaInfo getVideoInfo() {
        for (SdpMediaInfo mediaInfo : mediaInfos) {
            if (TextUtils.equals(SdpMediaInfo.TYPE_VIDEO, mediaInfo.getType())) {
                return mediaInfo;
            }
        }
        return null;
    }

    /**
     * Copies each line before the first m= unchanged, then the audio section's m= line, last c=,
     * last b= and all a= lines in received order. Other sections are dropped. Without an audio
     * section, only the session part remains.
     */
    public String buildMsgNoVideo() {
        StringBuilder sb = new StringBuilder();
        for (String s : sdpBody) {
            if (!s.startsWith(SDP_LINE_MEDIA_TYPE)) {
                sb.append(s).append(MessageObj.LINE_SPLIT);
            } else {
                break;
            }
        }
        SdpMediaInfo audioInfo = getAudioInfo();
        if (audioInfo != null) {
            sb.append(audioInfo.mediaTypeLine).append(MessageObj.LINE_SPLIT);
            if (!TextUtils.isEmpty(audioInfo.connectionData)) {
                sb.append(audioInfo.connectionData).append(MessageObj.LINE_SPLIT);
            }
            if (!TextUtils.isEmpty(audioInfo.bandwidthType)) {
                sb.append(audioInfo.bandwidthType).append(MessageObj.LINE_SPLIT);
            }
            for (String attribute : audioInfo.attributes) {
                sb.append(attribute).append(MessageObj.LINE_SPLIT);
            }
        }
        return sb.toString();
    }

    /**
     * Emits the same session and audio lines as buildMsgNoVideo, followed by an a=pro: line set to
     * udp or tcp by supportUdp. That line is appended only when an audio section exists. A video
     * section follows when openSwitchVideo is set.
     */
    public String buildSendMsg(boolean openSwitchVideo, boolean supportUdp, boolean videoUdp, int videoPort, boolean isResponse) {
        StringBuilder sb = new StringBuilder();
        for (String s : sdpBody) {
            if (!s.startsWith(SDP_LINE_MEDIA_TYPE)) {
                sb.append(s).append(MessageObj.LINE_SPLIT);
            } else {
                break;
            }
        }
        SdpMediaInfo audioInfo = getAudioInfo();
        if (audioInfo != null) {
            sb.append(audioInfo.mediaTypeLine).append(MessageObj.LINE_SPLIT);
            if (!TextUtils.isEmpty(audioInfo.connectionData)) {
                sb.append(audioInfo.connectionData).append(MessageObj.LINE_SPLIT);
            }
            if (!TextUtils.isEmpty(audioInfo.bandwidthType)) {
                sb.append(audioInfo.bandwidthType).append(MessageObj.LINE_SPLIT);
            }
            for (String attribute : audioInfo.attributes) {
                sb.append(attribute).append(MessageObj.LINE_SPLIT);
            }
            if (supportUdp) {
                sb.append(SdpMediaInfo.ATTRIBUTE_SOCKET_TYPE).append("udp").append(MessageObj.LINE_SPLIT);
            } else {
                sb.append(SdpMediaInfo.ATTRIBUTE_SOCKET_TYPE).append("tcp").append(MessageObj.LINE_SPLIT);
            }
        }

        if (openSwitchVideo) {
            buildLocalVideoSdp(videoUdp, videoPort, sb, isResponse);
        }
        return sb.toString();
    }

    /**
     * 追加本地视频媒体描述
     */
    private void buildLocalVideoSdp(boolean videoUdp, int videoPort, StringBuilder sb, boolean isResponse) {
        // Queried once, so the m= line and the rtpmap lines agree on whether payload 96 is
        // offered.
        boolean hardCodeSuccess = VideoDecodeFactory.hasH265HardDecode();
        // With port 5000, in an offer where H265 decode is available, this yields "m=video 5000
        // RTP/AVP 96 98"; in a response it is "m=video 5000 RTP/AVP 98".
        sb.append("m=").append("video").append(SDP_LINE_SPACE)
                .append(videoPort).append(SDP_LINE_SPACE)
                .append("RTP/AVP");
        //96 H265，仅在非应答且支持硬解时提供
        if (!isResponse) {
            if (hardCodeSuccess) {
                sb.append(SDP_LINE_SPACE).append("96");
            }
        }
        //98  默认
        sb.append(SDP_LINE_SPACE).append("98").append(MessageObj.LINE_SPLIT);

        // The address is this host's, from getHostIP, not the one from the received SDP.
        sb.append("c=IN").append(SDP_LINE_SPACE).append("IP4").append(SDP_LINE_SPACE)
                .append(getHostIP()).append(MessageObj.LINE_SPLIT);

        sb.append("b=TIAS:2048000").append(MessageObj.LINE_SPLIT);
        sb.append(SDP_LINE_ATTRIBUTES).append("sendrecv").append(MessageObj.LINE_SPLIT);
        if (!isResponse) {
            if (hardCodeSuccess) {
                sb.append(SdpMediaInfo.ATTRIBUTE_CODEC_TYPE).append("96").append(SDP_LINE_SPACE)
                        .append("H265/90000").append(MessageObj.LINE_SPLIT);
            }
        }
        // Payload 98 (H264 at a 90000 clock) is always written, so every generated video section
        // lists at least one codec.
        sb.append(SdpMediaInfo.ATTRIBUTE_CODEC_TYPE).append("98").append(SDP_LINE_SPACE)
                .append("H264/90000").append(MessageObj.LINE_SPLIT);

        if (videoUdp) {
            sb.append(SdpMediaInfo.ATTRIBUTE_SOCKET_TYPE).append("udp").append(MessageObj.LINE_SPLIT);
        } else {
            sb.append(SdpMediaInfo.ATTRIBUTE_SOCKET_TYPE).append("tcp").append(MessageObj.LINE_SPLIT);
        }
    }

    /**
     * @return 获取本机的 IPv4 地址
     */
    public static String getHostIP() {

        // The break leaves only the inner loop, so the outer loop continues and a later interface
        // overwrites the result. The method thus returns the first non-loopback IPv4 address of
        // the last interface that has one, or null if none exists or a SocketException occurs.
        String hostIp = null;
        try {
            Enumeration nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia;
            while (nis.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    if (ia instanceof Inet6Address) {
                        continue;// skip ipv6
                    }
                    String ip = ia.getHostAddress();
                    // 过滤掉 127.0.0.1
                    if (!"127.0.0.1".equals(ip)) {
                        hostIp = ia.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            Log.i("MessageObj", "SocketException" + e.getMessage());
            e.printStackTrace();
        }
        return hostIp;
    }

}
