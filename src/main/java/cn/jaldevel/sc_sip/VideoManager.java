/*
 * Runs both directions of a video call. Camera frames flow from CameraHelper through
 * CameraEGLRenderer into FboEncodeManager, then into RtpPacketizer, and come back to
 * onRtpPacketComplete, which writes them to a UDP or TCP ISCSocket. Incoming RTP from that socket
 * arrives in onReceivedData and goes to an IVideoDecoder that draws on the remote TextureView; the
 * decoder is rebuilt when the payload type changes. Callers must call init first, then
 * startSocket, and finish with destroy or destroyPart; the isDestroy and isStartSocket flags
 * enforce this order. cameraLock guards the camera-side objects and the local view, and a Matrix
 * fits each view to its video's aspect ratio.
 */
package cn.jaldevel.sc_sip;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.view.WindowManager;

import cn.jaldevel.sc_sip.sipsdp.SessionMediaInfo;
import cn.jaldevel.utils.TaskThreadPoolFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.pjsip.camera.CameraHelper;
import org.pjsip.decode.IVideoDecoder;
import org.pjsip.decode.VideoDecodeFactory;
import org.pjsip.decode.VideoDecoderCallback;
import org.pjsip.decode.h264.H264HardDecoder;
import org.pjsip.decode.h264.H264SoftDecoder;
import org.pjsip.decode.h265.H265HardDecoder;
import org.pjsip.decode.h265.H265SoftDecoder;
import org.pjsip.encode.FboEncodeManager;
import org.pjsip.gles.CameraEGLRenderer;
import org.pjsip.socket.ISCSocket;
import org.pjsip.socket.ISocketCallback;
import org.pjsip.socket.Packetizer;
import org.pjsip.socket.RtpPacket;
import org.pjsip.socket.RtpPacketizer;
import org.pjsip.socket.TcpSocket;
import org.pjsip.socket.UdpSocket;

import velvirio.cn.sc_base.log.SCLog;

public class VideoManager implements
        VideoDecoderCallback, ISocketCallback, RtpPacketizer.OnRtpPacketListener {

    private final String TAG = VideoManager.class.getCanonicalName();

    private CameraEGLRenderer eglRenderer;
    private TextureView localTextureView;
    private FboEncodeManager encodeManager;
    private CameraHelper cameraHelper;

    private Packetizer packetizer;

    /**
     * Stays null until initDecoder or checkAndUpdateDecoder creates a decoder, and returns to null
     * in destroyDecoder; every use checks for null first.
     */
    private IVideoDecoder decodeManager = null;
    /**
     * Held while the camera-side objects (cameraHelper, eglRenderer, encodeManager, packetizer)
     * are created, switched or released, and while the local view is swapped, so toggleCamera on a
     * pool thread never sees them half-built.
     */
    private final Object cameraLock = new Object();

    /**
     * Set from the default display's rotation in initPjCameraParam; values 0 and 2 make the width
     * the smaller side in getRightSize and getCorrectPreviewSize, and 1 and 3 make it the larger
     * side.
     */
    private int displayRotation = 1;

    /**
     * Set from incoming packets in checkAndUpdateDecoder.
     */
    private int rtpSSRC = 0;
    /**
     * Every incoming packet is compared with this value; it starts at 0, so until initDecoder or a
     * first packet sets it, any packet with a non-zero type triggers a decoder rebuild.
     */
    private int rtpPayloadType;

    /**
     * When true, both views get an aspect-fit transform from updateTextureByVideoSize.
     */
    private boolean scaleVideo = true;
    /**
     * Last picture size reported by the decoder through updatePicParam; a newly bound remote view
     * is scaled to it before the decoder reports again.
     */
    private int decodeVideoWidth = 1920;
    private int decodeVideoHeight = 1080;
    private TextureView remoteTextureView;
    private boolean scaleVideoInside = true;

    /**
     * Starts true, so startSocket does nothing until one of the init methods clears it; destroy
     * sets it back.
     */
    private boolean isDestroy = true;
    private SipContext sipContext;
    public static final boolean IS_AR_EYE = false;

    public static boolean DECODE_IOS_VIDEO;
    public static boolean DingDingVideo;
    private ISCSocket scSocket;
    /**
     * Set by the socket thread after initSocket; init uses it to choose between first-time setup
     * and rebinding views during a running call.
     */
    private boolean isStartSocket = false;
    /**
     * Set when sendPreStream ran before a socket existed, so that startSocket sends the pre-stream
     * once the socket is up.
     */
    private boolean needSendPreStream = false;
    /**
     * Gates outgoing RTP in onRtpPacketComplete; encoding continues while it is false, but packets
     * are discarded.
     */
    private boolean sendPreviewStream = true;

    /**
     * Notified from checkLastFrameTime with the time of the last received RTP packet.
     */
    public interface VideoStreamUpdateListener {
        void onStreamUpdate(long lastFrameTime);
        void onStreamStop(long lastFrameTime);
    }

    /**
     * Bound to the main looper; it posts the delayed initDecoderRun.
     */
    private final Handler mainHandler;

    public VideoManager(SipContext sipContext) {
        this.sipContext = sipContext;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void prepare() {

    }

    /**
     * Before the socket is started, this builds the camera pipeline, binds both views and clears
     * isDestroy. During a running call, initPjCameraParam only refreshes the rotation because
     * cameraHelper already exists, and changeTextureView rebinds the views with sending enabled.
     */
    public void init(TextureView remoteView, TextureView localTextureView) {
        Log.i(TAG, "init");
        if (!isStartSocket) {
            {
                Log.d(TAG, "init landxxx 111");
                initPjCameraParam(localTextureView);
                initSurfaceView(remoteView, localTextureView);
                isDestroy = false;
            }
        } else {
            Log.e(TAG, "init landxxx 222");
            initPjCameraParam(localTextureView);
            changeTextureView(localTextureView, remoteView, true);
        }
    }

    /**
     * Receive-only setup: no camera pipeline is built, so eglRenderer stays null and the local
     * half of initSurfaceView is skipped. The call is ignored once the socket has started.
     */
    public void init(TextureView remoteView) {
        if (!isStartSocket) {
            {
                initSurfaceView(remoteView, null);
            }
            isDestroy = false;
        }
    }

    /**
     * Tries even ports from 10052 upward in steps of 2 and returns the first one
     * UdpSocket.bindLocalPort accepts; for example, if 10052 fails and 10054 binds, the result is
     * 10054. If the search reaches 65535 without success, the result falls back to 10052 even
     * though that port did not bind.
     */
    public int getLocalUdpPort() {
        int minPort = 10052;
        int maxPort = 65535;
        int localPort = minPort;
        while (!UdpSocket.bindLocalPort(localPort)) {
            localPort += 2;
            if (localPort >= maxPort) {
                localPort = minPort;
                break;
            }
        }
        return localPort;
    }

    /**
     * Needs a prior init (isDestroy false) and runs at most once until destroy or destroyPart
     * resets isStartSocket; the work happens on a new thread registered with sipContext.
     */
    public void startSocket() {
        Log.e(TAG, "startSocket : " + (!isStartSocket && !isDestroy));
        if (!isDestroy && !isStartSocket) {
            new Thread() {
                public void run() {
                    sipContext.libRegisterThread(Thread.currentThread().getName());
                    initSocket();
                    // This is set even when initSocket returned without creating a socket because
                    // there was no session or no media info.
                    isStartSocket = true;
                    if (needSendPreStream) {
                        sendPreStream();
                    }

                    // Requests a key frame up to three times, 1400 ms apart, so the far end gets a
                    // decodable frame soon after the socket opens; an iteration passes without
                    // sleeping when the codec is not created yet.
                    if (encodeManager != null) {
                        for (int i = 0; i < 3; i++) {
                            if (encodeManager != null) {
                                if (encodeManager.isCodecCreated()) {
                                    encodeManager.updateIKeyFrame();
                                    try {
                                        Thread.sleep(1400);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }.start();
        }
    }
    public void stopRender() {
        if (decodeManager != null) {
            decodeManager.stopRender();
        }
    }
    /**
     * The socket goes first so no more packets reach the decoder or the send path while the camera
     * and decoder are released. Both flags are reset so a later init and startSocket can run
     * again.
     */
    public void destroy() {
        Log.e(TAG, "destroy");
        destroySocket();
        destroyCamera();
        removeRemoteTextureView();
        destroyDecoder();
        isDestroy = true;
        isStartSocket = false;
    }

    /**
     * Drops only the network and decoding side; the camera pipeline and isDestroy stay as they
     * are, so startSocket can open a new socket without rebuilding the camera.
     */
    public void destroyPart() {
        destroySocket();
        destroyDecoder();
        isStartSocket = false;
    }

    /**
     * Rebinds views on the objects that already exist; no decoder or camera is created here. The
     * remote view is attached only when a decoder exists, and it is scaled to the last decoded
     * size.
     */
    public void changeTextureView(TextureView localTextureView, TextureView remoteTextureView, boolean isOpenCamera) {
        Log.e(TAG, "landxxx changeTextureView camera: " + (localTextureView != null)
                + " decode: " + (remoteTextureView != null) + " send: " + isOpenCamera);
        synchronized (cameraLock) {
            removeLocalTextureView();
        }
        removeRemoteTextureView();
        if (decodeManager != null) {
            this.remoteTextureView = remoteTextureView;
            decodeManager.setTextureView(this.remoteTextureView);
            if (scaleVideo) {
                updateTextureByVideoSize(
                        remoteTextureView, decodeVideoWidth, decodeVideoHeight);
            }
        }
        // Because the local view was just cleared, this.localTextureView is null here, so
        // isCameraStarting returns true only when the localTextureView argument is null and the
        // camera is previewing or starting; in that case nothing is rebound and sendPreviewStream
        // stays unchanged.
        synchronized (cameraLock) {
            if (eglRenderer != null && !isCameraStarting(localTextureView)) {
                updateLocationTextureView(localTextureView);
                sendPreviewStream = isOpenCamera;
                if (scaleVideo) {
                    // The camera's preview size is reoriented to the display; for example, 640x480
                    // at rotation 0 becomes 480x640 before scaling.
                    Size size = getCorrectPreviewSize(displayRotation, cameraHelper.getSupportPreviewSize());
                    updateTextureByVideoSize(localTextureView, size);
                }
            }
        }
    }

    /**
     * Callers hold cameraLock and have checked that eglRenderer is non-null. When the surface
     * already exists, onSurfaceTextureAvailable will not fire for the new listener, so the
     * renderer is given the surface directly here.
     */
    private void updateLocationTextureView(TextureView textureView) {
        Log.i(TAG, "updateLocationTextureView: " + (textureView == null ? "null" : textureView.hashCode()));
        removeLocalTextureView();
        this.localTextureView = textureView;
        if (this.localTextureView != null) {
            this.localTextureView.setSurfaceTextureListener(new EncodeSurfaceTextureListener());
            if (this.localTextureView.isAvailable()) {
                eglRenderer.screenSurfaceChanged(this.localTextureView.getSurfaceTexture(),
                        this.localTextureView.getMeasuredWidth(), this.localTextureView.getMeasuredHeight());
            }
        }
    }

    /**
     * Detaches the listener and tells the renderer its screen surface is gone, so it stops drawing
     * into a view that is no longer in use.
     */
    private void removeLocalTextureView() {
        if (this.localTextureView != null) {
            Log.i(TAG, "removeLocalTextureView: " + this.localTextureView.hashCode());
            this.localTextureView.setSurfaceTextureListener(null);
        }
        this.localTextureView = null;
        if (this.eglRenderer != null) {
            this.eglRenderer.screenSurfaceDestroyed();
        }
    }

    /**
     * Runs on a pool thread under cameraLock. With exactly two cameras it toggles between ids 0
     * and 1; otherwise it cycles as (id + 1) % count, so with three cameras id 2 goes to 0, and
     * with one camera id 0 stays 0. The renderer gets the new id so it can reorient the preview.
     */
    public void toggleCamera() {
        TaskThreadPoolFactory.COMMON_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (cameraLock) {
                    if (cameraHelper != null) {
                        int numberOfCameras = Camera.getNumberOfCameras();
                        if (numberOfCameras == 2) {
                            if (cameraHelper.getCameraId() == 0) {
                                cameraHelper.switchDevice(1);
                                eglRenderer.previewAngle(displayRotation, 1);
                            } else {
                                cameraHelper.switchDevice(0);
                                eglRenderer.previewAngle(displayRotation, 0);
                            }
                        } else {
                            int id = (cameraHelper.getCameraId() + 1) % numberOfCameras;
                            cameraHelper.switchDevice(id);
                            eglRenderer.previewAngle(displayRotation, id);
                        }
                    }
                }
            }
        });
    }

    /**
     * 设置是否发送预览流
     */
    public void sendPreview(boolean shouldSend) {
        // The flag only changes while the renderer exists; before init or after destroy the call
        // has no effect.
        synchronized (cameraLock) {
            if (eglRenderer != null) {
                sendPreviewStream = shouldSend;
            }
        }
    }

    public boolean isSendPreview() {
        // Reports true only while the renderer exists, the camera is previewing and sending is
        // enabled.
        synchronized (cameraLock) {
            return eglRenderer != null && cameraHelper.isPreviewing() && sendPreviewStream;
        }
    }

    /**
     * Needs a current session. After 200 ms on a new thread, it sends five copies of the pre-call
     * id if the socket exists; otherwise it sets needSendPreStream so startSocket sends them
     * later.
     */
    public void sendPreStream() {
        try {
            if (sipContext.getCurrentSession() != null) {
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(200);
                            if (scSocket != null) {
                                Log.e(TAG, "sendPreStream");
                                for (int i = 0; i < 5; i++) {
                                    scSocket.sendPreCallId();
                                }
                                needSendPreStream = false;
                            } else {
                                needSendPreStream = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScaleVideo(boolean scaleVideo) {
        this.scaleVideo = scaleVideo;
    }

    /**
     * Reports true when the given view is already the bound local view and the camera is
     * previewing or starting, so callers can skip rebinding a view that is in use.
     */
    private boolean isCameraStarting(TextureView textureView) {
        return eglRenderer != null && localTextureView == textureView && (cameraHelper.isPreviewing() || cameraHelper.isStartPreviewing());
    }

    public void setScaleVideoInside(boolean scaleVideoInside) {
        this.scaleVideoInside = scaleVideoInside;
    }

    /**
     * Needs a current session with media info. The factory picks a decoder from the offered video
     * types and binds it to remoteTextureView. The payload type is set from the decoder's class so
     * matching packets do not trigger checkAndUpdateDecoder; for any other class the stored type
     * is left as it was.
     */
    private void initDecoder() {
        if (sipContext.getCurrentSession() == null) return;
        SessionMediaInfo mediaInfo = sipContext.getCurrentSession().getSessionMediaInfo();
        Log.e(TAG, "initDecoder mediaInfo: " + (mediaInfo == null ? "null" : mediaInfo.toString()));
        if (mediaInfo != null) {
            decodeManager = VideoDecodeFactory.getVideoDecode(
                    mediaInfo.getOptionalVideoTypes(), remoteTextureView);

            if (decodeManager != null) {
                if (decodeManager instanceof H264HardDecoder || decodeManager instanceof H264SoftDecoder) {
                    setRtpPayloadType(VideoDecodeFactory.RTP_PAY_LOAD_TYPE_H264);
                } else if (decodeManager instanceof H265HardDecoder || decodeManager instanceof H265SoftDecoder) {
                    setRtpPayloadType(VideoDecodeFactory.RTP_PAY_LOAD_TYPE_H265);
                }

                decodeManager.setDecoderCallback(this);
            }

            Log.e(TAG, "initDecoder decodeManager: " + (decodeManager == null ? "null" : decodeManager.getClass().getCanonicalName()));
        }
    }

    /**
     * The remote side reuses an existing decoder or creates one. The local side binds only when a
     * camera pipeline exists and the view is not already in use, and it always re-enables sending.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initSurfaceView(TextureView remoteTextureView, TextureView localTextureView) {
        if (remoteTextureView != null) {
            removeRemoteTextureView();
            this.remoteTextureView = remoteTextureView;
            if (decodeManager != null) {
                decodeManager.setTextureView(this.remoteTextureView);
            } else {
                // A pending initDecoderRun is removed first so repeated calls do not queue several
                // decoder creations.
                mainHandler.removeCallbacks(initDecoderRun);
                long duration = System.currentTimeMillis() - destroyDecoderTime;
                long STREAM_DURATION_TIMEOUT = 1500;
                // A new decoder is created about 2000 ms after the last destroy: if the decoder
                // was destroyed 500 ms ago, creation is posted 1500 ms later. If more than 1500 ms
                // have passed, or no decoder was ever destroyed (destroyDecoderTime 0), it is
                // created right away.
                if (duration <= STREAM_DURATION_TIMEOUT) {
                    mainHandler.postDelayed(initDecoderRun, 2000 - duration);
                } else {
                    initDecoder();
                }
            }
            if (scaleVideo) {
                updateTextureByVideoSize(
                        remoteTextureView, decodeVideoWidth, decodeVideoHeight);
            }
        }
        synchronized (cameraLock) {
            if (eglRenderer != null && localTextureView != null && !isCameraStarting(localTextureView)) {
                updateLocationTextureView(localTextureView);
                this.localTextureView = localTextureView;
                sendPreviewStream = true;
                if (scaleVideo) {
                    Size size = getCorrectPreviewSize(displayRotation, cameraHelper.getSupportPreviewSize());
                    updateTextureByVideoSize(localTextureView, size);
                }
            }
        }
    }

    /**
     * Posted on mainHandler, so delayed decoder creation runs on the main thread.
     */
    private Runnable initDecoderRun = new Runnable() {
        @Override
        public void run() {
            initDecoder();
        }
    };

    /**
     * Time in milliseconds of the last destroyDecoder that released a decoder; 0 means none has
     * been released yet.
     */
    private long destroyDecoderTime = 0;
    private void initPjCameraParam(TextureView localTextureView) {
        // testCount counts outgoing packets and gates the received-packet log in onReceivedData;
        // resetting it turns that log back on for a new init.
        testCount = 0;
        synchronized (cameraLock) {
            Log.d(TAG, "Rtp landxxx initPjCameraParam 111");
            // With a pipeline already built, only the display rotation and the preview angle are
            // refreshed; the camera is not reopened.
            if (cameraHelper != null) {
                Log.e(TAG, "Rtp landxxx initPjCameraParam 222 return ");
                WindowManager wm = (WindowManager) sipContext.getContext().
                        getSystemService(Context.WINDOW_SERVICE);
                displayRotation = wm.getDefaultDisplay().getRotation();
                Log.e(TAG, "Rtp landxxx initPjCameraParam 222 displayRotation=" + displayRotation + ",camId=" + cameraHelper.getCameraId());
                eglRenderer.previewAngle(displayRotation, cameraHelper.getCameraId());
                return;
            }
            SipConfigurationService configurationService = sipContext.getConfigurationService();
            int preIndex = configurationService.getInt("QOS_PREF_VIDEO_SIZESipConfigurationEntry", 1);
            int vRotate = configurationService.getInt("GENERIC_VIDEO_ROTATE_OPENGL.SipConfigurationEntry", 0);
            autoMatch = configurationService.getBoolean("AUTO_MATCH.SipConfigurationEntry", true);

            boolean useFFC = configurationService.getBoolean("GENERAL_USE_FFCSipConfigurationEntry", false);
            int cameraId = 0;
            // With fewer than two cameras the id is 0; with two cameras it is 0 when useFFC is set
            // and 1 otherwise; with three or more it is 2 whatever useFFC says.
            if (Camera.getNumberOfCameras() >= 2) {
                cameraId = useFFC ? 0 : 1;
                if (Camera.getNumberOfCameras() >= 3) {
                    cameraId = 2;
                }
            }

            int width = getPreWidth(preIndex);
            int height = getPreHeight(preIndex);
            Log.d(TAG, "preIndex=" + preIndex + " 111 width,height=" + height + "," + width);

            // The Point swaps the preset's sides: preset index 1 gives 640x480, which becomes
            // width 480 and height 640.
            Point bestSize = new Point(height, width);
            width = bestSize.x;
            height = bestSize.y;
            Log.d(TAG, "preIndex=" + preIndex + " 222 width,height=" + width + "," + height);


            int fps = configurationService.getInt("GENERIC_VIDEO_FPS", 20);
            int bitRate = configurationService.getInt("GENERIC_VIDEO_UPLOAD_KBPS", 512);
            WindowManager wm = (WindowManager) sipContext.getContext().
                    getSystemService(Context.WINDOW_SERVICE);
            displayRotation = wm.getDefaultDisplay().getRotation();
            {
                // The camera gets the swapped size reoriented to the display (480x640 at rotation
                // 1 becomes 640x480), while the encoder below gets the swapped width and height
                // unchanged.
                Size previewSize = getRightSize(width, height);
                CameraHelper.Param camParam = new CameraHelper.Param();
                camParam.setCameraId(cameraId);
                camParam.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
                camParam.setFps(fps);
                camParam.setEnableAutoFocus(true);
                cameraHelper = new CameraHelper(camParam);
                encodeManager = new FboEncodeManager(displayRotation, new Size(width, height), fps, bitRate);

                Log.d(TAG, "displayRotation=" + displayRotation + " ,preIndex=" + preIndex + " kkk width,height=" + width + "," + height + ", fps=" + fps + ",bitrate=" + bitRate);
                // Wires encoded frames to the packetizer, whose finished packets come back to this
                // object through onRtpPacketComplete.
                packetizer = new RtpPacketizer(this);
                encodeManager.setOnEncodeFrameCallback(packetizer);
                eglRenderer = new CameraEGLRenderer(displayRotation, cameraHelper, encodeManager);
                eglRenderer.setRotateConfig(vRotate);
                // The renderer starts only after the camera, encoder and packetizer are wired
                // together.
                eglRenderer.start();
                sendPreviewStream = true;
                Log.e(TAG, "Rtp XXX initPjCameraParam 222 displayRotation=" + displayRotation);
            }
        }
    }

    private boolean autoMatch;
    /**
     * Same orientation rule as getCorrectPreviewSize, but it uses the displayRotation field; a
     * square size comes back unchanged.
     */
    private Size getRightSize(int w, int h) {
        Size previewSize = new Size(w, h);
        if (displayRotation == 0 || displayRotation == 2) {
            if (previewSize.getWidth() > previewSize.getHeight()) {
                previewSize = new Size(previewSize.getHeight(), previewSize.getWidth());
            } else {
                previewSize = new Size(previewSize.getWidth(), previewSize.getHeight());
            }
        } else {
            if (previewSize.getWidth() > previewSize.getHeight()) {
                previewSize = new Size(previewSize.getWidth(), previewSize.getHeight());
            } else {
                previewSize = new Size(previewSize.getHeight(), previewSize.getWidth());
            }
        }

        return previewSize;
    }


    /**
     * Opens the camera briefly to read its supported preview sizes, then keeps the last size that
     * fits within the request and is wider or taller than the best so far, so the result is not
     * always the largest area. If the camera cannot be opened or no size fits, the requested size
     * is returned.
     */
    private Point getBestPreviewSize(int cameraId, int imageWidth, int imageHeight) {
        Point result = new Point(imageWidth, imageHeight);
        int bestWidth = 0;
        int bestHeight = 0;

        List<Camera.Size> sizes = null;

        try {
            Camera camera = Camera.open(cameraId);
            sizes = camera.getParameters().getSupportedPreviewSizes();
            camera.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                if (s.width <= imageWidth && s.height <= imageHeight) {
                    if (s.width > bestWidth || s.height > bestHeight) {
                        bestWidth = s.width;
                        bestHeight = s.height;
                    }
                }
            }
        }

        if (bestWidth > 0 && bestHeight > 0) {
            if (imageWidth != bestWidth || imageHeight != bestHeight) {
                result = new Point(bestWidth, bestHeight);
            }
        }

        return result;
    }

    /**
     * Only forgets the view here; the decoder is not told.
     */
    private void removeRemoteTextureView() {
        if (remoteTextureView != null) {
            remoteTextureView.setSurfaceTextureListener(null);
        }
        remoteTextureView = null;
    }

    /**
     * The timestamp is recorded only when a decoder was actually released; initSurfaceView uses it
     * to delay the next creation.
     */
    private void destroyDecoder() {
        removeRemoteTextureView();
        if (decodeManager != null) {
            decodeManager.destroy();
            decodeManager = null;
            destroyDecoderTime = System.currentTimeMillis();
        }
    }

    /**
     * All four objects are released and nulled under cameraLock, so a concurrent toggleCamera or
     * view swap sees either the whole pipeline or none of it.
     */
    private void destroyCamera() {
        synchronized (cameraLock) {
            if (cameraHelper != null) {
                cameraHelper.release();
                cameraHelper = null;
            }

            if (encodeManager != null) {
                encodeManager.release();
                encodeManager = null;
            }

            if (packetizer != null) {
                packetizer.destroy();
                packetizer = null;
            }

            if (eglRenderer != null) {
                eglRenderer.release();
                eglRenderer = null;
            }
        }
    }

    private void destroySocket() {
        if (scSocket != null) {
            Log.d(TAG, "netlog destroySocket");
            scSocket.destroy();
            scSocket = null;
        }
    }

    /**
     * Does nothing when a socket already exists, or when there is no session or media info. The
     * transport comes from configuration and defaults to TCP; both kinds target the media info's
     * video address and carry the call id.
     */
    private void initSocket() {
        if (scSocket == null) {
            boolean udpTrans = sipContext.getConfigurationService().getBoolean("GENERAL_USE_UDP_TRANSSipConfigurationEntry", false);
            SipSession session = sipContext.getCurrentSession();
            if (session == null) {
                return;
            }
            SessionMediaInfo mediaInfo = session.getSessionMediaInfo();
            if (mediaInfo == null) {
                return;
            }
            if (udpTrans) {
                scSocket = new UdpSocket(
                        mediaInfo.getVideoIp(), mediaInfo.getVideoPort(),
                        session.getCallIDString());
                ((UdpSocket) scSocket).lossTooMatchAction = new Runnable() {
                    @Override
                    public void run() {
                        if (sipContext != null) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SCLog.w(TAG, "UdpSocket receiver packet slow");
                                }
                            });
                        }
                    }
                };
                ((UdpSocket) scSocket).setCallback(this);
            } else {
                scSocket = new TcpSocket(
                        mediaInfo.getVideoIp(), mediaInfo.getVideoPort(),
                        session.getCallIDString());
                ((TcpSocket) scSocket).setCallback(this);
            }
        }
    }

    /**
     * Decoder callback with the decoded picture size. The remote view is rescaled, and the size is
     * stored for later rebinding; when scaleVideo is false, the size is not recorded.
     */
    @Override
    public void updatePicParam(int decodeNum, int width, int height) {
        if (scaleVideo) {
            Log.e(TAG, "updatePicParam width[" + width + "] height[" + height + "]");
            updateTextureByVideoSize(remoteTextureView, width, height);
            decodeVideoWidth = width;
            decodeVideoHeight = height;
        }
    }

    /**
     * At rotation 0 or 2 the width becomes the smaller side (640x480 becomes 480x640); at 1 or 3
     * it becomes the larger side (480x640 becomes 640x480).
     */
    private static Size getCorrectPreviewSize(int rotation, Size previewSize) {
        if (rotation == 0 || rotation == 2) {
            if (previewSize.getWidth() > previewSize.getHeight()) {
                previewSize = new Size(previewSize.getHeight(), previewSize.getWidth());
            } else {
                previewSize = new Size(previewSize.getWidth(), previewSize.getHeight());
            }
        } else {
            if (previewSize.getWidth() > previewSize.getHeight()) {
                previewSize = new Size(previewSize.getWidth(), previewSize.getHeight());
            } else {
                previewSize = new Size(previewSize.getHeight(), previewSize.getWidth());
            }
        }

        return previewSize;
    }

    // 更改视频显示比例
    private static void updateTextureByVideoSize(final TextureView textureView, Size videoSize) {
        // Unpacks the Size for the int overload below.
        updateTextureByVideoSize(textureView, videoSize.getWidth(), videoSize.getHeight());
    }

    /**
     * Fits the video inside the view, keeping its aspect ratio, and centers it. For a 1080x1920
     * view and 1920x1080 video, scaleX is 0.5625 and scaleY is about 1.78, so the rate is 0.5625
     * and the picture shows as 1080x607.5 in the middle. A view that is not laid out yet has size
     * 0 and gives a zero scale, which is why onTextureAvailable reapplies the transform.
     */
    public static void updateTextureByVideoSize(final TextureView textureView, int width, int height) {
        if (textureView != null) {
            int viewWidth = textureView.getWidth();
            int viewHeight = textureView.getHeight();
            float scaleX = viewWidth / (float) width;
            float scaleY = viewHeight / (float) height;
            float scaleRate = Math.min(scaleX, scaleY);

            // The pre-calls apply to points in reverse order: scale about the view center, then
            // undo the view's stretch by video/view, then shift by half the size difference.
            // Tracing the center (540,960) gives (540,960), then (960,540), then (540,960), so it
            // stays fixed. The integer division can drop half a pixel.
            final Matrix matrix = new Matrix();
            //平移
            matrix.preTranslate((viewWidth - width) / 2, (viewHeight - height) / 2);
            //缩放
            matrix.preScale(width / (float) viewWidth, height / (float) viewHeight);
            //以View中心进行缩放
            matrix.preScale(scaleRate, scaleRate, viewWidth / 2, viewHeight / 2);

            // setTransform is posted to the view's own thread, because this can be called from
            // decoder or camera threads.
            textureView.post(new Runnable() {
                @Override
                public void run() {
                    textureView.setTransform(matrix);
                    textureView.invalidate();
                }
            });
        }
    }

    /**
     * Preset index 0 to 3 maps to 352, 640, 1280 or 1920; any other index falls back to 352.
     */
    private static int getPreWidth(int who) {
        int width = 352;
        switch (who) {
            case 0:
                width = 352;
                break;
            case 1:
                width = 640;
                break;
            case 2:
                width = 1280;
                break;
            case 3:
                width = 1920;
                break;
        }
        return width;
    }

    /**
     * Paired with getPreWidth: index 0 to 3 maps to 288, 480, 720 or 1080; any other index falls
     * back to 288.
     */
    private static int getPreHeight(int who) {
        int height = 288;
        switch (who) {
            case 0:
                height = 288;
                break;
            case 1:
                height = 480;
                break;
            case 2:
                height = 720;
                break;
            case 3:
                height = 1080;
                break;
        }

        return height;
    }


    private int testCount = 0;

    /**
     * Packets arriving while no decoder exists are dropped. Valid packets may first cause a
     * decoder switch, then stamp lastFrameTime, then go to the decoder (possibly the newly created
     * one); invalid packets are only logged.
     */
    @Override
    public void onReceivedData(int callIndex, byte[] data, int length) {
        if (decodeManager != null) {
            RtpPacket rtpPacket = new RtpPacket(data, length);
            int payloadType = VideoDecodeFactory.rtpPayloadType(0, data);
            int nalUnitType = VideoDecodeFactory.rtpPayloadNalUnitType(0, data);
            boolean isVideoFuS = VideoDecodeFactory.rtpPayloadIsFUsStart(0, data);
            boolean isVideoFuE = VideoDecodeFactory.rtpPayloadIsFUsEnd(0, data);
            String fuPosition = isVideoFuS ? "start" : (isVideoFuE ? "end" : "normal");
            if (testCount < 10) {
                Log.e(TAG, "[UdpSocket Decoder] Received rtp{"
                        + "seq:" + rtpPacket.getSequenceNumber()
                        + " time:" + rtpPacket.getTimestamp()
                        + " payload type:" + payloadType
                        + " nalu type:" + nalUnitType
                        + " fus pos:" + fuPosition
                        + " isAvailable:" + rtpPacket.isAvailable()
                        + "}");
            }
            if (rtpPacket.isAvailable()) {
                checkAndUpdateDecoder(rtpPacket);
                lastFrameTime.set(System.currentTimeMillis());
                decodeManager.handleRtpData(rtpPacket);
            } else {
                Log.e(TAG, "rtpPacket.isAvailable : not");
            }
        }
    }

    /**
     * When the payload type differs from the stored one, the decoder is rebuilt for H264 or H265,
     * and any other type falls back to H264. The remote view is saved and restored because
     * destroyDecoder clears it. Storing the new SSRC and type makes the following packets match,
     * so the rebuild happens once per change; destroyDecoder also resets the delay clock used by
     * initSurfaceView.
     */
    private void checkAndUpdateDecoder(RtpPacket rtpPacket) {
        if (rtpPacket.getPayloadType() != getRtpPayloadType()) {
            TextureView view = remoteTextureView;
            destroyDecoder();
            remoteTextureView = view;
            if (remoteTextureView != null) {
                remoteTextureView.setSurfaceTextureListener(null);
            }
            if (rtpPacket.getPayloadType() == VideoDecodeFactory.RTP_PAY_LOAD_TYPE_H264) {
                decodeManager = VideoDecodeFactory.getVideoDecode("H264/90000", remoteTextureView);
            } else if (rtpPacket.getPayloadType() == VideoDecodeFactory.RTP_PAY_LOAD_TYPE_H265) {
                decodeManager = VideoDecodeFactory.getVideoDecode("H265/90000", remoteTextureView);
            } else {
                decodeManager = VideoDecodeFactory.getVideoDecode("H264/90000", remoteTextureView);
                Log.e(TAG, "checkAndUpdateDecoder fail:");
            }
            if (decodeManager != null) {
                decodeManager.setDecoderCallback(this);
            }
            setRtpSSRC(rtpPacket.getSSRC());
            setRtpPayloadType(rtpPacket.getPayloadType());
            Log.e(TAG, "change decoder: "
                    + (decodeManager == null ? "null" : decodeManager.getClass().getCanonicalName()));
        }
    }

    /**
     * Only a TCP socket keeps a frame count to adjust; with UDP this callback does nothing.
     */
    @Override
    public void decodeFramesOutOfXPS(int callIndex) {
        if (scSocket instanceof TcpSocket) {
            ((TcpSocket) scSocket).minusFrameCount();
        }
    }

    /**
     * Tells the decoder callback whether a reset happened: true only when a decoder exists and has
     * a view to draw on.
     */
    @Override
    public boolean resetDecoder(int callIndex) {
        if (decodeManager != null && decodeManager.getTextureView() != null) {
            decodeManager.resetDecode();
            return true;
        }
        return false;
    }

    @Override
    public void dropCurrentPic(int callIndex) {
        if (decodeManager != null) {
            decodeManager.dropCurrentFrame();
        }
    }

    public int getRtpPayloadType() {
        return rtpPayloadType;
    }

    public void setRtpPayloadType(int rtpPayloadType) {
        this.rtpPayloadType = rtpPayloadType;
    }

    public int getRtpSSRC() {
        return rtpSSRC;
    }

    public void setRtpSSRC(int rtpSSRC) {
        this.rtpSSRC = rtpSSRC;
    }

    /**
     * Called once per finished RTP packet. Each packet is sent only while a socket exists and
     * preview sending is on; otherwise it is discarded.
     */
    @Override
    public void onRtpPacketComplete(byte[] data) {
        testCount++;
        if (scSocket != null && sendPreviewStream) {
            scSocket.sendPacket(data, data.length);
        }
    }

    public void onTextureAvailable() {
        // The field is read once, so a concurrent destroyCamera that nulls it cannot break this
        // call halfway.
        CameraHelper helper = cameraHelper;
        if (scaleVideo && helper != null) {
            updateTextureByVideoSize(
                    localTextureView,
                    getCorrectPreviewSize(displayRotation, helper.getSupportPreviewSize()));
        }
    }
    private VideoStreamUpdateListener videoStreamUpdateListener;
    public void setVideoStreamUpdateListener(VideoStreamUpdateListener videoStreamUpdateListener) {
        this.videoStreamUpdateListener = videoStreamUpdateListener;
    }
    /**
     * A gap of this many milliseconds or more since the last packet counts as a stopped stream;
     * initSurfaceView uses the same value for its own delay check.
     */
    public static final long STREAM_DURATION_TIMEOUT = 1500;
    /**
     * Written in onReceivedData and read in checkLastFrameTime, which may run on different
     * threads; 0 means no packet has arrived yet.
     */
    private AtomicLong lastFrameTime = new AtomicLong(0);
    /**
     * If the last packet arrived 2000 ms ago, listeners get onStreamStop; if it arrived 500 ms
     * ago, they get onStreamUpdate. Before any packet arrives, last is 0 and the result is always
     * a stop.
     */
    public long checkLastFrameTime() {
        long last = lastFrameTime.get();
        if ((System.currentTimeMillis() - last) >= STREAM_DURATION_TIMEOUT) {
            if (videoStreamUpdateListener != null) videoStreamUpdateListener.onStreamStop(last);
        } else {
            if (videoStreamUpdateListener != null) videoStreamUpdateListener.onStreamUpdate(last);
        }
        return last;
    }

    /**
     * Passes the local view's surface lifecycle to the renderer and reapplies the preview scaling
     * whenever the surface appears or changes size.
     */
    private class EncodeSurfaceTextureListener implements TextureView.SurfaceTextureListener {

        int surfaceWidth;
        int surfaceHeight;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, "egl onSurfaceTextureAvailable: SurfaceTexture" +
                    (surface == null ? "null" : surface.hashCode()) +
                    ", width=" + width +
                    ", height=" + height);
            surfaceWidth = width;
            surfaceHeight = height;
            if (eglRenderer != null) {
                eglRenderer.screenSurfaceCreated(surface, surfaceWidth, surfaceHeight);
            }
            onTextureAvailable();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, "egl onSurfaceTextureSizeChanged: SurfaceTexture" +
                    (surface == null ? "null" : surface.hashCode()) +
                    ", width=" + width +
                    ", height=" + height);
            surfaceWidth = width;
            surfaceHeight = height;
            if (eglRenderer != null) {
                eglRenderer.screenSurfaceChanged(surface, surfaceWidth, surfaceHeight);
            }
            onTextureAvailable();
        }

        /**
         * Returning false tells TextureView not to release the SurfaceTexture itself; the renderer
         * is only told that its screen surface is gone.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.i(TAG, "egl onSurfaceTextureDestroyed: SurfaceTexture" +
                    (surface == null ? "null" : surface.hashCode())
            );
            if (eglRenderer != null) {
                eglRenderer.screenSurfaceDestroyed();
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

}
