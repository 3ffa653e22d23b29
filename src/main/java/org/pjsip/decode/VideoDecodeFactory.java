/*
 * Chooses an IVideoDecoder for H.264 or H.265 from a clock rate, from two flags in a SIP
 * configuration, or from whether the device lists a hardware decoder for a MIME type. Device
 * support is found by listing MediaCodecList decoders into a map keyed by MIME type, rebuilt on
 * each query. The static rtpPayload helpers inspect a raw RTP packet at a given offset: they read
 * the payload type, skip the RTP header and pass the payload to the H.264 or H.265 parser. The
 * shared onlyH265 flag overrides that choice for every caller.
 */
package org.pjsip.decode;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.TextureView;

import cn.jaldevel.sc_sip.SipConfigurationService;
import cn.jaldevel.sc_sip.SipContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.pjsip.decode.h264.BaseH264Decoder;
import org.pjsip.decode.h264.H264HardDecoder;
import org.pjsip.decode.h264.H264SoftDecoder;
import org.pjsip.decode.h265.BaseH265Decoder;
import org.pjsip.decode.h265.H265HardDecoder;
import org.pjsip.decode.h265.H265SoftDecoder;
import org.pjsip.socket.RtpPacket;

public final class VideoDecodeFactory {
    /**
     * RTP map strings as written in SDP, an encoding name followed by the 90000 Hz clock rate.
     */
    public final static String SDP_TYPE_H264 = "H264/90000";
    public final static String SDP_TYPE_H265 = "H265/90000";

    /**
     * MIME types as MediaCodec names them; hasH264HardDecode and hasH265HardDecode look these up.
     */
    public final static String MIME_TYPE_H264 = "video/avc";
    public final static String MIME_TYPE_H265 = "video/hevc";

    /**
     * Both values lie in the RTP dynamic payload type range, 96 to 127.
     */
    public final static int RTP_PAY_LOAD_TYPE_H264 = 98;
    public final static int RTP_PAY_LOAD_TYPE_H265 = 96;

    /**
     * Shared by every caller: when true, each rtpPayload helper parses the payload as H.265
     * without reading the RTP payload type.
     */
    public static boolean onlyH265 = false;


    /**
     * Passes clock rate 0, so each entry takes the branch without a clock rate; returns the first
     * non-null decoder, or null for an empty list.
     */
    public static IVideoDecoder getVideoDecode(ArrayList<String> mimeTypeList, TextureView textureView) {
        for (String mimeType : mimeTypeList) {
            IVideoDecoder videoDecode = getVideoDecode(0, mimeType, textureView);
            if (videoDecode != null) return videoDecode;
        }
        return null;
    }

    /**
     * Like the overload above but forwards the clock rate, and a rate above 0 selects the
     * constructors that take it.
     */
    public static IVideoDecoder getVideoDecode(int clockRate, ArrayList<String> mimeTypeList, TextureView textureView) {
        for (String mimeType : mimeTypeList) {
            IVideoDecoder videoDecode = getVideoDecode(clockRate, mimeType, textureView);
            if (videoDecode != null) return videoDecode;
        }
        return null;
    }

    /**
     * Returns an H.264 decoder, backed by hardware when the device lists a video/avc decoder and
     * by software otherwise.
     */
    public static IVideoDecoder getVideoDecode(String mimeType, TextureView textureView) {
        if (hasH264HardDecode()) {
            return new H264HardDecoder(textureView);
        } else {
            return new H264SoftDecoder(textureView);
        }
    }

    /**
     * Example: clockRate 90000 on a device with an H.264 hardware decoder yields new
     * H264HardDecoder(90000, textureView); a rate of 0 or below uses the constructor without a
     * rate. Every branch returns an H.264 decoder.
     */
    public static IVideoDecoder getVideoDecode(int clockRate, String mimeType, TextureView textureView) {
        if (clockRate > 0) {
            if (hasH264HardDecode()) {
                return new H264HardDecoder(clockRate, textureView);
            } else {
                return new H264SoftDecoder(clockRate, textureView);
            }
        } else {
            if (hasH264HardDecode()) {
                return new H264HardDecoder(textureView);
            } else {
                return new H264SoftDecoder(textureView);
            }
        }
    }

    /**
     * Reads two boolean settings, hard decoding defaulting to true and H.265 defaulting to false,
     * and picks one of four decoders; unlike the overloads above, it does not ask whether the
     * device has a hardware decoder.
     */
    public static IVideoDecoder getVideoDecoder(SipContext sipContext, TextureView textureView) {
        SipConfigurationService configService = sipContext.getConfigurationService();
        boolean useHardDecode = configService.getBoolean("GENERAL_USE_HARD_DECODESipConfigurationEntry", true);
        boolean useH265Codec = configService.getBoolean("GENERAL_USE_H265_CODECSipConfigurationEntry", false);

        if (useH265Codec) {
            if (useHardDecode) {
                return new H265HardDecoder(textureView);
            } else {
                return new H265SoftDecoder(textureView);
            }
        } else {
            if (useHardDecode) {
                return new H264HardDecoder(textureView);
            } else {
                return new H264SoftDecoder(textureView);
            }
        }
    }

    public static boolean hasH264HardDecode() {
        return hasHardDecode(MIME_TYPE_H264);
    }

    public static boolean hasH265HardDecode() {
        return hasHardDecode(MIME_TYPE_H265);
    }

    /**
     * Rebuilds the decoder map on each call and matches the lowercased MIME type against the type
     * strings exactly as the codecs report them.
     */
    public static boolean hasHardDecode(String mimeType) {
        HashMap<String, MediaCodecInfo.CodecCapabilities> decoderMap = getDecoderMap();
        return decoderMap.keySet().contains(mimeType.toLowerCase());
    }

    /**
     * Maps every MIME type supported by a decoder on this device to its capabilities.
     */
    private static HashMap<String, MediaCodecInfo.CodecCapabilities> getDecoderMap() {
        HashMap<String, MediaCodecInfo.CodecCapabilities> decoderMap = new HashMap<>();
        int numCodecs ;
        MediaCodecInfo codecInfo;
        // Lollipop and later use the instance API with REGULAR_CODECS, older releases the static
        // index-based calls; both loops skip encoders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList codeList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo[] codecInfos = codeList.getCodecInfos();
            numCodecs = codecInfos.length;
            for (int i = 0; i < numCodecs; i++) {
                codecInfo = codecInfos[i];

                if (codecInfo.isEncoder()) {
                    continue;
                }

                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(type);
                    // When several decoders handle the same type, the last one listed keeps the
                    // map entry.
                    decoderMap.put(type, cap);
                }
            }
        } else {
            numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                codecInfo = MediaCodecList.getCodecInfoAt(i);

                if (codecInfo.isEncoder()) {
                    continue;
                }

                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(type);
                    decoderMap.put(type, cap);
                }
            }
        }

        return decoderMap;
    }

    /**
     * Delegates to RtpPacket to read the payload type from the RTP header that starts at offset.
     */
    public static int rtpPayloadType(int offset, byte[] data) {
        return RtpPacket.getPayloadTypeFromRtpData(offset, data);
    }

    /*
	 * FU-A (Fragmentation Unit)
	 *  0 1 2 3 4 5 6 7 8  9 10 11 12 13 14 15 ......
	 * +-+-+-+-+-+-+-+-+-+-+-+--+--+--+--+------+
	 * |F|NRI|  Type(28)|S|E|R|NRI/Type(1-5)| NAL unit payload |
	 * +-+-+-+-+-+-+-+-+-+-+-+--+--+--+--+------+
	 * S: 分组中间数据：  0x1f & indicator
	 * S: 分组起始数据：  0x1f & indicator | 0x80
	 * E: 分组结束数据：  0x1f & indicator | 0x40
	 */

    public static int rtpPayloadNalUnitType(int offset, byte[] data) {
        if (onlyH265) {
            // The payload starts right after the RTP header, at offset + RTP_HEADER_LEN.
            return BaseH265Decoder.getNalUnitType(offset + RtpPacket.RTP_HEADER_LEN, data);
        } else {
            int rtpPayloadType = rtpPayloadType(offset, data);
            if (rtpPayloadType == RtpPacket.PayloadType.H264.getType()) {
                return BaseH264Decoder.getNalUnitType(offset + RtpPacket.RTP_HEADER_LEN, data);
            } else if (rtpPayloadType == RtpPacket.PayloadType.H265.getType()) {
                return BaseH265Decoder.getNalUnitType(offset + RtpPacket.RTP_HEADER_LEN, data);
            } else {
                // An unrecognised payload type is parsed as H.264 here, whereas the boolean
                // helpers below return false for it.
                return BaseH264Decoder.getNalUnitType(offset + RtpPacket.RTP_HEADER_LEN, data);
            }
        }
    }

    /**
     * True when the chosen parser reports parameter sets: isPayloadSPSPPSFrame for H.264,
     * isPayloadVPSSPSPPSFrame for H.265.
     */
    public static boolean rtpPayloadIsSpsPpsFrame(int offset, byte[] data) {
        if (onlyH265) {
            return BaseH265Decoder.isPayloadVPSSPSPPSFrame(offset + RtpPacket.RTP_HEADER_LEN, data);
        } else {
            int rtpPayloadType = rtpPayloadType(offset, data);
            if (rtpPayloadType == RtpPacket.PayloadType.H264.getType()) {
                return BaseH264Decoder.isPayloadSPSPPSFrame(offset + RtpPacket.RTP_HEADER_LEN, data);
            } else if (rtpPayloadType == RtpPacket.PayloadType.H265.getType()) {
                return BaseH265Decoder.isPayloadVPSSPSPPSFrame(offset + RtpPacket.RTP_HEADER_LEN, data);
            } else {
                return false;
            }
        }
    }

    public static boolean rtpPayloadIsIdrFrame(int offset, byte[] data) {
        if (onlyH265) {
            return BaseH265Decoder.isPayloadIDRFrame(offset + RtpPacket.RTP_HEADER_LEN, data);
        } else {
            int rtpPayloadType = rtpPayloadType(offset, data);
            if (rtpPayloadType == RtpPacket.PayloadType.H264.getType()) {
                return BaseH264Decoder.isPayloadIDRFrame(offset + RtpPacket.RTP_HEADER_LEN, data);
            } else if (rtpPayloadType == RtpPacket.PayloadType.H265.getType()) {
                return BaseH265Decoder.isPayloadIDRFrame(offset + RtpPacket.RTP_HEADER_LEN, data);
            } else {
                return false;
            }
        }
    }

    /**
     * Reports whether the payload is a fragmentation unit, with the parser chosen the same way as
     * in rtpPayloadNalUnitType.
     */
    public static boolean rtpPayloadIsFUs(int offset, byte[] data) {
        if (onlyH265) {
            return BaseH265Decoder.isPayloadFUsFrame(offset + RtpPacket.RTP_HEADER_LEN, data);
        } else {
            int rtpPayloadType = rtpPayloadType(offset, data);
            if (rtpPayloadType == RtpPacket.PayloadType.H264.getType()) {
                return BaseH264Decoder.isPayloadFUsFrame(offset + RtpPacket.RTP_HEADER_LEN, data);
            } else if (rtpPayloadType == RtpPacket.PayloadType.H265.getType()) {
                return BaseH265Decoder.isPayloadFUsFrame(offset + RtpPacket.RTP_HEADER_LEN, data);
            } else {
                return false;
            }
        }
    }

    /**
     * The fragmentation test runs first, so a payload that is not fragmented never reaches the
     * start-bit test; the S bit is laid out in the FU-A diagram above.
     */
    public static boolean rtpPayloadIsFUsStart(int offset, byte[] data) {
        if (rtpPayloadIsFUs(offset, data)) {
            if (onlyH265) {
                return BaseH265Decoder.isFUStart(offset + RtpPacket.RTP_HEADER_LEN, data);
            } else {
                int rtpPayloadType = rtpPayloadType(offset, data);
                if (rtpPayloadType == RtpPacket.PayloadType.H264.getType()) {
                    return BaseH264Decoder.isFUStart(offset + RtpPacket.RTP_HEADER_LEN, data);
                } else if (rtpPayloadType == RtpPacket.PayloadType.H265.getType()) {
                    return BaseH265Decoder.isFUStart(offset + RtpPacket.RTP_HEADER_LEN, data);
                } else {
                    return false;
                }
            }
        } else return false;
    }

    /**
     * Mirror of rtpPayloadIsFUsStart that tests the end bit instead.
     */
    public static boolean rtpPayloadIsFUsEnd(int offset, byte[] data) {
        if (rtpPayloadIsFUs(offset, data)) {
            if (onlyH265) {
                return BaseH265Decoder.isFUEnd(offset + RtpPacket.RTP_HEADER_LEN, data);
            } else {
                int rtpPayloadType = rtpPayloadType(offset, data);
                if (rtpPayloadType == RtpPacket.PayloadType.H264.getType()) {
                    return BaseH264Decoder.isFUEnd(offset + RtpPacket.RTP_HEADER_LEN, data);
                } else if (rtpPayloadType == RtpPacket.PayloadType.H265.getType()) {
                    return BaseH265Decoder.isFUEnd(offset + RtpPacket.RTP_HEADER_LEN, data);
                } else {
                    return false;
                }
            }
        } else return false;
    }
}
