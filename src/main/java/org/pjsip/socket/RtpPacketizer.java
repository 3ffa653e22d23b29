/*
 * Turns H.264 frames from the encoder into RTP packets and hands each finished buffer to an
 * OnRtpPacketListener. onSpsPpsCreate stores the parameter sets without start codes, and it must
 * run before the first IDR frame because those sets are packed ahead of every IDR slice. Each
 * onEncodeBuffer posts the frame to a private HandlerThread. There packetizer strips the start
 * code, advances the 90 kHz timestamp and emits either one packet or a run of FU-A fragments.
 * Sequence number and timestamp change only on that thread, so packets leave in the order frames
 * were posted.
 */
package org.pjsip.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Random;

import org.pjsip.gles.CatchRunnable;

public class RtpPacketizer implements Packetizer {
    /**
     * NAL unit type 5 is an IDR slice in H.264.
     */
    private static final int I_FRAME_NALU_TYPE = 5;
    private static final String TAG = RtpPacketizer.class.getCanonicalName();

    private OnRtpPacketListener onRtpPacketListener;
    /**
     * Advanced once per emitted packet and kept in 0..65534 by updateSeqNum.
     */
    private int seqNum = 0;
    /**
     * RTP timestamp in 90 kHz ticks, shared by every packet built from one frame.
     */
    private long timestamp;
    private long lastUpdateTime = 0;
    /**
     * Random per instance; the header builders keep only its low 32 bits.
     */
    private long ssrcNum;

    private byte[] encodeSps;
    private byte[] encodePps;

    private final HandlerThread rtpPackageThread;
    private Handler rtpPackageHandler;

    public RtpPacketizer(OnRtpPacketListener callback) {
        onRtpPacketListener = callback;
        ssrcNum = new Random().nextLong();

        // A single looper thread runs the posted frames one at a time, so packetizer never runs
        // concurrently with itself.
        rtpPackageThread = new HandlerThread("FboEncodeManager-RTP-Package");
        rtpPackageThread.start();
        rtpPackageHandler = new Handler(rtpPackageThread.getLooper());
    }

    @Override
    public void destroy() {
        // Dropping the handler makes any later onEncodeBuffer call throw a NullPointerException;
        // the looper is quit so the thread ends after its current task.
        rtpPackageHandler = null;
        rtpPackageThread.quit();
        try {
            rtpPackageThread.join(50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSpsPpsCreate(byte[] sps, byte[] pps) {
        // Kept without start codes because they are later sent as single-NAL payloads directly
        // after the RTP header.
        encodeSps = removeStartBuffer(sps);
        encodePps = removeStartBuffer(pps);
    }

    @Override
    public void onEncodeBuffer(byte[] frameBuf) {
        // Posting keeps packetization off the encoder's callback thread; the frame array is used
        // as-is, not copied.
        rtpPackageHandler.post(new EncodeFramePackageRunnable(frameBuf));
    }

    private class EncodeFramePackageRunnable extends CatchRunnable {
        private final byte[] buffer;

        public EncodeFramePackageRunnable(byte[] access) {
            super("handleEncodeFrame");
            buffer = access;
        }

        @Override
        public void executeTask() {
            packetizer(buffer);
        }
    }

    private void packetizer(byte[] buffer) {
        byte[] nalu = removeStartBuffer(buffer);
        // A buffer that held only a start code leaves nothing to send.
        if (nalu.length == 0) {
            return;
        }

        // The low five bits of the NAL header byte are nal_unit_type.
        byte currentNaluType = (byte) (nalu[0] & 0x1F);
        if (currentNaluType == I_FRAME_NALU_TYPE) {
            Log.v(TAG, "I_FRAME_NALU_TYPE: " + nalu.length);
            // The timestamp is advanced once, so SPS, PPS and the IDR slice share it; SPS and PPS
            // go out with the marker clear so only the frame's last packet carries it.
            updateTimestamp();
            byte[] spsRtpBuffer = RtpPacket.buildRtpPacketBuffer(encodeSps, ssrcNum, seqNum, timestamp, false);
            updateSeqNum();
            sendRtpPacket(spsRtpBuffer);

            byte[] ppsRtpBuffer = RtpPacket.buildRtpPacketBuffer(encodePps, ssrcNum, seqNum, timestamp, false);
            updateSeqNum();
            sendRtpPacket(ppsRtpBuffer);
        } else {
            updateTimestamp();
        }

        byte[] rtpBuffer;
        // A NALU of up to 1188 bytes fits with the 12-byte header in one 1200-byte packet.
        if (nalu.length <= RtpPacket.MAX_PACKET_LENGTH - RtpPacket.RTP_HEADER_LEN) {
            rtpBuffer = RtpPacket.buildRtpPacketBuffer(nalu, ssrcNum, seqNum, timestamp, true);
            updateSeqNum();
            sendRtpPacket(rtpBuffer);
        } else {
            // FU-A fragmentation: the NALU header byte is replaced by fu_indicator/fu_header
            int contentLength = RtpPacket.MAX_PACKET_LENGTH - RtpPacket.RTP_HEADER_LEN - RtpPacket.NALU_HEADER_LEN;
            // The original NAL header byte is not copied, hence length minus 1; e.g. 3000 bytes
            // gives ceil(2999 / 1186) = 3 fragments, and anything over 1188 bytes always gives at
            // least 2.
            int packetSize = (int) Math.ceil(((double)nalu.length - 1) / contentLength);

            // Keeps the F and NRI bits of the NAL header and sets type 28 (FU-A).
            byte fu_indicator = (byte) ((nalu[0] & 0xE0) | 28);
            for (int i = 0; i < packetSize; ++i) {
                byte fu_header;
                int start_pos;
                boolean mark = false;
                // The first fragment sets the start bit and begins at index 1, skipping the header
                // byte carried in the FU bytes.
                if (i == 0) {
                    fu_header = (byte) (currentNaluType | 0x80);
                    start_pos = 1;
                } else if (i == packetSize - 1) {
                    // The last fragment sets the end bit and the RTP marker; its length is clamped
                    // by the builder, e.g. 627 bytes in the 3000-byte case.
                    fu_header = (byte) (currentNaluType | 0x40);
                    start_pos = 1 + contentLength * i;
                    mark = true;
                } else {
                    fu_header = currentNaluType;
                    start_pos = 1 + contentLength * i;
                }

                rtpBuffer = RtpPacket.buildFuRtpPacketBuffer(fu_indicator, fu_header, nalu, start_pos, contentLength, ssrcNum, seqNum, timestamp, mark);
                updateSeqNum();
                sendRtpPacket(rtpBuffer);
            }
        }
    }

    private void sendRtpPacket(byte[] rtpBuffer) {
        if (onRtpPacketListener != null) {
            onRtpPacketListener.onRtpPacketComplete(rtpBuffer);
        }
    }

    // Strips an Annex-B start code (00 00 00 01 or 00 00 01) if present
    private byte[] removeStartBuffer(byte[] buffer) {
        byte[] newBuffer;
        if (buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 1) {
            newBuffer = new byte[buffer.length - 4];
            System.arraycopy(buffer, 4, newBuffer, 0, buffer.length - 4);
        } else if (buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 1) {
            newBuffer = new byte[buffer.length - 3];
            System.arraycopy(buffer, 3, newBuffer, 0, buffer.length - 3);
        } else {
            newBuffer = buffer;
        }
        return newBuffer;
    }

    /**
     * The first call sets 0; later calls add 90 ticks per elapsed millisecond, e.g. frames 33 ms
     * apart advance by 2970.
     */
    private void updateTimestamp() {
        long now = System.currentTimeMillis();
        long diff;
        if (lastUpdateTime == 0) {
            timestamp = 0;
        } else {
            diff = now - lastUpdateTime;
            // Two frames in the same millisecond still get timestamps 90 apart instead of equal
            // ones.
            if (diff == 0) {
                diff = 1;
            }
            timestamp += diff * 90;
        }

        lastUpdateTime = now;
    }

    private void updateSeqNum() {
        ++seqNum;
        // Wraps to 0 once the counter reaches 65535.
        if (seqNum >= 65535) {
            seqNum = 0;
        }
    }

    /**
     * Called on the packaging thread once for each built packet, in send order.
     */
    public interface OnRtpPacketListener {
        void onRtpPacketComplete(byte[] rtpBuffer);
    }
}
