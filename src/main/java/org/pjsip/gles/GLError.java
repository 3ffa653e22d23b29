/*
 * Helpers for OpenGL ES error checks and for logging that a single constant can switch on or off.
 */
package org.pjsip.gles;

import android.opengl.GLES20;
import android.util.Log;

public final class GLError {

    /**
     * Throws at the first nonzero code from glGetError, so each call reports at most one error as
     * a RuntimeException.
     */
    public static void checkError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            String msg = op + ": GLError 0x" + Integer.toHexString(error);
            Log.e("checkGLError", msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Fixed at the do-not-print value, so every glLog method returns 0 without logging; setting it
     * to OPENGL_LOG_CONFIG_PRINT (0) sends messages to Log.
     */
    private static final int OPENGL_LOG_CONFIG = -1;

    private static final int OPENGL_LOG_CONFIG_DO_NOT_PRINT = -1;
    private static final int OPENGL_LOG_CONFIG_PRINT = 0;
    private static final int OPENGL_LOG_CONFIG_PRINT_TO_SCLOG = 1;

    /**
     * Each glLog method returns the result of the matching Log call when printing is enabled, and
     * 0 otherwise.
     */
    public static int glLogE(String tag, String message) {
        if (OPENGL_LOG_CONFIG == OPENGL_LOG_CONFIG_PRINT) {
            return Log.e(tag, message);
        }
        return 0;
    }

    public static int glLogW(String tag, String message) {
        if (OPENGL_LOG_CONFIG == OPENGL_LOG_CONFIG_PRINT) {
            return Log.w(tag, message);
        }
        return 0;
    }

    public static int glLogI(String tag, String message) {
        if (OPENGL_LOG_CONFIG == OPENGL_LOG_CONFIG_PRINT) {
            return Log.i(tag, message);
        }
        return 0;
    }

    public static int glLogD(String tag, String message) {
        if (OPENGL_LOG_CONFIG == OPENGL_LOG_CONFIG_PRINT) {
            return Log.d(tag, message);
        }
        return 0;
    }

    public static int glLogV(String tag, String message) {
        if (OPENGL_LOG_CONFIG == OPENGL_LOG_CONFIG_PRINT) {
            return Log.v(tag, message);
        }
        return 0;
    }
}
