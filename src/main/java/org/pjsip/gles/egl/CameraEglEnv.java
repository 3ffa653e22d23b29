package org.pjsip.gles.egl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * 一个 EGL 上下文，两个窗口 surface：预览（Surface 或 SurfaceTexture）与编码器输入 Surface
 */
public class CameraEglEnv {
    private static final String TAG = CameraEglEnv.class.getCanonicalName();
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    private EGLSurface rendererSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface encoderSurface = EGL14.EGL_NO_SURFACE;
    private Object rendererWindow;
    private Surface encoderWindow;

    public CameraEglEnv() {
    }

    public void createEGL() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            Log.e(TAG, "eglInitialize failed");
            return;
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, num, 0) || num[0] <= 0) {
            Log.e(TAG, "eglChooseConfig failed");
            return;
        }
        eglConfig = configs[0];
        int[] ctxAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, ctxAttribs, 0);
    }

    public void destroyEgl() {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        destroyRendererSurface();
        if (encoderSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, encoderSurface);
            encoderSurface = EGL14.EGL_NO_SURFACE;
            encoderWindow = null;
        }
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            eglContext = EGL14.EGL_NO_CONTEXT;
        }
        EGL14.eglTerminate(eglDisplay);
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }

    private EGLSurface createWindow(Object window) {
        if (eglConfig == null || window == null) {
            return EGL14.EGL_NO_SURFACE;
        }
        EGLSurface surface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, window, new int[]{EGL14.EGL_NONE}, 0);
        return surface == null ? EGL14.EGL_NO_SURFACE : surface;
    }

    private boolean makeCurrent(EGLSurface surface) {
        return surface != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext);
    }

    public boolean hasRendererSurface() {
        return rendererSurface != EGL14.EGL_NO_SURFACE;
    }

    public boolean rendererMakeCurrent() {
        return makeCurrent(rendererSurface);
    }

    public boolean rendererSwapBuffers() {
        return hasRendererSurface() && EGL14.eglSwapBuffers(eglDisplay, rendererSurface);
    }

    public boolean isRendererSurfaceSame(Surface surface) {
        return hasRendererSurface() && rendererWindow == surface;
    }

    public boolean isRendererSurfaceSame(SurfaceTexture surfaceTexture) {
        return hasRendererSurface() && rendererWindow == surfaceTexture;
    }

    public void createRendererSurface(Surface surface) {
        createRenderer(surface);
    }

    public void createRendererSurface(SurfaceTexture surfaceTexture) {
        createRenderer(surfaceTexture);
    }

    private void createRenderer(Object window) {
        destroyRendererSurface();
        rendererSurface = createWindow(window);
        rendererWindow = hasRendererSurface() ? window : null;
    }

    public void destroyRendererSurface() {
        if (rendererSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, rendererSurface);
            rendererSurface = EGL14.EGL_NO_SURFACE;
        }
        rendererWindow = null;
    }

    public boolean hasEncoderSurface() {
        return encoderSurface != EGL14.EGL_NO_SURFACE;
    }

    public boolean encoderMakeCurrent() {
        return makeCurrent(encoderSurface);
    }

    public boolean encoderSwapBuffers() {
        return hasEncoderSurface() && EGL14.eglSwapBuffers(eglDisplay, encoderSurface);
    }

    public boolean isEncoderSurfaceSame(Surface surface) {
        return hasEncoderSurface() && encoderWindow == surface;
    }

    public void createEncoderSurface(Surface surface) {
        if (encoderSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, encoderSurface);
        }
        encoderSurface = createWindow(surface);
        encoderWindow = hasEncoderSurface() ? surface : null;
    }
}
