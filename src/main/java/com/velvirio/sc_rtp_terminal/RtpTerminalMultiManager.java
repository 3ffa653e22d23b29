/*
 * A variant of the video terminal wrapper that tags every callback with the socketNum given at
 * construction, so one shared IVideoRtpTerminalCallback can tell several instances apart. The flow
 * matches RtpTerminalManager: construct, buildSocketPort, setVideoInfo, then receive. Here,
 * though, setVideoInfo sends the pre-info packet for both UDP and TCP, and sendPreInfo sends
 * whatever the transport. socketNum is only a label and never reaches native code.
 */
package com.velvirio.sc_rtp_terminal;

import android.util.Log;

public class RtpTerminalMultiManager extends RtpTerminalNative {
    private static final String TAG = "RtpTerminalMultiManagerxxx";
    public static final String SDP_ATTR_FEC_FLAG = "a=fecflag";
    public static final String SDP_ATTR_FEC_MODE = "a=fecmode";
    public static final String SDP_ATTR_FEC_ROW = "a=fecrow";
    public static final String SDP_ATTR_FEC_COL = "a=feccol";
    public static final String SDP_ATTR_FEC_GROUP = "a=fecgroup";
    public static final String SDP_ATTR_RESEND_FLAG = "a=resendflag";
    public static final String SDP_ATTR_NACK_WINDOW = "a=nackwindow";
    public static final String SDP_ATTR_ORDER_LOST = "a=orderlost";
    public static final String SDP_ATTR_ORDER_WINDOW = "a=orderwindow";
    public static final String SDP_ATTR_TCP_FLAG = "a=pro:tcp";
    public static final int DEFAULT_FEC_FLAG = 0;
    public static final int DEFAULT_FEC_MODE = 0;
    public static final int DEFAULT_FEC_ROW = 8;
    public static final int DEFAULT_FEC_COL = 8;
    public static final int DEFAULT_FEC_GROUP = 8;
    public static final int DEFAULT_RESEND_FLAG = 0;
    public static final int DEFAULT_NACK_WINDOW = 1024;
    public static final int DEFAULT_ORDER_LOST = 0;
    public static final int DEFAULT_ORDER_WINDOW = 1024;
    /**
     * A caller-chosen label, echoed as the first argument of every callback.
     */
    private int socketNum;
    private long terminalId;
    private boolean isUdpTrans;
    private IVideoRtpTerminalCallback rtpTerminalCallback;
    private boolean hasSetVideoInfo = false;

    public RtpTerminalMultiManager(int socketNum) {
        this.socketNum = socketNum;
        // The superclass constructor loads the library first, and this object becomes the native
        // packet receiver.
        terminalId = createTerminal(this);
        Log.i(TAG,"createTerminal terminalId="+terminalId+",socketNum="+socketNum);
    }

    public boolean hasSetVideoInfo() {
        return hasSetVideoInfo;
    }

    public void setRtpTerminalCallback(IVideoRtpTerminalCallback videoCallback) {
        this.rtpTerminalCallback = videoCallback;
    }

    public int buildSocketPort() {
        // The socket is created before its port is read, and the port is logged with the terminal
        // id so ports can be matched to instances.
        createSocket(terminalId);
        int port1 = getLocalSocketPort(terminalId);
        Log.d(TAG, "buildSocketPort terminalId="+terminalId+",port1="+port1);
        return port1;
    }

    public void setVideoInfo(String callId, String serverIp, int serverPort, boolean isH264Mode, boolean isUdpTrans, boolean superPosition, int orderWindowSize, int nackWindowSize, int fecMode, int fecFlag, int rowGroup, int colGroup, int rowColGroup, int nackFlag, int errorWindow) {
        Log.i(TAG, "setVideoInfo callId="+callId + ",+isUdpTrans="+isUdpTrans+",serverIp="+serverIp + ":"+serverPort);
        int type = isH264Mode ? 2 : 1;
        int tcpFlag = isUdpTrans ? 0 : 1;
        // Uses the same positional mapping onto the native setVideoInfo as RtpTerminalManager:
        // type 2 for H264 mode, tcpFlag 1 for TCP, and 1 or 0 in the UDP slot.
        setVideoInfo(this.terminalId, serverIp, serverPort, type, tcpFlag, 1, orderWindowSize, nackWindowSize, 1, isUdpTrans ? 1 : 0, fecMode, fecFlag, rowGroup, colGroup, rowColGroup, nackFlag, errorWindow);
        setDraPack(this.terminalId, callId);
        setTransmissionType(this.terminalId, tcpFlag);
        this.isUdpTrans = isUdpTrans;
        // Unlike RtpTerminalManager, the pre-info send that follows runs for UDP and TCP alike.
        this.hasSetVideoInfo = true;
        //发送引流包
        sendPreInfoAfterConnect();
    }

    public void startReceivingVideo() {
        startReceivingVideo(this.terminalId);
    }

    public void stopReceivingVideo() {
        stopReceivingVideo(this.terminalId);
    }

    public void setTransmissionType() {
        // Before setVideoInfo, isUdpTrans is false, so this selects TCP (1).
        setTransmissionType(this.terminalId, this.isUdpTrans ? 0 : 1);
    }

    public void reConnectVideoByCloudEye() {
        Log.i(TAG, "reConnectVideoByCloudEye setTransmissionType 打开云眼 重新连接");
        setTransmissionType(this.terminalId, this.isUdpTrans ? 0 : 1);
        // Only TCP resends pre-info after the transport reset; UDP callers use sendPreInfo.
        if (!isUdpTrans) {
            Log.i(TAG, "sendPreInfo TCP方式需要发引流包 sendPreInfoAfterConnect");
            sendPreInfoAfterConnect();
        }
    }

    public void sendPreInfo() {
        Log.d(TAG, "sendPreInfo 发引流包");
        // There is no transport check here, so TCP callers send as well.
        sendPreInfo(this.terminalId);
    }

    public void sendPreInfoAfterConnect() {
        sendPreInfo(this.terminalId);
    }

    public void sendVideoStream(byte[] data, int size) {
        sendVideoStream(this.terminalId, data, size);
    }

    public void updateSendRtt(boolean sendRtt) {
        setSendRtt(this.terminalId, sendRtt ? 1 : 0);
    }

    public void receivedH264Packet(byte[] data, int size) {
        super.receivedH264Packet(data, size);
        if (rtpTerminalCallback != null) {
            // H264 packets carry type 0 and time 0, plus this instance's socketNum.
            rtpTerminalCallback.onReceivedCodeData(socketNum,0, data, size, 0);
        }
    }

    public void receivedCodecPacket(byte[] data, int size, int codecType, long frameTime) {
        super.receivedCodecPacket(data, size, codecType, frameTime);
        if (rtpTerminalCallback != null) {
            // codecType and frameTime pass through unchanged.
            rtpTerminalCallback.onReceivedCodeData(socketNum,codecType, data, size, frameTime);
        }
    }

    public void packetLostRate(float videoLostRate, float videoFecRecoverRate, int nackCount, float nackLostRate, float nackResendRate, int fecWindow) {
        super.packetLostRate(videoLostRate, videoFecRecoverRate, nackCount, nackLostRate, nackResendRate, fecWindow);
        if (rtpTerminalCallback != null) {
            rtpTerminalCallback.packetLostRateCallback(socketNum,videoLostRate, videoFecRecoverRate, nackCount, nackLostRate, nackResendRate, fecWindow);
        }
    }

    public void destroy() {
        hasSetVideoInfo = false;
        // terminalId is never reset, so the object keeps the freed id.
        freeTerminal(terminalId);
    }

    public interface IVideoRtpTerminalCallback {
        /**
         * socketNum comes first so that a shared callback can route data by instance.
         */
        void onReceivedCodeData(int socketNum,int type, byte[] data, int size, long NTP);

        void packetLostRateCallback(int socketNum, float videoLostRate, float videoFecRecoverRate, int nackCount, float nackLostRate, float nackResendRate, int fecWindow);
    }
}
