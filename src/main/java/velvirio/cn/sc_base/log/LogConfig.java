/*
 * Holds the settings for one log destination and turns them into a concrete file. getLogDirFile
 * resolves and creates the directory, and getLogFile picks the file to write. In daily mode,
 * getLogFile rolls to a numbered file within the same day when the current one is full. Instances
 * are made only through Builder, whose build step fills defaults and creates the date format only
 * for daily configs. LogProcessClient reads these settings to route messages by package name and
 * to prune or reset old files.
 */
package velvirio.cn.sc_base.log;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Summary of the log config
 */
public class LogConfig {

    /**
     * Used only on Android Q and later, where the log directory sits under the app's external
     * files directory.
     */
    private Context context;
    /**
     * Matched as a prefix against the caller's class name; an empty string matches every class.
     */
    private String  packageName;
    private String  directory;
    private String  fileNamePrefix;
    private String  fileNameSuffix;
    /**
     * Set only when daily is true and null otherwise; readers touch it only on the daily path.
     */
    private SimpleDateFormat dateFormat;

    private boolean daily;
    /**
     * Size cap in megabytes. In daily mode it triggers rolling to a numbered file; otherwise
     * LogProcessClient resets the single file once it reaches the cap.
     */
    private long    maxSizeMeg;
    /**
     * In daily mode, files whose name date is more than this many days before today are deleted.
     */
    private int     retentionPeriodDay;   // day

    /**
     * Private so that instances come only from Builder.build.
     */
    private LogConfig(){}

    public String getPackageName() {
        return packageName;
    }

    public Context getContext(){
        return context;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileNamePrefix() {
        return fileNamePrefix;
    }

    public String getFileNameSuffix() {
        return fileNameSuffix;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public boolean isDaily() {
        return daily;
    }

    public long getMaxSizeMeg() {
        return maxSizeMeg;
    }

    public int getRetentionPeriodDay() {
        return retentionPeriodDay;
    }

    /**
     * Returns the log directory under the storage root, creating missing parents, or null if it
     * neither exists nor can be created. Before Q the root is the shared external storage; from Q
     * it is the app's external files directory taken from the context.
     */
    public File getLogDirFile(){
        File sdDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sdDir = context.getExternalFilesDir("");
        } else {
            sdDir = Environment.getExternalStorageDirectory();//获取sd卡目录
        }
        File logDir = new File(sdDir.getAbsolutePath() + File.separator + directory);
        Log.d("SipManager", "logDir = "+logDir.getAbsolutePath() );
        if(logDir.exists() || logDir.mkdirs()){
            return logDir;
        }
        return null;
    }

    /**
     * Chooses the file the next message goes to, creating it if absent, and returns null if
     * creation fails. In daily mode, names run prefix_date.suffix, then prefix_date_1.suffix,
     * prefix_date_2.suffix and so on. The loop stops at the first name that does not exist or is
     * under the cap. Example: with a 4 MB cap (4194304 bytes), if info_<today>.log is 5 MB and
     * info_<today>_1.log is 1 MB, the second is returned.
     */
    public File getLogFile(){
        File file = null;
        try {
            // maxSizeMeg is a long, so the byte count is computed in long arithmetic.
            long maxSizeByte = maxSizeMeg * 1024 * 1024;
            File logDir = getLogDirFile();
            if(daily){
                String fileName;
                int i = 0;
                String todayDateStr = dateFormat.format(new Date());
                do{
                    if(i == 0){
                        fileName = fileNamePrefix + "_" + todayDateStr + "." + fileNameSuffix;
                    }else{
                        fileName = fileNamePrefix + "_" + todayDateStr + "_"+i+"."+ fileNameSuffix;
                    }
                    file = new File(logDir, fileName);
                    // A directory or other non-file under a candidate name ends the search with an
                    // exception, which the outer catch absorbs.
                    if(file.exists() && !file.isFile()){
                        throw new RuntimeException("Log file [" + file.getAbsolutePath() + "] is not file!");
                    } else {
                        i++;
                    }
                }while (file.exists() && file.length()>=maxSizeByte);

            }else{
                // Non-daily configs use one fixed name with no rolling; size is handled by
                // LogProcessClient's cleanup task.
                String fileName = fileNamePrefix + "." + fileNameSuffix;
                file = new File(logDir, fileName);
            }

            // Only a missing file is created here; an existing one is returned as it is.
            if(!file.exists()){
                boolean fileCreated;
                try {
                    fileCreated = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return fileCreated ? file : null;
            }
        } catch (Exception e) {
            //don't do any
        }
        // Reached for existing files and after a swallowed exception, in which case the last
        // candidate assigned so far is returned.
        return file;
    }

    @Override
    public String toString() {
        return "LogConfig{"+
                "context='"+context+"'"+
                "packageName='" + packageName + '\'' +
                ", directory='" + directory + '\'' +
                ", fileNamePrefix='" + fileNamePrefix + '\'' +
                ", fileNameSuffix='" + fileNameSuffix + '\'' +
                ", dateFormat=" + dateFormat +
                ", daily=" + daily +
                ", maxSizeMeg=" + maxSizeMeg +
                ", retentionPeriodDay=" + retentionPeriodDay +
                '}';
    }

    /**
     * Builder of
     * @see LogConfig
     */
    public static class Builder{
        /**
         * Defaults used when a setter is not called: empty package name, prefix info, suffix log,
         * a day-level date pattern, a 4 MB cap, 15-day retention and daily mode off.
         */
        private String packageName = "";
        private String directory;
        private String fileNamePrefix = "info";
        private String fileNameSuffix = "log";
        private String dateFormat = "yyyy-MM-dd";

        private Context context;
        private boolean daily = false;
        private long    maxSizeMeg = 4;        // MB
        private int     retentionPeriodDay = 15; // 15 day


        /**
         * Copies the builder's values into a new LogConfig and turns an empty or null package name
         * into "". Prefix and suffix are copied only when non-empty.
         */
        public LogConfig build(){
            LogConfig logConfig = new LogConfig();
            logConfig.context = context;
            if(!TextUtils.isEmpty(packageName)){
                logConfig.packageName = packageName;
            } else {
                logConfig.packageName = "";
            }
            // Used when no directory is given: "velvirio/log" under the storage root.
            String defaultDirectory = "velvirio"+File.separator+"log";
            logConfig.directory = TextUtils.isEmpty(directory) ? defaultDirectory : directory;
            if(!TextUtils.isEmpty(fileNamePrefix)){
                logConfig.fileNamePrefix = fileNamePrefix;
            }
            if(!TextUtils.isEmpty(fileNameSuffix)){
                logConfig.fileNameSuffix = fileNameSuffix;
            }

            logConfig.daily = daily;
            logConfig.maxSizeMeg = maxSizeMeg;
            logConfig.retentionPeriodDay = retentionPeriodDay;

            // LogProcessClient assumes the formatted date has as many characters as this pattern,
            // as with yyyy-MM-dd (10 and 10), because it cuts dates out of file names by pattern
            // length.
            if(daily){
                logConfig.dateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            }

            Log.e(LogProcessClient.class.getCanonicalName(), logConfig.toString());
            return logConfig;
        }
        
        public Context getContext(){
            return context;
        }

        public Builder setContext(Context context){
            this.context = context;
            return this;
        }
        public String getPackageName() {
            return packageName;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public String getDirectory() {
            return directory;
        }

        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public String getFileNamePrefix() {
            return fileNamePrefix;
        }

        public Builder setFileNamePrefix(String fileNamePrefix) {
            this.fileNamePrefix = fileNamePrefix;
            return this;
        }

        public String getFileNameSuffix() {
            return fileNameSuffix;
        }

        public Builder setFileNameSuffix(String fileNameSuffix) {
            this.fileNameSuffix = fileNameSuffix;
            return this;
        }

        public String getDateFormat() {
            return dateFormat;
        }

        public Builder setDateFormat(String dateFormat) {
            this.dateFormat = dateFormat;
            return this;
        }

        public boolean isDaily() {
            return daily;
        }

        public Builder setDaily(boolean daily) {
            this.daily = daily;
            return this;
        }

        public long getMaxSizeMeg() {
            return maxSizeMeg;
        }

        /**
         * Rejects zero and negative caps; with a cap of 0, every existing daily file would count
         * as full.
         */
        public Builder setMaxSizeMeg(long maxSizeMeg) {
            if(maxSizeMeg <= 0){
                throw new RuntimeException("Max size of log config must > 0");
            }
            this.maxSizeMeg = maxSizeMeg;
            return this;
        }

        public int getRetentionPeriodDay() {
            return retentionPeriodDay;
        }

        public Builder setRetentionPeriodDay(int retentionPeriodDay){
            if(maxSizeMeg < 1){
                throw new RuntimeException("Retention period of log config must > 1");
            }
            this.retentionPeriodDay = retentionPeriodDay;
            return this;
        }
    }
}
