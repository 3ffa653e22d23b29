package org.pjsip.encode;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import org.pjsip.camera.SCCamera;

import java.nio.ByteBuffer;

/**
 * YUV 缓冲输入的 H.264 编码器：摄像头预览帧（NV21 或 YV12）送入，编码结果经 SCCamera.push 发出
 */
public class EncodeManager {
    private static final String TAG = EncodeManager.class.getCanonicalName();
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;

    /** 已交给编码线程、尚未编码的帧数（由 SCCamera 维护） */
    public int encodedFrameCount = 0;

    private final int width;
    private final int height;
    private final int fps;
    private final int format;
    private final SCCamera owner;
    private MediaCodec mediaCodec;
    private byte[] configData;
    private long frameIndex = 0;
    private volatile boolean full = false;

    public EncodeManager(int width, int height, int fps, int bitrateBps, int format, SCCamera owner) {
        this.width = width;
        this.height = height;
        this.fps = fps > 0 ? fps : 15;
        this.format = format;
        this.owner = owner;
        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME, width, height);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, format == ImageFormat.NV21
                    ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrateBps);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, this.fps);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mediaCodec = MediaCodec.createEncoderByType(MIME);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } catch (Exception e) {
            Log.e(TAG, "create encoder " + Log.getStackTraceString(e));
            mediaCodec = null;
        }
    }

    /**
     * 送入一帧 YUV 并取出已编码数据；编码器没有空闲输入缓冲时丢帧并标记 isFull
     */
    public synchronized void offerEncode(byte[] yuv) {
        if (mediaCodec == null) {
            return;
        }
        int inIndex = mediaCodec.dequeueInputBuffer(10000);
        full = inIndex < 0;
        if (inIndex >= 0) {
            ByteBuffer in = mediaCodec.getInputBuffer(inIndex);
            byte[] frame = toCodecLayout(yuv);
            in.clear();
            in.put(frame, 0, Math.min(frame.length, in.remaining()));
            mediaCodec.queueInputBuffer(inIndex, 0, in.position(), frameIndex++ * 1000000L / fps, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex;
        while ((outIndex = mediaCodec.dequeueOutputBuffer(info, 0)) >= 0) {
            ByteBuffer out = mediaCodec.getOutputBuffer(outIndex);
            byte[] data = new byte[info.size];
            out.position(info.offset);
            out.get(data, 0, info.size);
            mediaCodec.releaseOutputBuffer(outIndex, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                configData = data;
            } else if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && configData != null) {
                // 关键帧前带上 SPS/PPS
                byte[] key = new byte[configData.length + data.length];
                System.arraycopy(configData, 0, key, 0, configData.length);
                System.arraycopy(data, 0, key, configData.length, data.length);
                owner.push(key, key.length);
            } else {
                owner.push(data, data.length);
            }
        }
    }

    /**
     * NV21 的 VU 交织换成 NV12 的 UV；YV12 的 V、U 平面换成 I420 的 U、V
     */
    private byte[] toCodecLayout(byte[] yuv) {
        int ySize = width * height;
        byte[] out = new byte[yuv.length];
        System.arraycopy(yuv, 0, out, 0, Math.min(ySize, yuv.length));
        if (format == ImageFormat.NV21) {
            for (int i = ySize; i + 1 < yuv.length; i += 2) {
                out[i] = yuv[i + 1];
                out[i + 1] = yuv[i];
            }
        } else {
            int q = ySize / 4;
            if (yuv.length >= ySize + 2 * q) {
                System.arraycopy(yuv, ySize + q, out, ySize, q);
                System.arraycopy(yuv, ySize, out, ySize + q, q);
            }
        }
        return out;
    }

    public boolean isFull() {
        return full;
    }

    public synchronized void destroy() {
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (Exception e) {
                Log.d(TAG, "stop " + e);
            }
            mediaCodec.release();
            mediaCodec = null;
        }
    }
}
