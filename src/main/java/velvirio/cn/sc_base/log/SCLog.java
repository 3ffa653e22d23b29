/*
 * Static front end that sends each message to logcat. When the message's level is within the
 * threshold, it also builds a file line with time, caller class, method and line number and hands
 * it to LogProcessClient. The caller's full class name, read from the stack, decides which
 * registered LogConfig receives the line. Config registration, the default config and cleanup
 * calls are forwarded to the LogProcessClient singleton.
 */
package velvirio.cn.sc_base.log;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log manager, standard format.
 *  Log format :            localTime callerSimpleName.callerMethod(Line:callerLineNum) tag: tag  log_level: message
 *   Example:               2017-09-29 18:20:08 MainActivity.loadData(Line:655) tag: Main  INFO: load over.
 */
public class SCLog {

    /**
     * Threshold for file output: ERROR needs 1, WARN 2, INFO 3, DEBUG 4, VERBOSE 5. The default of
     * 3 writes ERROR, WARN and INFO, and 0 or less writes nothing to file. Logcat output is not
     * filtered by it.
     */
    private static int logLevel = 3;

    private static String LOG_PATH = "";
    private static boolean isLogPathInitOk = false;

    /**
     * Shared across threads; SimpleDateFormat is not thread-safe, hence the lock in
     * writeToLogFile.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static void setLogLevel(int level){logLevel = level;}

    public static void initLogConfig(LogConfig logConfig){
        LogProcessClient.getInstance().initLog(logConfig);
    }

    public static void setDefaultLogConfig(LogConfig logConfig){
        LogProcessClient.getInstance().setDefaultLogConfig(logConfig);
    }

    public static void checkAndDeleteOverdueLog(){
        LogProcessClient.getInstance().checkAndDeleteOverdueLog();
    }

    /**
     * Writes msg to file with no level and no tag, regardless of logLevel, and skips logcat.
     */
    public static void toFile(String msg){
        writeToLogFile(null, null, msg);
    }

    //********************************************括号内的datas是替换占位符内容*****************************************
    public static void e(String tag, String msg, Object... datas){
        // msg is the format pattern for datas, so a literal percent sign must be written as %%;
        // the two-argument overloads pass msg unchanged.
        String msgStr = String.format(Locale.getDefault(), msg, datas);
        android.util.Log.e(tag, msgStr);
        if(logLevel >= 1) writeToLogFile("ERROR", tag, msgStr);
    }

    public static void e(String tag, String msg){
        android.util.Log.e(tag, msg);
        if(logLevel >= 1) writeToLogFile("ERROR", tag, msg);
    }

    public static void w(String tag, String msg, Object... datas){
        String msgStr = String.format(Locale.getDefault(), msg, datas);
        android.util.Log.w(tag, msgStr);
        if(logLevel >= 2) writeToLogFile("WARN", tag, msgStr);
    }

    public static void w(String tag, String msg){
        android.util.Log.w(tag, msg);
        if(logLevel >= 2) writeToLogFile("WARN", tag, msg);
    }

    public static void i(String tag, String msg, Object... datas){
        String msgStr = String.format(Locale.getDefault(), msg, datas);
        android.util.Log.i(tag, msgStr);
        if(logLevel >= 3) writeToLogFile("INFO", tag, msgStr);
    }

    public static void i(String tag, String msg){
        android.util.Log.i(tag, msg);
        if(logLevel >= 3) writeToLogFile("INFO", tag, msg);
    }

    public static void d(String tag, String msg, Object... datas){
        String msgStr = String.format(Locale.getDefault(), msg, datas);
        android.util.Log.d(tag, msgStr);
        if(logLevel >= 4) writeToLogFile("DEBUG", tag, msgStr);
    }

    public static void d(String tag, String msg){
        android.util.Log.d(tag, msg);
        if(logLevel >= 4) writeToLogFile("DEBUG", tag, msg);
    }

    public static void v(String tag, String msg, Object... datas){
        String msgStr = String.format(Locale.getDefault(), msg, datas);
        android.util.Log.v(tag, msgStr);
        if(logLevel >= 5) writeToLogFile("VERBOSE", tag, msgStr);
    }

    public static void v(String tag, String msg){
        android.util.Log.v(tag, msg);
        if(logLevel >= 5) writeToLogFile("VERBOSE", tag, msg);
    }


    /**
     * Lines end with \r\n. The routing key is the caller's full class name, while the header shows
     * only its simple name.
     */
    private static void writeToLogFile(String level, String tag, String msg){
        String nowTimeStr;
        synchronized (format) {
            nowTimeStr = format.format(new Date());
        }
        // The fixed stack depth assumes this exact call chain; calling writeToLogFile through
        // another helper shifts which frame is reported.
        StackTraceElement caller = getCallerStackTraceElement();
        String logTag = generateTag(nowTimeStr, caller, tag);
        String logContent = logTag + " "+level+": "+msg + "\r\n";
        LogProcessClient.getInstance().writeToFile(
                caller.getClassName(),
                logContent);
    }

    /**
     * Index 5 skips the frames of getStackTrace, this method, writeToLogFile
     * and the SCLog level method, leaving the code that called SCLog.
     */
    private static StackTraceElement getCallerStackTraceElement() {
        return Thread.currentThread().getStackTrace()[5];
    }

    private static String generateTag(String timeStr, StackTraceElement caller, String tag) {
        String tagFormat = TextUtils.isEmpty(tag) ? "%s %s.%s(Line:%d) message:\n" : "%s %s.%s(Line:%d) tag: %s ";
        String callerClazzName = caller.getClassName();
        // lastIndexOf gives -1 for a class with no package, so adding 1 keeps the whole name.
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        return String.format(Locale.getDefault(), tagFormat,
                timeStr, callerClazzName, caller.getMethodName(), caller.getLineNumber(), tag);
    }
}
