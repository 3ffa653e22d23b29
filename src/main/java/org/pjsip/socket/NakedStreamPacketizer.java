/*
 * Turns encoded H.264 buffers into a stream of NAL units on a dedicated HandlerThread.
 * onEncodeBuffer posts each buffer, and on that thread packetizer reads the NAL type, sends the
 * stored SPS and PPS ahead of every type-5 frame, then sends the buffer. Each unit is written to a
 * ByteRecorder file when one was opened and is also passed to the listener. onSpsPpsCreate must
 * run before the first type-5 frame, and destroy stops recording and quits the thread.
 */
package org.pjsip.socket;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.jaldevel.utils.ByteRecorder;

import java.io.IOException;

import org.pjsip.gles.CatchRunnable;

public class NakedStreamPacketizer implements Packetizer {
    private static final int I_FRAME_NALU_TYPE = 5;

    private final HandlerThread packageThread;
    private Handler packageHandler;

    private byte[] encodeSps;
    private byte[] encodePps;

    private OnNakedStreamListener onNakedStreamListener;

    /**
     * Null when creating or starting it throws IOException; units then go only to the listener.
     */
    private ByteRecorder videoRecorder;

    public interface OnNakedStreamListener {
        void onNakedStreamPacketComplete(byte[] nal);
    }

    public NakedStreamPacketizer(Context context,OnNakedStreamListener onNakedStreamListener) {
        this.onNakedStreamListener = onNakedStreamListener;

        packageThread = new HandlerThread("FboEncodeManager-RTP-Package");
        packageThread.start();
        packageHandler = new Handler(packageThread.getLooper());

        if (videoRecorder == null) {
            try {
                videoRecorder = new ByteRecorder(context,"encode_video_recode","h264");
                videoRecorder.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void destroy() {
        if (videoRecorder != null) {
            videoRecorder.stop();
            videoRecorder = null;
        }
        // After this, onEncodeBuffer cannot post because packageHandler is null, and quit discards
        // buffers still queued.
        packageHandler = null;
        packageThread.quit();
        try {
            packageThread.join(50);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSpsPpsCreate(byte[] encodeSps, byte[] encodePps) {
        this.encodeSps = encodeSps;
        this.encodePps = encodePps;
    }

    /**
     * Runs on the caller's thread and only queues the buffer, so the encoder never waits on
     * recording or the listener.
     */
    @Override
    public void onEncodeBuffer(byte[] buffer) {
        packageHandler.post(new EncodeFramePackageRunnable(buffer));
    }

    private void packetizer( byte[] buffer){
        // Empty buffers are ignored before the type lookup indexes into them.
        if (buffer.length == 0) return;
        byte frameNalUTypes = getFrameNalUType(buffer);
        Log.d("TestEncode", "TestEncode frameNalUType=" + frameNalUTypes+"  ,length="+buffer.length);

        if (I_FRAME_NALU_TYPE == frameNalUTypes) {
            // I帧前先发送SPS和PPS
            sendNakedStreamPacket(encodeSps);
            sendNakedStreamPacket(encodePps);
            Log.e("TestEncode", "TestEncode encodeSps=" + encodeSps.length + "  ,encodePps=" + encodePps.length);
        }
        sendNakedStreamPacket( buffer);
    }

    /**
     * Takes the type from the low five bits of the byte after a 4- or 3-byte start code, or of the
     * first byte when there is no start code. Example: 00 00 00 01 65 gives 0x65 & 0x1f = 5, which
     * counts as an I-frame here.
     */
    private byte getFrameNalUType(byte[] encodeBuffer) {
        byte result;
        if (encodeBuffer[0] == 0 && encodeBuffer[1] == 0 && encodeBuffer[2] == 0 && encodeBuffer[3] == 1
                && encodeBuffer.length > 4) {
            result = (byte) (encodeBuffer[4] & 0x1f);
        } else if (encodeBuffer[0] == 0 && encodeBuffer[1] == 0 && encodeBuffer[2] == 1 && encodeBuffer.length > 3) {
            result = (byte) (encodeBuffer[3] & 0x1f);
        } else {
            result = (byte) (encodeBuffer[0] & 0x1f);
        }
        return result;
    }

    private void sendNakedStreamPacket(byte[] data) {
        if (videoRecorder != null) {
            videoRecorder.writeData(data,data.length);
        }
        if (onNakedStreamListener != null) {
            onNakedStreamListener.onNakedStreamPacketComplete(data);
        }
    }

    /**
     * Holds one buffer from post time and runs packetizer on the package thread, so units are sent
     * in posting order.
     */
    private class EncodeFramePackageRunnable extends CatchRunnable {
        private final byte[] buffer;

        public EncodeFramePackageRunnable(byte[] buffer) {
            super("handleEncodeFrame");
            this.buffer = buffer;
        }

        @Override
        public void executeTask() {
            packetizer(buffer);
        }
    }
}
