package org.pjsip.gles.event;

import android.graphics.SurfaceTexture;

/**
 * 屏幕 SurfaceTexture 事件（渲染线程消息）
 */
public class SurfaceTextureEvent {
    private final SurfaceTexture surfaceTexture;
    private final int width;
    private final int height;

    public SurfaceTextureEvent(SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceTexture = surfaceTexture;
        this.width = width;
        this.height = height;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
