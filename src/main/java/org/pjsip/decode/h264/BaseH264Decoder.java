/*
 * Rebuilds H.264 access data from RTP payloads into Annex B form, where each NAL unit is prefixed
 * with the start code 00 00 00 01, and hands the result to a subclass codec. handleRtpData picks
 * one of two depacketizers based on a VideoManager flag. Both write single, STAP-A/B and FU-A/B
 * payloads into the shared currentFrameBuf at currentFramePos and flush through
 * push2DecodeAndReset. That method holds output back until an SPS or PPS has been seen, waits
 * briefly for the codec, counts frames and clears the buffer state. Cross-packet state (lastSeq,
 * lastTimestamp, lastHeaderType, lastFrameIsFull) lives in unsynchronized fields, while the codec
 * hand-off and resetDecode share this object's monitor.
 */
package org.pjsip.decode.h264;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import cn.jaldevel.sc_sip.VideoManager;
import cn.jaldevel.utils.ByteRecorder;

import java.util.concurrent.atomic.AtomicInteger;

import org.pjsip.decode.IVideoDecoder;
import org.pjsip.decode.VideoDecoderCallback;
import org.pjsip.socket.RtpPacket;

/**
 * Subclasses provide the actual codec through createDecoder, releaseDecoder and push2Decode. This
 * class owns the depacketizing state and registers itself as the TextureView's surface listener.
 */
public abstract class BaseH264Decoder implements IVideoDecoder, TextureView.SurfaceTextureListener {

    private static final String TAG = BaseH264Decoder.class.getCanonicalName();

    /**
     * H.264 NAL unit types found in the header's low five bits: 1 is a non-IDR slice, 5 an IDR
     * slice, 7 the SPS and 8 the PPS.
     */
    public static final int NAL_TYPE_NON_IDR = 1;
    public static final int NAL_TYPE_IDR = 5;

    public static final int NAL_TYPE_SPS = 7;
    public static final int NAL_TYPE_PPS = 8;
    /**
     * RTP payload types from the H.264 RTP payload format: 24/25 aggregate several NAL units in
     * one packet, and 28/29 split one NAL unit over several packets.
     */
    public static final int NAL_TYPE_STAP_A = 24;
    public static final int NAL_TYPE_STAP_B = 25;


    public static final int NAL_TYPE_FU_A = 28;
    public static final int NAL_TYPE_FU_B = 29;

    /**
     * -1 means no packet seen yet, which disables the sequence-gap check for the first packet.
     */
    protected int lastSeq = -1;
    /**
     * Zero is treated as "unset"; both handlers adopt the next packet's timestamp when they see
     * it.
     */
    protected long lastTimestamp = 0;
    /**
     * In the standard path, a change of this value between packets flushes whatever is buffered.
     */
    protected int lastHeaderType = -1;
    /**
     * True after a flush and false while an FU unit is being assembled. The gap check and the
     * implicit FU start both depend on it.
     */
    protected boolean lastFrameIsFull = true;

    //如果超过的话，需要扩大该buffer
    protected byte[] currentFrameBuf = new byte[3110410];
    /**
     * Write index into currentFrameBuf. Setting it to 0 discards the partly built frame, and
     * hasFrameSpace keeps every write inside the array.
     */
    protected int currentFramePos = 0;

    /**
     * Counts flushed buffers whose first unit is not SPS/PPS, including ones dropped for lack of
     * an SPS; resetDecode zeroes it.
     */
    protected long totalDecodeFrame = 0;
    /**
     * Latches true on the first flushed buffer that starts with SPS or PPS; until then
     * push2DecodeAndReset sends nothing to the codec. resetDecode clears it, so after a reset
     * output waits for a new SPS/PPS.
     */
    protected boolean hasSpsFrame = false;
    /**
     * Read by the surface callbacks to choose between creating and resetting the codec; within
     * this class it is only cleared, in resetDecode.
     */
    protected boolean createDecoder = false;

    protected TextureView textureView;
    protected SurfaceTexture surfaceTexture;
    protected VideoDecoderCallback decoderCallback;


    protected int rtpPayload;
    protected AtomicInteger errorCount = new AtomicInteger(0);
    private ByteRecorder avcRecorder;
    /**
     * Passed back through decoderCallback.decodeFramesOutOfXPS; stays -1 when the single-argument
     * constructor is used.
     */
    private int decodeNum = -1;// 解码器编号
    /**
     * The listener is registered before the codec is created, so surface callbacks can arrive for
     * this instance right away.
     */
    public BaseH264Decoder(int decodeNum, TextureView textureView) {
        this.decodeNum = decodeNum;
        this.textureView = textureView;
        this.textureView.setSurfaceTextureListener(this);
        createDecoder(textureView);
    }

    public BaseH264Decoder(TextureView textureView) {
        this.textureView = textureView;
        this.textureView.setSurfaceTextureListener(this);
        createDecoder(textureView);
    }

    /**
     * Hook for subclasses to build the codec for the given view. resetDecode and setTextureView
     * may pass a null view.
     */
    protected abstract void createDecoder(TextureView textureView);

    protected abstract void releaseDecoder();

    /**
     * Receives Annex B data; from push2DecodeAndReset this is a fresh array, from
     * handleEncodedData it is the caller's buffer.
     */
    protected abstract void push2Decode(byte[] buf, int length);

    @Override
    public long getTotalDecodeFrame() {
        return totalDecodeFrame;
    }

    @Override
    public TextureView getTextureView() {
        return textureView;
    }

    @Override
    public void setTextureView(TextureView textureView) {
        // The listener is detached from the old view first, so the old surface's callbacks no
        // longer reach this decoder.
        if (this.textureView != null) {
            this.textureView.setSurfaceTextureListener(null);
            this.textureView = null;
        }
        this.textureView = textureView;
        if (this.textureView != null) {
            this.textureView.setSurfaceTextureListener(this);
        }
        // The codec is rebuilt against the new view, and all depacketizing and SPS state is
        // cleared.
        resetDecode();
    }

    @Override
    public void setDecoderCallback(VideoDecoderCallback callback) {
        decoderCallback = callback;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // With no codec yet, one is created. Otherwise a surface different from the stored
        // surfaceTexture forces a full reset.
        if (!createDecoder) createDecoder(textureView);
        else if (surfaceTexture != surface) {// sure not the first time
            resetDecode();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (createDecoder) releaseDecoder();
        // Returning false tells the TextureView not to release the SurfaceTexture itself after
        // this callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // A frame update only matters when a codec exists and the update comes from a surface
        // other than the stored one.
        if (!createDecoder || surfaceTexture == surface) return;
        resetDecode();
    }

    @Override
    public synchronized void resetDecode() {
        releaseDecoder();
        createDecoder = false;
        hasSpsFrame = false;
        currentFramePos = 0;
        lastTimestamp = 0;
        totalDecodeFrame = 0;
        try {
            // The monitor is held during this 200 ms pause, so pushers block until the new codec
            // is created.
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        createDecoder(textureView);
    }

    @Override
    public void destroy() {
        // Unlike resetDecode, this does not clear createDecoder or the depacketizing state; it
        // releases the codec and drops the view and callback.
        releaseDecoder();
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
        }
        textureView = null;
        decoderCallback = null;
    }

    /**
     * h264 rtp数据解析，按时间戳和负载头类型分帧
     */
    @Override
    public void handleRtpData(RtpPacket rtpPacket) {
        // When the flag is set, the alternate depacketizer handles the packet and the logic below
        // is skipped.
        if (VideoManager.DingDingVideo) {
            handleRtpDataForDingDing(rtpPacket);
            return;
        }
        Log.i(TAG, "[UdpSocket Decoder] Received handleRtpData");
        // A packet reported as unusable also discards the partly built frame, since the frame can
        // no longer be complete.
        if (!rtpPacket.isAvailable()) {
            Log.d(TAG, "drop rtp error packet!");
            currentFramePos = 0;
            return;
        }

        long timestamp = rtpPacket.getTimestamp();
        // The first packet after construction or reset takes its timestamp, so the change check
        // below does not see a spurious jump.
        if (lastTimestamp == 0) {
            lastTimestamp = timestamp;
            currentFramePos = 0;
        }
        int seq = rtpPacket.getSequenceNumber();
        boolean mark = rtpPacket.getMark();
        int off = 0;

        // A sequence gap only matters while an FU unit is half assembled. For example, lastSeq
        // 100, seq 102 and lastFrameIsFull false discard the buffer.
        if (lastSeq != -1 && (lastSeq + 1) != seq && !lastFrameIsFull) {
            Log.e(TAG, "drop error seq : " + seq + " lastSeq : " + lastSeq);
            currentFramePos = 0;
        }
        lastSeq = seq;
        byte[] rtpData = rtpPacket.getContent();
        // This ensures the bytes that getPayloadHdrType and getNalUnitType index exist before any
        // parsing.
        if (!isParsablePayload(off, rtpData)) {
            Log.d(TAG, "drop rtp short packet!");
            currentFramePos = 0;
            return;
        }
        int headerType = getPayloadHdrType(off, rtpData);
        /**
         * nalUnitType (sp)
         * type == 1    -> p/b
         * type == 5    -> idr
         * type == 7    -> sps
         * type == 8    -> pps
         */
        int nalUnitType = getNalUnitType(off, rtpData);

        // A new timestamp or payload type flushes the buffer under the old timestamp. Consecutive
        // single NALs of different types, such as SPS then PPS, are therefore pushed one by one.
        // Same-type slices sharing a timestamp accumulate into one push.
        if (lastTimestamp != timestamp || lastHeaderType != headerType) {
            if (currentFramePos != 0)
                push2DecodeAndReset(currentFrameBuf, 0, currentFramePos, lastTimestamp);
            lastTimestamp = timestamp;
            currentFramePos = 0;
        }

        lastHeaderType = headerType;



        if (headerType == NAL_TYPE_FU_A || headerType == NAL_TYPE_FU_B) {
            // With an empty buffer and the previous unit complete, a fragment without the S bit is
            // still treated as a start, and its NAL header is rebuilt as for a real start.
            boolean isFrameStart = currentFramePos == 0 && lastFrameIsFull;
            if (isFUStart(off, rtpData) || isFrameStart) {   //start pack
                // 只需要这里加一个帧开始码
                debugLog("Decoder FUs Start rtp{seq:" + seq + " nalu:" + nalUnitType + " time:" + timestamp + " payload len:" + rtpData.length + "}");
                // 5 bytes cover the start code plus the rebuilt NAL header; the payload loses its
                // 2-byte FU indicator and FU header.
                if (!hasFrameSpace(5 + rtpData.length - 2)) return;

                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x01;
                // Rebuilt NAL header, because FU packets carry the original header split across
                // their first two bytes.
                currentFrameBuf[currentFramePos++] = getNALUHeaderByFUs(off, rtpData);

                System.arraycopy(rtpData,2,currentFrameBuf,currentFramePos,rtpData.length-2);
                currentFramePos += rtpData.length-2;

                lastFrameIsFull = false;
            } else if (isFUEnd(off, rtpData)) {
                if (currentFramePos != 0) {
                    debugLog("Decoder FUs End rtp{seq:" + seq + " nalu:" + nalUnitType + " time:" + timestamp + " payload len:" + rtpData.length + "}");
                    if (!hasFrameSpace(rtpData.length - 2)) return;

                    System.arraycopy(rtpData,2,currentFrameBuf,currentFramePos,rtpData.length-2);
                    currentFramePos += rtpData.length-2;


                    push2DecodeAndReset(currentFrameBuf, 0, currentFramePos, timestamp);
                }
            } else if (isFUNormal(off, rtpData)) {
                if (currentFramePos != 0) {
                    debugLog("Decoder FUs Normal rtp{seq:" + seq + " nalu:" + nalUnitType + " time:" + timestamp + " payload len:" + rtpData.length + "}");
                    if (!hasFrameSpace(rtpData.length - 2)) return;
                    System.arraycopy(rtpData,2,currentFrameBuf,currentFramePos,rtpData.length-2);
                    currentFramePos += rtpData.length-2;

                    lastFrameIsFull = false;
                }
            }
        } else if (headerType == NAL_TYPE_STAP_A || headerType == NAL_TYPE_STAP_B) {
            debugLog("Decoder STAPs rtp{seq:" + seq + ", mark=" + mark + " nalu:" + nalUnitType + " time:" + timestamp + " payload len:" + rtpData.length + "}");
            // Skips the 1-byte STAP header; STAP-B also carries a 2-byte decoding order number
            // before the first size.
            int stapOff = 1;
            // STAP-B 的第一个 NALU 长度从偏移 3 开始
            if (headerType == NAL_TYPE_STAP_B) stapOff = 3;
            int readPos = 0;
            // Continues while at least a 2-byte size field plus one more byte fits.
            while (stapOff < rtpData.length - 2) {
                int size = getStapNALUSize(stapOff, rtpData); // 获取NALU长度
                stapOff += 2;
                // End of this unit. A size pointing past the packet ends the loop without copying,
                // leaving earlier units as they were.
                readPos = size + stapOff; // 下一个NALU的位置
                if (readPos > rtpData.length) break;
                if (!hasFrameSpace(4 + size)) break;

                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x01;

                System.arraycopy(rtpData, stapOff, currentFrameBuf, currentFramePos, size);// copy nal1#1 to frameData
                currentFramePos += size;

                // Each unit is flushed on its own when more data follows, or when the marker is
                // set. In a 19-byte STAP-A with sizes 10 and 4, the first unit ends at 13 < 17 and
                // is pushed. The second ends at 19, so without the marker it stays buffered for
                // the next flush.
                if (readPos < rtpData.length-2 || mark) {
                    push2DecodeAndReset(currentFrameBuf, 0, currentFramePos, timestamp);
                }
                stapOff = readPos;
            }
        } else { // Single
            debugLog("Decoder Single rtp{seq:" + seq + " nalu:" + nalUnitType + " time:" + timestamp + " payload len:" + rtpData.length + "}");
            // A single NAL packet is its own NAL unit, header included, so only the start code is
            // added before the whole payload.
            if (!hasFrameSpace(4 + rtpData.length)) return;

            currentFrameBuf[currentFramePos++] = 0x00;
            currentFrameBuf[currentFramePos++] = 0x00;
            currentFrameBuf[currentFramePos++] = 0x00;
            currentFrameBuf[currentFramePos++] = 0x01;

            System.arraycopy(rtpData, 0, currentFrameBuf, currentFramePos, rtpData.length);
            currentFramePos += rtpData.length;

            // Without the marker the unit stays buffered; a later timestamp or type change or a
            // marked packet flushes it.
            if (mark) {
                push2DecodeAndReset(currentFrameBuf, 0, currentFramePos, timestamp);
            }
        }
    }

    /**
     * Only the unit right after the start code at index 4 of buf decides SPS/PPS detection and
     * frame counting. Because currentFramePos is reset at the end, any bytes before offset are
     * dropped as well.
     */
    protected void push2DecodeAndReset(byte[] buf, int offset, int length, long lastTimestamp) {
        if (!hasSpsFrame && isPayloadSPSPPSFrame(4, buf)) {
            hasSpsFrame = true;
        }
        if (hasSpsFrame) {
            // The length is clamped to the array bounds, and the bytes are copied so
            // currentFrameBuf can be reused at once.
            length = Math.min(length, buf.length - offset);
            byte[] tmpbuf = new byte[length];
            System.arraycopy(buf, offset, tmpbuf, 0, length);
            debugLog("Push to Decoder nalu{type:" + getPayloadHdrType(offset + 4, buf) + " length:" + tmpbuf.length + " timestamp:" +
                    "" + lastTimestamp + "}");
            synchronized (this) {
                int count = 0;
                while (true) {
                    // This waits up to 50 tries of 2 ms for a codec; if none appears, the unit is
                    // silently dropped but still counted below.
                    if (isDecoderCreate()) {
                        push2Decode(tmpbuf, tmpbuf.length);
                        break;
                    } else {
                        count++;
                        if (count >= 50) {
                            break;
                        }
                        try {
                            Thread.sleep(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // A buffer starting with SPS/PPS is not counted as a frame, and neither is a combined
        // SPS+PPS+IDR buffer, since only its first unit is checked.
        if (!isPayloadSPSPPSFrame(4, buf)) {
            if (decoderCallback != null) decoderCallback.decodeFramesOutOfXPS(decodeNum);
            ++totalDecodeFrame;
        }
        //重置帧
        lastFrameIsFull = true;
        // The stored timestamp becomes the one of the unit just flushed, which the standard path
        // compares against the next packet.
        this.lastTimestamp = lastTimestamp;
        currentFramePos = 0;
    }

    @Override
    public void handleEncodedData(byte[] buf, int length) {
        synchronized (this) {
            int count = 0;
            while (true) {
                if (isDecoderCreate()) {
                    push2Decode(buf, length);
                    break;
                } else {
                    count++;
                    if (count >= 50) {
                        return;
                    }
                    try {
                        Thread.sleep(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    @Override
    public void dropCurrentFrame() {
        // Only the buffered bytes are discarded; lastFrameIsFull and lastSeq keep their values.
        currentFramePos = 0;
    }

    /**---------------------------------------------parser------------------------------------------------*/
    protected void debugLog(String msg) {
        // Logs at error level under the runtime subclass name, so output from each decoder
        // subclass can be told apart.
        Log.e(getClass().getCanonicalName(), msg);
    }

    /**
     * A failed check discards the whole buffered frame, not just the current packet. For example,
     * pos 3110000 plus length 500 exceeds 3110410, so the buffer is reset.
     */
    private boolean hasFrameSpace(int length) {
        if (length >= 0 && currentFramePos + length <= currentFrameBuf.length) return true;
        Log.e(TAG, "drop oversized frame, pos : " + currentFramePos + " length : " + length);
        currentFramePos = 0;
        return false;
    }

    private static boolean isParsablePayload(int off, byte[] data) {
        if (data == null || data.length <= off) return false;
        int headerType = getPayloadHdrType(off, data);
        int minLength;
        // The minimums match what getNalUnitType reads: FU needs indicator and header, STAP-A
        // reads index 3 (header, size, first byte), and STAP-B reads index 5 (header, 2-byte DON,
        // size, first byte).
        if (headerType == NAL_TYPE_FU_A || headerType == NAL_TYPE_FU_B) minLength = 2;
        else if (headerType == NAL_TYPE_STAP_A) minLength = 4;
        else if (headerType == NAL_TYPE_STAP_B) minLength = 6;
        else minLength = 1;
        return data.length >= off + minLength;
    }

    //nal head -> 1Byte FU indicator
    public static int getPayloadHdrType(int off, byte[] data) {
        // Low five bits of the first payload byte. For example, 0x7C gives 28 (FU-A), and 0x67
        // gives 7 (SPS).
        return data[off] & 0x1F;
    }

    //FU header: S(1bit) + E(1bit) + R(1bit) + Type(5bit)
    public static boolean isFUStart(int off,byte[] data) {
        // S bit of the FU header, set on the first fragment of a unit.
        return (data[1 + off] & 0x80) == 0x80;
    }

    public static boolean isFUEnd(int off,byte[] data) {
        // E bit of the FU header, set on the last fragment.
        return (data[1 + off] & 64) == 64;
    }

    public static boolean isFUNormal(int off,byte[] data) {
        // Neither S nor E is set, so this is a middle fragment.
        return (data[1 + off] & 192) == 0;
    }

    //------ indicator -- header ----
    public static int getFUHeaderType(int off,byte[] data) {
        //0000 0000 + 1b[5 Type]
        return data[1 + off] & 31;
    }
    /**
     * Keeps F and NRI from the FU indicator and the type from the FU header. For example,
     * indicator 0x7C and header 0x85 give 0x60 | 0x05 = 0x65, an IDR slice header.
     */
    public static byte getNALUHeaderByFUs(int off,byte[] data) {
        //FU_indicator: F[1] + NRI[2] + Type[5]
        //FU_header:    Start[1] + End[1] + R[1] + Type[5]
        // nal head
        byte first = (byte) ( data[0 + off] & 0xE0);
        byte second = (byte) ( data[1 + off] & 0x1f);
        return (byte) (first | second);
    }
    public static int getStapNALUSize(int off, byte[] data) {
        // Big-endian unsigned 16-bit size. For example, bytes 0x01 0x2C give 256 + 44 = 300.
        return ((data[0 + off] & 255) << 8) | (data[1 + off] & 255);
    }
    /**
     * STAP-A 第一个 NALU 的类型（跳过 1 字节头和 2 字节长度）
     */
    public static int getStapAFirstNALUType(int off, byte[] data) {
        // Index 3 skips the 1-byte STAP header and the 2-byte size of the first unit.
        return data[3 + off] & 0x1F;
    }
    public static int getStapBFirstNALUType(int off, byte[] data) {
        // Index 5 also skips the 2-byte decoding order number that STAP-B carries.
        return data[5 + off] & 0x1F;
    }
    public static int getNalUnitType(int off, byte[] data) {
        // For FU packets this returns the type of the fragmented unit, for STAPs the type of the
        // first aggregated unit, and otherwise the header's own type.
        int headerType = getPayloadHdrType(off, data);
        int nalUnitType = -1;
        if (headerType == NAL_TYPE_FU_A || headerType == NAL_TYPE_FU_B) {
            nalUnitType = getFUHeaderType(off, data);
        } else if (headerType == NAL_TYPE_STAP_A) {
            nalUnitType = getStapAFirstNALUType(off, data);
        } else if (headerType == NAL_TYPE_STAP_B) {
            nalUnitType = getStapBFirstNALUType(off, data);
        } else {
            nalUnitType = headerType;
        }
        return nalUnitType;
    }

    // get nal SPS/PPS
    public static boolean isPayloadSPSPPSFrame(int off, byte[] data) {
        int nalUnitType = getNalUnitType(off, data);
        return nalUnitType == NAL_TYPE_SPS || nalUnitType == NAL_TYPE_PPS;
    }

    // get nal IDR
    public static boolean isPayloadIDRFrame(int off, byte[] data) {
        return getNalUnitType(off, data) == NAL_TYPE_IDR;
    }

    public static boolean isPayloadFUsFrame(int off, byte[] data) {
        int nalUnitType = getNalUnitType(off, data);
        return nalUnitType == NAL_TYPE_FU_A || nalUnitType == NAL_TYPE_FU_B;
    }

    /**
     * Follows the same steps as handleRtpData, except that a timestamp or type change does not
     * flush. An FU end is pushed only with the marker, and STAP units are filtered by their own
     * types.
     */
    public void handleRtpDataForDingDing(RtpPacket rtpPacket) {
        Log.i(getClass().getCanonicalName(), "[UdpSocket Decoder] Received handleRtpData");
        if (!rtpPacket.isAvailable()) {
            Log.d(getClass().getCanonicalName(), "drop rtp error packet!");
            currentFramePos = 0;
            return;
        }

        long timestamp = rtpPacket.getTimestamp();
        if (lastTimestamp == 0) {
            lastTimestamp = timestamp;
            currentFramePos = 0;
        }
        int seq = rtpPacket.getSequenceNumber();
        boolean mark = rtpPacket.getMark();
        int off = 0;

        if (lastSeq != -1 && (lastSeq + 1) != seq && !lastFrameIsFull) {
            Log.e(getClass().getCanonicalName(), "drop error seq : " + seq + " lastSeq : " + lastSeq);
            currentFramePos = 0;
        }
        lastSeq = seq;
        byte[] rtpData = rtpPacket.getContent();
        if (!isParsablePayload(off, rtpData)) {
            Log.d(getClass().getCanonicalName(), "drop rtp short packet!");
            currentFramePos = 0;
            return;
        }
        int headerType = getPayloadHdrType(off, rtpData);
        /**
         * nalUnitType (sp)
         * type == 1    -> p/b
         * type == 5    -> idr
         * type == 7    -> sps
         * type == 8    -> pps
         */
        int nalUnitType = getNalUnitType(off, rtpData);

        // Recorded for consistency only; this path never compares it, so data keeps accumulating
        // until a marked or filtered flush.
        lastHeaderType = headerType;

        if (headerType == NAL_TYPE_FU_A || headerType == NAL_TYPE_FU_B) {
            boolean isFrameStart = currentFramePos == 0 && lastFrameIsFull;
            if (isFUStart(off, rtpData) || isFrameStart) {   //start pack
                // 只需要这里加一个帧开始码
                debugLog("Decoder FUs Start rtp{seq:" + seq + " nalu:" + nalUnitType + " time:" + timestamp + " payload" +
                        " len:" + rtpData.length + " headerType:" + headerType + "}");
                if (!hasFrameSpace(5 + rtpData.length - 2)) return;

                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x01;
                currentFrameBuf[currentFramePos++] = getNALUHeaderByFUs(off, rtpData);

                System.arraycopy(rtpData,2,currentFrameBuf,currentFramePos,rtpData.length-2);
                currentFramePos += rtpData.length-2;

                lastFrameIsFull = false;
            } else if (isFUEnd(off, rtpData)) {
                if (currentFramePos != 0) {
                    debugLog("Decoder FUs End rtp{seq:" + seq + " nalu:" + nalUnitType + " time:" + timestamp + " " +
                            "payload len:" + rtpData.length + "}");
                    if (!hasFrameSpace(rtpData.length - 2)) return;

                    System.arraycopy(rtpData,2,currentFrameBuf,currentFramePos,rtpData.length-2);
                    currentFramePos += rtpData.length-2;

                    // An FU end without the marker leaves its unit buffered, so the next start
                    // appends after it and several units go out in one push.
                    if(mark){
                        push2DecodeAndReset(currentFrameBuf, 0, currentFramePos, timestamp);
                    }
                }
            } else if (isFUNormal(off, rtpData)) {
                if (currentFramePos != 0) {
                    debugLog("Decoder FUs Normal rtp{seq:" + seq + " nalu:" + nalUnitType + " time:" + timestamp + " " +
                            "payload len:" + rtpData.length + "}");
                    if (!hasFrameSpace(rtpData.length - 2)) return;
                    System.arraycopy(rtpData,2,currentFrameBuf,currentFramePos,rtpData.length-2);
                    currentFramePos += rtpData.length-2;
                    lastFrameIsFull = false;
                }
            }
        } else if (headerType == NAL_TYPE_STAP_A || headerType == NAL_TYPE_STAP_B) {
            debugLog("Decoder STAPs rtp{seq:" + seq + ", mark=" + mark + " nalu:" + nalUnitType + " time:" + timestamp + " " +
                    "payload len:" + rtpData.length + " headerType:" +headerType +"}");

            int stapOff = 1;
            // STAP-B 的第一个 NALU 长度从偏移 3 开始
            if (headerType == NAL_TYPE_STAP_B)
                stapOff = 3;
            int readPos = 0;

            while (stapOff < rtpData.length - 2) {
                int size = getStapNALUSize(stapOff, rtpData); // 获取NALU长度
                stapOff += 2;
                // The type of each aggregated unit, read from the byte after its size; the loop
                // condition keeps this index inside the packet.
                int sonNalUnitType = getPayloadHdrType(stapOff, rtpData);
                readPos = size + stapOff; // 下一个NALU的位置
                if (readPos > rtpData.length) {
                    break;
                }
                if (!hasFrameSpace(4 + size)) {
                    break;
                }

                // Records where this unit's start code begins, so a flush can send just this unit
                // rather than the whole buffer.
                int startPos = currentFramePos;
                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x00;
                currentFrameBuf[currentFramePos++] = 0x01;

                System.arraycopy(rtpData, stapOff, currentFrameBuf, currentFramePos, size);// copy nal1#1 to frameData
                Log.i(getClass().getCanonicalName(), "Decoder STAPs www rtp{son_nalUnitType:" + sonNalUnitType
                        + " content.length=" + rtpData.length + " currentFramePos=" + currentFramePos);
                currentFramePos += size;

                // More units follow in this packet. Skipped non-IDR units remain in the buffer,
                // but the next push from a later startPos resets currentFramePos to 0, so they are
                // overwritten.
                if (readPos < rtpData.length) {
                    Log.i(getClass().getCanonicalName(), "Decoder STAPs rtp{startPos:" + startPos + " readPos=" + readPos
                            + " mark=" + mark + " currentFramePos=" + currentFramePos);
                    // 非I帧的NALU在这里不送解码
                    if (sonNalUnitType == NAL_TYPE_NON_IDR) {
                        Log.i(getClass().getCanonicalName(), "Decoder STAPs \u975eI\u5e27 rtp{startPos:" + startPos
                                + " readPos=" + readPos + " son_nalUnitType=" + sonNalUnitType + " currentFramePos="
                                + currentFramePos);
                    } else {
                        push2DecodeAndReset(currentFrameBuf, startPos, currentFramePos - startPos, timestamp);
                    }
                } else if (readPos >= rtpData.length) {
                    // 最后一个NALU：IDR不送解码，非I帧仅在mark时送解码，其余直接送解码
                    if (sonNalUnitType == NAL_TYPE_IDR) {
                        // The IDR bytes stay in the buffer. A later flush from offset 0, such as a
                        // marked single NAL, carries them, while a flush from a later startPos
                        // does not.
                        Log.i(getClass().getCanonicalName(), "Decoder STAPs \u6700\u540e\u4e00\u5e27\u662fI\u5e27 rtp{startPos:"
                                + startPos + " readPos=" + readPos + " son_nalUnitType=" + sonNalUnitType
                                + " currentFramePos=" + currentFramePos);
                    } else if (sonNalUnitType == NAL_TYPE_NON_IDR) {
                        Log.e(getClass().getCanonicalName(), "Decoder STAPs \u6700\u540e\u4e00\u5e27 \u975eI\u5e27 rtp{mark:"
                                + mark + " readPos=" + readPos + " son_nalUnitType=" + sonNalUnitType
                                + " currentFramePos=" + currentFramePos);
                        if (mark) {
                            push2DecodeAndReset(currentFrameBuf, startPos, currentFramePos - startPos, timestamp);
                        }
                    } else {
                        push2DecodeAndReset(currentFrameBuf, startPos, currentFramePos - startPos, timestamp);
                    }
                }
                stapOff = readPos;
            }
        } else { // Single
            debugLog("Decoder Single rtp{seq:" + seq + " nalu:" + nalUnitType + " time:" + timestamp + " " +
                    "payload len:" + rtpData.length+ " headerType:" + headerType + " , currentFramePos="
                    + currentFramePos + "}");
            // Unlike the standard path, there is no flush on type change here. Single SPS, PPS and
            // a marked IDR with one timestamp are therefore pushed together, and since the buffer
            // starts with SPS that push also sets hasSpsFrame.
            if (!hasFrameSpace(4 + rtpData.length)) return;

            currentFrameBuf[currentFramePos++] = 0x00;
            currentFrameBuf[currentFramePos++] = 0x00;
            currentFrameBuf[currentFramePos++] = 0x00;
            currentFrameBuf[currentFramePos++] = 0x01;

            System.arraycopy(rtpData, 0, currentFrameBuf, currentFramePos, rtpData.length);
            currentFramePos += rtpData.length;
            Log.i(getClass().getCanonicalName(),"Decoder Single rtp{seq:" + seq + " nalu:" + nalUnitType + " time:"
                    + timestamp + " payload len:" + rtpData.length + " currentFramePos:" + currentFramePos + " mark:" +
                    mark + "}");

            if (mark) {
                push2DecodeAndReset(currentFrameBuf, 0, currentFramePos, timestamp);
            }
        }

    }
}
