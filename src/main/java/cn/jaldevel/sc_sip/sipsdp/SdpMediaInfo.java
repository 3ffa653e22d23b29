/*
 * Holds one SDP media section: the raw m= line, its parsed type and port, the last c= and b=
 * lines, and every a= line in order. The connection address and the a=pro: transport value are
 * extracted as those lines are set. SdpInfo feeds the package-private setters while parsing.
 * getTypes pairs payload numbers from the m= line with rtpmap attributes to list codec names.
 */
package cn.jaldevel.sc_sip.sipsdp;

import android.text.TextUtils;

import java.util.ArrayList;

public class SdpMediaInfo {
    /**
     * rtpmap lines map payload numbers to codec names; the text after a=pro: becomes socketType.
     */
    public static final String ATTRIBUTE_CODEC_TYPE = "a=rtpmap:";
    public static final String ATTRIBUTE_SOCKET_TYPE = "a=pro:";
    private static final String SDP_MEDIA_TRANS_TYPE_UDP = "RTP/AVP";
    private static final String SDP_MEDIA_TRANS_TYPE_TCP = "RTP/AVP/TCP";
    private static final String SDP_MEDIA_TRANS_TYPE_UDP2 = "RTP/AVP/UDP";
    static final String TYPE_AUDIO = "audio";
    static final String TYPE_VIDEO = "video";
    ArrayList<String> attributes = new ArrayList<>();
    private String type;
    private String ip;
    private int port;
    private String socketType;
    String mediaTypeLine;
    String connectionData;
    String bandwidthType;

    /**
     * Drops the "m=" prefix and splits on spaces, so "m=audio 4000 RTP/AVP 0 8" gives type "audio"
     * and port 4000. A non-numeric port leaves port at 0.
     */
    public SdpMediaInfo(String mediaLine) {
        this.mediaTypeLine = mediaLine;
        String[] split = mediaLine.substring(2).split(" ");
        type = split[0];
        if (split.length >= 2) {
            try {
                port = Integer.valueOf(split[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    void setConnectionData(String connectionData) {
        this.connectionData = connectionData;
        this.ip = parserConnectionData(connectionData);

    }

    void setBandwidthType(String bandwidthType) {
        this.bandwidthType = bandwidthType;
    }

    /**
     * Every a= line is kept in order; when several a=pro: lines appear, the last one sets
     * socketType.
     */
    void setAttribute(String a) {
        this.attributes.add(a);
        if (a.startsWith(ATTRIBUTE_SOCKET_TYPE)) {
            socketType = a.substring(ATTRIBUTE_SOCKET_TYPE.length());
        }
    }

    /**
     * Walks rtpmap attributes in order, matching each one against the next payload number expected
     * from the m= line (starting at token 3) and collecting its encoding name. For "m=video 5000
     * RTP/AVP 96 98" with rtpmap 96 then 98, the result is ["H265/90000","H264/90000"]. If 98's
     * rtpmap came first, it would be skipped and only H265 returned.
     */
    public ArrayList<String> getTypes() {
        ArrayList<String> types = new ArrayList<>(10);
        String[] split = mediaTypeLine.split(" ");
        if (split.length < 4) {
            return types;
        }

        if (!(SDP_MEDIA_TRANS_TYPE_UDP.equalsIgnoreCase(split[2])
                | SDP_MEDIA_TRANS_TYPE_UDP2.equalsIgnoreCase(split[2])
                | SDP_MEDIA_TRANS_TYPE_TCP.equalsIgnoreCase(split[2]))) {
            return types;
        }

        int index = 3;

        for (String attribute : attributes) {
            if (index >= split.length) {
                break;
            }
            if (attribute.startsWith(ATTRIBUTE_CODEC_TYPE)) {
                String[] split1 = attribute.split(" ");
                if (split1.length < 2) {
                    continue;
                }
                String left = split1[0].substring(ATTRIBUTE_CODEC_TYPE.length());
                if (TextUtils.equals(split[index], left)) {
                    types.add(split1[1]);
                    index++;
                }
            }
        }
        return types;
    }

    /**
     * Static so that SdpInfo can read a session-level c= line before any section exists; returns
     * null when there are fewer than three tokens.
     */
    public static String parserConnectionData(String connectionData) {
        String[] cdSplits = connectionData.split(" ");
        if (cdSplits.length >= 3) {
            return cdSplits[2];
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public String getSocketType() {
        return socketType;
    }

    /**
     * Returns the first attribute line that starts with the given prefix, or null.
     */
    public String getAttributeLine(String attributes) {
        for (String attribute : this.attributes) {
            if (attribute.startsWith(attributes)) {
                return attribute;
            }
        }
        return null;
    }

    public boolean hasAttributeLine(String attributes) {
        return !TextUtils.isEmpty(getAttributeLine(attributes));
    }

    /**
     * Takes the text between the first and second colon, so "a=ptime:20" gives 20. "a=rtpmap:96
     * H265/90000" yields "96 H265/90000", which fails to parse and returns defaultVal.
     */
    public int getAttributeIntValue(String attributes, int defaultVal) {
        String attributeLine = getAttributeLine(attributes);
        if (!TextUtils.isEmpty(attributeLine)) {
            String[] split = attributeLine.split(":");
            if (split.length >= 2) {
                try {
                    return Integer.valueOf(split[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return defaultVal;
    }
}
