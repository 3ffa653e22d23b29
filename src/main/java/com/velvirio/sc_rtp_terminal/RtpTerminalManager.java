/*
 * Wraps one native video terminal that receives RTP video and can send stream data. The
 * constructor creates it, buildSocketPort opens its local socket, and setVideoInfo binds it to a
 * server with reordering, NACK and FEC settings. startReceivingVideo and stopReceivingVideo
 * control reception. Native code calls the three received-packet hooks, which forward to an
 * IVideoRtpTerminalCallback if one is set. isUdpTrans, captured in setVideoInfo, decides whether
 * setVideoInfo sends the pre-info packet itself (TCP) or leaves it to sendPreInfo (UDP). The
 * expected order is construct, buildSocketPort, setVideoInfo, startReceivingVideo, and destroy
 * last.
 */
package com.velvirio.sc_rtp_terminal;

import android.util.Log;

/**
 * 用于接收音视频码流的terminal与
 * <br/>
 * 初始化设置与rtp、不同编解码器接收音视频码流之间的管理
 */
public class RtpTerminalManager extends RtpTerminalNative {

    /**
     * fec和nack的sdp配置数据，可以使用以下对应的DEFAULT_XXX更改
     */
    // 开启或关闭flur的fec功能
    public static final String SDP_ATTR_FEC_FLAG = "a=fecflag";
    //  flur的fec功能持续启动数
    public static final String SDP_ATTR_FEC_MODE = "a=fecmode";
    // 单组fec的行数
    public static final String SDP_ATTR_FEC_ROW = "a=fecrow";
    // 单组fec的列数
    public static final String SDP_ATTR_FEC_COL = "a=feccol";
    // 累加单组fec的行列倍数
    public static final String SDP_ATTR_FEC_GROUP = "a=fecgroup";
    // 开启或关闭flur的 nack重发功能
    public static final String SDP_ATTR_RESEND_FLAG = "a=resendflag";
    // nack的侦测丢包窗口
    public static final String SDP_ATTR_NACK_WINDOW = "a=nackwindow";
    // 开启或关闭乱序列补到全局队列功能
    public static final String SDP_ATTR_ORDER_LOST = "a=orderlost";
    // 全局队列序列窗口
    public static final String SDP_ATTR_ORDER_WINDOW = "a=orderwindow";
    // 该字段用于判定是否是tcp通信
    public static final String SDP_ATTR_TCP_FLAG = "a=pro:tcp";

    // 默认的fec标志，0-2
    public static final int DEFAULT_FEC_FLAG = 0;
    // 默认的fec模式
    public static final int DEFAULT_FEC_MODE = 0;
    // 默认的fec行
    public static final int DEFAULT_FEC_ROW = 8;
    // 默认的fec列
    public static final int DEFAULT_FEC_COL = 8;
    // 默认的fec组倍数
    public static final int DEFAULT_FEC_GROUP = 8;
    // 默认的nack重传开关
    public static final int DEFAULT_RESEND_FLAG = 0;
    // 默认的nack窗口数
    public static final int DEFAULT_NACK_WINDOW = 1024;
    // 默认的乱序丢包开关
    public static final int DEFAULT_ORDER_LOST = 0;
    // 默认的乱序窗口数
    public static final int DEFAULT_ORDER_WINDOW = 1024;

    // 终端ID
    private final long terminalId;
    // 是否是udp
    private boolean isUdpTrans;
    // 回调接口
    private IVideoRtpTerminalCallback rtpTerminalCallback;
    // 是否配置视频源
    private boolean hasSetVideoInfo = false;

    /**
     * 初始化rtp终端，设置工作类型为视频
     */
    public RtpTerminalManager() {
        // The superclass constructor has already loaded the native library; passing this makes the
        // three received-packet methods below the native callbacks.
        terminalId = createTerminal(this);
    }

    /**
     * 是否已经控制流
     *
     * @return {@link #hasSetVideoInfo}
     */
    public boolean hasSetVideoInfo() {
        // Turns true in setVideoInfo and false again only in destroy.
        return hasSetVideoInfo;
    }

    /**
     * 设置音视频回调
     *
     * @param videoCallback {@link IVideoRtpTerminalCallback}
     */
    public void setRtpTerminalCallback(IVideoRtpTerminalCallback videoCallback) {
        this.rtpTerminalCallback = videoCallback;
    }

    /**
     * 创建RTP端口，并返回
     *
     * @return {@link #buildSocketPort()}
     */
    public int buildSocketPort() {
        // The socket is created first because the returned port is read from it.
        createSocket(terminalId);
        return getLocalSocketPort(terminalId);
    }

    /**
     * 设置视频信息
     *
     * @param callId           callId唯一标识
     * @param serverIp         服务器IP
     * @param serverPort       服务器端口
     * @param isH264Mode       是否h264解码，false为混合解码
     * @param isUdpTrans       是否udp通信
     * @param superPosition    开启或关闭乱序整理功能
     * @param orderWindowSize 乱序整理的窗口
     * @param nackWindowSize  nack的窗口
     * @param fecMode      fec模式，需要配合fecFlag开关使用：0：只能恢复flurFec；1：只能恢复k级fec，不能连续恢复flurFec；2；优先恢复k级fec，支持连续恢复flurFec
     * @param fecFlag      flur的fec功能开关：0：默认初始化模式，不开启fec，即flurFec不会恢复；1：开启单个fec模式，只有最新的一个恢复点可以回复flurFec；2：开启多个fec模式，需要搭配fecMode，开启多个模式
     * @param rowGroup       单组fec的行数
     * @param colGroup       单组fec的列数
     * @param rowColGroup     单组fec的行列是数量倍数，增加或减少fec的核心参数，倍数越大fec的数量也会倍数增长，用于在不同环境情况下调整fec数量
     * @param nackFlag    开启单包重发功能：0：默认初始化模式，不进行重传；1：指定了丢包位置范围可以重传
     * @param errorWindow    当默认最小窗口的极限范围，大于该误差窗口，则开启单独发包重传功能（不管是否指定丢包*位置范围）
     */
    public void setVideoInfo(String callId, String serverIp, int serverPort, boolean isH264Mode, boolean isUdpTrans,
                             boolean superPosition, int orderWindowSize, int nackWindowSize, int fecMode, int fecFlag, int rowGroup,
                             int colGroup, int rowColGroup, int nackFlag, int errorWindow) {

        // Type 2 selects H264 decoding and 1 the mixed mode. tcpFlag is the inverse of isUdpTrans:
        // for example, isUdpTrans true gives tcpFlag 0 and a 1 in the slot after nackWindowSize.
        // Arguments reach the native setVideoInfo strictly by position, so changing the order on
        // either side changes their meaning.
        int type = isH264Mode ? 2 : 1;

        // call控流
        int tcpFlag = isUdpTrans ? 0 : 1;

        // 配置服务器端参数,调用此方法时一并调用
        setVideoInfo(terminalId, serverIp, serverPort, type, tcpFlag, 1, orderWindowSize, nackWindowSize, 1,
                isUdpTrans ? 1 : 0, fecMode, fecFlag, rowGroup, colGroup, rowColGroup, nackFlag, errorWindow);

        // 配置指定的Pack
        setDraPack(terminalId, callId);
        // Applies the same tcpFlag again after the channel id is set, before the pre-info send
        // below.
        setTransmissionType(terminalId, tcpFlag);

        this.isUdpTrans = isUdpTrans;
        // Both fields are set before the TCP pre-info send, so hasSetVideoInfo already reads true
        // while it runs.
        hasSetVideoInfo = true;
        // 发送引流包
        if (!isUdpTrans) {
            Log.i("RtpTerminalManager", "sendPreInfo TCP方式需要发引流包 sendPreInfoAfterConnect");
            // On TCP the pre-info packet goes out here at once; on UDP it is left to sendPreInfo,
            // which does nothing on TCP.
            sendPreInfoAfterConnect();
        }
    }

    public void startReceivingVideo() {
        startReceivingVideo(terminalId);
    }

    public void stopReceivingVideo() {
        stopReceivingVideo(terminalId);
    }

    /**
     * 配置通信类型
     */
    public void setTransmissionType() {
        // Reapplies the stored transport. Before setVideoInfo, isUdpTrans is still false, so this
        // selects TCP (value 1).
        setTransmissionType(terminalId, isUdpTrans ? 0 : 1);
    }

    public void reConnectVideoByCloudEye() {
        Log.i("RtpTerminalManager", "reConnectVideoByCloudEye setTransmissionType 打开云眼 重新连接");
        // Resets the transport as setTransmissionType does, then resends pre-info only for TCP;
        // UDP relies on sendPreInfo.
        setTransmissionType(terminalId, isUdpTrans ? 0 : 1);
        if (!isUdpTrans) {
            Log.i("RtpTerminalManager", "sendPreInfo TCP方式需要发引流包 sendPreInfoAfterConnect");
            sendPreInfoAfterConnect();
        }
    }

    /**
     * 同步服务器端口进行通信，主要是UDP通信期间，保证服务器能够获取Android的端口信息。
     */
    public void sendPreInfo() {
        // Uses isUdpTrans from the last setVideoInfo: it sends only on UDP and only logs on TCP.
        if (isUdpTrans) {
            Log.d("RtpTerminalManager", "sendPreInfo UDP方式 发引流包");
            sendPreInfo(terminalId);
        } else {
            Log.d("RtpTerminalManager", "sendPreInfo TCP方式 不发引流包");
        }
    }

    /**
     * 初始化感知之后发送引流包
     */
    public void sendPreInfoAfterConnect() {
        // Sends whatever the transport is, without checking hasSetVideoInfo.
        sendPreInfo(terminalId);
    }

    /**
     * aacStream+pps+sps+idr等数据帧通过sendVideoStream函数传输给jni层，在jni层会直接调用rtp发送出去
     *
     * @param data
     * @param size data原始数据，size数据大小
     */
    public void sendVideoStream(byte[] data, int size) {
        sendVideoStream(terminalId, data, size);
    }

    /**
     * 输出的视频码流信息
     *
     * @param sendRtt 是否传递码流信息到jni层，true为传递原始码流信息到jni层
     */
    public void updateSendRtt(boolean sendRtt) {
        // The native setter takes an int, so true becomes 1 and false 0.
        setSendRtt(terminalId, sendRtt ? 1 : 0);
    }

    /**
     * 接收到rtp封包后的h264码流信息，放到java层的回调
     *
     * @param data
     * @param size
     */
    @Override
    public void receivedH264Packet(byte[] data, int size) {
        // The base implementation is empty. H264 packets reach the callback with type 0 and
        // timestamp 0.
        super.receivedH264Packet(data, size);
        if (rtpTerminalCallback != null) {
            rtpTerminalCallback.onReceivedCodeData(0, data, size, 0);
        }
    }

    /**
     * 接收到rtp封包后的MP4,H265码流信息，放到java层的回调
     *
     * @param data
     * @param size
     * @param codecType
     * @param frameTime
     */
    @Override
    public void receivedCodecPacket(byte[] data, int size, int codecType, long frameTime) {
        // codecType and frameTime pass through as native code gave them, while the H264 hook fixes
        // both at 0.
        super.receivedCodecPacket(data, size, codecType, frameTime);
        if (rtpTerminalCallback != null) {
            rtpTerminalCallback.onReceivedCodeData(codecType, data, size, frameTime);
        }
    }

    /**
     * 视频上行的丢包率信息
     *
     * @param videoLostRate      总丢包率
     * @param videoFecRecoverRate    fec恢复率
     * @param nackCount     nack总数
     * @param nackLostRate      nack丢包率
     * @param nackResendRate    nack重传率
     * @param fecWindow  fec恢复上行丢包率，控流才能触发自主nack
     */
    @Override
    public void packetLostRate(float videoLostRate, float videoFecRecoverRate, int nackCount, float nackLostRate, float nackResendRate, int fecWindow) {
        // The statistics are forwarded unchanged in the same order, and nothing is stored here.
        super.packetLostRate(videoLostRate, videoFecRecoverRate, nackCount, nackLostRate, nackResendRate, fecWindow);
        if (rtpTerminalCallback != null) {
            rtpTerminalCallback.packetLostRateCallback(videoLostRate, videoFecRecoverRate, nackCount, nackLostRate, nackResendRate, fecWindow);
        }
    }

    /**
     * 销毁terminal，若程序未关闭需要重复使用则需要调用此方法，在activity中@onDestroy调用
     */
    public void destroy() {
        // terminalId is final and set only in the constructor, so after this call the object keeps
        // the freed id; a new terminal needs a new manager.
        hasSetVideoInfo = false;
        freeTerminal(terminalId);
    }

    /**
     * 视频的h264包码流回调接口，传递原始码流数据
     */
    public interface IVideoRtpTerminalCallback {

        /**
         * @param type  解码类型
         * @param data  数据
         * @param size  大小
         * @param NTP   时间戳
         */
        void onReceivedCodeData(int type, byte[] data, int size, long NTP);

        /**
         * Receives the same six loss figures as packetLostRate, in the same order.
         */
        void packetLostRateCallback(float videoLostRate, float videoFecRecoverRate, int nackCount, float nackLostRate, float nackResendRate, int fecWindow);
    }
}
