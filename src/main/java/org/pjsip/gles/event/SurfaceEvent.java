package org.pjsip.gles.event;

import android.view.Surface;

/**
 * 屏幕 Surface 事件（渲染线程消息）
 */
public class SurfaceEvent {
    private final Surface surface;
    private final int width;
    private final int height;

    public SurfaceEvent(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    public Surface getSurface() {
        return surface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
