/*
 * Records byte packets to a file through a producer-consumer queue. writeData copies caller data
 * into an unbounded queue, and the RecorderTask launched by start drains that queue on an
 * AsyncTask thread and appends each packet to the file. The constructor resolves the file under
 * the storage root, then velvirio, then a subfolder ("Byte" by default), then log, and creates it
 * up front. Calls go constructor, start, writeData any number of times, then stop. writeData drops
 * data outside that window.
 */
package cn.jaldevel.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import velvirio.cn.sc_base.log.SCLog;

/**
 * Records raw byte packets to a timestamped file under the app's "velvirio" folder; callers queue
 * data with writeData and a background task appends it.
 */
public class ByteRecorder {

    private static final String TAG = ByteRecorder.class.getCanonicalName();
    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by every recorder, so
     * getAudioLogFile formats under a lock on it. The pattern has minute resolution, so recorders
     * with the same folder, name and suffix created in the same minute resolve to one file.
     */
    private static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault());

    /**
     * Shared with the running RecorderTask. It has no capacity limit, so put in writeData never
     * blocks the caller.
     */
    private LinkedBlockingQueue<byte[]> packetQueue;
    private File outputFile;
    /**
     * Gates writeData and makes start a no-op while set. The task keeps its own flag of the same
     * name, which only stop clears.
     */
    private boolean startRecord = false;

    private RecorderTask task;


    /**
     * Throws IOException when getAudioLogFile returns null, which is how it reports a folder or
     * file that could not be created.
     */
    public ByteRecorder(Context context, String curent_path, String name, String suffix) throws IOException {
        packetQueue = new LinkedBlockingQueue<byte[]>();
        outputFile = getAudioLogFile(context, curent_path, name, suffix);
        SCLog.i(TAG, "context =" + context + ",folder=" + curent_path + ",outputFile=" + outputFile);
        if (outputFile == null) {
            throw new IOException("Cannot create log file for " + name + "." + suffix);
        }
        if (!outputFile.exists()) {
            outputFile.createNewFile();
        }
    }

    public ByteRecorder(Context context, String name, String suffix) throws IOException {
        this(context, "Byte", name, suffix);
    }


    public void start() {
        if (!startRecord) {
            startRecord = true;

            // A previous task may still be finishing after stop. This waits one 20 ms interval,
            // then starts the new task whether or not the old one has ended, ignoring
            // interruption.
            if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }

            // A new task is built on each start because an AsyncTask instance can execute only
            // once. The output file goes in as its single parameter.
            task = new RecorderTask(packetQueue);
            task.execute(outputFile);
        }
    }

    /**
     * The empty packet wakes the background task blocked in take() so it can see the cleared flag
     * and exit; it is queued while this recorder's startRecord is still set, so that flag is
     * cleared after it. Calling stop before start throws, since task is null.
     */
    public void stop() {

        task.startRecord = false;
        writeData(new byte[0],0);
        startRecord = false;
    }


    private File getAudioLogFile(Context context, String folder, String name, String type) {
        synchronized (FORMAT_DATE) {
            String d = FORMAT_DATE.format(new Date());
            File file = new File(new File(bindAppPacketToPath(context, folder), "log"), name + "_" + d + "." + type);
            return createFile(file);
        }
    }

    /**
     * Uses the app-specific external files directory on API 29 and up, and below that the shared
     * external storage root only when it is mounted. Returns null when no root is usable or when
     * the velvirio or tag directory cannot be made; mkdir creates one level, so each step needs
     * the level above.
     */
    private String bindAppPacketToPath(Context context, String tag) {
        File rootPath;
        if (Build.VERSION.SDK_INT >= 29) {
            File dir = context.getExternalFilesDir("");
            rootPath = dir == null ? null : new File(dir.getAbsolutePath());
        } else {
            boolean sdCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            rootPath = sdCard ? Environment.getExternalStorageDirectory() : null;
        }
        if (rootPath == null) {
            return null;
        }
        File appFile = new File(rootPath + File.separator + "velvirio");
        if (!appFile.exists() && !appFile.mkdir()) {
            return null;
        }
        File tagFile = new File(appFile + File.separator + tag);
        if (!tagFile.exists() && !tagFile.mkdir()) {
            return null;
        }
        return tagFile.getAbsolutePath();
    }

    /**
     * Leaves an existing file untouched, otherwise creates parent directories and an empty file,
     * and returns null on any failure.
     */
    private static File createFile(File file) {
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
            return null;
        if (!file.exists()) {
            try {
                if (!file.createNewFile())
                    return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return file;
    }


    /**
     * Copies the first len bytes so the caller may reuse its buffer. len 0 queues an empty packet,
     * the wake-up stop relies on. A len above data.length or below zero throws inside the try, is
     * printed, and that packet is dropped.
     */
    public void writeData(byte[] data, int len) {
        if (startRecord) {
            try {
                byte[] delivery = new byte[len];
                if(len!=0) {
                    System.arraycopy(data, 0, delivery, 0, len);
                    // Logs up to the first 20 bytes of the whole data array, which may reach past
                    // len.
                    Log.e(TAG, "writeData " + get20Byte2Hex(data));
                }
                packetQueue.put(delivery);

            } catch (Exception e) {
                e.printStackTrace();

            }
        }

    }


    /**
     * Each of the first min(20, values.length) bytes goes through StringUtils.byte2Hex and gets a
     * space after it, so the result ends with a space and an empty array gives "".
     */
    public static String get20Byte2Hex(byte[] values) {

        StringBuilder builder = new StringBuilder();

        int maxLi = Math.min(20, values.length);//Only record the first 20 bytes

        for (int i = 0; i < maxLi; i++) {
            builder.append(StringUtils.byte2Hex(values[i])).append(" ");
        }
        return builder.toString();

    }

    private static class RecorderTask extends AsyncTask<File, Integer, File> {

        /**
         * Cleared by ByteRecorder.stop and rechecked only after take returns, which is why stop
         * also queues a packet.
         */
        private boolean startRecord = true;
        /**
         * If the referent has been collected, get returns null and the loop ends.
         */
        private SoftReference<LinkedBlockingQueue<byte[]>> packetQueueRef;

        private RecorderTask(LinkedBlockingQueue<byte[]> queue) {
            packetQueueRef = new SoftReference<LinkedBlockingQueue<byte[]>>(queue);
        }

        @Override
        protected File doInBackground(File... params) {
            if (params == null || params.length == 0) {
                return null;
            }

            File file = params[0];
            SCLog.e(TAG, file.getName() + " start record");

            FileOutputStream fos = null;
            byte[] packet = null;
            try {
                // Append mode, so a file reused by a later start or a same-minute recorder is
                // extended rather than overwritten.
                fos = new FileOutputStream(file, true);
                while (startRecord) {

                    LinkedBlockingQueue<byte[]> queue = packetQueueRef.get();
                    if (queue == null) {
                        break;
                    }

                    try {
                        packet = queue.take();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Empty packets only wake the loop and are never written.
                    if (packet != null && packet.length > 0) {
                        fos.write(packet, 0, packet.length);
                    }
                }

                fos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            SCLog.e(TAG, file.getName() + " stop record");
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            if (!file.exists()) {
                SCLog.e(TAG, file.getName() + " not exists!");
            } else {
                SCLog.e(TAG, file.getName() + " record complete! length:" + file.length());
            }
        }
    }


}
