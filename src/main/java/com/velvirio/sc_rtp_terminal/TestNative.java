/*
 * Declares test JNI methods, plus a jniCallback that logs each delivered buffer and its size.
 */
package com.velvirio.sc_rtp_terminal;

import android.util.Log;

import java.util.Arrays;

public class TestNative {

    public native String stringFromJNI();

    public native void sendBuffer(byte[] data, int size);

    public native void callback(long rtpTerminalPoint);

    public void jniCallback(byte[] data, int size) {
        // Arrays.toString prints the whole array, not only the first size bytes.
        Log.i(TestNative.class.getCanonicalName(), "jniCallback:buf=" + Arrays.toString(data) + ", size=" + size);
    }
}
