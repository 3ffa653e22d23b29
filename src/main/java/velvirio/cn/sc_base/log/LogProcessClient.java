/*
 * Process-wide singleton that routes log lines to files and prunes old ones. Configs registered
 * through initLog are kept sorted by package name in descending order. Each write runs as an
 * AsyncTask job that picks the first config whose package name prefixes the caller's class name,
 * falling back to a default config. Cleanup jobs are queued per config on registration or on
 * demand; they delete expired daily files or reset a full single file.
 */
package velvirio.cn.sc_base.log;

import android.os.AsyncTask;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import velvirio.cn.sc_base.SCFileUtils;

/**
 * Client to help deal with log
 */
public class LogProcessClient {

    /**
     * Guarded by its own monitor in every method that reads or changes it.
     */
    private final List<LogConfig> configList = new ArrayList<>();

    private LogConfig defaultLogConfig;

    private LogProcessClient(){

    }

    /**
     * The holder class is initialised on first call, so the instance is created lazily and once,
     * by JVM class initialisation.
     */
    public static LogProcessClient getInstance(){
        return LogClientHelper.instance;
    }

    /**
     * Sorting after each add keeps longer package names ahead of their own prefixes, e.g. com.a.b
     * before com.a, so the more specific config wins in WriteFileTask. There is no duplicate
     * check.
     */
    public void initLog(LogConfig logConfig) {
        synchronized (configList) {
            configList.add(logConfig);
            Collections.sort(configList, new ConfigComparator());

            // Cleans up the new config's directory right away on a background thread.
            AsyncTask.execute(new DeleteOverdueLogTask(logConfig));
        }
    }

    /**
     * When none was set, builds one from Builder defaults: no context, empty package name, daily
     * off.
     */
    public synchronized LogConfig getDefaultConfig(){
        if(defaultLogConfig == null){
            defaultLogConfig = new LogConfig.Builder().build();
        }
        return defaultLogConfig;
    }

    public LogProcessClient setDefaultLogConfig(LogConfig defaultLogConfig){
        this.defaultLogConfig = defaultLogConfig;
        return this;
    }


    public void checkAndDeleteOverdueLog() {
        synchronized (configList) {
            for(LogConfig logConfig : configList){
                AsyncTask.execute(new DeleteOverdueLogTask(logConfig));
            }
        }
    }

    /**
     * AsyncTask.execute runs jobs one at a time on the serial executor, so lines reach their files
     * in call order.
     */
    public void writeToFile(String className, String msg){
        AsyncTask.execute(new WriteFileTask(className, msg));
    }

    /**
     * Delete overdue log task
     */
    private class DeleteOverdueLogTask implements Runnable {

        private LogConfig logConfig;

        public DeleteOverdueLogTask(LogConfig logConfig) {
            this.logConfig = logConfig;
        }

        @Override
        public void run() {
            try {
            if (logConfig.isDaily()) {
                File[] logFiles = logConfig.getLogDirFile().listFiles();
                int prefixLen = logConfig.getFileNamePrefix().length();
                int dateLen = logConfig.getDateFormat().toPattern().length();
                SimpleDateFormat dateFormat = logConfig.getDateFormat();
                long todayMs;
                try {
                    // Formatting and then parsing today drops the time of day, so the day
                    // difference below is counted from midnight.
                    todayMs = dateFormat.parse(dateFormat.format(new Date())).getTime();
                } catch (ParseException pe) {
                    todayMs = System.currentTimeMillis();
                }
                if (logFiles != null && logFiles.length > 0) {
                    for (File logFile : logFiles) {
                        String fileName = logFile.getName();
                        if (fileName.startsWith(logConfig.getFileNamePrefix())) {    // prefix_date
                            // Takes the date right after prefix and underscore, as many characters
                            // as the pattern has: with prefix info and yyyy-MM-dd,
                            // info_<date>_1.log yields characters 5 to 14.
                            String dateStr = fileName.substring(prefixLen + 1, prefixLen + 1 + dateLen);
                            try {
                                long logDateMs = logConfig.getDateFormat().parse(dateStr).getTime();
                                // Integer division by one day in milliseconds. With retention 15,
                                // a file 16 days old is deleted and one 15 days old is kept.
                                long passDay = (todayMs - logDateMs) / (1000 * 60 * 60 * 24);
                                if (passDay > logConfig.getRetentionPeriodDay()) {
                                    logFile.delete();
                                }
                            } catch (ParseException pe) {
                                pe.printStackTrace();
                            }
                        }
                    }
                }
            } else {// stamp by size
                // Non-daily mode has a single file, so at the cap it is handed to
                // SCFileUtils.overlayContentToFile with an empty string instead of being rolled.
                File logFile = logConfig.getLogFile();
                if (logFile != null && logFile.length() >= logConfig.getMaxSizeMeg() * 1024 * 1024)
                    SCFileUtils.overlayContentToFile(logFile.getAbsolutePath(), "");
            }
                logConfig = null;
            }catch (Exception e){

            }
        }
    }

    private class WriteFileTask implements Runnable{

        private String className;
        private String msg;

        public WriteFileTask(String className, String msg){
            this.className = className;
            this.msg = msg;
        }

        @Override
        public void run() {
            // Holding the lock for the whole write keeps appends from concurrent jobs and config
            // registration apart.
            synchronized (configList){
                for(LogConfig logConfig : configList){
                    // An empty package name matches every class, and the descending sort puts it
                    // after all others.
                    if(className.startsWith(logConfig.getPackageName())){
                        File file = logConfig.getLogFile();
                        if(file != null){
                            SCFileUtils.appendContentToFile(file.getAbsolutePath(), msg);
                        }
                        // Returns after the first match even when no file was obtained, so the
                        // default config is not tried in that case.
                        return;
                    }
                }
                File file = getDefaultConfig().getLogFile();
                if(file != null){
                    SCFileUtils.appendContentToFile(file.getAbsolutePath(), msg);
                }
            }
        }
    }

    private static class LogClientHelper{
        private final static LogProcessClient instance = new LogProcessClient();
    }

    private class ConfigComparator implements Comparator<LogConfig> {

        @Override
        public int compare(LogConfig o1, LogConfig o2) {
            // Reversed arguments give descending order.
            return o2.getPackageName().compareTo(o1.getPackageName());
        }
    }
}
