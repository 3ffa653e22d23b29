/*
 * Feeds H.264 frames into an Android MediaCodec AVC decoder that draws directly onto a Surface
 * built from the TextureView's SurfaceTexture. createDecoder builds and starts the codec only when
 * the view already has a texture, and first tears down a codec that is bound to a different
 * texture; releaseDecoder undoes this and clears the pending output cache. The synchronized
 * push2Decode queues one frame at a time, then drains the decoded output. In the default mode each
 * output buffer is released to the surface at once. When VideoManager.DECODE_IOS_VIDEO is set,
 * output is held in a queue and released one buffer per call once four are pending. After each
 * call it reads the output format and reports size changes through decoderCallback, and counted
 * exceptions lead to resetDecode.
 */
package org.pjsip.decode.h264;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import cn.jaldevel.sc_sip.VideoManager;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.LinkedList;

import velvirio.cn.sc_base.log.SCLog;

/**
 * 硬解码h264
 */
public class H264HardDecoder extends BaseH264Decoder {
    private static final String TAG = H264HardDecoder.class.getCanonicalName();
    private MediaCodec mediaCodec;
    /**
     * Number of counted push2Decode exceptions before resetDecode is called; the count goes back
     * to zero whenever createDecoder runs or a reset is triggered.
     */
    private static final int ERROR_COUNT_LIMIT = 20;
    /**
     * Last size sent to updatePicParam; starting at 0 means the first real output format is always
     * reported.
     */
    private int hardDecodeWidth = 0;
    private int hardDecodeHeight = 0;
    /**
     * Stays -1 with the one-argument constructor; it is passed to the callback so the receiver can
     * tell streams apart.
     */
    private int decodeNum = -1;

    /**
     * Decoded output waiting for display in DECODE_IOS_VIDEO mode, kept in dequeue order; each
     * entry's flags field holds the codec output buffer index, not real buffer flags.
     */
    private LinkedList<MediaCodec.BufferInfo> mediaBufferCache = new LinkedList<>();
    private boolean render;
    private Comparator<MediaCodec.BufferInfo> mediaComp = new Comparator<MediaCodec.BufferInfo>() {
        @Override
        public int compare(MediaCodec.BufferInfo o1, MediaCodec.BufferInfo o2) {
            return (int)(o1.presentationTimeUs - o2.presentationTimeUs);
        }
    };

    public H264HardDecoder(int decodeNum, TextureView textureView) {
        super(decodeNum, textureView);
        this.decodeNum = decodeNum;
    }

    public H264HardDecoder(TextureView textureView) {
        super(textureView);
    }

    @Override
    protected void createDecoder(TextureView textureView) {
        Log.i(TAG, "createDecoder");
        errorCount.set(0);
        // A codec bound to a texture other than the view's current one is released and cleared, so
        // the block below builds a fresh codec on the current texture.
        if (surfaceTexture != null && textureView != null && surfaceTexture != textureView.getSurfaceTexture()) {
            if (mediaCodec != null) {
                try {
                    mediaCodec.release();
                } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
            surfaceTexture = null;
            mediaCodec = null;
        }
        // Nothing is built when the view has no texture yet, and in that case the createDecoder
        // flag keeps its previous value.
        if (mediaCodec == null && textureView != null && textureView.getSurfaceTexture() != null) {
            try {
                mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // The 1280x720 size, bit rate and frame rate are only configuration values; the
                // real decoded size is read back from getOutputFormat in push2Decode.
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 1024000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
                surfaceTexture = textureView.getSurfaceTexture();
                // Because the output goes to a Surface over the SurfaceTexture,
                // releaseOutputBuffer(index, true) puts a frame on the view. A null crypto and
                // flags 0 configure a decoder.
                mediaCodec.configure(format, new Surface(surfaceTexture), null, 0);
                mediaCodec.start();
                createDecoder = true;
            } catch (Exception e) {
                SCLog.e(TAG, "hard decoder create error!");
                Log.e(TAG, Log.getStackTraceString(e));
                // A failed configure or start leaves mediaCodec null, so isDecoderCreate keeps
                // returning false.
                if (mediaCodec != null) {
                    try {
                        mediaCodec.release();
                    } catch (Exception ex) {
                        Log.d(TAG, "mediaCodec start error! then release error!");
                    }
                    mediaCodec = null;
                }
            }
        }
        Log.i(TAG, "createDecoder :" + createDecoder);
    }

    @Override
    protected void releaseDecoder() {
        Log.i(TAG, "releaseDecoder");
        if (mediaCodec != null) {
            try {
                mediaCodec.release();

            } catch (Exception e) {
                Log.d(TAG, Log.getStackTraceString(e));
            }
        }
        surfaceTexture = null;
        mediaCodec = null;
        createDecoder = false;
        mediaBufferCache.clear();
    }

    @Override
    public boolean isDecoderCreate() {
        // The flag is set only after start() succeeds, so an existing codec alone does not count
        // as ready.
        return mediaCodec != null && surfaceTexture != null && createDecoder;
    }

    /**
     * A null codec throws inside the try block, and that exception is logged and counted like any
     * other decode failure.
     */
    @Override
    protected synchronized void push2Decode(byte[] data, int dataLen) {
        try {
            // Waits up to 100 microseconds for a free input buffer; if none is free, this frame is
            // dropped but output is still drained below.
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(100);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = null;
                // getInputBuffer(int) exists from API 21; older releases index into the
                // getInputBuffers array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                } else {

                    ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                    inputBuffer = inputBuffers[inputBufferIndex];
                }
                if (inputBuffer != null) {
                    // A zero length queues nothing and also skips draining, so such a call only
                    // releases from the cache and checks the format.
                    if(dataLen > 0) {
                        inputBuffer.clear();
                        inputBuffer.put(data, 0, dataLen);
                        // Arrival time is used as the presentation time, converted from
                        // milliseconds to microseconds; for example, 5000 ms elapsed gives
                        // 5,000,000 µs.
                        long pts = SystemClock.elapsedRealtime() * 1000;
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, dataLen, pts, 0);
                        Log.d(TAG, "inputBufferIndex="+inputBufferIndex + " " +pts + "," + dataLen);
                    }
                }
            }

            if(VideoManager.DECODE_IOS_VIDEO) {
                if(dataLen > 0) {
                    int outputBufferIndex;
                    // Drains every buffer that is ready. Any negative result ends the loop,
                    // whether it means try-again, a format change or changed buffers.
                    do {
                        // A new BufferInfo is created per buffer because each one is kept in the
                        // cache.
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 100);
                        if (outputBufferIndex >= 0) {
                            // flags carries the output buffer index for the later release
                            info.flags = outputBufferIndex;

                            Log.e(TAG, "hard ios decode:outputBufferIndex outputBufferIndex outputBufferIndex="+outputBufferIndex + " ," + info.presentationTimeUs
                                    + ",flags=" + info.flags + ",");
                            addCacheAndOrder(info);
                        }
                    } while (outputBufferIndex >= 0);
                }

                // 渲染图像
                if(mediaBufferCache.size() >= 4) {
                    // Once four decoded buffers are held, the oldest is shown. Only one buffer is
                    // released per call, so display runs several calls behind input.
                    MediaCodec.BufferInfo info = mediaBufferCache.pollFirst();
                    Log.i(TAG, "outputBufferIndex ios releaseOutputBuffer index=" + info.flags
                            + ", " + info.presentationTimeUs + ",size="+ mediaBufferCache.size());
                    mediaCodec.releaseOutputBuffer(info.flags, true);
                }
            }else {
                if(dataLen > 0) {
                    // One BufferInfo can be reused here because each buffer is released
                    // immediately.
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    int outputBufferIndex;
                    do {
                        outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 100);
                        if (outputBufferIndex >= 0) {
                            Log.d(TAG, "releaseOutputBuffer outputBufferIndex=" + outputBufferIndex);
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                        }
                    } while (outputBufferIndex >= 0);
                }
            }

            // Compared with the last report so that updatePicParam fires only on a change, for
            // example from 1280x720 to 1920x1080.
            MediaFormat newFormat = mediaCodec.getOutputFormat();
            int temp_width = newFormat.getInteger(MediaFormat.KEY_WIDTH);
            int temp_height = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
            if (temp_width != hardDecodeWidth || temp_height != hardDecodeHeight) {
                hardDecodeWidth = temp_width;
                hardDecodeHeight = temp_height;
                if (decoderCallback != null) {
                    decoderCallback.updatePicParam(decodeNum, hardDecodeWidth, hardDecodeHeight);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error hard decode len["+dataLen+"] " + Log.getStackTraceString(e));
            SCLog.e(TAG, "error hard decode: " + e.toString());

            // Without a view there is nothing to rebuild on, so the failure is not counted.
            if (textureView == null) {
                return;
            }
            // The twentieth counted failure resets the count and calls resetDecode.
            if (errorCount.incrementAndGet() >= ERROR_COUNT_LIMIT) {
                try {
                    errorCount.set(0);
                    resetDecode();
                } catch (Exception ex) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    SCLog.e(TAG, "error hard decode resetDecode: " + ex.toString());
                }
            }
        }
    }

    /**
     * Appends at the tail, so the cache keeps dequeue order.
     */
    private void addCacheAndOrder(MediaCodec.BufferInfo bufferInfo) {
        mediaBufferCache.addLast(bufferInfo);
    }

    @Override
    public void stopRender() {
        render = false;
    }
}
