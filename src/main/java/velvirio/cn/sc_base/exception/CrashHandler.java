/*
 * Installed as the process-wide uncaught exception handler, it logs each crash and appends it to a
 * daily file, then passes the exception to the handler that was installed before it. init must be
 * called with a context before crashes can be captured; the singleton keeps the application
 * context and package name for later reports.
 */
package velvirio.cn.sc_base.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import velvirio.cn.sc_base.SCFileUtils;
import velvirio.cn.sc_base.log.SCLog;

/**
 * @Description: 未捕获异常处理, 把崩溃信息同步写入 velvirio/包名/crash 目录后交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private static final CrashHandler instance = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;
    private String mPackageName;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context, String packageName) {
        mContext = context.getApplicationContext();
        mPackageName = packageName;
        // Skipping when already installed keeps mDefaultHandler from pointing at this instance,
        // which would make uncaughtException call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while saving is swallowed, so the previous handler still runs and the
        // process ends as usual.
        try {
            saveCrashInfo(thread, ex);
        } catch (Exception e) {
            // 写文件失败不影响系统处理
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append(time).append(" thread: ").append(thread.getName()).append("\n");
        try {
            // A failed package lookup only leaves out the version line.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mPackageName, 0);
            sb.append("version: ").append(info.versionName).append("(").append(info.versionCode).append(")\n");
        } catch (Exception e) {
            // 包名无效时不写版本
        }
        sb.append("device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append(" sdk ").append(Build.VERSION.SDK_INT).append("\n");
        sb.append(writer.toString()).append("\n");
        SCLog.e(TAG, sb.toString());

        // Falls back to internal storage when external storage is unavailable.
        File root = mContext.getExternalFilesDir("");
        if (root == null) {
            root = mContext.getFilesDir();
        }
        File dir = new File(root, "velvirio" + File.separator + mPackageName + File.separator + "crash");
        // One file per day, named crash_ plus the date, is appended to, so several crashes on the
        // same day share one file.
        if (dir.exists() || dir.mkdirs()) {
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            SCFileUtils.appendContentToFile(new File(dir, "crash_" + day + ".log").getAbsolutePath(), sb.toString());
        }
    }
}
