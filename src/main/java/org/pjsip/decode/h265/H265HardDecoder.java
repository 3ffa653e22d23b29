/*
 * Decodes HEVC frames in hardware with MediaCodec and renders them straight onto a TextureView's
 * SurfaceTexture. createDecoder builds and starts the codec once the view has a surface, and it
 * rebuilds the codec if the view's surface changes. push2Decode feeds one frame, renders every
 * output buffer that is ready, and reports size changes through decoderCallback. After repeated
 * decode exceptions it calls resetDecode. releaseDecoder and isDecoderCreate keep mediaCodec,
 * surfaceTexture and the createDecoder flag in step.
 */
package org.pjsip.decode.h265;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.nio.ByteBuffer;

import velvirio.cn.sc_base.log.SCLog;

/**
 * 硬解码h265（MediaCodec "video/hevc"，输出到 TextureView 的 SurfaceTexture）
 */
public class H265HardDecoder extends BaseH265Decoder {
    private static final String TAG = H265HardDecoder.class.getCanonicalName();
    /**
     * The number of caught decode exceptions that triggers resetDecode. The count is only cleared
     * by createDecoder or by a reset, so the exceptions need not be consecutive.
     */
    private static final int ERROR_COUNT_LIMIT = 20;
    // 基类构造时即调用 createDecoder，以下字段不能有初始化表达式
    private MediaCodec mediaCodec;
    private int decodeWidth;
    private int decodeHeight;
    private int decodeNum;

    public H265HardDecoder(int decodeNum, TextureView textureView) {
        super(decodeNum, textureView);
        // decodeNum is set only after super returns, so anything the base constructor runs still
        // sees it as 0.
        this.decodeNum = decodeNum;
    }

    public H265HardDecoder(TextureView textureView) {
        super(textureView);
        this.decodeNum = -1;
    }

    protected MediaCodec createCodec() throws IOException {
        return MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
    }

    @Override
    protected void createDecoder(TextureView textureView) {
        errorCount.set(0);
        // A view whose surface has changed makes the old codec useless, so it is released before a
        // new one is built on the current surface.
        if (surfaceTexture != null && textureView != null && surfaceTexture != textureView.getSurfaceTexture()) {
            releaseDecoder();
        }
        if (mediaCodec == null && textureView != null && textureView.getSurfaceTexture() != null) {
            try {
                mediaCodec = createCodec();
                // 1280x720 is only the initial format. The real size is read from the output
                // format in push2Decode.
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1280, 720);
                surfaceTexture = textureView.getSurfaceTexture();
                mediaCodec.configure(format, new Surface(surfaceTexture), null, 0);
                mediaCodec.start();
                createDecoder = true;
            } catch (Exception e) {
                SCLog.e(TAG, "h265 decoder create error! " + e);
                // On failure the partly built codec is released and both references are cleared,
                // so isDecoderCreate stays false.
                if (mediaCodec != null) {
                    mediaCodec.release();
                }
                mediaCodec = null;
                surfaceTexture = null;
            }
        }
    }

    @Override
    protected void releaseDecoder() {
        if (mediaCodec != null) {
            try {
                mediaCodec.release();
            } catch (Exception e) {
                Log.d(TAG, Log.getStackTraceString(e));
            }
        }
        mediaCodec = null;
        surfaceTexture = null;
        createDecoder = false;
    }

    @Override
    public boolean isDecoderCreate() {
        return mediaCodec != null && surfaceTexture != null && createDecoder;
    }

    @Override
    protected synchronized void push2Decode(byte[] data, int dataLen) {
        try {
            // The timeout is in microseconds. When no input buffer is free the frame is dropped,
            // not queued.
            int inIndex = mediaCodec.dequeueInputBuffer(100);
            if (inIndex >= 0 && dataLen > 0) {
                ByteBuffer in = mediaCodec.getInputBuffer(inIndex);
                in.clear();
                in.put(data, 0, dataLen);
                // The presentation time is elapsedRealtime converted from milliseconds to
                // microseconds.
                mediaCodec.queueInputBuffer(inIndex, 0, dataLen, SystemClock.elapsedRealtime() * 1000, 0);
            }
            if (dataLen > 0) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int outIndex;
                while ((outIndex = mediaCodec.dequeueOutputBuffer(info, 100)) >= 0) {
                    // true renders each buffer to the surface.
                    mediaCodec.releaseOutputBuffer(outIndex, true);
                }
            }
            MediaFormat out = mediaCodec.getOutputFormat();
            if (out.containsKey(MediaFormat.KEY_WIDTH) && out.containsKey(MediaFormat.KEY_HEIGHT)) {
                int w = out.getInteger(MediaFormat.KEY_WIDTH);
                int h = out.getInteger(MediaFormat.KEY_HEIGHT);
                // The callback fires only on a change. A 1920x1080 stream reports once, and its
                // later frames at the same size stay silent.
                if (w != decodeWidth || h != decodeHeight) {
                    decodeWidth = w;
                    decodeHeight = h;
                    if (decoderCallback != null) {
                        decoderCallback.updatePicParam(decodeNum, w, h);
                    }
                }
            }
        } catch (Exception e) {
            SCLog.e(TAG, "error h265 decode: " + e);
            // Without a TextureView nothing is counted and the decoder is never reset.
            if (textureView != null && errorCount.incrementAndGet() >= ERROR_COUNT_LIMIT) {
                errorCount.set(0);
                resetDecode();
            }
        }
    }

    @Override
    public void stopRender() {
    }
}
