package com.velvirio.sc_rtp_terminal;

/**
 * {@link RtpTerminalManager}
 * RTP终端管理的native方法
 */
class RtpTerminalNative implements ReceivedPacketCallback {

    // 初始化rtp终端
    protected native long createTerminal(ReceivedPacketCallback callback);
    // 销毁rtp终端
    protected native void freeTerminal(long terminalId);
    // 配置channelId、服务器ip及端口，工作类型
    protected native int setVideoInfo(long terminalId, String serverIp, int serverPort, int onlyVideo, int isTcp, int historyWork, int nackWindow, int repeatFlag,
                                      int globalLost, int globalWindow, int fecSwitch, int fecMode, int sr, int sc, int fecWindow, int resendFlag, int extendFlag);
    /**
     * Binds the channel id to the terminal; setVideoInfo passes callId here.
     */
    protected native int setDraPack(long terminalId, String channelId);
    // 配置通信类型，即TCP、UDP
    protected native int setTransmissionType(long terminalId, int tvalue);
    // 配置同步服务器端口
    protected native int sendPreInfo(long terminalId);
    /**
     * Must run before getLocalSocketPort, which reads this socket's port.
     */
    protected native int createSocket(long terminalId);

    protected native int getLocalSocketPort(long terminalId);
    // 更新视频源，一般用于重连
    public native void updateVideoSource(long terminalId);
    // 开始接收音视频数据
    public native void startReceivingVideo(long terminalId);
    // 停止接收音视频数据
    public native void stopReceivingVideo(long terminalId);
    // 发送视频流
    public native void sendVideoStream(long terminalId, byte[] data, int size);
    // 是否将udp中的首次侦测包进行转发，true为将转发回调到java层，统计上行回调
    public native void setSendRtt(long terminalId, int rtt);
    /**
     * Both getters read values back from the given native terminal.
     */
    public native int getReceivedVideoPayload(long terminalId);
    public native int getReceivedVideoCodecRate(long terminalId);

    RtpTerminalNative() {
        // Creating a NativeLoad runs its static initializer, so the library is loaded before any
        // native call.
        new NativeLoad();
    }

    /**
     * These empty bodies exist only so native code has methods to call; subclasses override them
     * to forward the data.
     */
    @Override
    public void receivedH264Packet(byte[] data, int size) {
        // Don't modify method name due to native code requires.
        // Do implementation in subclass.
    }

    @Override
    public void receivedCodecPacket(byte[] data, int size, int codecType, long frameTime) {
        // Don't modify method name due to native code requires.
        // Do implementation in subclass.
    }

    @Override
    public void packetLostRate(float videoLostRate, float videoFecRecoverRate, int nackCount, float nackLostRate, float nackResendRate, int fecWindow) {
        // Don't modify method name due to native code requires.
        // Do implementation in subclass.
    }
}
