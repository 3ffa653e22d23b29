/*
 * Wraps one native audio terminal for two-way audio. The constructor creates it, and setAudioInfo
 * binds it to a server with codec, FEC/PLC and framing settings. sendAudioStream pushes outgoing
 * audio bytes, and receivedPcmPacket relays incoming packets to an IAudioRtpTerminalCallback. The
 * terminal id, callId, transport flag and prepared flag are shared state that gate the pre-info
 * sends. The expected order is construct, setAudioInfo, send and receive, then destroy.
 */
package com.velvirio.sc_rtp_terminal;

import android.text.TextUtils;
import android.util.Log;

/**
 * {@link  RtpTerminalManager}
 * <br/>
 * 用于视音频对讲的终端管理类
 */
public class AudioRtpTerminalManager extends AudioRtpTerminalNative {

    private static final String TAG = AudioRtpTerminalManager.class.getCanonicalName();

    /**
     * 默认开启fec标志
     */
    public static final int DEFAULT_FEC_FLAG = 0;

    /**
     * 默认开启plc标志
     */
    public static final int DEFAULT_PLC_FLAG = 0;

    /**
     * 默认编码格式
     */
    public static final String DEFAULT_CODE = "PCMA";

    // 终端ID
    private final long terminalId;
    // 是否准备就绪
    private boolean isSocketPrepared;
    // 是否是tcp
    private boolean isTcpTrans;
    // 设备ID
    private String callId;
    // 接收音频数据回调
    private IAudioRtpTerminalCallback rtpTerminalCallback;

    /**
     * 初始化rtp终端，设置工作类型为视音频对讲
     */
    public AudioRtpTerminalManager() {
        print("createTerminal");
        // The superclass constructor has already loaded the native library; passing this makes
        // receivedPcmPacket the native receive hook.
        terminalId = createTerminal(this);
    }

    /**
     * 音视频数据回调
     *
     * @param rtpTerminalCallback {@link IAudioRtpTerminalCallback}
     */
    public void setRtpTerminalCallback(IAudioRtpTerminalCallback rtpTerminalCallback) {
        this.rtpTerminalCallback = rtpTerminalCallback;
    }

    /**
     * 获取当前终端RTP端口
     *
     * @return {@link #buildSocketPort()}
     */
    public int buildSocketPort() {
        print("getLocalPort");
        // Only reads the port the native terminal already holds, since no socket is created here
        // as in the video manager; setAudioInfo reads the same port again.
        return getLocalPort(terminalId);
    }

    /**
     * 配置音视频流相关信息
     *
     * @param callId    设置客户端ID
     * @param serverIp  服务器IP
     * @param serverPort    服务器端口
     * @param codecType     指定音频编码格式
     * @param isTcpTrans     true tcp、false udp
     * @param isOpenFec     是否开启fec，开启后需要在服务器端同样设置
     * @param isOpenPlc     是否开启plc
     * @param clockRate     设置音频采样率
     * @param duration      单位毫秒，设置音频打包时长(20ms 或 40ms)
     */
    public void setAudioInfo(String callId, String serverIp, int serverPort, String codecType, boolean isTcpTrans,
                             boolean isOpenFec, boolean isOpenPlc, int clockRate, int duration) {

        print("setAudioInfo:callId=" + callId
                + ", serverIp=" + serverIp
                + ", serverPort=" + serverPort
                + ", codecType=" + codecType
                + ", isTcpTrans" + isTcpTrans
                + ", fecFlag=" + isOpenFec
                + ", plcFlag=" + isOpenPlc
                + ", clockRate=" + clockRate
                + ", frameLen=" + duration);

        // Stored before any native call so both pre-info methods see the new transport and callId.
        this.isTcpTrans = isTcpTrans;
        this.callId = callId;
        int localPort = getLocalPort(terminalId);

        int codecId = convertCodecType(codecType);

        // 配置媒体终端信息，主要是服务器端ip和端口
        int errorCode = prepareAudioTrans(terminalId, isTcpTrans ? 1 : 0, localPort, serverIp, serverPort, 2, codecId);

        Log.e(TAG, "prepareAudioTrans errorCode=" + errorCode);

        // 配置音频相关参数，在服务器端同步配置
        setAudioConfig(terminalId, isOpenFec ? 1 : 0, isOpenPlc ? 1 : 0, clockRate, duration);

        // Must be set before the TCP branch below, because sendPreInfoAfterConnect sends nothing
        // while this flag is false.
        isSocketPrepared = true;

        // 发送引流包
        if (isTcpTrans) {
            Log.i("AudioRtpTerminalManager", "sendPreInfo AfterConnect 111 TCP方式需要发引流包");
            sendPreInfoAfterConnect();
        }
    }

    /**
     * Matches names case-insensitively: PCMU gives 0, PCMA (DEFAULT_CODE) or OPUS gives 8, and any
     * other name, null included, falls back to 0.
     */
    private int convertCodecType(String codecType) {
        int codeId;
        if ("PCMU".equalsIgnoreCase(codecType)) {
            codeId = 0;
        } else if (DEFAULT_CODE.equalsIgnoreCase(codecType) || "OPUS".equalsIgnoreCase(codecType)) {
            codeId = 8;
        } else {
            codeId = 0;
        }
        return codeId;
    }

    /**
     * 同步服务器端口进行通信，主要是UDP通信期间，保证服务器能够获取Android的端口信息。
     */
    public void sendPreInfo(int type) {
        print("sendPreInfo:" + type);

        // UDP通信时才需要发送引流包；
        if (!isTcpTrans && !TextUtils.isEmpty(callId) && terminalId != 0 && isSocketPrepared) {
            sendPreInfo(terminalId, callId, type);
        }
    }

    /**
     * 初始化感知之后发送引流包，TCP方式需要发引流包
     */
    public void sendPreInfoAfterConnect() {
        // Unlike sendPreInfo(int), this skips the transport check and always sends flag 1, but
        // still needs a prepared terminal and a non-empty callId.
        if (!TextUtils.isEmpty(callId) && terminalId != 0 && isSocketPrepared) {
            Log.i("AudioRtpTerminalManager", "sendPreInfo AfterConnect 222 TCP方式需要发引流包");
            sendPreInfo(terminalId, callId, 1);
        }
    }

    /**
     * 发送输入媒体流来广播对讲
     *
     * @param data  原始数据
     * @param size  数据长度
     */
    public void sendAudioStream(byte[] data, int size) {
        // Goes straight to native code with no prepared-state check.
        sendAudioStream(terminalId, data, size);
    }

    /**
     * 销毁terminal，若程序未关闭需要重复使用则需要调用此方法，在activity中@onDestroy调用
     */
    public void destroy() {
        print("destroy");
        // Clearing the flag and callId turns both pre-info methods into no-ops afterwards;
        // terminalId is final, so the object keeps the freed id.
        isSocketPrepared = false;
        callId = null;
        freeTerminal(terminalId);
    }

    /**
     * 接收到rtp音频流后回调到java层
     *
     * @param pcmArray  原始数据
     * @param size  数据长度
     */
    @Override
    public void receivedPcmPacket(byte[] pcmArray, int size) {
        // Packets that arrive before a callback is set are dropped.
        if (rtpTerminalCallback != null) {
            rtpTerminalCallback.onReceivedPcmData(pcmArray, size);
        }
    }

    private void print(String str) {
        Log.i(TAG, "sc_rtp_terminal_audio: "+str);
    }

    /**
     * 接收到rtp音频流后的回调，同步到使用的地方进行媒体解码并输出到flacStream
     */
    public interface IAudioRtpTerminalCallback {

        void onReceivedPcmData(byte[] audioArray, int size);
    }
}
