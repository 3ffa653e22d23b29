/*
 * Logging facade that always forwards each message to android.util.Log and, once initLogFile has
 * accepted an existing file, also appends a timestamped line naming the calling class, method and
 * source line. The numeric level filters only the file output, never logcat. All state is static
 * and shared by every caller. Until initLogFile succeeds, writeToLogFile returns at once.
 */
package velvirio.cn.sc_base;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @Description: 日志打印
 */
@Deprecated
public class SCLog {
    /**
     * Set by initLogFile and read on every file write.
     */
    private static String LOG_PATH = "";

    /**
     * Set true only by a successful initLogFile and never reset here.
     */
    private static boolean isLogPathInitOk = false;

    // 1=ERROR, 2=WARN, 3=INFO, 4=DEBUG, 5=VERBOSE
    private static int logLevel = 3;

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is used only while holding its
     * own lock.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Higher values write more levels to the file. The default 3 writes ERROR, WARN and INFO. Any
     * value of 0 or below stops all file output, while logcat still receives every message.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static boolean initLogFile(String logPath, int maxFileSizeMB) {
        File logFile = new File(logPath);
        // The file must already exist as a regular file, since it is not created here; on false
        // the previous path and flag are kept.
        if (!logFile.exists() || !logFile.isFile()) {
            return false;
        }

        isLogPathInitOk = true;

        LOG_PATH = logPath;
        // The limit is computed in int bytes; 5 gives 5 * 1024 * 1024 = 5242880, and a file at or
        // above that size is emptied before logging continues.
        if (logFile.length() >= maxFileSizeMB * 1024 * 1024) {
            SCFileUtils.overlayContentToFile(logFile.getAbsolutePath(), "");
        }

        return true;
    }

    public static void e(String tag, String format, Object... args) {
        // The varargs overloads format with the default locale before logging, so format must
        // match args.
        String msg = String.format(Locale.getDefault(), format, args);
        android.util.Log.e(tag, msg);
        if (logLevel >= 1) {
            writeToLogFile("ERROR", tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        if (logLevel >= 1) {
            writeToLogFile("ERROR", tag, msg);
        }
    }

    public static void w(String tag, String format, Object... args) {
        String msg = String.format(Locale.getDefault(), format, args);
        android.util.Log.w(tag, msg);
        if (logLevel >= 2) {
            writeToLogFile("WARN", tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        if (logLevel >= 2) {
            writeToLogFile("WARN", tag, msg);
        }
    }

    public static void i(String tag, String format, Object... args) {
        String msg = String.format(Locale.getDefault(), format, args);
        android.util.Log.i(tag, msg);
        if (logLevel >= 3) {
            writeToLogFile("INFO", tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        if (logLevel >= 3) {
            writeToLogFile("INFO", tag, msg);
        }
    }

    public static void d(String tag, String format, Object... args) {
        String msg = String.format(Locale.getDefault(), format, args);
        android.util.Log.d(tag, msg);
        if (logLevel >= 4) {
            writeToLogFile("DEBUG", tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        if (logLevel >= 4) {
            writeToLogFile("DEBUG", tag, msg);
        }
    }

    public static void v(String tag, String format, Object... args) {
        String msg = String.format(Locale.getDefault(), format, args);
        android.util.Log.v(tag, msg);
        if (logLevel >= 5) {
            writeToLogFile("VERBOSE", tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        if (logLevel >= 5) {
            writeToLogFile("VERBOSE", tag, msg);
        }
    }

    private static void writeToLogFile(String prefix, String tag, String msg) {
        if (!isLogPathInitOk) {
            return;
        }

        String curTime;
        synchronized (format) {
            curTime = format.format(new Date());
        }
        // The fixed frame index depends on the exact call depth from the public log methods
        // through writeToLogFile, so adding a helper layer between them would change which frame
        // is picked.
        StackTraceElement stackTraceElement = getCallerStackTraceElement();
        String realTag = generateTag(curTime, stackTraceElement, tag);
        // The tag from generateTag ends with a space, so a line reads like "<time>
        // MainActivity.onCreate(Line:42) tag: Main  INFO: started".
        SCFileUtils.appendContentToFile(LOG_PATH, realTag + " " + prefix + ": " + msg + "\n");
    }

    private static StackTraceElement getCallerStackTraceElement() {
        return Thread.currentThread().getStackTrace()[5];
    }

    private static String generateTag(String curTime, StackTraceElement caller, String tag) {
        String callerClazzName = caller.getClassName();
        // Keeps only the text after the last dot, so "a.b.Foo" gives "Foo"; a name without a dot
        // is kept whole because lastIndexOf returns -1.
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        return String.format(Locale.getDefault(), "%s %s.%s(Line:%d) tag: %s ", curTime, callerClazzName, caller.getMethodName(), caller.getLineNumber(), tag);
    }


}
