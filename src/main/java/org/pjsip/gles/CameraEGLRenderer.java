/*
 * Runs a dedicated handler thread that owns the EGL setup for the camera preview, the screen
 * surface and a video encoder surface. Public surface methods only post messages, and
 * handleEventMessage applies them in order on this thread's looper. Each camera frame reaches
 * onFrameAvailable, which draws into fboTexture and passes that FBO texture to screenTexture when
 * a screen surface exists. Every fpsMod-th frame it also posts a task that passes the same FBO
 * texture to encodeTexture. start() must be called before any other public method, because it
 * creates eventHandler.
 */
package org.pjsip.gles;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import org.pjsip.camera.CameraHelper;
import org.pjsip.encode.FboEncodeManager;
import org.pjsip.gles.egl.CameraEglEnv;
import org.pjsip.gles.event.SurfaceEvent;
import org.pjsip.gles.event.SurfaceTextureEvent;
import org.pjsip.gles.texture.CameraFboTexture;
import org.pjsip.gles.texture.CameraScreenTexture;
import org.pjsip.gles.texture.VideoEncodeTexture;

public class CameraEGLRenderer extends HandlerThread implements
        CameraFboTexture.OnSurfaceRenderListener,
        SurfaceTexture.OnFrameAvailableListener,
        FboEncodeManager.OnCodecStartListener {
    private static final String TAG = CameraEGLRenderer.class.getCanonicalName();

    /**
     * Message codes read by handleEventMessage; any other code is ignored.
     */
    private static final int MSG_WHAT_INIT = 1;
    private static final int MSG_WHAT_DESTROY = 2;
    private static final int MSG_WHAT_SCREEN_SURFACE_CREATED = 3;
    private static final int MSG_WHAT_SCREEN_SURFACE_CHANGED = 4;
    private static final int MSG_WHAT_SCREEN_SURFACE_DESTROYED = 5;

    /**
     * Null until start() runs, so calling release() or any screenSurface method before start()
     * throws NullPointerException.
     */
    private Handler eventHandler;
    private CameraEglEnv cameraEglEnv;

    //camera
    private CameraFboTexture fboTexture;
    private CameraScreenTexture screenTexture;
    private VideoEncodeTexture encodeTexture;
    private CameraHelper cameraHelper;
    private FboEncodeManager encodeManager;
    private int displayRotation;

    /**
     * Camera SurfaceTexture received in onOesSurfaceCreated; onFrameAvailable calls updateTexImage
     * on it for each frame.
     */
    private SurfaceTexture cameraSurface;
    /**
     * Encoder input surface taken from encodeManager in onCodecStart and handed to cameraEglEnv.
     */
    private Surface encoderSurface;

    /**
     * fpsItem counts every frame and fpsMod is the divisor: with fpsMod 3, frames 0, 3, 6 and so
     * on are sent to the encoder. fpsMod must stay at least 1, since zero makes the modulo throw.
     */
    private int fpsItem = 0;
    private int fpsMod = 1;

    /**
     * Degree offset used only by previewAngle; set it before start() so the angle applied during
     * MSG_WHAT_INIT includes it.
     */
    private int rotateConfig;

    public void setRotateConfig(int rotateConfig) {
        this.rotateConfig = rotateConfig;
    }

    public int getRotateConfig() {
        return rotateConfig;
    }

    /**
     * cameraHelper must be non-null here because its preview size is read at once. Registering
     * this object on fboTexture and encodeManager routes their surface, frame and codec callbacks
     * to the methods below.
     */
    public CameraEGLRenderer(int displayRotation, CameraHelper cameraHelper, FboEncodeManager encodeManager) {
        super("CameraEGLRenderer");
        this.displayRotation = displayRotation;
        cameraEglEnv = new CameraEglEnv();

        fboTexture = new CameraFboTexture(this.displayRotation,
                new Size(cameraHelper.getSupportPreviewSize().getWidth(),
                        cameraHelper.getSupportPreviewSize().getHeight()));
        fboTexture.setOnSurfaceRenderListener(this);
        fboTexture.setOnFrameAvailableListener(this);
        screenTexture = new CameraScreenTexture();
        encodeTexture = new VideoEncodeTexture();
        this.cameraHelper = cameraHelper;
        this.encodeManager = encodeManager;
        this.encodeManager.setOnCodecStartListener(this);
    }

    @Override
    public synchronized void start() {
        // super.start() must come first: getLooper() returns null for a thread that has not
        // started, and it waits until the looper exists once the thread is alive.
        super.start();
        eventHandler = new Handler(this.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                handleEventMessage(msg);
                return true;
            }
        });
        // INIT is queued first, so prepareEnvironment runs before any surface message posted after
        // start() returns.
        eventHandler.sendEmptyMessage(MSG_WHAT_INIT);
    }

    /**
     * Queues DESTROY behind any pending messages, then waits at most 50 ms for the thread before
     * returning.
     */
    public void release() {
        eventHandler.sendEmptyMessage(MSG_WHAT_DESTROY);
        try {
            join(50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void screenSurfaceCreated(SurfaceTexture surfaceTexture, int width, int height) {
        Message message = eventHandler
                .obtainMessage(MSG_WHAT_SCREEN_SURFACE_CREATED, new SurfaceTextureEvent(surfaceTexture, width, height));
        eventHandler.sendMessage(message);
    }

    /**
     * A Surface create event carries size 0x0, and handleScreenSurfaceCreated does not resize the
     * screen texture for it; the size arrives with the later changed event.
     */
    public void screenSurfaceCreated(Surface surface) {
        Message message = eventHandler
                .obtainMessage(MSG_WHAT_SCREEN_SURFACE_CREATED, new SurfaceEvent(surface, 0, 0));
        eventHandler.sendMessage(message);
    }

    public void screenSurfaceChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Message message = eventHandler
                .obtainMessage(MSG_WHAT_SCREEN_SURFACE_CHANGED, new SurfaceTextureEvent(surfaceTexture, width, height));
        eventHandler.sendMessage(message);
    }

    public void screenSurfaceChanged(Surface surface, int width, int height) {
        Message message = eventHandler
                .obtainMessage(MSG_WHAT_SCREEN_SURFACE_CHANGED, new SurfaceEvent(surface, width, height));
        eventHandler.sendMessage(message);
    }

    public void screenSurfaceDestroyed() {
        eventHandler.sendEmptyMessage(MSG_WHAT_SCREEN_SURFACE_DESTROYED);
    }

    @Override
    public void onOesSurfaceCreated(SurfaceTexture surface) {
        GLError.glLogI(TAG, "onOesSurfaceCreated");
        this.cameraSurface = surface;

        if (cameraHelper != null) {
            cameraHelper.startPreview(surface, cameraHelper.getParam().getCameraId());

            // The && means updateEncodeSize runs only when a codec exists. Encoding restarts only
            // when it returns true, and this happens before encodeTexture reads getEncodeSize.
            if (encodeManager.isCodecCreated() && encodeManager.updateEncodeSize(displayRotation, cameraHelper.getSupportPreviewSize())) {
                encodeManager.startEncode();
            }
            encodeTexture.updateSurface(displayRotation, encodeManager.getEncodeSize().getWidth(),
                    encodeManager.getEncodeSize().getHeight());

            fboTexture.updateSurface(displayRotation,
                    cameraHelper.getSupportPreviewSize().getWidth(),
                    cameraHelper.getSupportPreviewSize().getHeight());
        }
    }

    public void setFpsMod(int mod) {
        this.fpsMod = mod;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            // The screen path draws the FBO first and then the screen texture from the FBO's
            // texture id, all while the renderer surface is current.
            if (cameraEglEnv.hasRendererSurface()
                    && screenTexture.isAvailable()) {
                GLError.glLogV(TAG, "hasRendererSurface");
                cameraEglEnv.rendererMakeCurrent();
                fboTexture.onDrawFrame();
                screenTexture.onDrawFrame(fboTexture.getFboTextureId());
                cameraEglEnv.rendererSwapBuffers();
            }
            // Post-increment means frame 0 is always encoded. The encode draw runs later on the
            // handler thread, with the encoder surface current.
            if (fpsItem++ % fpsMod == 0) {
                eventHandler.post(new CatchRunnable("EncodeDraw") {
                    @Override
                    public void executeTask() {
                        if (cameraEglEnv.hasEncoderSurface()
                                && encodeTexture.isAvailable()) {
                            GLError.glLogV(TAG, "hasEncoderSurface");
                            cameraEglEnv.encoderMakeCurrent();
                            // If there is no screen surface, the FBO was not drawn above, so it is
                            // drawn here before the encoder samples it.
                            if (!cameraEglEnv.hasRendererSurface()) {
                                fboTexture.onDrawFrame();
                            }
                            encodeTexture.onDrawFrame(fboTexture.getFboTextureId());
                            cameraEglEnv.encoderSwapBuffers();
                        }
                    }
                });
            }
            // Latches the newest camera image into the camera texture. Because this follows the
            // screen draw, that draw uses the image latched on the previous callback.
            if (cameraSurface != null) {
                cameraSurface.updateTexImage();
            }
        } catch (Exception e) {
            Log.e(TAG, "onFrameAvailable" + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onCodecStart() {
        GLError.glLogI(TAG, "onCodecStart");
        encoderSurface = encodeManager.getVideoEncodeSurface();
        if (!cameraEglEnv.isEncoderSurfaceSame(encoderSurface)) {
            cameraEglEnv.createEncoderSurface(encoderSurface);
        }
        if (fboTexture.getFboTextureId() == 0) {
            GLError.glLogI(TAG, "onCodecStart -- fboTexture.createEnv()");
            cameraEglEnv.encoderMakeCurrent();
            fboTexture.createEnv();
            screenTexture.createEnv();
        }
        // A program id of 0 or less is treated as "encodeTexture not set up yet", so its
        // environment is created only once.
        if (encodeTexture.getProgram() <= 0) {
            encodeTexture.createEnv();
        }
    }

    /**
     * Runs only on this HandlerThread, so EGL and surface changes never overlap each other.
     */
    private void handleEventMessage(Message message) {
        switch (message.what) {
            case MSG_WHAT_INIT:
                prepareEnvironment();
                break;
            case MSG_WHAT_DESTROY:
                destroyEnvironment();
                break;
            case MSG_WHAT_SCREEN_SURFACE_CREATED:
                handleScreenSurfaceCreated(message);
                break;
            case MSG_WHAT_SCREEN_SURFACE_CHANGED:
                handleScreenSurfaceChanged(message);
                break;
            case MSG_WHAT_SCREEN_SURFACE_DESTROYED:
                handleScreenSurfaceDestroyed();
                break;
            default:
                break;
        }
    }

    private void prepareEnvironment() {
        // EGL must exist before any surface can be created by later messages; previewAngle then
        // applies the rotation for the current camera.
        cameraEglEnv.createEGL();
        previewAngle(displayRotation, cameraHelper.getCameraId());
        if (encodeManager != null) {
            // createMediaCodec can leave no codec, so the second check decides whether encoding
            // actually starts.
            if (!encodeManager.isCodecCreated()) {
                encodeManager.createMediaCodec();
            }
            if (encodeManager.isCodecCreated()) {
                encodeManager.startEncode();
            }
        }
    }

    private void destroyEnvironment() {
        cameraEglEnv.destroyEgl();
    }

    /**
     * For a SurfaceTexture, the screen size is updated and any other renderer surface is destroyed
     * before the new one is created. In both paths the shared GL objects are built if this is the
     * first surface.
     */
    private void handleScreenSurfaceCreated(Message message) {
        GLError.glLogI(TAG, "handleScreenSurfaceCreated");
        if (message.obj instanceof SurfaceEvent) {
            SurfaceEvent event = (SurfaceEvent) message.obj;
            if (!cameraEglEnv.isRendererSurfaceSame(event.getSurface())) {
                cameraEglEnv.createRendererSurface(event.getSurface());
            }
            createEnvOnSurfaceCreated();
        } else if (message.obj instanceof SurfaceTextureEvent) {
            SurfaceTextureEvent event = (SurfaceTextureEvent) message.obj;
            updateOnSurfaceChanged(event.getWidth(), event.getHeight());
            if (!cameraEglEnv.isRendererSurfaceSame(event.getSurfaceTexture())) {
                cameraEglEnv.destroyRendererSurface();
                cameraEglEnv.createRendererSurface(event.getSurfaceTexture());
            }
            createEnvOnSurfaceCreated();
        }
    }

    /**
     * A null surface or texture only drops the renderer surface. Otherwise the screen size is
     * updated, the surface is replaced if it differs, and the GL objects are created if they are
     * missing.
     */
    private void handleScreenSurfaceChanged(Message message) {
        GLError.glLogI(TAG, "handleScreenSurfaceChanged");
        if (message.obj instanceof SurfaceEvent) {
            SurfaceEvent event = (SurfaceEvent) message.obj;
            Log.i("CameraEGLRenderer", "surface:" + (event.getSurface() == null ? "null" : event.getSurface().hashCode())
                    + ", width=" + event.getWidth() + ", height=" + event.getHeight());
            if (event.getSurface() == null) {
                cameraEglEnv.destroyRendererSurface();
            } else {
                updateOnSurfaceChanged(event.getWidth(), event.getHeight());
                if (!cameraEglEnv.isRendererSurfaceSame(event.getSurface())) {
                    cameraEglEnv.createRendererSurface(event.getSurface());
                }
                createEnvOnSurfaceCreated();
            }
        } else if (message.obj instanceof SurfaceTextureEvent) {
            SurfaceTextureEvent event = (SurfaceTextureEvent) message.obj;
            Log.i("CameraEGLRenderer", "SurfaceTexture:" + (event.getSurfaceTexture() == null ? "null" : event.getSurfaceTexture().hashCode())
                    + ", width=" + event.getWidth() + ", height=" + event.getHeight());
            if (event.getSurfaceTexture() == null) {
                cameraEglEnv.destroyRendererSurface();
            } else {
                updateOnSurfaceChanged(event.getWidth(), event.getHeight());
                if (!cameraEglEnv.isRendererSurfaceSame(event.getSurfaceTexture())) {
                    cameraEglEnv.destroyRendererSurface();
                    cameraEglEnv.createRendererSurface(event.getSurfaceTexture());
                }
                createEnvOnSurfaceCreated();
            }
        }
    }

    /**
     * Only the screen surface goes. The encoder surface and GL objects remain, so onFrameAvailable
     * keeps encoding by drawing the FBO itself.
     */
    private void handleScreenSurfaceDestroyed() {
        GLError.glLogI(TAG, "handleScreenSurfaceDestroyed");
        cameraEglEnv.destroyRendererSurface();
    }

    /**
     * An FBO id of 0 marks the shared GL objects as not yet created. This check is shared with
     * onCodecStart, so the first of the screen or encoder surfaces creates them once, with that
     * surface current.
     */
    private void createEnvOnSurfaceCreated() {
        GLError.glLogI(TAG, "createEnvOnSurfaceCreated");
        if (fboTexture.getFboTextureId() == 0) {
            cameraEglEnv.rendererMakeCurrent();
            fboTexture.createEnv();
            screenTexture.createEnv();
        }
    }

    /**
     * Only screenTexture takes the new size; the FBO and encode textures keep their own sizes.
     */
    public void updateOnSurfaceChanged(int width, int height) {
        GLError.glLogI(TAG, "updateOnSurfaceChanged: width=" + width + ", height=" + height);
        screenTexture.updateSurface(width, height);
    }

    /**
     * Clears fboTexture's matrix, then adds one or two setAngle calls chosen by display rotation
     * together with the sensor orientation (ROTATION_0 or ROTATION_90) or the facing (ROTATION_180
     * or ROTATION_270). Example: ROTATION_0 with orientation 270 and rotateConfig 0 gives
     * setAngle(-90, 0, 0, 1). Orientations other than 0, 90 and 270, and any screenAngle outside
     * the four constants, leave the matrix reset.
     */
    public void previewAngle(int screenAngle, int cameraId) {
        Log.i(TAG, "previewAngle landxxx displayRotation=" + screenAngle+",rotateConfig="+rotateConfig);
        fboTexture.resetMatrix();
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            Log.i(TAG, "previewAngle" + " landxxx screenAngle:" + screenAngle + ", facing:" + cameraInfo.facing + ", orientation:" + cameraInfo.orientation + ", canDisableShutterSound:" + cameraInfo.canDisableShutterSound);
            switch (screenAngle) {
                case Surface.ROTATION_0:
                    if (cameraInfo.orientation == 90) {
                        fboTexture.setAngle(90, 0, 0, 1);
                        fboTexture.setAngle(180, 1, 0, 0);
                    } else if (cameraInfo.orientation == 270) {
                        fboTexture.setAngle(rotateConfig-90, 0, 0, 1);
                    } else if (cameraInfo.orientation == 0) {
                        fboTexture.setAngle(rotateConfig, 0, 0, 1);
                    }
                    break;
                case Surface.ROTATION_90:
                    if (cameraInfo.orientation == 90) {
                        fboTexture.setAngle(180, 0, 0, 1);
                        fboTexture.setAngle(180, 0, 1, 0);
                    } else if (cameraInfo.orientation == 270) {
                        fboTexture.setAngle(rotateConfig+(-180), 0, 0, 1);
                    } else if (cameraInfo.orientation == 0) {
                        fboTexture.setAngle(rotateConfig, 0, 0, 1);
                        fboTexture.setAngle(180, 0, 1, 0);
                    }
                    break;
                case Surface.ROTATION_180:
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        fboTexture.setAngle(90, 0, 0, 1);
                        fboTexture.setAngle(180, 0, 1, 0);
                    } else {
                        fboTexture.setAngle(-90, 0, 0, 1);
                    }
                    break;
                case Surface.ROTATION_270:
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        fboTexture.setAngle(180, 0, 1, 0);
                    } else {
                        fboTexture.setAngle(0, 0, 0, 1);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            fboTexture.setAngle(180, 0, 1, 0);
            fboTexture.setAngle(180, 0, 0, 1);
        }
    }
}
