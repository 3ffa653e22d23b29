/*
 * Caches the supported preview sizes of a front-facing and a back-facing camera behind a
 * synchronized singleton. Each getter fills its list once through readSizes, which opens the
 * matching camera, copies its sizes and releases it. Later calls return the cached list. If no
 * camera of that facing opens, an empty list is cached, and it is never retried because it is
 * non-null.
 */
package cn.jaldevel.sc_sip.recorder;

import android.content.Context;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * 前后摄像头预览尺寸缓存（首次取用时打开一次摄像头读取）
 */
public class CameraManager {
    private static CameraManager instance;

    private List<Camera.Size> frontSizeList;
    private List<Camera.Size> backSizeList;

    /**
     * The context is not stored.
     */
    private CameraManager(Context context) {
    }

    public static synchronized CameraManager getCameraManagerInstance(Context context) {
        if (instance == null) {
            instance = new CameraManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized List<Camera.Size> getFrontCameraSizeList() {
        if (frontSizeList == null) {
            frontSizeList = readSizes(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        return frontSizeList;
    }

    public synchronized List<Camera.Size> getBackCameraSizeList() {
        if (backSizeList == null) {
            backSizeList = readSizes(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        return backSizeList;
    }

    private static List<Camera.Size> readSizes(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The scan tries every camera of the requested facing in turn and stops at the first one
        // that opens.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing != facing) {
                continue;
            }
            Camera camera = null;
            try {
                camera = Camera.open(i);
                // The sizes are copied into a new list, so the cached value does not depend on the
                // Camera released in finally.
                return new ArrayList<Camera.Size>(camera.getParameters().getSupportedPreviewSizes());
            } catch (Exception e) {
                // An open or parameter failure is logged, and the scan moves on to the next camera
                // with the same facing.
                e.printStackTrace();
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
        }
        return new ArrayList<Camera.Size>();
    }
}
