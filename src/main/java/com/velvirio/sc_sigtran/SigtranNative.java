/*
 * Declares the native connection and signalling calls: UDP, TCP, reconnect, connect, send as JSON
 * text or bytes, and release. These JNI methods work only after their native library has been
 * loaded.
 */
package com.velvirio.sc_sigtran;

public class SigtranNative {
    public native int createByUDP(String sip, int port);
    public native int createByTCP(String sip, int port);
    public native int reConnect(String sip, int port);
    public native int connect(String sip, int port);
    public native void sendSign(String json);
    public native void sendSignByByte(byte[] bytes);
    public native int release();
}
