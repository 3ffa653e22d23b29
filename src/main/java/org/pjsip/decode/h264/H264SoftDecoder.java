/*
 * Decodes H.264 through native methods and draws the resulting pictures with a DrawFrameTask on
 * the TextureView. createDecoder initialises the native decoder and starts the draw task, and
 * releaseDecoder de-initialises and stops both; the class's own createDecoder flag guards each
 * step. push2Decode hands every frame to onFrame2. renderSurfaceView takes decoded pictures,
 * reports size changes and queues them for drawing.
 */
package org.pjsip.decode.h264;

import android.util.Log;
import android.view.TextureView;

import org.pjsip.decode.DrawFrameTask;

import velvirio.cn.sc_base.log.SCLog;

public class H264SoftDecoder extends BaseH264Decoder {
    private static final String TAG = H264SoftDecoder.class.getCanonicalName();
    private DrawFrameTask drawTask;
    /**
     * Set only after native init and the draw task start have both succeeded, so a failure in
     * either leaves it false and a later createDecoder tries again.
     */
    private boolean createDecoder = false;
    private int hardDecodeWidth = 0;
    private int hardDecodeHeight = 0;
    private int decodeNum = -1;

    public H264SoftDecoder(int decodeNum, TextureView textureView) {
        super(decodeNum, textureView);
        this.drawTask = new DrawFrameTask(textureView, 10);
        this.decodeNum = decodeNum;
    }

    public H264SoftDecoder(TextureView textureView) {
        super(textureView);
        this.drawTask = new DrawFrameTask(textureView, 10);
    }

    @Override
    protected void createDecoder(TextureView textureView) {
        errorCount.set(0);
        if (!createDecoder) {
            try {
                // 704x576 is only the starting size; the size of each decoded frame comes in
                // through renderSurfaceView.
                initDecoder(704, 576);
                drawTask.setTextureView(textureView);
                drawTask.start();
                createDecoder = true;
            } catch (Exception e) {
                SCLog.e(TAG, "soft decoder create error!");
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    @Override
    protected void releaseDecoder() {
        if (createDecoder) {
            try {
                deInitDecoder();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            // The draw task is stopped even when native de-initialisation throws.
            drawTask.stop();
            createDecoder = false;
        }
    }

    @Override
    public boolean isDecoderCreate() {
        return createDecoder;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (drawTask != null) {
            // The draw task is destroyed after the base teardown and then nulled, so
            // renderSurfaceView queues nothing afterwards.
            drawTask.destroy();
        }
        drawTask = null;
    }

    @Override
    protected void push2Decode(byte[] data, int dataLen) {
        onFrame2(data, dataLen);
    }

    @Override
    public void stopRender() {

    }

    /**
     * Method to call native decoder
     *
     * @param frame    source frame
     * @param frameLen source frame byte len
     */
    native int onFrame2(byte[] frame, int frameLen);

    /**
     * The size is reported before the drawing check, so a size change reaches the callback even
     * while drawing is stopped.
     */
    public void renderSurfaceView(byte[] out, int frameWidth, int frameHeight) {
        if (frameWidth != hardDecodeWidth || frameHeight != hardDecodeHeight) {
            hardDecodeWidth = frameWidth;
            hardDecodeHeight = frameHeight;
            if (decoderCallback != null) {
                decoderCallback.updatePicParam(decodeNum, hardDecodeWidth, hardDecodeHeight);
            }
        }
        // Frames are dropped unless the decoder is created and the draw task is running; put
        // returns false when its queue is full.
        if (createDecoder && drawTask != null && drawTask.isRunning()) {
            if (!drawTask.put(out, frameWidth, frameHeight)) {
                Log.e(TAG, "put buffer to draw error! frame queue is full");
            }
        }
    }

    /**
     * Method to initial native decoder
     *
     * @param width  picture width
     * @param height picture height
     */
    native int initDecoder(int width, int height);

    /**
     * Method to deInit native decoder
     */
    native int deInitDecoder();
}
