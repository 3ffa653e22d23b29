/*
 * Runs a legacy android.hardware.Camera preview into a SurfaceTexture, using settings from the
 * nested Param. startPreview opens the camera, then applies focus mode, preview size, recording
 * hint, format and frame rate one at a time, so a failure in one setting doesn't stop the others;
 * it then queues one callback buffer and starts the preview. The no-argument overload restarts
 * with the last texture and camera id. The camera, texture, id and the two flags are shared
 * between the synchronized start methods and the release path, which is guarded by cameraLock.
 * Because stopPreview resets the id to -1, any caller that restarts after stopping must copy the
 * id first. Static helpers look up the indices of the front and back cameras.
 */
package org.pjsip.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.util.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.pjsip.gles.GLError;

/**
 * Registers itself as the auto-focus callback and the preview-frame callback; both callbacks only
 * log.
 */
public final class CameraHelper implements Camera.AutoFocusCallback, Camera.PreviewCallback {
    private static final String TAG = CameraHelper.class.getCanonicalName();
    // Guards opening and releasing the camera
    private final Object cameraLock = new Object();
    /**
     * Supplied at construction; every startPreview call reads previewSize, fps and enableAutoFocus
     * from it again.
     */
    private Param param;
    /**
     * True only when FOCUS_MODE_AUTO was chosen, which focuses only on an explicit autoFocus()
     * call; the continuous modes keep focusing by themselves.
     */
    private boolean autoFocus = false;
    private boolean previewing = false;
    /**
     * True only while startPreview is running; its finally block resets it.
     */
    private boolean startPreviewing = false;
    private Camera camera;
    private SurfaceTexture surfaceTexture;
    /**
     * Holds the size last requested from Param, which is also used to size the callback buffer.
     */
    private Size supportPreviewSize;
    /**
     * Set to -1 by every release, and after that the no-argument startPreview returns false.
     */
    private int currentCameraId;

    public CameraHelper(Param param) {
        this.param = param;
        // Param must already have a preview size, or getPreviewSize() returns null and this line
        // throws.
        supportPreviewSize = new Size(param.getPreviewSize().getWidth(), param.getPreviewSize().getHeight());
        currentCameraId = param.cameraId;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.i(TAG, "onAutoFocus:" + success);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Log.e(TAG, "onPreviewFrame: " + data.length);
    }


    /**
     * Restarts the preview on the last used texture and camera.
     *
     * @return whether the preview was started
     */
    public synchronized boolean startPreview() {
        // Returns false after release(), which clears the texture, and after stopPreview(), which
        // sets the id to -1.
        if (surfaceTexture != null && currentCameraId >= 0) {
            return startPreview(surfaceTexture, currentCameraId);
        }
        return false;
    }

    /**
     * Opens the given camera and starts previewing into the texture.
     *
     * @param surfaceTexture preview target
     * @param cameraId       camera to open
     * @return whether the camera was opened and configured
     */
    public synchronized boolean startPreview(SurfaceTexture surfaceTexture, int cameraId) {
        GLError.glLogI(TAG, "startPreview");
        // Two locks are held here: this object's monitor and cameraLock. stopPreview takes only
        // cameraLock, which still keeps it from running while a camera is being reopened.
        synchronized (cameraLock) {
            try {
                startPreviewing = true;

                // Releases the camera that is already open first; opening a camera that this
                // process still holds fails.
                if (camera != null) {
                    releaseCameraWithoutLock();
                }
                previewing = false;

                // Checked only after the release, so a null texture still closes the current
                // camera.
                if (surfaceTexture == null) {
                    return false;
                }

                try {
                    camera = Camera.open(cameraId);
                    // Updated only after open succeeds. If no camera was open before, a failed
                    // open leaves the old id in place.
                    currentCameraId = cameraId;
                } catch (Exception e) {
                    GLError.glLogW(TAG, "startPreview: Camera.open() error!\n" + e.toString());
                    return false;
                }
                try {
                    camera.setPreviewTexture(surfaceTexture);
                    // Stored only after it is attached, so the no-argument restart reuses a
                    // texture that has already worked.
                    this.surfaceTexture = surfaceTexture;
                } catch (Exception e) {
                    GLError.glLogW(TAG, "startPreview: setPreviewTexture() error!\n" + e.toString());
                    return false;
                }

                Camera.Parameters cameraParams;
                try {
                    cameraParams = camera.getParameters();
                } catch (Exception e) {
                    GLError.glLogW(TAG, "startPreview: getParameters() error!" + e.toString());
                    return false;
                }

                // Reset on every start, so an earlier FOCUS_MODE_AUTO choice can't trigger
                // autoFocus on a camera that now uses a continuous mode.
                autoFocus = false;
                if (param.enableAutoFocus) {
                    try {
                        List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
                        // Tries continuous video first, then continuous picture, then auto. If
                        // none is supported, the mode stays as it was, but the parameters are
                        // still applied.
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            autoFocus = true;
                        }
                        camera.setParameters(cameraParams);
                    } catch (Exception e) {
                        GLError.glLogW(TAG, "startPreview: setFocusMode() error!" + e.toString());
                    }
                }

                // Each setting gets its own setParameters call and its own catch, so one rejected
                // value is logged and the remaining settings are still tried.
                try {
                    // Applied exactly as requested, with no check against the supported sizes. If
                    // the camera rejects it, the field still holds the requested size.
                    supportPreviewSize = new Size(param.previewSize.getWidth(), param.previewSize.getHeight());
                    Log.d(TAG, "startPreview 111 VideoManager setPreviewSize:{width=" + supportPreviewSize.getWidth() + ", height=" + supportPreviewSize.getHeight() + "}");
                    GLError.glLogI(TAG, "startPreview VideoManager setPreviewSize:{width=" + supportPreviewSize.getWidth() + ", height=" + supportPreviewSize.getHeight() + "}");
                    cameraParams.setPreviewSize(supportPreviewSize.getWidth(), supportPreviewSize.getHeight());
                    camera.setParameters(cameraParams);

                } catch (Exception e) {
                    GLError.glLogW(TAG, "startPreview: setPreviewSize() error!" + e.toString());
                }

                try {
                    cameraParams.setRecordingHint(false);
                    camera.setParameters(cameraParams);
                } catch (Exception e) {
                    GLError.glLogW(TAG, "startPreview: setRecordingHint() error!" + e.toString());
                }

                try {
                    List<Integer> supportPreviewFormats = cameraParams.getSupportedPreviewFormats();
                    // Prefers YV12 and falls back to NV21; both are 4:2:0 formats at 12 bits per
                    // pixel. If neither is supported, the format is left unchanged.
                    if (supportPreviewFormats.contains(ImageFormat.YV12)) {
                        cameraParams.setPreviewFormat(ImageFormat.YV12);
                    } else if (supportPreviewFormats.contains(ImageFormat.NV21)) {
                        cameraParams.setPreviewFormat(ImageFormat.NV21);
                    }
                    camera.setParameters(cameraParams);
                } catch (Exception e) {
                    GLError.glLogW(TAG, "startPreview: setPreviewFormat() error!" + e.toString());
                }

                try {
                    // The legacy API takes frame rates scaled by 1000, and setting min equal to
                    // max fixes the rate: fps 25 gives the range 25000 to 25000.
                    cameraParams.setPreviewFpsRange(param.fps * 1000, param.fps * 1000);
                   camera.setParameters(cameraParams);
                } catch (Exception e) {
                    GLError.glLogW(TAG, "startPreview: setPreviewFpsRange() error!" + e.toString());
                }

                // One YUV 4:2:0 frame
                camera.addCallbackBuffer(new byte[supportPreviewSize.getWidth() * supportPreviewSize.getHeight() * 3 / 2]);
                // Frames are delivered only into buffers queued with addCallbackBuffer. The buffer
                // just queued holds width*height*3/2 bytes; for example, 640x480 gives 460800.
                camera.setPreviewCallbackWithBuffer(this);

                try {
                    // A failed start is only logged: the method still returns true, and
                    // isPreviewing() then reports false.
                    camera.startPreview();
                    previewing = true;
                } catch (Exception e) {
                    GLError.glLogW(TAG, "startPreview: startPreview() error!" + e.toString());
                }

                if (autoFocus) {
                    // Runs a single focus pass, whose result reaches onAutoFocus only to be
                    // logged.
                    camera.autoFocus(this);
                }
                return true;
            } finally {
                // Runs on every return and every exception, so isStartPreviewing() can't get stuck
                // at true.
                startPreviewing = false;
            }
        }
    }

    /**
     * Picks the largest supported preview size that fits within the requested one.
     *
     * @param cameraParams camera parameters
     * @param needSize     requested size
     * @return the fitting supported size, or needSize if none differs
     */
    private Size getSupportPreviewSize(Camera.Parameters cameraParams, Size needSize) {
        // Sorts by ascending area, with ties broken by width: 640x480 (307200) comes before
        // 800x480 (384000).
        List<Camera.Size> previewSizes = cameraParams.getSupportedPreviewSizes();
        Collections.sort(previewSizes, new Comparator<Camera.Size>() {
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return (lhs.width * lhs.height) - (rhs.width * rhs.height) != 0 ? (lhs.width * lhs.height) - (rhs.width * rhs.height) : (lhs.width - rhs.width);
            }
        });
        int maxWidth = 0;
        int maxHeight = 0;
        for (Camera.Size previewSize : previewSizes) {
            // Keeps a size only if it fits within the requested size in both dimensions and is
            // wider or taller than the best so far. For a request of 700x500 with 320x240, 640x480
            // and 720x480, the result is 640x480, because 720 is too wide.
            if (previewSize.width <= needSize.getWidth() && previewSize.height <= needSize.getHeight() &&
                    (previewSize.width > maxWidth || previewSize.height > maxHeight)) {
                maxWidth = previewSize.width;
                maxHeight = previewSize.height;
            }
        }
        // Returns needSize when nothing fits (the maximum stays 0) or when the best fit equals it
        // exactly.
        if (maxWidth > 0 && maxHeight > 0 && (needSize.getWidth() != maxWidth || needSize.getHeight() != maxHeight)) {
            return new Size(maxWidth, maxHeight);
        } else {
            return needSize;
        }
    }

    /**
     * Leaves surfaceTexture set; takes only cameraLock, not this object's monitor.
     */
    public void stopPreview() {
        synchronized (cameraLock) {
            releaseCameraWithoutLock();
        }
    }

    /**
     * The caller must hold cameraLock. Detaches the frame callback before releasing the camera.
     * The id and the previewing flag are reset even when no camera was open.
     */
    private void releaseCameraWithoutLock() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        currentCameraId = -1;
        previewing = false;
    }

    /**
     * Unlike stopPreview, also forgets the texture, so the no-argument startPreview returns false
     * until a new texture is supplied.
     */
    public void release() {
        stopPreview();
        this.surfaceTexture = null;
    }

    public Param getParam() {
        return param;
    }

    public int getCameraId() {
        return currentCameraId;
    }

    public Size getSupportPreviewSize() {
        return supportPreviewSize;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean isStartPreviewing() {
        return startPreviewing;
    }

    /**
     * A null texture stops the preview, and the same texture does nothing. A different texture
     * always stops the camera; it is stored and the preview restarted on the same camera only if
     * previewing was true.
     */
    public void updateSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (surfaceTexture == null) {
            stopPreview();
        } else if (!surfaceTexture.equals(this.surfaceTexture)) {
            // Copied before stopPreview clears the field.
            boolean previewing = this.previewing;
            int cameraId = currentCameraId;
            stopPreview();
            if (previewing) {
                this.surfaceTexture = surfaceTexture;
                // stopPreview set currentCameraId to -1, so the camera ID copied before it is
                // used to restart the preview.
                startPreview(surfaceTexture, cameraId);
            }
        }
    }

    /**
     * Switches to another camera, falling back to the previous one if it fails to start.
     *
     * @param cameraId the new camera ID.
     */
    public void switchDevice(int cameraId) {
        // The whole method isn't synchronized, so another thread can change state between the stop
        // and the restarts. If preview isn't running, nothing happens.
        boolean currentPreviewing = previewing;
        // Read before stopPreview, which sets currentCameraId to -1, so the fallback can reopen
        // the previous camera.
        int oldCameraId = currentCameraId;
        if (currentPreviewing) {
            stopPreview();
        }

        // startPreview returns false when open, texture attach or getParameters fails; it returns
        // true even when only the final preview start fails, and then no fallback runs.
        if (currentPreviewing && !startPreview(surfaceTexture, cameraId)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The fallback's result is ignored; if it also fails, no camera is left open.
            startPreview(surfaceTexture, oldCameraId);
        }
    }

    /**
     * Returns the first front-facing index. If none is found it returns 1 whatever the camera
     * count, so a device with only a back camera at index 0 still gets 1.
     */
    public static int getFrontCameraId() {
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 1;
    }

    /**
     * Returns the first back-facing index, or 0 if none is found.
     */
    public static int getBackCameraId() {
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Holds the start settings. previewSize must be set before CameraHelper is constructed, and
     * fps is whole frames per second, scaled by 1000 only when applied.
     */
    public static class Param {
        private int cameraId;
        private Size previewSize;
        private int fps;
        private boolean enableAutoFocus;

        public int getCameraId() {
            return cameraId;
        }

        public void setCameraId(int cameraId) {
            this.cameraId = cameraId;
        }

        public Size getPreviewSize() {
            return previewSize;
        }

        public void setPreviewSize(Size previewSize) {
            this.previewSize = previewSize;
        }

        public void setPreviewSize(int width, int height) {
            this.previewSize = new Size(width, height);
        }

        public int getFps() {
            return fps;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public boolean isEnableAutoFocus() {
            return enableAutoFocus;
        }

        public void setEnableAutoFocus(boolean enableAutoFocus) {
            this.enableAutoFocus = enableAutoFocus;
        }
    }
}
