/*
 * Declares the JNI entry points of an audio terminal; every method except createTerminal takes the
 * long id that createTerminal returns. The constructor instantiates NativeLoad so the library is
 * loaded before a subclass calls createTerminal. receivedPcmPacket is the empty hook that
 * subclasses override to get received packets.
 */
package com.velvirio.sc_rtp_terminal;

/**
 * {@link AudioRtpTerminalManager}
 */
public class AudioRtpTerminalNative implements AudioReceivedPacketCallback {

    protected native long createTerminal(AudioReceivedPacketCallback callback);

    protected native int getLocalPort(long terminalId);

    protected native int prepareAudioTrans(long terminalId, int isTcpTrans, int localPort, String serverIp, int serverPort, int type, int codecId);

    protected native void sendPreInfo(long terminalId, String callid, int flag);

    protected native void setAudioConfig(long terminalId, int fecFlag, int plcFlag, int clockRate, int frameLen);

    protected native void sendAudioStream(long terminalId, byte[] audio, int size);

    protected native void freeTerminal(long terminalId);

    AudioRtpTerminalNative() {
        new NativeLoad();
    }

    @Override
    public void receivedPcmPacket(byte[] data, int size) {
        // Don't modify method name due to native code requires.
        // Do implementation in subclass.
    }
}
