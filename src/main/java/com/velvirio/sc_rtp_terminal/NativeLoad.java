/*
 * Loads the native library in a static initializer, the first time either terminal base
 * constructor instantiates this class.
 */
package com.velvirio.sc_rtp_terminal;

import android.util.Log;

/**
 * 静态load so，保证native代码只被加载一次
 */
public final class NativeLoad {

    static {
        Log.i(NativeLoad.class.getCanonicalName(), "static load");
        System.loadLibrary("rtp_terminal_native-lib");
    }
}
