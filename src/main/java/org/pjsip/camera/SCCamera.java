/*
 * Captures camera preview frames with the legacy android.hardware.Camera API, paces them into a
 * bounded YUV byte queue, and has a dedicated thread feed them from that queue into an encoder
 * whose output can be forwarded to a socket through push. onPreviewFrame is the producer and
 * loop2Encode is the consumer. They share encodeYuvBuf, the encoder's encodedFrameCount and
 * several unsynchronized flags such as isRunning, encoding and destroy. A HandlerThread watchdog
 * restarts the camera when no preview frame has arrived for three seconds. With auto-matching on,
 * a full encoder or a low measured frame rate first raises a warning, then lowers resolution and
 * bitrate, and finally stops sending. start only succeeds once the preview texture is available,
 * and destroy tears down the watchdog, the encode thread, the encoder and the camera in that
 * order.
 */
package org.pjsip.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.TextureView;
import android.widget.Toast;

import cn.jaldevel.sc_sip.recorder.CameraManager;

import java.io.IOException;
import java.util.List;

import org.pjsip.encode.EncodeManager;
import org.pjsip.socket.ISCSocket;
import org.pjsip.socket.QueueArray;

import velvirio.cn.sc_base.log.SCLog;

/**
 * 真正使用 视频采集类
 *
 * 设备相关的都在此处， 包括：
 * 1. 设置采集设备参数
 * 2. 编码
 * */
public class SCCamera implements Camera.PreviewCallback, TextureView.SurfaceTextureListener {
    private final String TAG = "SCCamera";

    // 缓冲的帧数
    private static final int YUV_BUFFER_FRAME_SIZE = 2;
    private static final int CHANGE_CAMERA_PARAM_LIMITSIZE = 12;
    /**
     * Holds the most recently constructed SCCamera for getInstance; each construction overwrites
     * it.
     */
    private static SCCamera instance;
    /**
     * Set and cleared by the texture listener callbacks; start returns -1 while it is false.
     */
    private boolean isTextureOk = false;

    private Camera camera = null;

    /**
     * Gates whether preview frames are queued for encoding and whether push forwards data; the
     * camera can keep previewing while this is false, as startWithRunning(false) does.
     */
    public boolean isRunning = false;

    /**
     * The only callback buffer, width*height*3/2 bytes (one 12-bit-per-pixel YUV frame); it is
     * handed back to the camera after each frame, or preview delivery stops.
     */
    private byte[] buffer;
    public Param param = null;
    private EncodeManager avc = null;
    /**
     * True only when FOCUS_MODE_AUTO was chosen, in which case start also triggers a one-shot
     * autoFocus.
     */
    private boolean isAutoFocus = false;
    public TextureView surfaceView = null;
    private Thread encodeThread;
    private long currentTime = 0;
    public int camIdx = 0;
    /**
     * Enables the congestion handling in checkPacketFull.
     */
    public boolean sAutoMatch = false;
    public Context mContext;
    /**
     * Millisecond target for the next paced frame; zero means no frame has been paced yet.
     */
    private long nextTime = 0;

    public ISCSocket scSocket;
    /**
     * The encode loop only sleeps while this is false.
     */
    public boolean encoding = false;
    /**
     * Ends loop2Encode and stops the watchdog from restarting the camera.
     */
    public boolean destroy = false;
    /**
     * Set by the encode loop when a 150-frame window measured under 12 fps; checkPacketFull treats
     * it like a full encoder.
     */
    private boolean frameRateLow = false;
    private int frameCount = 0;
    private long frameTime = 0;

    // test property
    public boolean test = false;
    public long totalYUVFCount = 0;
    /**
     * Time of the last preview frame or start; the watchdog measures stalls from it.
     */
    private long lastPreviewTime = 0;
    /**
     * Byte queue holding up to YUV_BUFFER_FRAME_SIZE frames between the preview callback and the
     * encode thread.
     */
    private QueueArray encodeYuvBuf;


    /**
     * 获取摄像头总数
     */
    public static int getCamCount() {
        return Camera.getNumberOfCameras();
    }

    public int getOneYuvBufSize() {
        // Follows the current param, so 640x480 gives 460800 bytes and the 352x288 fallback gives
        // 152064.
        return param.width * param.height * 3 / 2;
    }
    /**
     *		Encode
     */
    private void loop2Encode() {
        while (!destroy) {
            // Because && binds tighter than ||, the loop waits when there is no socket outside
            // test mode, or when the encoder or queue is missing.
            if (!test && scSocket == null || avc == null || encodeYuvBuf == null) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if(encoding == false){
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (avc != null) {
                // Releases one slot of the in-flight budget that onPreviewFrame increments and
                // caps at 15.
                avc.encodedFrameCount--;
            }

            // Asks for exactly one frame's worth of bytes; null means a whole frame is not yet
            // queued, so the loop sleeps 1 ms and retries.
            byte b[] = encodeYuvBuf.dequeue(getOneYuvBufSize());
            if(b == null){
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            try {
                if (avc != null) {
                    avc.offerEncode(b);

                    // Measures throughput over windows of 150 frames: 150 frames in 15 whole
                    // seconds gives 10 fps, below 12, so frameRateLow is set unless the bitrate
                    // floor was already reached.
                    if (frameCount == 0) {
                        frameTime = System.currentTimeMillis();
                    }
                    ++frameCount;
                    if (frameCount >= 150) {
                        long time = (System.currentTimeMillis() - frameTime) / 1000;
                        long frames = frameCount / time;
                        if (frames < 12 ) {
                            if(startChangeEncode == false){
                                frameRateLow = true;
                            }
                        }

                        frameCount = 0;
                    }
                } else {
                    frameCount = 0;
                    frameRateLow = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Static, so it holds the last encode time across all instances.
            timeSpent = System.currentTimeMillis();// 记录本帧编码时间

        }
        Log.e(TAG, "encode thread destroy");
    }

    /**
     * Each call starts another thread running loop2Encode; the constructor calls it once.
     */
    public void initEncodeThread() {
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop2Encode();
            }
        });

        encodeThread.start();
    }


    static	long	timeSpent = 0;
    /**
     * Static and set once changeEncodePreView reaches the 256 bitrate floor; after that,
     * congestion stops sending instead of downgrading again, and low frame rate is no longer
     * flagged.
     */
    public static boolean startChangeEncode = false;
    private HandlerThread handlerThread;
    private Handler clockHandler;
    /**
     * Runs on handlerThread. Each frame posts another run 3050 ms ahead, so the restart only
     * happens once lastPreviewTime is at least 3 s old.
     */
    private Runnable clockAction = new Runnable() {
        @Override
        public void run() {
            long currDiff = System.currentTimeMillis() - lastPreviewTime;
            if (lastPreviewTime > 0 && currDiff >= 1000 * 3 && !destroy) {
                SCLog.e(TAG, "call method onPreviewFrame pass:" + currDiff);
                // stop clears isRunning and start sets it true, so the prior value is saved and
                // restored, and the microphone mute state is saved and written back around the
                // restart.
                boolean initState =  isRunning;
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                boolean isMute = audioManager.isMicrophoneMute();
                stop();
                start();
                SCLog.e(TAG, "isMicrophoneMute : " + audioManager.isMicrophoneMute());
                audioManager.setMicrophoneMute(isMute);
                isRunning = initState;
            }
        }
    };

    /**
     * Builds the encoder and queue from param, attaches the texture listener, starts the encode
     * thread and then the watchdog thread. fps1000 is divided by 1000 (30000 gives 30) and bitrate
     * multiplied by 1000 (512 gives 512000). mContext is not assigned here, yet the watchdog calls
     * getSystemService on it, so it needs to be set before a stall is detected.
     */
    public SCCamera(int devIdx, Param param, TextureView preview) {
        Log.d( TAG , "new  camera");

        camIdx = devIdx;

        this.param = param;


        startChangeEncode = false;
        destroy = false;

        avc = new EncodeManager(this.param.width,this.param.height,this.param.fps1000/1000,this.param.bitrate * 1000, this.param.format ,this);
        encodeYuvBuf = new QueueArray(this.param.width * this.param.height * 3/2 * YUV_BUFFER_FRAME_SIZE, "SCCamera");

        totalYUVFCount = 0;

        surfaceView = preview;
        if(surfaceView != null) {
            setSurfaceView(surfaceView);
        }

        encoding = true;
        initEncodeThread();

        handlerThread = new HandlerThread("camera_preview");
        handlerThread.start();
        clockHandler = new Handler(handlerThread.getLooper());
        instance = this;
    }

    public static SCCamera getInstance(){
        return instance;
    }


    /**
     * Dereferences both avc and surfaceView, so it needs both set; afterwards the encode loop just
     * sleeps because avc is null.
     */
    public void removeRefViewAndEncoder(){
        avc.destroy();
        avc = null;
        surfaceView.setSurfaceTextureListener(null);
        surfaceView = null;
    }

    /**
     * 初始化预览用的TextureView
     */
    public void setSurfaceView(TextureView preview) {
        // A running camera is stopped before the listener changes and restarted after it, so
        // preview never runs against a half-switched view.
        boolean restart = isRunning;

        if (preview != null) {
            surfaceView = preview;
        }

        if (restart) {
            stop();
        }

        if(surfaceView != null) {
            surfaceView.setSurfaceTextureListener(this);
        }

        if (restart)
            start();
    }

    /**
     * Returns start's code, for example -10 when the new camera cannot be opened, and then reopens
     * the old index, ignoring that second start's result. When not running, only camIdx changes.
     */
    public int switchDevice(int newDev) {
        // 保存状态
        boolean restart = isRunning;

        int ret = 0;

        int oldDev = camIdx;

        if (isRunning)
            stop(); // 停止视频采集

        camIdx = newDev;

        if (restart) {
            ret = start();
            if (ret != 0) {
                // 启动失败，切换回去
                camIdx = oldDev;
                start();
            }
        }

        return ret;
    }

    /**
     * Overrides the isRunning that start sets, so preview can run without queuing frames; the flag
     * is set even if start failed.
     */
    public void startWithRunning(boolean running) {
        start();// 开启视频采集，之后按参数设置是否编码发送
        isRunning = running;
    }

    /**
     * Returns -1 without a ready texture or camera parameters, -10 if opening fails, -20 if the
     * preview texture cannot be set, and otherwise 0; later setParameters failures are only
     * logged.
     */
    public int start() {
        if(!isTextureOk){
            return - 1;
        }

        int res = 0;

        Log.d(TAG, "start::preview");

        try {
            camera = Camera.open(camIdx);

        } catch (Exception ee) {
            Log.d(TAG, ee.getMessage());
            return -10;
        }
        // 设置预览纹理
        try {
            if(surfaceView != null) {
                if(camera != null) {
                    camera.setPreviewTexture(surfaceView.getSurfaceTexture());
                }
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            camera.release();
            camera = null;
            return -20;
        }

        Camera.Parameters cp = null;
        try {
            cp = camera.getParameters();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(cp == null){
            Log.e(TAG, " camera Parameter is null!");
            if (camera != null) {
                camera.release();
                camera = null;
            }
            return -1;
        }
        try {
            // Focus preference order is continuous video, then continuous picture, then one-shot
            // auto.
            List<String> focusModes = cp.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cp.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                this.isAutoFocus = false;
            }
            else
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                cp.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                this.isAutoFocus = false;
            }
            else
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                cp.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                this.isAutoFocus = true;
            }

            else
            {
                this.isAutoFocus = false;
            }
            camera.setParameters(cp);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // 1. 设置分辨率
        cp.setPreviewSize(param.width, param.height);
        try {
            camera.setParameters(cp);
        } catch (RuntimeException e) {
            Log.d(TAG, e.getMessage());
        }
        // 2. 录像提示
        cp.setRecordingHint(true);

        try {
            camera.setParameters(cp);
        } catch (RuntimeException e) {
            Log.d(TAG,"recording" +e.getMessage());
        }
        // 3. 数据格式
        cp.setPreviewFormat( param.format );

        try {
            camera.setParameters(cp);
        } catch (RuntimeException e) {
            Log.d(TAG, e.getMessage());
        }

        // 4. config orientation
        try {
            // Compares the camera index with CAMERA_FACING_FRONT, so index 1 uses frontRotate. -90
            // becomes 270 because setDisplayOrientation takes only 0, 90, 180 or 270.
            if (camIdx == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                int r = this.param.frontRotate;
                r = this.param.frontRotate == -90 ? 270 : r;
                camera.setDisplayOrientation(r);
            } else {
                int r = this.param.backRotate;
                r = this.param.backRotate == -90 ? 270 : r;
                camera.setDisplayOrientation(r);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Seeds the watchdog clock so a camera that never delivers a frame is restarted about 3 s
        // after start.
        lastPreviewTime = System.currentTimeMillis();
        // 5. start
        buffer = new byte[param.height * param.width * 3 / 2];
        if (camera != null) {
            camera.addCallbackBuffer(buffer);
            camera.setPreviewCallbackWithBuffer(this);
            try {
                camera.startPreview();
            }catch (Exception e){
                e.printStackTrace();
            }
            if(isAutoFocus){
                camera.autoFocus(mAutoFocusCallback);
            }
        }

        this.isRunning = true;
        if(clockHandler != null) {
            // First watchdog check; every frame schedules another.
            clockHandler.postDelayed(clockAction, 3050);
        }
        return res;
    }

    /**
     * Clears isRunning and pending watchdog runs before releasing the camera; with no camera open
     * it returns after clearing them.
     */
    public void stop() {

        Log.d(TAG, "stop::preview");

        // 1. 停止编码
        this.isRunning = false;
        if (clockHandler != null) {
            clockHandler.removeCallbacks(clockAction);
        }

        // 2. 停止预览
        if (camera == null) {
            return;
        }

        try {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();

            /*
             3. 释放摄像头
             */
            camera.release();
            camera = null;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * On a successful focus, re-queues the buffer, reattaches the callback, restarts preview and
     * resets the watchdog clock.
     */
    public Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera lCamera) {
            if (success) {
                lastPreviewTime = System.currentTimeMillis();
                lCamera.addCallbackBuffer(buffer);
                lCamera.setPreviewCallbackWithBuffer(SCCamera.this);
                lCamera.startPreview();
            }
        }
    };

    @Override
    public void onPreviewFrame(byte[] yuv, Camera lCamera) {
        lastPreviewTime = System.currentTimeMillis();
        if(clockHandler != null) {
            clockHandler.postDelayed(clockAction, 3050);
        }

        totalYUVFCount++;
        if(test) {
            encodeYuvBuf.enqueue(yuv, param.width * param.height * 3 / 2);
            lCamera.addCallbackBuffer(buffer);
            return;
        }
        if (isRunning) {
            if (avc != null && avc.encodedFrameCount < 15)  {
                avc.encodedFrameCount++;

                if(param.fps1000 / 1000 >= 45 ) {
                    encodeYuvBuf.enqueue(yuv, param.width * param.height * 3 / 2);
                    checkPacketFull();
                }else {
                    currentTime = System.currentTimeMillis();
                    // fps control
                    if (nextTime <= currentTime || nextTime == 0) {
                        encodeYuvBuf.enqueue(yuv, param.width * param.height * 3 / 2);
                        checkPacketFull();
                        if (nextTime == 0 || currentTime - nextTime > 1000)
                            nextTime = currentTime + (1000 / (param.fps1000 / 1000));
                        else
                            nextTime += 1000 / (param.fps1000 / 1000);
                    }
                }
            }
        }
        // Hands the buffer back only to the current camera, not to one already released and
        // replaced.
        if (lCamera == camera) {
            lCamera.addCallbackBuffer(buffer);
        }
    }

    /**
     * prepareChangeEncode and lastPrepareTime form a two-step warning state for checkPacketFull.
     */
    boolean	prepareChangeEncode = false;
    long lastPrepareTime = 0;

    /**
     * First congestion only warns, stamps the time and schedules a reset 15 s later on the calling
     * thread's Looper, which new Handler() requires. Congestion still present more than 4 s after
     * the stamp either lowers quality or, once at the bitrate floor, clears isRunning so sending
     * stops. Example: a warning at t=0 with congestion at t=4.1 s triggers changeEncodePreView.
     */
    private void checkPacketFull() {
        if (sAutoMatch && avc != null) {
            if (avc.isFull() || frameRateLow) {
                if (prepareChangeEncode == false) {
                    SCLog.e(TAG, "网络不佳,视频发送较慢");
                    Toast.makeText(mContext, "网络不佳,视频发送较慢", Toast.LENGTH_SHORT).show();
                    prepareChangeEncode = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prepareChangeEncode = false;
                            lastPrepareTime = 0;
                        }
                    }, 1000 * 15);
                    lastPrepareTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastPrepareTime > 1000 * 4) {
                    prepareChangeEncode = false;
                    lastPrepareTime = 0;
                    if (startChangeEncode == false) {
                        SCLog.e(TAG, "网络不佳降低视频分辨率");
                        Toast.makeText(mContext, "网络不佳降低视频分辨率", Toast.LENGTH_LONG).show();
                        changeEncodePreView();
                    } else {
                        if(mContext != null) {
                            SCLog.e(TAG, "网络不佳,停止发送视频");
                            Toast.makeText(mContext, "网络不佳,停止发送视频", Toast.LENGTH_LONG).show();
                            isRunning = false;
                        }
                    }
                    lastPrepareTime = System.currentTimeMillis();
                }
            }
        }
    }


    /**
     * Bitrate steps down: above 512 goes to 512, 385 to 512 goes to 384, and anything else goes to
     * 256 with startChangeEncode set, so 1024 falls to 512, then 384, then 256. Every step forces
     * 352x288 at 20 fps. It sleeps 500 ms on the calling thread, then replaces the queue, stops
     * the camera, rebuilds the encoder at the new size and restarts.
     */
    public void changeEncodePreView() {
        frameRateLow = false;

        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (param.bitrate > 512) {
            param.bitrate = 512;
        }else if (param.bitrate > 384) {
            param.bitrate = 384;
        }else{
            param.bitrate = 256;
            startChangeEncode = true;
        }

        param.fps1000 = 20000;
        param.width = 352;
        param.height = 288;

        if(mContext != null) {
            SCLog.e(TAG, "BitRate(" + param.bitrate + ") w[" + param.width + "]h[" + param.height + "]");
            Toast.makeText(mContext, "网络不佳,正在调整码率(" + param.bitrate + ") 分辨率[" + param.width + "]x[" + param.height + "]", Toast.LENGTH_LONG).show();
        }

        encodeYuvBuf = new QueueArray(param.width * param.height * 3/2 * YUV_BUFFER_FRAME_SIZE, "SCCamera");

        stop();

        if(avc != null) {
            avc.destroy();
        }
        encoding=true;
        avc=new EncodeManager(param.width,param.height,param.fps1000 / 1000 ,param.bitrate * 1000, param.format ,this);

        Log.e(TAG, "change camera preview bitrate and resolution");
        start();

    }

    /**
     * Drops the data when not running or when no socket is attached.
     */
    public void push(byte[] buf, int len) {
        if (!isRunning)
            return;
        if(scSocket == null){ return; }

        scSocket.sendPacket(buf, len);
    }

    /**
     * Quits the watchdog first so it cannot restart the camera during teardown. It then sets
     * encoding false and destroy true so the encode loop exits, waits up to 50 ms for that thread,
     * and only then destroys the encoder, stops the camera and clears references. The static
     * startChangeEncode is reset too.
     */
    public void destroy() {
        if(handlerThread != null){
            handlerThread.quit();
            try {
                handlerThread.join(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handlerThread = null;
        }
        if(clockHandler != null) {
            clockHandler.removeCallbacks(clockAction);
        }

        lastPrepareTime = 0;
        clockHandler = null;

        encoding = false;

        startChangeEncode = false;
        destroy = true;
        test = false;

        if (encodeThread != null){
            try {
                encodeThread.join(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            encodeThread = null;
        }

        if (avc != null ) {
            avc.destroy();
            avc = null;
        }

        stop();

        if(surfaceView != null) {
            surfaceView.setSurfaceTextureListener(null);
        }
        buffer = null;
        encodeYuvBuf = null;
        surfaceView = null;
        mContext = null;
    }

    /**
     * Snaps param to a size the camera lists. The order is detected from the first two widths. An
     * exact match keeps param. Otherwise the first entry past the target width, from index 1 on,
     * is compared with its predecessor, and the nearer one wins, with ties going to the later
     * entry. With ascending widths 320, 640, 1280 and target 800, 1280 is 480 away and 640 only
     * 160, so 640 and its height are chosen. If no entry passes the target, the last is used.
     */
    private void findRightResolution(int camIdx) {
        // 1. 调整分辨率
        CameraManager cameraManager = CameraManager.getCameraManagerInstance(mContext);
        List<Camera.Size> listSize ;
        if(camIdx == Camera.CameraInfo.CAMERA_FACING_FRONT){
            listSize = cameraManager.getFrontCameraSizeList();
        }else{
            listSize = cameraManager.getBackCameraSizeList();
        }
        if (listSize != null && listSize.size() > 1) {
            // 列表按宽度升序排列
            boolean	flag = false;
            if (listSize.get(0).width <= listSize.get(1).width){
                flag = true;
            }
            for (int i = 0; i < listSize.size(); i++) {
                if (listSize.get(i).width == param.width
                        && listSize.get(i).height == param.height) {
                    break;
                } else {
                    if ((flag && listSize.get(i).width >= param.width && i > 0)
                            || (!flag && listSize.get(i).width <= param.width && i > 0)) {
                        if (Math.abs(listSize.get(i).width - param.width) > Math
                                .abs(param.width - listSize.get(i - 1).width)) {
                            param.width = listSize.get(i - 1).width;
                            param.height = listSize.get(i - 1).height;
                        } else {
                            param.width = listSize.get(i).width;
                            param.height = listSize.get(i).height;
                        }
                        break;
                    } else {
                        if (i == listSize.size() - 1) {
                            param.width = listSize.get(i).width;
                            param.height = listSize.get(i).height;
                            break;
                        }
                    }
                }
            }
        } else if (listSize != null && listSize.size() == 1) {
            // A single listed size is taken as is.
            param.width = listSize.get(0).width;
            param.height = listSize.get(0).height;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Marks the texture ready before start, whose first check would otherwise refuse with -1.
        isTextureOk = true;
        start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        isTextureOk = false;
        stop();
        // Returning false leaves the SurfaceTexture to the caller rather than having the view
        // release it. Preview is stopped here, and further start calls are refused until the
        // texture is available again.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
}
