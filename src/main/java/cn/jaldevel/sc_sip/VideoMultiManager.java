package cn.jaldevel.sc_sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import cn.jaldevel.sc_sip.meeting.MeetingMessage;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageArgs;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageOps;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageTypes;
import cn.jaldevel.sc_sip.sipsdp.SdpMediaInfo;
import cn.jaldevel.sc_sip.sipsdp.SessionMediaInfo;
import cn.jaldevel.utils.TaskThreadPoolFactory;

import com.velvirio.sc_rtp_terminal.RtpTerminalMultiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pjsip.camera.CameraHelper;
import org.pjsip.decode.IVideoDecoder;
import org.pjsip.decode.VideoDecodeFactory;
import org.pjsip.decode.VideoDecoderCallback;
import org.pjsip.decode.h264.BaseH264Decoder;
import org.pjsip.decode.h265.BaseH265Decoder;
import org.pjsip.encode.FboEncodeManager;
import org.pjsip.gles.CameraEGLRenderer;
import org.pjsip.socket.ISCSocket;
import org.pjsip.socket.ISocketCallback;
import org.pjsip.socket.NakedStreamPacketizer;
import org.pjsip.socket.Packetizer;
import org.pjsip.socket.RtpPacket;
import org.pjsip.socket.RtpPacketizer;
import org.pjsip.socket.TcpSocket;
import org.pjsip.socket.UdpSocket;

import velvirio.cn.sc_base.log.SCLog;

public class VideoMultiManager implements VideoDecoderCallback, ISocketCallback, RtpPacketizer.OnRtpPacketListener,
        NakedStreamPacketizer.OnNakedStreamListener, RtpTerminalMultiManager.IVideoRtpTerminalCallback {

    /**
     * Split-screen layout sizes of one, four or nine tiles, which matches the nine slot numbers in
     * TTVS.
     */
    public static final int SPLIT_SCREEN_1 = 1;
    public static final int SPLIT_SCREEN_4 = 4;
    public static final int SPLIT_SCREEN_9 = 9;
    /**
     * Age in milliseconds after which checkLastFrameTime reports a slot as stopped.
     */
    public static final long STREAM_DURATION_TIMEOUT = 3000L;
    /**
     * Slot numbers for the remote views; they key decodeManagers, sockets, videoResMap and
     * terminalManagers, are passed to sockets and terminal managers so callbacks carry them back,
     * and serve as the Handler message what for the delayed stream check. Slot 0 is kept for the
     * local upstream session.
     */
    public static final int[] TTVS = new int[]{10001, 20002, 30003, 40004, 50005, 60006, 70007, 80008, 90009};
    /**
     * Notifications for the UI: onStreamUpdate when a slot receives live video, onStreamStop when
     * a slot is closed or goes stale, and onSpeakingMember for each MemberVolume notify with a
     * non-negative volume.
     */
    public interface VideoStreamUpdateListener{
        void onStreamUpdate(int ttvnum);

        void onStreamStop(int ttvnum);


        void onSpeakingMember(String member, int volume);
    }

    /**
     * Created and registered once on the application context by registerBroadcastReceiver and
     * dropped again in unregisterBroadcastReceiver, so a repeated initMulti does not register a
     * second receiver.
     */
    private BroadcastReceiver receiver;

    private static final String TAG = "VideoMultiManager";
    /**
     * Selects the RtpTerminalMultiManager path when true and the plain UdpSocket/TcpSocket path
     * when false; it is static, so all instances share it, and prepareRtp, initPjCameraParam and
     * getLocalUdpPort each re-read it from configuration.
     */
    private static boolean USE_RTP_TERMINAL = true;
    private SipContext sipContext;
    /**
     * Upstream socket for slot 0 in the non-terminal path; sendPreStream substitutes it when asked
     * for slot 0.
     */
    private ISCSocket scSocket;
    /**
     * Per-slot downstream sockets in the non-terminal path, replaced in initMultiSocket and
     * destroyed in requrstCloseVideo or destroySocket.
     */
    private Map<Integer, ISCSocket> sockets = new HashMap<>();
    private Map<Integer, IVideoDecoder> decodeManagers = new HashMap<>();
    private Map<Integer, VideoResBean> videoResMap = new HashMap<>();
    private Map<Integer, TextureView> remoteTextureViews = new HashMap<>();
    /**
     * Last decoded video size keyed by TextureView hashCode rather than by slot, so
     * changeTextureViewToFull can look it up from the tile view it swaps back to.
     */
    private Map<Integer, Size> screenMapVideoSizes = new HashMap<>();
    private CameraHelper cameraHelper;
    private FboEncodeManager encodeManager;
    private CameraEGLRenderer eglRenderer;
    /**
     * Optional video types from the session's media info, handed to VideoDecodeFactory when a
     * decoder is built.
     */
    private ArrayList<String> types = new ArrayList<>();
    private TextureView localTextureView;
    private final Object cameraLock = new Object();
    /**
     * When false, updatePicParam, changeTextureViewToFull and onTextureAvailable leave the view
     * transforms untouched.
     */
    private boolean scaleVideo = true;
    /**
     * Fallback size used by changeTextureViewToFull when no decoded size is recorded for the tile;
     * it keeps the last size found there.
     */
    private int decodeVideoWidth = 480;
    private int decodeVideoHeight = 720;
    /**
     * Starts true, is cleared by initMulti and set again by destroy; startSocket only logs it.
     */
    private boolean isDestroy = true;
    private long destroyDecoderTime = 0;
    /**
     * Set by initSocket once the upstream channel is configured and cleared in destroy; it makes
     * startSocket and refreshMediaInfo skip a second upstream setup.
     */
    private boolean isStartSocket = false;
    private boolean isIntiDecoder = false;
    /**
     * Checked by both packetizer callbacks before anything is sent, so turning it off stops
     * outgoing video while the camera and encoder keep running.
     */
    private boolean sendPreviewStream = true;    //预览是否开启

    /**
     * NakedStreamPacketizer in terminal mode, RtpPacketizer otherwise; the encoder hands frames to
     * it and it calls back onNakedStreamPacketComplete or onRtpPacketComplete.
     */
    private Packetizer rtpPacketizer;

    /**
     * Slot-0 terminal manager for upstream video; it is also stored under key 0 in
     * terminalManagers so sendPreStream(0) can find it.
     */
    private RtpTerminalMultiManager rtpTerminalManager;
    private Map<Integer, RtpTerminalMultiManager> terminalManagers = new HashMap<>();
    /**
     * Counters reset at init and when decoders are reset or released; testCount counts sent RTP
     * packets and receivedCount received ones.
     */
    private int testCount = 0;
    private int receivedCount = 0;
    /**
     * Attached as lossTooMatchAction to each per-slot UdpSocket; it only posts a warning log to
     * the main thread and does nothing once sipContext is null.
     */
    private Runnable lossTooMatchRunnable = new Runnable() {
        @Override
        public void run() {
            if (sipContext == null) {
                return;
            }

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SCLog.w(TAG, "UdpSocket receiver packet slow");
                }
            });
        }
    };

    /**
     * Display rotation captured once when the camera is set up; it fixes the orientation for the
     * encoder, the renderer and the local preview transform.
     */
    int displayRotation;
    HandlerThread mThread;
    private int level = 1;

    /**
     * Creates the retry handler at once, so removeAndSendMsg and handleRun always have a handler.
     */
    public VideoMultiManager(SipContext context) {
        this.sipContext = context;

        initHandler();
    }

    public boolean isStartSocket() {
        return isStartSocket;
    }

    /**
     * Brings up capture, the meeting receiver and the slot-0 terminal manager; each step returns
     * early if its object already exists, so repeated calls only reset counters and isDestroy. It
     * must run before startSocket, because initSocket in terminal mode uses the rtpTerminalManager
     * created here.
     */
    public void initMulti() {
        testCount = 0;
        receivedCount = 0;
        SCLog.e(TAG, "initMulti()");
        isDestroy = false;
        initPjCameraParam();
        registerBroadcastReceiver();
        prepareRtp();
    }

    /**
     * Creates the slot-0 RtpTerminalMultiManager only once and only when the configuration enables
     * the terminal path; otherwise rtpTerminalManager stays as it was.
     */
    public void prepareRtp() {
        USE_RTP_TERMINAL = sipContext.getConfigurationService().getBoolean(
                "GENERAL_USE_TRANS_OPTIMSipConfigurationEntry", true);
        if (USE_RTP_TERMINAL) {
            SCLog.e(TAG, "prepareRtp 111 new RtpTerminalMultiManager");
            if (rtpTerminalManager == null) {
                SCLog.e(TAG, "prepareRtp 222 new RtpTerminalMultiManager");
                rtpTerminalManager = new RtpTerminalMultiManager(0);
                rtpTerminalManager.setRtpTerminalCallback(this);

                terminalManagers.put(0, rtpTerminalManager);
            }
        }
    }

    /**
     * Builds the whole capture pipeline once under cameraLock; it returns at once while
     * cameraHelper exists, so only destroyCamera allows a rebuild. The preview size comes from the
     * configured preset, trimmed to the nearest size the camera supports.
     */
    private void initPjCameraParam() {
        synchronized (cameraLock) {
            if (cameraHelper != null) {
                return;
            }
            SipConfigurationService configService = sipContext.getConfigurationService();
            USE_RTP_TERMINAL = configService.getBoolean(
                    "GENERAL_USE_TRANS_OPTIMSipConfigurationEntry", true);
            /* getting misc entries */
            int preIndex = sipContext.getConfigurationService().getInt("QOS_PREF_VIDEO_MULTI_SIZE.SipConfigurationEntry", 0);
            boolean isUseFfc = configService.getBoolean(
                    "GENERAL_USE_FFCSipConfigurationEntry", false);
            int cameraId = 0;
            // Camera id 1 is chosen only when two or more cameras exist and the front-camera
            // setting is false; otherwise id 0 is used.
            if (Camera.getNumberOfCameras() >= 2 && !isUseFfc) {
                cameraId = 1;
            }
            // Preset index to target size, e.g. index 1 gives 640x480 and unknown indexes give
            // 352x288.
            int h = getPreHeight(preIndex);
            int w = getPreWidth(preIndex);

            Log.d(TAG,"preIndex="+preIndex+"  h,w="+h+","+w);
            // Opens the chosen camera briefly to read its supported sizes; this happens before
            // CameraHelper takes the camera.
            Point point = getBestPreviewSize(cameraId, w, h);

            int width = point.x;
            int height = point.y;
            int fps = configService.getInt("GENERIC_VIDEO_FPS", 20);
            int kbps = configService.getInt("GENERIC_VIDEO_UPLOAD_KBPS", 512);
            boolean enableAutoFocus = configService.getBoolean(
                    "ENABLE_CAMERA_AUTO_FOCUS.SipConfigurationEntry", false);
            CameraHelper.Param param = new CameraHelper.Param();
            param.setCameraId(cameraId);
            param.setPreviewSize(width, height);
            param.setFps(fps);
            param.setEnableAutoFocus(enableAutoFocus);
            cameraHelper = new CameraHelper(param);
            WindowManager windowManager = (WindowManager) sipContext.getContext().getSystemService(Context.WINDOW_SERVICE);
            displayRotation = windowManager.getDefaultDisplay().getRotation();

            Log.d(TAG,"preIndex="+preIndex+"  y,x="+height+","+width+
                    ", fps="+fps+",bitrate="+kbps+",displayRotation="+displayRotation);

            // The packetizer must match the transport, because each packetizer type calls a
            // different callback that sends on a different channel.
            if(USE_RTP_TERMINAL) {
                rtpPacketizer = new NakedStreamPacketizer(sipContext.getContext(), this);
            }else{
                rtpPacketizer = new RtpPacketizer(this);

            }
            // The encoder gets the rotation, size, frame rate and bitrate read above, with
            // defaults of 20 fps and 512 kbps.
            encodeManager = new FboEncodeManager(displayRotation, new Size(width, height), fps, kbps);
            encodeManager.setOnEncodeFrameCallback(rtpPacketizer);

            // The renderer draws camera frames to both the encoder and, once attached, the local
            // preview surface; start begins that loop.
            eglRenderer = new CameraEGLRenderer(displayRotation, cameraHelper, encodeManager);
            eglRenderer.start();
            // Reset on every camera build, so a preview turned off with sendPreview does not carry
            // into a new pipeline.
            sendPreviewStream = true;    //预览是否开启
        }
    }

    /**
     * Listens for meeting event broadcasts and passes matching intents to handleMeetingInfo on the
     * main thread.
     */
    private void registerBroadcastReceiver() {
        SCLog.e(TAG, "registerBroadcastReceiver()");
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("cn.jaldevel.sip.SipMeetingMessageArgs.ACTION_MEETING_EVENT".equals(intent.getAction())) {
                        handleMeetingInfo(intent);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.jaldevel.sip.SipMeetingMessageArgs.ACTION_MEETING_EVENT");
            sipContext.getContext().getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    /**
     * Swaps the local preview view: the old view is detached and the renderer told its surface is
     * gone before the new one is attached. If the new view already has a surface,
     * onSurfaceTextureAvailable will not fire, so the surface is handed to the renderer and the
     * transform applied here directly. eglRenderer must exist, so initMulti has to run first.
     */
    public void updateLocationTextureView(TextureView ttv) {
        Log.i(TAG, "updateLocationTextureView: " + (ttv == null ? "null" : ttv.hashCode()));
        removeLocalTextureView();
        localTextureView = ttv;
        if (localTextureView != null) {
            localTextureView.setSurfaceTextureListener(new EncodeSurfaceTextureListener());
            if(localTextureView.isAvailable()){
                eglRenderer.screenSurfaceChanged(
                        localTextureView.getSurfaceTexture(),
                        localTextureView.getMeasuredWidth(),
                        localTextureView.getMeasuredHeight());
                onTextureAvailable();
            }

        }
    }

    /**
     * Detaching the listener keeps the old view from driving the renderer after it is replaced.
     */
    public void removeLocalTextureView() {
        if (localTextureView != null) {
            Log.i(TAG, "removeLocalTextureView: " + localTextureView.hashCode());
            localTextureView.setSurfaceTextureListener(null);
        }
        localTextureView = null;
        //摄像头预览器状态更新
        if(eglRenderer != null) {
            eglRenderer.screenSurfaceDestroyed();
        }
    }

    /**
     * Forwards the local preview surface lifecycle to the renderer and re-applies the preview
     * transform whenever the surface appears or changes size.
     */
    private class EncodeSurfaceTextureListener implements TextureView.SurfaceTextureListener {

        int surfaceWidth;
        int surfaceHeight;
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i(TAG, "egl onSurfaceTextureAvailable: SurfaceTexture" +
                    (surfaceTexture == null ? "null" : surfaceTexture.hashCode()) +
                    ", width=" + width + ", height=" + height);
            surfaceWidth = width;
            surfaceHeight = height;
            if(eglRenderer != null) {
                eglRenderer.screenSurfaceCreated(surfaceTexture, surfaceWidth, surfaceHeight);
            }
            onTextureAvailable();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i(TAG, "egl onSurfaceTextureSizeChanged: SurfaceTexture" +
                    (surfaceTexture == null ? "null" : surfaceTexture.hashCode()) +
                    ", width=" + width + ", height=" + height);
            surfaceWidth = width;
            surfaceHeight = height;
            if(eglRenderer != null) {
                eglRenderer.screenSurfaceChanged(surfaceTexture, surfaceWidth, surfaceHeight);
            }
            onTextureAvailable();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.i(TAG, "egl onSurfaceTextureDestroyed: SurfaceTexture" +
                    (surfaceTexture == null ? "null" : surfaceTexture.hashCode()));
            if(eglRenderer != null) {
                eglRenderer.screenSurfaceDestroyed();
            }

            // Returning false tells TextureView not to release the SurfaceTexture itself after
            // this callback.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    }

    /**
     * Starts the upstream channel if it is not running yet, then re-requests the given slot's
     * remote stream if it has a tel but has not shown a key frame.
     */
    public void refreshMediaInfo(int type) {
        SCLog.e(TAG, "refreshMediaInfo()");
        if (!isStartSocket) {
            SCLog.e(TAG, "refreshMediaInfo(): initSocket()");
            startSocket();
        }
        refreshVideo(type);
    }

    /**
     * Returns the first TTVS slot with no decoder, e.g. 30003 when 10001 and 20002 already have
     * one, or 0 when all nine are taken.
     */
    public int getFreeSocketNum() {
        for (int i = 0; i < TTVS.length; i++) {
            int ttv = TTVS[i];
            if (decodeManagers.get(ttv) == null) {
                return ttv;
            }
        }
        return 0;
    }

    /**
     * Builds a decoder for slot num that draws into ttv, using the session's optional video types,
     * and registers the view for that slot. Nothing is created when there is no session or no
     * media info. This class becomes the decoder's callback, so decoded sizes and frame drops come
     * back through updatePicParam and dropCurrentPic.
     */
    public void initTextureDecoder(TextureView ttv, int num) {
        receivedCount = 0;
        if (sipContext.getCurrentSession() == null) {
            SCLog.e(TAG, "initMultiDecoder getCurrentSession = null");
            return;
        }
        SessionMediaInfo mediaInfo = sipContext.getCurrentSession().getSessionMediaInfo();
        SCLog.i(TAG, "initMultiDecoder mediaInfo: " + (mediaInfo == null ? "null" : mediaInfo.toString()));
        if (mediaInfo != null) {
            types = mediaInfo.getOptionalVideoTypes();
            IVideoDecoder item = VideoDecodeFactory.getVideoDecode(num, types, ttv);
            item.setDecoderCallback(this);
            decodeManagers.put(num, item);
            remoteTextureViews.put(num, ttv);
        }
    }

    /**
     * Number of open requests per slot; the retry handler stops re-requesting once it reaches
     * twice LISTENER_REQUEST_NUM_MAX.
     */
    private Map<Integer, Integer> listenerNums = new HashMap<>();
    /**
     * The handler compares against twice this value, so a slot is opened at most six times before
     * retries stop.
     */
    public static final int LISTENER_REQUEST_NUM_MAX = 3;    //监听请求摄像头最大次数
    private Handler listenerHandler;

    /**
     * The delayed message's what is the slot number, posted 7 s after each open request. If the
     * slot still has a tel and no key frame, the handler closes and reopens it, which increments
     * the count and schedules the next check. Trace: the first open sets the count to 1, and five
     * failed checks raise it to 6; the next check sees 6 >= 6 and stops. clearReOpenVideoCount
     * resets the budget.
     */
    public void initHandler() {
        if (listenerHandler == null) {
            listenerHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    int socketNum = msg.what;
                    VideoResBean videoResBean = videoResMap.get(socketNum);
                    if (videoResBean != null) {
                        String tel = videoResBean.getTel();
                        if (!TextUtils.isEmpty(tel)) {
                            if (!videoResBean.getHasKeyFrame()) {
                                Integer o = listenerNums.get(socketNum);
                                if (o != null && o >= LISTENER_REQUEST_NUM_MAX * 2) {
                                    Log.e(TAG, socketNum + " requestVideoInfo requrstOpenVideo return 请求视频次数 超过>" + o);
                                    return true;
                                }
                                requestVideoInfo(socketNum, tel);
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Posts on the main-looper handler so callers can run work on the main thread after a delay.
     */
    public void handleRun(Runnable runnable, int delay) {
        if (listenerHandler != null) {
            listenerHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Sets up the upstream channel on the video executor and then asks the encoder for a key frame
     * up to three times, 1.4 s apart, so the far end gets a decodable frame soon after connecting.
     * An iteration where the codec is not yet created does not sleep, and the loop ends early if
     * encodeManager is released meanwhile.
     */
    public void startSocket() {
        SCLog.e(TAG, " startSocket : " + (!isStartSocket && !isDestroy));
        if (isStartSocket) {
            SCLog.e(TAG, " startSocket return : isDestroy=" + isDestroy + ",isStartSocket=" + isStartSocket);
            return;
        }
        TaskThreadPoolFactory.VIDEO_MANAGER_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Worker threads must be registered with the native library before calling into
                // it, which is why every executor task starts this way.
                sipContext.libRegisterThread(Thread.currentThread().getName());
                initSocket();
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
                        } else {
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Rebuilds only the upstream side: the slot-0 socket and terminal manager are destroyed and,
     * in terminal mode, recreated with a freshly bound local port. Unlike startSocket it ignores
     * isStartSocket, then runs the same setup and key-frame requests. Per-slot downstream sockets
     * and managers are left alone.
     */
    public void reStartSocket() {
        Log.e(TAG, "netlog reStartSocket  ==> isDestroy=" + isDestroy + ",isStartSocket=" + isStartSocket);
        destroyMySocket();
        testCount = 0;
        if(USE_RTP_TERMINAL){
            prepareRtp();
            getLocalUdpPort();
        }
        TaskThreadPoolFactory.VIDEO_MANAGER_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sipContext.libRegisterThread(Thread.currentThread().getName());
                initSocket();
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
                        } else {
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Configures the upstream channel from the current session's media info. In terminal mode it
     * returns without marking the socket started when the session, media info or video SDP is
     * missing; in the other mode it only builds a socket when none exists yet. Both paths send the
     * preliminary packets for slot 0, set isStartSocket and send the CloseSbcVideo request.
     */
    private void initSocket() {
        if (USE_RTP_TERMINAL) {
            SCLog.e(TAG, "initSocket() 111");
            boolean isUdp = sipContext.getConfigurationService().getBoolean(
                    "GENERAL_USE_UDP_TRANSSipConfigurationEntry", false);
            SipSession session = sipContext.getCurrentSession();
            if (session == null) {
                SCLog.e(TAG, "initSocket() session=null");
                return;
            }
            SCLog.e(TAG, "initSocket() 222");

            SessionMediaInfo mediaInfo = session.getSessionMediaInfo();
            if (mediaInfo == null) {
                SCLog.e(TAG, "initSocket() mediaInfo=null");
                return;
            }
            SCLog.e(TAG, "initSocket() 333 videoip=" + mediaInfo.getVideoIp()
                    + ",port=" + mediaInfo.getVideoPort());
            SdpMediaInfo videoMediaInfo = mediaInfo.getVideoSdp();
            if (videoMediaInfo == null) {
                SCLog.e(TAG, "initSocket() videoMediaInfo==null");
                return;
            }
            // The fifth argument is true unless the SDP carries "a=pro:tcp"; the FEC, reorder and
            // NACK settings come from SDP attributes, with 8, 8, 0, 8, 1024 and 1024 used when an
            // attribute is absent.
            rtpTerminalManager.setVideoInfo(session.getCallIDString(), mediaInfo.getVideoIp(), mediaInfo.getVideoPort(),
                    true, !videoMediaInfo.hasAttributeLine("a=pro:tcp"), true,
                    (videoMediaInfo.hasAttributeLine("a=resendflag") ? 1 : 0),
                    (videoMediaInfo.hasAttributeLine("a=fecflag") ? 1 : 0),
                    videoMediaInfo.getAttributeIntValue("a=feccol", 8),
                    videoMediaInfo.getAttributeIntValue("a=fecrow", 8),
                    videoMediaInfo.getAttributeIntValue("a=fecmode", 0),
                    videoMediaInfo.getAttributeIntValue("a=fecgroup", 8),
                    videoMediaInfo.getAttributeIntValue("a=orderwindow", 1024),
                    (videoMediaInfo.hasAttributeLine("a=orderlost") ? 1 : 0),
                    videoMediaInfo.getAttributeIntValue("a=nackwindow", 1024));

            rtpTerminalManager.startReceivingVideo();
            SCLog.e(TAG, "initSocket() 444");
            sendPreStream(0);
            isStartSocket = true;
            closeSbcVideo();
            SCLog.e(TAG, "initSocket() 555");
        } else {
            SCLog.i(TAG, "initSocket:" + (sipContext.getCurrentSession() == null ? "null" : "session=" + sipContext.getCurrentSession().getCallIDString()));
            if (scSocket == null && sipContext.getCurrentSession() != null) {
                boolean isUdp = sipContext.getConfigurationService().getBoolean(
                        "GENERAL_USE_UDP_TRANSSipConfigurationEntry", false);

                SipSession session = sipContext.getCurrentSession();
                SessionMediaInfo mediaInfo = session.getSessionMediaInfo();
                if (mediaInfo == null) {
                    SCLog.e(TAG, "initSocket: mediaInfo == null");
                    return;
                }
                Log.d(TAG, "netlog isUdp=" + isUdp + ",videoIp=" + mediaInfo.getVideoIp() +
                        ",port=" + mediaInfo.getVideoPort());
                SCLog.e(TAG, "initSocket: CallID=" + session.getCallIDString());
                // The transport follows the UDP setting in configuration; either socket reports
                // received data back to this class for slot 0.
                if (isUdp) {
                    scSocket = new UdpSocket(mediaInfo.getVideoIp(), mediaInfo.getVideoPort(),
                            session.getCallIDString(), 0);
                    ((UdpSocket) scSocket).lossTooMatchAction = new Runnable() {
                        @Override
                        public void run() {
                            if (sipContext == null) {
                                return;
                            }

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SCLog.w(TAG, "UdpSocket receiver packet slow");
                                }
                            });
                        }
                    };
                    ((UdpSocket) scSocket).setCallback(this);
                } else {
                    scSocket = new TcpSocket(mediaInfo.getVideoIp(), mediaInfo.getVideoPort(),
                            session.getCallIDString(), 0);
                    ((TcpSocket) scSocket).setCallback(this);
                }
                sendPreStream(0);
                isStartSocket = true;
                closeSbcVideo();
            } else {
                SCLog.e(TAG, "scSocket != null || sipContext.getCurrentSession() == null");
            }
        }
    }


    /**
     * Sends the CloseSbcVideo meeting request on the current session; it does nothing when there
     * is no session.
     */
    public void closeSbcVideo() {
        SCLog.i(TAG, "closeSbcVideo()");
        if (sipContext.getCurrentSession() != null) {
            SCLog.i(TAG, "closeSbcVideo() sendInfo");
            sipContext.getCurrentSession().sendMeetingConReq(SipMeetingMessageTypes.CloseSbcVideo);
        }
    }

    /**
     * Re-requests the slot only when it has a recorded tel and no key frame yet; slots that are
     * playing or were never opened are left alone.
     */
    private void refreshVideo(int type) {
        SCLog.e(TAG, "refreshMediaInfo(): refreshVideo() 检查是否需要重请求视频流信息");
        String tel = null;
        VideoResBean videoResBean = videoResMap.get(type);
        if (videoResBean != null && !TextUtils.isEmpty(videoResBean.getTel())) {
            tel = videoResBean.getTel();
            if (!videoResBean.getHasKeyFrame()) {
                requestVideoInfo(type, tel);
            }
        }
    }

    /**
     * Closes the member's stream first, which clears its key-frame flag, cancels its pending check
     * and drops its per-slot socket, then reopens it 50 ms later on the main thread with a fresh
     * VideoResBean.
     */
    private void requestVideoInfo(int socketNum, String tel) {
        SCLog.e(TAG, "requestVideoInfo(): 需求重新关闭并请求视频流信息 socketNum="
                + socketNum + ", tel=" + tel + "," + Log.getStackTraceString(new Throwable("requestVideoInfo")));
        requrstCloseVideo(tel);
        //延迟
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SCLog.e(TAG, "requestVideoInfo  进行了延时操作： socketNum="
                        + socketNum + ", tel=" + tel);
                requrstOpenVideo(socketNum, tel);
            }
        }, 50);
    }

    /**
     * Linear scan over videoResMap; if two slots hold the same tel the first in HashMap order
     * wins, and a null tel matches a bean whose tel is null.
     */
    private VideoResBean getVideResByTel(String tel) {
        for (Map.Entry<Integer, VideoResBean> entry : videoResMap.entrySet()) {
            VideoResBean videoResBean = entry.getValue();
            if (TextUtils.equals(tel, videoResBean.getTel())) {
                return videoResBean;
            }
        }
        return null;
    }

    /**
     * Returns null when the slot has no open request.
     */
    private String getTelBySocketNum(int ttvNum) {
        VideoResBean videoResBean = videoResMap.get(ttvNum);
        if (videoResBean != null) {
            return videoResBean.getTel();
        }
        return null;
    }

    /**
     * Finds the slot holding this tel, tells the server to close the video, cancels the slot's
     * pending retry check, marks it without key frame and last frame time 0, notifies
     * onStreamStop, and destroys the slot's plain socket. The bean stays in videoResMap, so the
     * slot still maps to the tel. It does nothing without a session or when no slot holds the tel.
     */
    public void requrstCloseVideo(String tel) {
        if (sipContext.getCurrentSession() == null) {
            return;
        }
        VideoResBean videoResBean = getVideResByTel(tel);
        if (videoResBean != null) {
            int socketNum = videoResBean.getSocketNum();
            SCLog.e(TAG, "requrstCloseVideo() tel=" + tel + ", socketNum=" + socketNum);
            sendCloseInfo(socketNum, tel);

            listenerHandler.removeMessages(socketNum);
            videoResBean.setHasKeyFrame(false);
            videoResBean.setLastFrameTime(0);
            if (videoStreamUpdateListener != null) {
                videoStreamUpdateListener.onStreamStop(socketNum);
            }
            if (sockets.get(socketNum) != null) {
                sockets.get(socketNum).destroy();
                sockets.remove(socketNum);
            }
        } else {
            Log.i(TAG, "xxx==> requrstCloseVideo videoResBean==" + videoResBean + ", tel=" + tel);
        }
    }

    /**
     * Skips empty tels, so no request goes out for a slot that was never bound to a member.
     */
    private void sendCloseInfo(int socketNum, String tel) {
        if (!TextUtils.isEmpty(tel) && sipContext.getCurrentSession() != null) {
            SCLog.e(TAG, "sendCloseInfo() socketNum=" + socketNum + ", tel=" + tel + "----关闭-----已发出请求-------");
            sipContext.getCurrentSession().sendMeetingMultiReq(SipMeetingMessageTypes.CloseVideo, tel);
        }
    }

    /**
     * Binds a slot to a member: any previous bean for the slot is replaced by a fresh one with no
     * key frame, AddVideo is sent, the 7 s check is scheduled and the open count goes up (null or
     * 0 becomes 1). The server's answer arrives through the broadcast receiver and ends in
     * initMultiSocket.
     */
    public void requrstOpenVideo(int socketNum, String tel) {
        if (sipContext.getCurrentSession() == null) {
            SCLog.e(TAG, "requrstOpenVideo return session==null");
            return;
        }
        VideoResBean videoResBean = new VideoResBean(socketNum, tel);
        videoResMap.put(socketNum, videoResBean);
        SCLog.e(TAG, "requrstOpenVideo() videoResMap.put tel=" + tel + ", socketNum=" + socketNum);
        sendOpenInfo(socketNum, tel);
        removeAndSendMsg(socketNum);
        Integer requestCount = listenerNums.get(socketNum);
        Log.i(TAG, "requrstOpenVideo socketNum=" + socketNum + " tel=" + tel + " , requestCount==" + requestCount);
        if (requestCount != null && requestCount != 0) {
            listenerNums.put(socketNum, requestCount.intValue() + 1);
        } else {
            listenerNums.put(socketNum, 1);
        }
    }

    /**
     * Removing before sending keeps at most one pending check per slot, so each call pushes the
     * deadline back to a full 7 s.
     */
    private void removeAndSendMsg(int socketNum) {
        // re-check the stream of this socket after 7 seconds
        if (listenerHandler != null) {
            listenerHandler.removeMessages(socketNum);
            listenerHandler.sendEmptyMessageDelayed(socketNum, 7000);
        }
    }

    /**
     * Skips empty tels, as sendCloseInfo does.
     */
    private void sendOpenInfo(int socketNum, String tel) {
        if (!TextUtils.isEmpty(tel) && sipContext.getCurrentSession() != null) {
            SCLog.e(TAG, "requrstOpenVideo() socketNum=" + socketNum + ", tel=" + tel + "---开启------已发出请求-------");
            sipContext.getCurrentSession().sendMeetingMultiReq(SipMeetingMessageTypes.AddVideo, tel);
        }
    }

    /**
     * Handles only messages whose scope is "meeting". A successful AddVideo response, where result
     * contains "suc", builds the member's receive channel on the video executor rather than on the
     * receiver's main thread. CloseVideo responses are only logged. A MemberVolume notify is
     * forwarded when its volume is present, because the -1 default marks a missing value.
     */
    private void handleMeetingInfo(Intent intent) {
        SipMeetingMessageArgs args = intent.getParcelableExtra("EXTRA_SipEventArgs");
        if (args == null) {
            Log.e(TAG, "Invalid event args");
            return;
        }
        SipMeetingMessageOps op = args.getOp();
        SipMeetingMessageTypes type = args.getType();
        MeetingMessage msg = args.getMessage();
        if (SipMeetingMessageOps.RESPONSE == op && "meeting".equals(msg.optString("scope"))) {
            Log.i(TAG, "-------handleMeetingInfo: " + msg.getData().toString());
            if (SipMeetingMessageTypes.AddVideo == type) {

                String tel = msg.optString("tel");
                String videoIp = msg.optString("video_ip");
                int videoPort = msg.optInt("video_port", 0);
                String callId = msg.optString("drainage_id");
                boolean isUdp = TextUtils.equals(msg.optString("protocol"), "udp");
                String suc = msg.optString("result");
                SCLog.e(TAG, "handleMeetingInfo() requrstOpenVideo AddVideo: tel=" + tel + ", videoIp=" + videoIp
                        + ", videoPort=" + videoPort + ", suc=" + suc + ", callId=" + callId + ", isUdp=" + isUdp);
                if (!TextUtils.isEmpty(suc) && suc.contains("suc")) {
                    TaskThreadPoolFactory.VIDEO_MANAGER_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            sipContext.libRegisterThread(Thread.currentThread().getName());
                            initMultiSocket(tel, videoIp, videoPort, callId, isUdp);
                        }
                    });
                }
            } else if (SipMeetingMessageTypes.CloseVideo == type) {
                String tel = msg.optString("tel");
                SCLog.e(TAG, "handleMeetingInfo() CloseVideo: " + msg.getData().toString());
            }
        } else if (SipMeetingMessageOps.NOTIFY == op && "meeting".equals(msg.optString("scope"))) {
            if (SipMeetingMessageTypes.MemberVolume == type) {
                String key = msg.optString("member");
                int value = msg.optInt("volume", -1);
                if (value > -1 && videoStreamUpdateListener != null) {
                    videoStreamUpdateListener.onSpeakingMember(key, value);
                }
            }
        }
    }

    /**
     * Creates the receive channel for the slot that asked for this tel, using the server-provided
     * call id, address and port; a reply for a tel with no open request is ignored. Terminal mode
     * builds a new RtpTerminalMultiManager, replacing and destroying any previous one for the
     * slot, with the main session's SDP flags. The other mode replaces the slot's UDP or TCP
     * socket. Both end with the preliminary packets.
     */
    private void initMultiSocket(String tel, String videoIp, int videoPort, String callId, boolean isUdp) {
        SCLog.e(TAG, "initMultiSocket: tel=" + tel + ", videoIp="
                + videoIp + ", videoPort=" + videoPort + ", callId=" + callId + ", isUdp=" + isUdp);
        VideoResBean videoResBean = getVideResByTel(tel);
        if (videoResBean == null) {
            SCLog.e(TAG, "initMultiSocket xxx videoResBean==null 初始化时候 没有 VideoResBean");
            return;
        }
        int finalSocketNum = videoResBean.getSocketNum();
        if (USE_RTP_TERMINAL) {
            SipSession session = sipContext.getCurrentSession();
            if (session == null) {
                SCLog.e(TAG, "initSocket() session=null");
                return;
            }
            SessionMediaInfo mediaInfo = session.getSessionMediaInfo();
            if (mediaInfo == null) {
                SCLog.e(TAG, "initSocket() mediaInfo=null");
                return;
            }

            SdpMediaInfo videoMediaInfo = mediaInfo.getVideoSdp();
            // The manager binds its local port before any older manager for the slot is torn down,
            // so the new one is ready before it replaces the old.
            RtpTerminalMultiManager manager = new RtpTerminalMultiManager(finalSocketNum);
            manager.setRtpTerminalCallback(this);
            manager.buildSocketPort();
            if(terminalManagers.get(finalSocketNum) != null) {
                Log.i(TAG, "rtp destroy initMultiSocket requrstOpenVideo terminalManagers=" + terminalManagers.get(finalSocketNum) + ", socketNum==" + finalSocketNum);
                terminalManagers.get(finalSocketNum).destroy();
            }

            terminalManagers.put(finalSocketNum, manager);
            // Unlike initSocket, the fifth argument comes from the protocol field of the server's
            // reply rather than from the session SDP.
            manager.setVideoInfo(callId, videoIp, videoPort,
                    true, isUdp, true,
                    (videoMediaInfo.hasAttributeLine("a=resendflag") ? 1 : 0),
                    (videoMediaInfo.hasAttributeLine("a=fecflag") ? 1 : 0),
                    videoMediaInfo.getAttributeIntValue("a=feccol", 8),
                    videoMediaInfo.getAttributeIntValue("a=fecrow", 8),
                    videoMediaInfo.getAttributeIntValue("a=fecmode", 0),
                    videoMediaInfo.getAttributeIntValue("a=fecgroup", 8),
                    videoMediaInfo.getAttributeIntValue("a=orderwindow", 1024),
                    (videoMediaInfo.hasAttributeLine("a=orderlost") ? 1 : 0),
                    videoMediaInfo.getAttributeIntValue("a=nackwindow", 1024));
            manager.startReceivingVideo();
            sendPreStream(finalSocketNum);
            SCLog.e(TAG, "----- RtpTerminalMultiManager requrstOpenVideo initMultiSocket--------socketNum="
                    + finalSocketNum + ", tel=" + tel);
            return;
        }

        ISCSocket multiSocket = sockets.get(finalSocketNum);
        if (multiSocket != null) {
            multiSocket.destroy();
            sockets.remove(finalSocketNum);
        }

        if (isUdp) {
            // The slot number is passed to the socket so onReceivedData can tell which decoder the
            // packets belong to.
            UdpSocket udpSocket = new UdpSocket(videoIp, videoPort, callId, finalSocketNum);
            udpSocket.lossTooMatchAction = lossTooMatchRunnable;

            udpSocket.setCallback(this);
            multiSocket = udpSocket;
        } else {
            multiSocket = new TcpSocket(videoIp, videoPort, callId, finalSocketNum);
            ((TcpSocket) multiSocket).setCallback(this);
        }
        sockets.put(finalSocketNum, multiSocket);
        SCLog.e(TAG, "-----initMultiSocket requrstOpenVideo --------socketNum=" + finalSocketNum + ", tel=" + tel + ", scSocket1=" + sockets.get(finalSocketNum));
        sendPreStream(finalSocketNum);
    }


    /**
     * On the video executor it waits 200 ms, then sends five preliminary packets through the
     * slot's terminal manager and, if present, five preliminary call-id packets through the slot's
     * socket (scSocket for slot 0). It also restarts the slot's 7 s check. Failures are only
     * printed, and nothing is scheduled without a current session.
     */
    public void sendPreStream(int socketNum) {
        try {
            if (sipContext.getCurrentSession() != null) {
                TaskThreadPoolFactory.VIDEO_MANAGER_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                            RtpTerminalMultiManager rtpTerminalMultiManager = terminalManagers.get(socketNum);
                            if (rtpTerminalMultiManager != null){
                                Log.e(TAG, "rtpTerminalManager sendPreStream");
                                for (int i = 0; i < 5; i++) {
                                    rtpTerminalMultiManager.sendPreInfo();

                                }
                                // In terminal mode the check is rescheduled twice; the second call
                                // just restarts the same 7 s timer.
                                removeAndSendMsg(socketNum);
                            }

                            ISCSocket iscSocket = sockets.get(socketNum);
                            String tel = getTelBySocketNum(socketNum);
                            removeAndSendMsg(socketNum);
                            if (socketNum == 0) {
                                iscSocket = scSocket;
                            }
                            SCLog.e(TAG, "sendPreStream: socketNum=" + socketNum + ", tel=" + tel);
                            if (iscSocket != null) {
                                for (int i = 0; i < 5; i++) {
                                    iscSocket.sendPreCallId();
                                }
                            } else {
                                SCLog.e(TAG, "sendPreStream: socketNum=" + socketNum + ", socket=null");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upstream path for the plain socket mode: each RTP packet from RtpPacketizer goes out on
     * scSocket while one exists and preview sending is on. Otherwise the packet is dropped, and
     * the log repeats for every packet while sending is off.
     */
    @Override
    public void onRtpPacketComplete(byte[] rtpData) {
        if(!sendPreviewStream){
            Log.e(TAG,"关闭本地摄像头 sendPreviewStream=="+sendPreviewStream);
        }
        if (scSocket != null && sendPreviewStream) {
            RtpPacket rtpPacket = new RtpPacket(rtpData, rtpData.length);
            int seq = rtpPacket.getSequenceNumber();
            long timeStamp = rtpPacket.getTimestamp();
            VideoDecodeFactory.rtpPayloadType(0, rtpData);
            int nalu = VideoDecodeFactory.rtpPayloadNalUnitType(0, rtpData);
            if (!VideoDecodeFactory.rtpPayloadIsFUsStart(0, rtpData)) {
                VideoDecodeFactory.rtpPayloadIsFUsEnd(0, rtpData);
            }
            testCount++;
            scSocket.sendPacket(rtpData, rtpData.length);
        }
    }


    /**
     * Decoder callback with the decoded frame size; it refits the slot's view to that size and
     * stores the size under the view's hashCode for changeTextureViewToFull. Nothing happens when
     * scaling is off.
     */
    @Override
    public void updatePicParam(final int ttvNum, int videoWidth, int videoHeight) {
        if (scaleVideo) {
            Log.d(TAG, "updatePicParam video width[" + videoWidth
                    + "] height[" + videoHeight + "]  socketnum=" + ttvNum);

            updateTextureByVideoSize(remoteTextureViews.get(ttvNum), videoWidth, videoHeight);
            TextureView view = remoteTextureViews.get(ttvNum);
            if (view != null) {
                screenMapVideoSizes.put(view.hashCode(), new Size(videoWidth, videoHeight));    //更新videoSize
            }
        }
    }

    /**
     * Reports each opened slot as live or stopped based on the age of its last frame; it is meant
     * to be called periodically and reports on every call, not only when the state changes.
     */
    public void checkLastFrameTime() {
        long nowTime = System.currentTimeMillis();
        //遍历所有ttv
        for (int i = 0; i < TTVS.length; i++) {
            int ttv = TTVS[i];
            VideoResBean videoResBean = videoResMap.get(ttv);
            if (videoResBean == null) {
                continue;
            }
            // Example: a frame 2500 ms ago gives onStreamUpdate, while 3000 ms or more, including
            // a bean whose time is still 0, clears the key-frame flag and gives onStreamStop.
            long shi = nowTime - videoResBean.getLastFrameTime();
            if (shi >= STREAM_DURATION_TIMEOUT) {     //3 秒 没有收到关键帧
                // 无视频流
                videoResBean.setHasKeyFrame(false);
                if (videoStreamUpdateListener != null) {
                    videoStreamUpdateListener.onStreamStop(ttv);
                }
            } else {
                if (videoStreamUpdateListener != null) {
                    videoStreamUpdateListener.onStreamUpdate(ttv);
                }
            }
        }
    }

    /**
     * Only marks the member's slot as without video and notifies onStreamStop; no request is sent
     * and no socket is touched, so the next key frame on that slot marks it live again.
     */
    public void closeWebcam(String tel) {
        VideoResBean videoResBean = getVideResByTel(tel);
        if (videoResBean != null) {
            int socketNum = videoResBean.getSocketNum();

            videoResBean.setHasKeyFrame(false);
            if (videoStreamUpdateListener != null) {
                videoStreamUpdateListener.onStreamStop(socketNum);
            }
        }
    }

    /**
     * Receive path for the plain socket mode: each packet goes to the slot's decoder, and the
     * packet also decides the slot's live state. While the slot has no key frame, only an IDR NAL
     * type for an H.264 decoder, or the IDR payload header type for an H.265 decoder, marks it
     * live and stamps the time. After that, any available packet refreshes lastFrameTime. A slot
     * with no decoder never becomes live here.
     */
    @Override
    public void onReceivedData(int socketNum, byte[] data, int length) {
        RtpPacket rtpPacket = new RtpPacket(data, length);
        int seq = rtpPacket.getSequenceNumber();
        long timeStamp = rtpPacket.getTimestamp();
        VideoDecodeFactory.rtpPayloadType(0, data);
        int nalu = VideoDecodeFactory.rtpPayloadNalUnitType(0, data);
        boolean isFuStart = VideoDecodeFactory.rtpPayloadIsFUsStart(0, data);
        if (!isFuStart) {
            VideoDecodeFactory.rtpPayloadIsFUsEnd(0, data);
        }
        receivedCount++;
        if (decodeManagers.get(socketNum) != null) {
            decodeManagers.get(socketNum).handleRtpData(rtpPacket);
        }
        //判断是否关键帧
        if (rtpPacket.isAvailable()) {
            long nowTime = System.currentTimeMillis();
            VideoResBean videoResBean = videoResMap.get(socketNum);
            if (videoResBean != null) {
                //如果之前没有视频（关键帧）
                if (!videoResBean.getHasKeyFrame()) {
                    boolean isKf;
                    if (decodeManagers.get(socketNum) != null) {

                        if (decodeManagers.get(socketNum) instanceof BaseH264Decoder) {    //h264
                            isKf = (nalu == BaseH264Decoder.NAL_TYPE_IDR);
                        } else if (decodeManagers.get(socketNum) instanceof BaseH265Decoder) {    //h265
                            isKf = (nalu == BaseH265Decoder.PAYLOAD_HEADER_TYPE_IDR);
                        } else {
                            isKf = false;
                        }
                    } else {
                        isKf = false;
                    }

                    //判断是否是 关键帧
                    if (isKf) {//如果是关键帧

                        // The key-frame flag is set only when a listener exists, so without one
                        // the slot keeps looking for its first key frame.
                        if (videoStreamUpdateListener != null) {
                            //更新有视频，并更新最后一帧的时间
                            videoResBean.setHasKeyFrame(true);
                            videoResBean.setLastFrameTime(nowTime);
                            Log.i(TAG, "checkLastFrameTime 222 onStreamUpdate=" + socketNum);
                            videoStreamUpdateListener.onStreamUpdate(socketNum);

                        }
                    }
                } else {
                    videoResBean.setLastFrameTime(nowTime);
                }
            }
        }
    }

    /**
     * Decoder callback for frames discarded before parameter sets arrived; for a TTVS slot with a
     * TCP socket it lowers that socket's frame count, and other slot numbers are ignored.
     */
    @Override
    public void decodeFramesOutOfXPS(int num) {
        for (int i = 0; i < TTVS.length; i++) {
            int ttv = TTVS[i];
            if (num == ttv) {
                if (sockets.get(num) instanceof TcpSocket) {
                    ((TcpSocket) sockets.get(num)).minusFrameCount();
                }
                return;
            }
        }

    }

    /**
     * Returns false, leaving the decoder untouched, when the slot has no decoder or the decoder
     * has no view.
     */
    @Override
    public boolean resetDecoder(int num) {
        receivedCount = 0;
        if (decodeManagers.get(num) == null || decodeManagers.get(num).getTextureView() == null) {
            return false;
        }
        decodeManagers.get(num).resetDecode();
        return true;
    }

    /**
     * Restores the slot's retry budget, so the next open sets the count to 1 again and the 7 s
     * check can retry up to six more times.
     */
    public void clearReOpenVideoCount(int socketNum) {
        listenerNums.put(socketNum, 0);

    }

    /**
     * Destroys and removes the slot's decoder but keeps its entry in remoteTextureViews; when
     * there is no decoder or no view, only the view entry is removed and false is returned.
     */
    public boolean releaseDecoder(int num) {
        receivedCount = 0;
        Log.d(TAG, "Meetxxx releaseDecoder 111 socketnum=" + num);
        if (decodeManagers.get(num) == null || decodeManagers.get(num).getTextureView() == null) {
            remoteTextureViews.remove(num);
            Log.d(TAG, "Meetxxx releaseDecoder 444 socketnum=" + num);
            return false;
        }
        decodeManagers.get(num).destroy();
        Log.d(TAG, "Meetxxx releaseDecoder 222 socketnum=" + num);
        decodeManagers.remove(num);
        Log.d(TAG, "Meetxxx releaseDecoder 333 socketnum=" + num);
        return true;
    }

    /**
     * Frame drops are forwarded only for numbers that are TTVS slots with a decoder.
     */
    @Override
    public void dropCurrentPic(int num) {
        for (int i = 0; i < TTVS.length; i++) {
            if (num != TTVS[i]) {
                continue;
            }
            if (decodeManagers.get(num) != null) {
                decodeManagers.get(num).dropCurrentFrame();
            }
        }
    }


    /**
     * Preset heights: 288 for index 0 or any unknown index, then 480, 720 and 1080 for indexes 1
     * to 3, paired with getPreWidth.
     */
    private static int getPreHeight(int preIndex) {
        int height = 288;
        switch (preIndex) {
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

    /**
     * Preset widths matching getPreHeight, giving 352x288, 640x480, 1280x720 or 1920x1080.
     */
    private static int getPreWidth(int preIndex) {
        int width = 352;
        switch (preIndex) {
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
     * 获取最接近&小于w,h的预览分辨率（大于等于w,h的都能兼容）
     */
    private Point getBestPreviewSize(int cameraId,int w,int h) {
        // The camera is opened only to read its supported sizes and is released at once; any
        // failure, such as the camera being busy, leaves the list null, and the requested size is
        // used.
        List<Camera.Size> prevSizes = null;
        try {
            Camera mCamera = Camera.open(cameraId);
            Camera.Parameters mParams = mCamera.getParameters();
            prevSizes = mParams.getSupportedPreviewSizes();
            mCamera.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int width = 0;
        int height = 0;
        if (prevSizes != null) {
            // A supported size is kept when it fits inside w by h and is larger than the current
            // pick in either dimension, so the result can depend on list order. Example with
            // 640x480 requested: 640x360 is taken first, then 480x480 replaces it because its
            // height is larger.
            for (Camera.Size s : prevSizes) {
                if (s.width<=w && s.height<=h) {
                    if (s.width>width || s.height>height) {
                        width = s.width;
                        height = s.height;
                    }
                }
            }
        }

        // No supported size fits, so the requested size is returned unchanged.
        if (width <= 0 || height <= 0) {
            if (w > 0 && h > 0) {
                return new Point(w, h);
            }
        }

        if (width <= 0 || height <= 0 || (w == width && h == height)) {
            return new Point(w, h);
        }

        return new Point(width, height);
    }


    /**
     * Takes effect for later transform updates only; transforms already applied stay.
     */
    public void setScaleVideo(boolean scaleVideo) {
        this.scaleVideo = scaleVideo;
    }

    /**
     * Receives stream update, stop and speaking callbacks; several paths skip their key-frame
     * bookkeeping while it is null.
     */
    private VideoStreamUpdateListener videoStreamUpdateListener;

    public void setVideoStreamUpdateListener(VideoStreamUpdateListener listener) {
        videoStreamUpdateListener = listener;
    }

    /**
     * Ignored while no renderer exists, so it must be called after initMulti; the flag only gates
     * outgoing packets and does not stop the camera.
     */
    public void sendPreview(boolean is) {
        synchronized (cameraLock) {
            if(eglRenderer != null) {
                sendPreviewStream = is;
            }
        }
    }

    /**
     * eglRenderer and cameraHelper are created and released together under cameraLock, so a
     * non-null renderer means cameraHelper can be read here.
     */
    public boolean isSendPreview() {
        synchronized (cameraLock) {
            return eglRenderer != null && cameraHelper.isPreviewing() && sendPreviewStream;
        }
    }

    /**
     * Full teardown. Every slot with a tel is closed first, which needs videoResMap, so the maps
     * are cleared only afterwards. Then the camera pipeline, the remote view listeners, the
     * decoders, the receiver and every socket and terminal manager are released, and the flags are
     * reset so initMulti can start over.
     */
    public void destroy() {
        SCLog.e(TAG, "destroy 111");
        for (int i = 0; i < TTVS.length; i++) {
            int ttv = TTVS[i];
            VideoResBean videoResBean = videoResMap.get(ttv);
            if (videoResBean != null) {
                videoResBean.setHasKeyFrame(false);
                videoResBean.setLastFrameTime(0);

                String tel = videoResBean.getTel();
                if (!TextUtils.isEmpty(tel)) {
                    requrstCloseVideo(tel);
                }
            }
        }
        listenerNums.clear();
        videoResMap.clear();
        SCLog.e(TAG, "destroy 222 isStartSocket=" + isStartSocket);
        destroyCamera();
        removeRemoteTextureView();
        SCLog.e(TAG, "destroy 333");
        destroyDecoder();
        unregisterBroadcastReceiver();
        SCLog.e(TAG, "destroy 444 isStartSocket=" + isStartSocket);
        destroySocket();
        isDestroy = true;
        isStartSocket = false;
        SCLog.e(TAG, "destroy 555 isStartSocket=" + isStartSocket);
        isIntiDecoder = false;
        types.clear();
        SCLog.e(TAG, "destroy 666");
    }

    /**
     * Destroys every decoder and records the teardown time.
     */
    private void destroyDecoder() {
        for (IVideoDecoder item : decodeManagers.values()) {
            if (item != null) {
                item.destroy();
            }
        }
        decodeManagers.clear();
        destroyDecoderTime = System.currentTimeMillis();
    }

    /**
     * Detaching listeners keeps destroyed decoders' views from calling back after teardown.
     */
    private void removeRemoteTextureView() {
        for (TextureView item : remoteTextureViews.values()) {
            if (item != null) {
                item.setSurfaceTextureListener(null);
            }
        }
        remoteTextureViews.clear();
    }

    /**
     * Releases the camera, encoder, packetizer and renderer under cameraLock and nulls each one,
     * which lets initPjCameraParam rebuild the pipeline later.
     */
    private void destroyCamera() {
        synchronized (cameraLock) {
            if (cameraHelper != null) {
                cameraHelper.release();
                cameraHelper = null;
            }
            if (encodeManager != null)
            {
                encodeManager.release();
                encodeManager = null;
            }

            if (rtpPacketizer != null)
            {
                rtpPacketizer.destroy();
                rtpPacketizer = null;
            }

            if (eglRenderer != null) {
                eglRenderer.release();
                eglRenderer = null;
            }
        }
    }

    /**
     * Tears down only the upstream channel, scSocket and the slot-0 terminal manager; per-slot
     * downstream sockets and managers keep running.
     */
    private void destroyMySocket() {
        SCLog.e(TAG, "destroyMySocket");
        if (scSocket != null) {
            scSocket.destroy();
            scSocket = null;
        }

        if (rtpTerminalManager != null) {
            rtpTerminalManager.destroy();
            terminalManagers.remove(0);
            rtpTerminalManager = null;
        }

    }

    /**
     * Destroys every channel; the slot-0 manager is removed from terminalManagers before the loop,
     * so it is destroyed only once.
     */
    private void destroySocket() {
        SCLog.e(TAG, "destroySocket");
        if (scSocket != null) {
            scSocket.destroy();
            scSocket = null;
        }
        for (ISCSocket item : sockets.values()) {
            if (item != null) {
                item.destroy();
            }
        }
        sockets.clear();
        if (rtpTerminalManager != null) {
            rtpTerminalManager.destroy();
            terminalManagers.remove(0);
            rtpTerminalManager = null;
        }
        for (RtpTerminalMultiManager item : terminalManagers.values()) {
            Log.e(TAG, "rtp destroy destroySocket terminalManagers=" + item +
                    ", size==" + terminalManagers.size());
            item.destroy();
        }
        terminalManagers.clear();
    }

    /**
     * Unregisters from the same application context it was registered on, and nulls the field so a
     * later initMulti registers again.
     */
    private void unregisterBroadcastReceiver() {
        SCLog.e(TAG, "unregisterBroadcastReceiver()");
        if (receiver != null) {
            sipContext.getContext().getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Moves a slot's decoder output between the full-screen view (isTile true) and its original
     * tile, then refits the target view to the size last decoded for the tile, or to the previous
     * fallback size. The slot must have a decoder and originSplitScreen must be non-null.
     */
    public void changeTextureViewToFull(boolean isTile,TextureView decodeTextureView,int ttvnum,TextureView originSplitScreen){
        IVideoDecoder decoder = decodeManagers.get(ttvnum);
        Size size = screenMapVideoSizes.get(originSplitScreen.hashCode());
        if (size != null) {
            decodeVideoWidth = size.getWidth();
            decodeVideoHeight = size.getHeight();
            Log.i(TAG,"videoxxx 111 changeTextureViewToFull ttvNum="+ttvnum+",decodeVideoWidth="+decodeVideoWidth+
                    ",decodeVideoHeight="+decodeVideoHeight);
        }
        if (isTile) {//全部窗口
            decoder.setTextureView(decodeTextureView);
            if(scaleVideo) {
                updateTextureByVideoSize(decodeTextureView, decodeVideoWidth, decodeVideoHeight);
            }
        } else {
            decoder.setTextureView(originSplitScreen);
            if(scaleVideo) {
                updateTextureByVideoSize(originSplitScreen, decodeVideoWidth, decodeVideoHeight);
            }
        }
    }

    /**
     * Fits the local preview view to the camera preview size, turned to match the display
     * rotation.
     */
    public void onTextureAvailable(){
        if(scaleVideo) {
            if(cameraHelper != null) {
                Size videoSize = getCorrectPreviewSize(displayRotation, cameraHelper.getSupportPreviewSize());
                Log.d(TAG, "videoxxx 222 videoSize w=" + videoSize.getWidth() + ",h=" + videoSize.getHeight());
                updateTextureByVideoSize(localTextureView, videoSize);
            }
        }
    }

    /**
     * Orients the preview size to the display: at 90 or 270 degrees the longer side becomes the
     * width, at 0 or 180 it becomes the height. Example: 640x480 gives 480x640 at ROTATION_0 and
     * 640x480 at ROTATION_90.
     */
    private Size getCorrectPreviewSize(int displayRotation, Size previewSize) {
        if (displayRotation != Surface.ROTATION_0 && displayRotation != Surface.ROTATION_180) {
            if (previewSize.getWidth() > previewSize.getHeight()) {
                return new Size(previewSize.getWidth(), previewSize.getHeight());
            }
            return new Size(previewSize.getHeight(), previewSize.getWidth());
        } else {
            if (previewSize.getWidth() > previewSize.getHeight()) {
                return new Size(previewSize.getHeight(), previewSize.getWidth());
            }
            return new Size(previewSize.getWidth(), previewSize.getHeight());
        }
    }

    private void updateTextureByVideoSize(TextureView ttv, Size videoSize) {
        updateTextureByVideoSize(ttv, videoSize.getWidth(), videoSize.getHeight());
    }

    /**
     * Builds a TextureView transform so the video appears centred and either fills the view or
     * keeps its aspect ratio. Filling is used only when the view and video are both landscape or
     * both portrait and configuration allows it; a square view or video always keeps the aspect
     * ratio. The matrix is set on the view's thread via post, since callers include decoder
     * callbacks.
     */
    public void updateTextureByVideoSize(final TextureView ttv, int videoW, int videoH) {
        if (ttv == null) {
            return;
        }
        int viewW = ttv.getWidth();
        int viewH = ttv.getHeight();
        int viewCha = viewW - viewH;
        int videoCha = videoW - videoH;
        boolean configFullFill = sipContext.getConfigurationService().getBoolean("GENERAL_VIDEO_FULL_FILL.SipConfigurationEntry", true);
        // stretch only when view and video share the same orientation
        boolean isFullFill = false;
        Log.e(TAG, " updatePicParam updateTextureByVideoSize view w,h=" + viewW + "," + viewH
                + "  video w,h=" + videoW + "," + videoH + " ,fullfill=" + configFullFill);
        if (viewCha > 0 && videoCha > 0) {
            SCLog.e(TAG, "updatePicParam 都是横屏 要拉伸铺满 viewCha=" + viewCha + ",videoCha=" + videoCha);
            isFullFill = configFullFill;
        }
        if (viewCha < 0 && videoCha < 0) {
            SCLog.e(TAG, "updatePicParam 都是竖屏 要拉伸铺满 viewCha=" + viewCha + ",videoCha=" + videoCha);
            isFullFill = configFullFill;
        }

        // Example: a 1000x500 view with 640x480 video gives scalX 1.5625 and scalY about 1.0417.
        // Combined with the video/view prescale, fitting yields x 0.64*1.0417 = 0.667 and y
        // 0.96*1.0417 = 1.0, a 667x500 picture with a 4:3 aspect. Filling yields 1.0 on both axes.
        // The view centre maps to the video centre and is translated back to the view centre.
        float scalX = viewW / (float) videoW;
        float scalY = viewH / (float) videoH;
        float scalMin = Math.min(scalX, scalY);
        Matrix matrix = new Matrix();
        matrix.preTranslate((viewW - videoW) / 2, (viewH - videoH) / 2);    //移动到中心
        matrix.preScale(videoW / (float) viewW, videoH / (float) viewH);    //视频映射到view

        // Scaling is done about the view centre, so the fitted picture stays centred with equal
        // margins on both sides.
        if (isFullFill) {
            matrix.preScale(scalX, scalY, viewW / 2, viewH / 2);
        } else {
            matrix.preScale(scalMin, scalMin, viewW / 2, viewH / 2);
        }

        ttv.post(new Runnable() {
            @Override
            public void run() {
                ttv.setTransform(matrix);
                ttv.invalidate();
            }
        });
    }

    /**
     * Returns the local port to advertise for video. In plain socket mode it probes even ports
     * from 10052 upward until a bind succeeds, e.g. 10054 when 10052 is busy, and falls back to
     * 10052 once 65535 is reached. In terminal mode it makes sure the slot-0 manager exists and
     * returns the port that manager binds.
     */
    public int getLocalUdpPort(){
        USE_RTP_TERMINAL = sipContext.getConfigurationService().getBoolean(
                "GENERAL_USE_TRANS_OPTIMSipConfigurationEntry", true);
        int port = 10052;
        if(!USE_RTP_TERMINAL) {
            Log.i(TAG, "111 getLocalUdpPort "+port);
            while (!UdpSocket.bindLocalPort(port)) {
                port += 2;
                if (port >= 65535) {
                    port = 10052;
                    break;
                }
            }

            Log.i(TAG, "222 getLocalUdpPort "+port);
            return port;
        }else {

            if(rtpTerminalManager == null) {
                Log.i(TAG, "Rtp XXX 网传 rtpTerminalManager == null getLocalUdpPortport");
                prepareRtp();
            }
            port = rtpTerminalManager.buildSocketPort();
            Log.i(TAG, "Rtp XXX 网传 getLocalUdpPortport="+port);
            return port;
        }
    }

    /**
     * Receive path for terminal mode: encoded frames for a TTVS slot go to its decoder. Any
     * non-empty frame marks the slot live and refreshes its time whenever a listener is set,
     * without the IDR check used in onReceivedData, so onStreamUpdate fires once per frame.
     */
    @Override
    public void onReceivedCodeData(int socketNum, int flags, byte[] data, int length,long dts) {
        for (int i = 0; i < TTVS.length; i++) {
            int ttv = TTVS[i];
            if (socketNum != ttv) {
                continue;
            }
            if (decodeManagers.get(socketNum) != null) {
                decodeManagers.get(socketNum).handleEncodedData(data,length);
            }
            break;
        }

        if(length>0) {
            long nowTime = System.currentTimeMillis();
            VideoResBean videoResBean = videoResMap.get(socketNum);
            if (videoResBean != null && videoStreamUpdateListener != null) {
                videoResBean.setHasKeyFrame(true);
                videoResBean.setLastFrameTime(nowTime);

                videoStreamUpdateListener.onStreamUpdate(socketNum);
            }
        }
    }

    /**
     * Transport statistics callback from the terminal managers; the values are only logged.
     */
    @Override
    public void packetLostRateCallback(int socketNum,float receivedLostRate,float receivedLostRateRecovery,int rttTime,float sendLostRate,float sendLostRateRecovery,int reorderTooLate) {
        SCLog.i(TAG,"Rtp XXX packetLostRate:" +
                "receivedLostRate="+receivedLostRate+", receivedLostRateRecovery="+receivedLostRateRecovery+
                ", rttTime="+rttTime+", sendLostRate="+sendLostRate+", sendLostRateRecovery="+sendLostRateRecovery+
                ", socketNum="+socketNum);
    }


    /**
     * Upstream path for terminal mode: each packetized frame goes out through the slot-0 manager,
     * and frames are dropped while preview sending is off or before prepareRtp has created the
     * manager.
     */
    @Override
    public void onNakedStreamPacketComplete(byte[] naked) {
        if(!sendPreviewStream){
            Log.e(TAG,"关闭本地摄像头 sendPreviewStream=="+sendPreviewStream);
            return;
        }
        if(rtpTerminalManager != null){
            rtpTerminalManager.sendVideoStream(naked, naked.length);
        }
    }

    /**
     * State of one slot with an open request: the member tel it is bound to, whether a key frame
     * has marked it live, and the time of its latest frame in milliseconds, where 0 means none. A
     * new bean always starts without a key frame.
     */
    class VideoResBean {
        private int socketNum = -1;
        private String tel;
        private boolean hasKeyFrame;
        private long lastFrameTime;

        public VideoResBean(int socketNum, String tel) {
            this.socketNum = socketNum;
            this.tel = tel;
            hasKeyFrame = false;
            lastFrameTime = 0;
        }

        public int getSocketNum() {
            return socketNum;
        }

        public void setSocketNum(int socketNum) {
            this.socketNum = socketNum;
        }

        public String getTel() {
            return tel;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public boolean getHasKeyFrame() {
            return hasKeyFrame;
        }

        public void setHasKeyFrame(boolean hasKeyFrame) {
            this.hasKeyFrame = hasKeyFrame;
        }

        public long getLastFrameTime() {
            return lastFrameTime;
        }

        public void setLastFrameTime(long lastFrameTime) {
            this.lastFrameTime = lastFrameTime;
        }
    }

}
