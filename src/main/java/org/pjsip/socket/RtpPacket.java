/*
 * Reads and writes the 12-byte RTP fixed header. Instances copy a received packet and decode its
 * fields through the static offset-based getters. The two static builders produce outgoing buffers
 * either for a whole H.264 NAL unit or for one FU-A fragment, which carries two extra bytes after
 * the header. Header fields are big-endian, and the builders always write 0x80 as the first byte
 * and payload type 98 in the second, with the marker bit set or clear.
 */
package org.pjsip.socket;

public class RtpPacket {
    /**
     * 0x80 means version 2 with the padding, extension and CSRC-count bits all zero.
     */
    private static final byte VPXCC = (byte) 0x80;
    public static final int RTP_HEADER_LEN = 12;
    public static final int NALU_HEADER_LEN = 2;
    /**
     * Upper bound on one built packet, header included; RtpPacketizer compares against it to
     * choose between a single packet and FU-A fragments.
     */
    public static final int MAX_PACKET_LENGTH = 1200;
    private byte[] data;
    private int length;
    public enum PayloadType {
        PCMU(0), PCMA(8), H264(98), H265(96),
        speex16000(103), speex32000(104), UNKNOWN(-1);
        int type;

        PayloadType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public RtpPacket(byte[] data, int length) {
        this(data, 0, length);
    }

    /**
     * Copies the slice so the packet does not share the caller's array; a length of 12 or less (a
     * header with no payload) or a slice past the array end is rejected.
     */
    public RtpPacket(byte[] data, int offset, int length) {
        if (length <= RTP_HEADER_LEN || data.length < offset + length) {
            throw new IllegalArgumentException("rtp packet error!");
        }
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
        this.length = length;
    }

    public boolean isAvailable() {
        // Byte 0 must equal 0x80 exactly, so a packet with padding, an extension or CSRCs does not
        // count as available.
        return (data[0] == VPXCC && getSequenceNumber() >= 0 && getTimestamp() >= 0);
    }

    public boolean getMark() {
        return getMFromRtpData(0, data) == 1;
    }

    public int getPayloadType() {
        return getPayloadTypeFromRtpData(0, data);
    }

    public int getSequenceNumber() {
        return getSeqFromRtpData(0, data);
    }

    public long getTimestamp() {
        return getTimestampFromRtpData(0, data);
    }

    public int getSSRC() {
        return getSSRCFromRtpData(0, data);
    }

    public int getCSRC() {
        return getCSRCFromRtpData(0, data);
    }

    public byte[] getContent() {
        // Returns a fresh copy of everything after the header, at least one byte long because the
        // constructor rejects shorter packets.
        byte[] buffer = new byte[length - RTP_HEADER_LEN];
        System.arraycopy(data, RTP_HEADER_LEN, buffer, 0, length - RTP_HEADER_LEN);
        return buffer;
    }

    /**
     * The static getters read a header at any offset inside a larger buffer without copying; the
     * mask isolates the field and the shift moves it to bit 0, e.g. 0xE2 at offset+1 gives marker
     * 1 and payload type 0x62 = 98.
     */
    public static int getVFromRtpData(int offset, byte[] data) {
        return (data[offset] & 0xC0) >> 6;
    }
    public static int getPFromRtpData(int offset, byte[] data) {
        return (data[offset] & 0x20) >> 5;
    }
    public static int getXFromRtpData(int offset, byte[] data) {
        return (data[offset] & 0x10) >> 4;
    }
    public static int getCCFromRtpData(int offset, byte[] data) {
        return (data[offset] & 0x0f);
    }
    public static int getMFromRtpData(int offset, byte[] data) {
        return (data[offset + 1] & 0x80) >> 7;
    }
    public static int getPayloadTypeFromRtpData(int offset, byte[] data) {
        return (data[offset + 1] & 0x7f);
    }
    public static int getSeqFromRtpData(int offset, byte[] data) {
        return ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
    /**
     * Built in a long with 0xFFL masks so a top byte of 0x80 or more gives a positive value up to
     * 2^32-1 rather than a negative int.
     */
    public static long getTimestampFromRtpData(int offset, byte[] data) {
        return (((data[offset + 4] & 0xFFL) << 24) | ((data[offset + 5] & 0xFFL) << 16) |
                ((data[offset + 6] & 0xFFL) << 8) | (data[offset + 7] & 0xFFL));
    }

    /**
     * Returned as an int, so an SSRC with its top bit set comes back negative.
     */
    public static int getSSRCFromRtpData(int offset, byte[] data) {
        return ((data[offset + 8] & 0xFF) << 24) | ((data[offset + 9] & 0xFF) << 16)
                | ((data[offset + 10] & 0xFF) << 8) | (data[offset + 11] & 0xFF);
    }
    /**
     * Reads the first CSRC entry at bytes 12 to 15, so it needs 16 bytes after offset.
     */
    public static int getCSRCFromRtpData(int offset, byte[] data) {
        return ((data[offset + 12] & 0xFF) << 24) | ((data[offset + 13] & 0xFF) << 16)
                | ((data[offset + 14] & 0xFF) << 8) | (data[offset + 15] & 0xFF);
    }

    /**
     * Builds a single-NAL-unit packet of payload length plus 12; the byte casts keep only the low
     * 16 bits of seqNum and the low 32 bits of timeStamp and ssrc.
     */
    public static byte[] buildRtpPacketBuffer(byte[] sourceData, long ssrc, int seqNum,
                                              long timeStamp, boolean mark) {
        byte[] data = new byte[sourceData.length + RTP_HEADER_LEN];
        data[0] = VPXCC;

        if (mark) {
            // 0xE2 is the marker bit 0x80 ORed with 98, the same payload type the else branch
            // writes.
            data[1] = (byte) 0xE2;
        } else {
            data[1] = (byte) PayloadType.H264.getType();
        }
        data[2] = (byte) (seqNum >> 8);
        data[3] = (byte) seqNum;
        data[4] = (byte) (timeStamp >> 24);
        data[5] = (byte) (timeStamp >> 16);
        data[6] = (byte) (timeStamp >> 8);
        data[7] = (byte) timeStamp;

        data[8] = (byte) (ssrc >> 24);
        data[9] = (byte) (ssrc >> 16);
        data[10] = (byte) (ssrc >> 8);
        data[11] = (byte) ssrc;
        System.arraycopy(sourceData, 0, data, RTP_HEADER_LEN, sourceData.length);
        return data;
    }

    public static byte[] buildFuRtpPacketBuffer(byte fuIndicator, byte fuHeader,
                                                byte[] sourceData,
                                                int offset, int length,
                                                long ssrc, int seqNum,
                                                long timeStamp, boolean mark){
        // A slice running past sourceData is shortened to what remains, so callers may pass a
        // fixed fragment size for the last fragment; e.g. 3000 bytes at offset 2373 with length
        // 1186 becomes 627.
        if (sourceData.length < offset + length) {
            length = sourceData.length - offset;
        }
        //head 12 bytes + fu_indicator 1 byte + fu_header 1 byte + content buf
        byte[] data = new byte[length + RTP_HEADER_LEN + NALU_HEADER_LEN];
        data[0] = VPXCC;
        if (mark) {
            data[1] = (byte) 0xE2;
        } else {
            data[1] = (byte) PayloadType.H264.getType();
        }
        data[2] = (byte) (seqNum >> 8);
        data[3] = (byte) seqNum;
        data[4] = (byte) (timeStamp >> 24);
        data[5] = (byte) (timeStamp >> 16);
        data[6] = (byte) (timeStamp >> 8);
        data[7] = (byte) timeStamp;

        data[8] = (byte) (ssrc >> 24);
        data[9] = (byte) (ssrc >> 16);
        data[10] = (byte) (ssrc >> 8);
        data[11] = (byte) ssrc;

        // The FU indicator and FU header built by the caller fill bytes 12 and 13, and the
        // fragment data starts at byte 14.
        data[12] = fuIndicator;
        data[13] = fuHeader;

        System.arraycopy(sourceData, offset, data, RTP_HEADER_LEN + NALU_HEADER_LEN, length);
        return data;
    }
}
