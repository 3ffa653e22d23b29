/*
 * Reassembles H.265 NAL units from RTP packets, both single units and fragmentation units (FUs),
 * in currentFrameBuf. Each complete unit is passed with a 00 00 00 01 start code to a subclass's
 * push2Decode. Subclasses supply createDecoder, releaseDecoder and push2Decode, and the base
 * drives them from TextureView surface callbacks and resetDecode. handleRtpData uses lastSeq,
 * lastTimestamp and lastFrameIsFull to flush a pending unit when the timestamp changes and to
 * discard it on a sequence gap. No unit reaches the decoder until a VPS, SPS or PPS has been seen.
 * Both feed paths wait briefly, under the object lock, for the decoder to become ready.
 */
package org.pjsip.decode.h265;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import cn.jaldevel.utils.ByteRecorder;

import java.util.concurrent.atomic.AtomicInteger;

import org.pjsip.decode.IVideoDecoder;
import org.pjsip.decode.VideoDecoderCallback;
import org.pjsip.socket.RtpPacket;

public abstract class BaseH265Decoder implements IVideoDecoder, TextureView.SurfaceTextureListener {
    public static final String TAG = BaseH265Decoder.class.getCanonicalName();
    /**
     * NAL unit type numbers as read from the 6-bit type field of the payload header: 19 and 20 are
     * IDR, 32 to 34 are parameter sets, and 49 marks a fragmentation unit.
     */
    public static final int PAYLOAD_HEADER_TYPE_IDR = 20;
    public static final int PAYLOAD_HEADER_TYPE_IDR_RADL = 19;
    public static final int PAYLOAD_HEADER_TYPE_FU = 49;
    public static final int PAYLOAD_HEADER_TYPE_VPS = 32;
    public static final int PAYLOAD_HEADER_TYPE_SPS = 33;
    public static final int PAYLOAD_HEADER_TYPE_PPS = 34;


    /**
     * -1 means no packet has been seen yet, so the first packet is never treated as a gap.
     */
    protected int lastSeq = -1;
    protected long lastTimestamp = 0;
    /**
     * True between units and false while fragments are being collected; a sequence gap discards
     * buffered bytes only while this is false.
     */
    protected boolean lastFrameIsFull = true;
    /**
     * Fixed capacity; fitsInFrameBuf refuses any write that would pass its end.
     */
    protected byte[] currentFrameBuf = new byte[3110410];
    protected int currentFramePos = 0;
    protected long totalDecodeFrame = 0;
    /**
     * Until a VPS, SPS or PPS arrives, units are counted but not decoded; resetDecode clears it so
     * decoding waits for fresh parameter sets.
     */
    protected boolean hasSpsFrame = false;

    protected boolean createDecoder = false;
    protected TextureView textureView;
    protected SurfaceTexture surfaceTexture;
    protected VideoDecoderCallback decoderCallback;
    protected AtomicInteger errorCount = new AtomicInteger(0);
    private int decodeNum = -1;
    private ByteRecorder hevcRecorder;

    public BaseH265Decoder(int decodeNum, TextureView textureView) {
        this.decodeNum = decodeNum;
        this.textureView = textureView;
        // createDecoder is called here, before any subclass field initializer or constructor body
        // has run, so a subclass's createDecoder cannot rely on state those set up.
        this.textureView.setSurfaceTextureListener(this);
        createDecoder(textureView);
    }

    public BaseH265Decoder(TextureView textureView) {
        this.textureView = textureView;
        this.textureView.setSurfaceTextureListener(this);
        createDecoder(textureView);
    }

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
        // Detaches the listener from the old view so its surface events no longer reach this
        // decoder.
        if (this.textureView != null) {
            this.textureView.setSurfaceTextureListener(null);
            this.textureView = null;
        }
        this.textureView = textureView;
        if (this.textureView != null) {
            this.textureView.setSurfaceTextureListener(this);
        }
        // Rebuilds the decoder on the new view; with a null view, createDecoder receives null.
        resetDecode();
    }

    @Override
    public void setDecoderCallback(VideoDecoderCallback decoderCallback) {
        this.decoderCallback = decoderCallback;
    }

    protected abstract void createDecoder(TextureView textureView);

    protected abstract void releaseDecoder();

    protected abstract void push2Decode(byte[] data, int length);

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The first available surface builds the decoder, and a different texture on an already
        // built decoder forces a full reset.
        if (!createDecoder) {
            createDecoder(textureView);
        } else {
            if (this.surfaceTexture != surface) {
                resetDecode();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (createDecoder) {
            releaseDecoder();
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Runs on every frame update, so a texture swap is caught even without an availability
        // callback.
        if (createDecoder && this.surfaceTexture != surface) {
            resetDecode();
        }
    }

    @Override
    public void resetDecode() {
        // Releases before clearing the parse state, then blocks the calling thread for 200 ms
        // before rebuilding.
        releaseDecoder();
        createDecoder = false;
        hasSpsFrame = false;
        currentFramePos = 0;
        lastTimestamp = 0;
        totalDecodeFrame = 0;
        try {
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        createDecoder(textureView);
    }


    /**
     * 销毁Decoder
     */
    @Override
    public void destroy() {
        releaseDecoder();
        textureView.setSurfaceTextureListener(null);
        textureView = null;
        decoderCallback = null;
    }


    @Override
    public void handleRtpData(RtpPacket rtpPacket) {
        // An invalid packet discards any partly assembled unit.
        if (!rtpPacket.isAvailable()) {
            Log.d(TAG, "drop rtp error packet!");
            currentFramePos = 0;
            return;
        }
        long timestamp = rtpPacket.getTimestamp();
        // On the first packet the timestamp is adopted without flushing.
        if (lastTimestamp == 0) {
            lastTimestamp = timestamp;
            currentFramePos = 0;
        }
        int seq = rtpPacket.getSequenceNumber();
        // A gap matters only mid-fragment: with lastSeq 100, seq 102 and lastFrameIsFull false,
        // the partial unit is discarded and assembly restarts.
        if (lastSeq != -1 && lastSeq + 1 != seq && lastFrameIsFull == false) {
            Log.e(TAG, "drop error seq : " + seq + " lastSeq : " + lastSeq);
            currentFramePos = 0;
        }
        lastSeq = seq;
        // A new timestamp flushes whatever is buffered as one unit before this packet is handled;
        // the flush is stamped with the new timestamp.
        if (lastTimestamp != timestamp) {
            if (currentFramePos != 0) {
                push2DecodeAndReset(currentFrameBuf, 0, currentFramePos, timestamp);
            }
            lastTimestamp = timestamp;
        }

        byte[] data = rtpPacket.getContent();
        if (data == null || data.length == 0) {
            Log.d(TAG, "drop rtp empty payload!");
            currentFramePos = 0;
            return;
        }
        // An FU carries a two-byte payload header and a one-byte FU header, so the fragment data
        // starts at index 3 and shorter packets are dropped.
        if (BaseH265Decoder.getPayloadHdrType(0, data) == PAYLOAD_HEADER_TYPE_FU) {
            if (data.length < 3) {
                Log.e(TAG, "drop short FU packet seq : " + seq);
                currentFramePos = 0;
                return;
            }
            boolean hasIFrameInBuf = currentFramePos != 0;
            // A fragment also starts a unit when nothing is buffered and the previous unit was
            // complete, even without the start bit. End or middle fragments arriving with nothing
            // buffered at any other time are ignored.
            if (BaseH265Decoder.isFUStart(0, data) || (hasIFrameInBuf == false && lastFrameIsFull == true)) {
                debugLog("Decoder FUs Start rtp{seq:" + seq + " time:" + timestamp + " payload len:" + data.length + "}");
                // Writes the rebuilt two-byte header plus the fragment data; a 1400-byte packet
                // adds 2 + 1397 = 1399 bytes.
                if (!fitsInFrameBuf(2 + data.length - 3)) {
                    Log.e(TAG, "drop oversized frame seq : " + seq);
                    currentFramePos = 0;
                    return;
                }
                byte[] hdr = BaseH265Decoder.getNALUHeaderByFUs(0, data);
                currentFrameBuf[currentFramePos++] = hdr[0];
                currentFrameBuf[currentFramePos++] = hdr[1];
                System.arraycopy(data, 3, currentFrameBuf, currentFramePos, data.length - 3);
                currentFramePos += (data.length - 3);
                lastFrameIsFull = false;
            } else if (BaseH265Decoder.isFUEnd(0, data) && hasIFrameInBuf) {
                debugLog("Decoder FUs End rtp{seq:" + seq + " time:" + timestamp + " payload len:" + data.length + "}");
                if (!fitsInFrameBuf(data.length - 3)) {
                    Log.e(TAG, "drop oversized frame seq : " + seq);
                    currentFramePos = 0;
                    return;
                }
                System.arraycopy(data, 3, currentFrameBuf, currentFramePos, data.length - 3);
                currentFramePos += (data.length - 3);
                // The end fragment completes the unit and flushes it right away.
                push2DecodeAndReset(currentFrameBuf, 0, currentFramePos, timestamp);
            } else if (BaseH265Decoder.isFUNormal(0, data) && hasIFrameInBuf) {
                debugLog("Decoder FUs Normal rtp{seq:" + seq + " time:" + timestamp + " payload len:" + data.length + "}");
                if (!fitsInFrameBuf(data.length - 3)) {
                    Log.e(TAG, "drop oversized frame seq : " + seq);
                    currentFramePos = 0;
                    return;
                }
                System.arraycopy(data, 3, currentFrameBuf, currentFramePos, data.length - 3);
                currentFramePos += (data.length - 3);
                lastFrameIsFull = false;
            }

        } else {// 普通的rtp包
            debugLog("Decoder Single rtp{seq:" + seq + " time:" + timestamp + " payload len:" + data.length + "}");
            if (!fitsInFrameBuf(data.length)) {
                Log.e(TAG, "drop oversized frame seq : " + seq);
                currentFramePos = 0;
                return;
            }
            // A single NAL unit is copied whole, header included, and pushed at once.
            System.arraycopy(data, 0, currentFrameBuf, 0, data.length);
            currentFramePos = currentFramePos + data.length;
            push2DecodeAndReset(currentFrameBuf, 0, currentFramePos, timestamp);
        }
    }

    /**
     * Written as a subtraction so the sum cannot overflow. For example, with pos 3,110,000 and
     * length 500, the check 3,110,000 <= 3,109,910 fails and the write is refused.
     */
    private boolean fitsInFrameBuf(int length) {
        return length >= 0 && currentFramePos >= 0 && currentFramePos <= currentFrameBuf.length - length;
    }

    protected void push2DecodeAndReset(byte[] data, int offset, int length, long lastTimestamp) {
        // Once one parameter set has been seen, every later unit is decoded. Both callers pass
        // offset 0.
        if (!hasSpsFrame && BaseH265Decoder.isPayloadVPSSPSPPSFrame(0, data)) {
            hasSpsFrame = true;
        }
        if (hasSpsFrame) {
            // A new array is built with an Annex B start code in front of each unit.
            byte[] nalu = new byte[length + 4];
            nalu[0] = 0;
            nalu[1] = 0;
            nalu[2] = 0;
            nalu[3] = 1;
            System.arraycopy(data, offset, nalu, 4, length);
            synchronized (this) {
                debugLog("Push to Decoder nalu{type:" + BaseH265Decoder.getPayloadHdrType(offset, data) + " length:" + nalu.length + " timestamp:" + lastTimestamp + "}");
                int index = 0;
                // Polls readiness up to 49 times, 2 ms apart (about 98 ms), while holding the
                // lock; if the decoder is still not ready, the unit is lost.
                while (!isDecoderCreate()) {
                    index ++;
                    if (index >= 50) {
                        break;
                    }
                    try {
                        Thread.sleep(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // the frame is dropped if the decoder never became ready
                if (index < 50) {
                    push2Decode(nalu, nalu.length);
                }
            }
        }
        // Parameter sets are not counted, while other units are counted and reported even when
        // they were withheld or dropped above.
        if (!BaseH265Decoder.isPayloadVPSSPSPPSFrame(0, data)) {
            if (decoderCallback != null) {
                decoderCallback.decodeFramesOutOfXPS(decodeNum);
            }
            totalDecodeFrame = totalDecodeFrame + 1;
        }
        // Always marks the unit complete and empties the buffer, whether or not it was decoded.
        lastFrameIsFull = true;
        this.lastTimestamp = lastTimestamp;
        currentFramePos = 0;
    }

    @Override
    public void handleEncodedData(byte[] data, int length) {
        // Takes already framed data, with no RTP assembly or parameter-set gate, after the same
        // readiness wait; it returns without decoding on timeout.
        synchronized (this) {
            int index = 0;
            while (!isDecoderCreate()) {
                index = index + 1;
                if (index >= 50) {
                    return;
                }
                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            push2Decode(data, length);
        }
    }

    @Override
    public void dropCurrentFrame() {
        // Discards buffered bytes but leaves lastFrameIsFull as it was.
        currentFramePos = 0;
    }

    protected void debugLog(String log) {
        Log.e(getClass().getCanonicalName(), log);
    }

    /**
     * The type is bits 1 to 6 of the first header byte, so 0x40 gives 32 (VPS) and 0x62 gives 49
     * (FU).
     */
    public static int getPayloadHdrType(int offset, byte[] data) {
        return (data[offset] >> 1) & 0x3f;
    }

    /**
     * Reads a 16-bit value just after the headers: bytes 3 and 4 for an FU, which has an extra FU
     * header byte, and bytes 2 and 3 otherwise.
     */
    public static int getDONL(int offset, byte[] data) {
        if (BaseH265Decoder.getPayloadHdrType(offset, data) == BaseH265Decoder.PAYLOAD_HEADER_TYPE_FU) {
            return ((data[offset + 3] & 0xFF) << 8) | (data[offset + 4] & 0xFF);
        } else {
            return ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
        }
    }

    /**
     * The FU header is byte 2: 0x80 is the start bit, 0x40 the end bit, and a middle fragment has
     * neither.
     */
    public static boolean isFUStart(int offset, byte[] data) {
        return (data[offset + 2] & 0x80) == 0x80;
    }

    public static boolean isFUEnd(int offset, byte[] data) {
        return (data[offset + 2] & 0x40) == 0x40;
    }

    public static boolean isFUNormal(int offset, byte[] data) {
        return (data[offset + 2] & 0xC0) == 0;
    }

    public static byte[] getNALUHeaderByFUs(int offset, byte[] data) {
        // Keeps the forbidden bit and the top layer bit of byte 0 (mask 0x81) and puts in the FU
        // type. For example, 0x62 0x01 with FU header 0x93 gives (0x62 & 0x81) | (0x13 << 1) =
        // 0x26, that is 0x26 0x01, type 19.
        return new byte[]{(byte) ((data[offset] & 0x81) | ((data[offset + 2] & 0x3F) << 1)), data[offset + 1]};
    }

    public static int getFUHeaderType(int offset, byte[] data) {
        return (data[offset + 2] & 0x3F);
    }

    /**
     * For an FU this returns the type of the fragmented unit, taken from the FU header, rather
     * than 49.
     */
    public static int getNalUnitType(int offset, byte[] data) {
        int type = BaseH265Decoder.getPayloadHdrType(offset, data);
        if (type == BaseH265Decoder.PAYLOAD_HEADER_TYPE_FU) {
            type = BaseH265Decoder.getFUHeaderType(offset, data);
        }
        return type;
    }

    public static boolean isPayloadVPSSPSPPSFrame(int offset, byte[] data) {
        int type = getNalUnitType(offset, data);
        return type == BaseH265Decoder.PAYLOAD_HEADER_TYPE_SPS || type == BaseH265Decoder.PAYLOAD_HEADER_TYPE_PPS || type == BaseH265Decoder.PAYLOAD_HEADER_TYPE_VPS;
    }

    public static boolean isPayloadIDRFrame(int offset, byte[] data) {
        int type = getNalUnitType(offset, data);
        return type == BaseH265Decoder.PAYLOAD_HEADER_TYPE_IDR || type == BaseH265Decoder.PAYLOAD_HEADER_TYPE_IDR_RADL;
    }

    public static boolean isPayloadFUsFrame(int offset, byte[] data) {
        return BaseH265Decoder.getPayloadHdrType(offset, data) == BaseH265Decoder.PAYLOAD_HEADER_TYPE_FU;
    }
}
