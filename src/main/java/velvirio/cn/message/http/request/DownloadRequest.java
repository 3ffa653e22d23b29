/*
 * Holds one download's URL and target item, and turns an HTTP response body into a local file
 * while reporting progress, completion or errors to optional callbacks. processDownload copies the
 * body stream into item.localFile, creating the file through MediaFileUtils when none is set.
 * processError reads an error body as UTF-8 text and passes it to the error callback. Progress
 * events go through fireProgress, which throttles them and posts them to the main thread. Finish
 * and error callbacks run on whichever thread called the process method. cancel only sets a flag,
 * which the copy loop checks between chunks.
 */
package velvirio.cn.message.http.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import velvirio.cn.message.exception.MessageFileError;
import velvirio.cn.message.model.DownloadItem;
import velvirio.cn.message.utils.MediaFileUtils;

public class DownloadRequest {
    private final static String TAG = DownloadRequest.class.getCanonicalName();
    protected String url;
    protected DownloadItem item;
    private Listener listener;
    private ErrorListener errorListener;
    private ProgressLinstener progressLinstener;
    /**
     * Default of 20 seconds; nothing in this class reads it, it is only exposed through
     * getTimeoutMs.
     */
    private int timeoutMs = 20000;
    public Context context;
    /**
     * Time in milliseconds of the last posted progress event, compared by fireProgress to throttle
     * posts.
     */
    private volatile long progressTime = 0;
    /**
     * Set by cancel and checked in the copy loop and again before onFinished.
     */
    private boolean canceled = false;
    protected String uuid;


    public interface ErrorListener {
        void onError(DownloadItem item, MessageFileError error);
    }

    public interface Listener {
        void onFinished(DownloadItem item);
    }

    public interface ProgressLinstener {
        void progress(DownloadItem item, long progress, long totalLength);
    }

    /**
     * uuid and all three listeners may be null; each callback is null-checked before use.
     */
    public DownloadRequest(String uuid, String url, DownloadItem item, Listener listener, ProgressLinstener progressLinstener, ErrorListener errorListener) {
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("url can't be empty");
        if (item == null)
            throw new NullPointerException("item can't be null");
        this.uuid = uuid;
        this.url = url;
        this.item = item;
        this.listener = listener;
        this.progressLinstener = progressLinstener;
        this.errorListener = errorListener;
    }


    public String getUUID() {
        return uuid;
    }

    public String getUrl() {
        return url;
    }

    public DownloadItem getItem() {
        return item;
    }

    public Listener getListener() {
        return listener;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }


    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * contentType is not read; length is only the total passed to progress events. If each read
     * fills the 40 KB buffer, a length of 100000 yields progress 0, 40960, 81920 and 100000.
     */
    public void processDownload(String contentType, int length, String fileName, InputStream inputStream) {
        byte[] buf = new byte[1024 * 40];
        FileOutputStream fos = null;
        try {
            // The file is created only when absent, so a request with localFile already set writes
            // into that file, truncating it.
            if (item.localFile == null) {
                item.localFile = MediaFileUtils.createMediaFile(context, item.type, item.serverPath);
            }
            fos = new FileOutputStream(item.localFile);

            int readTotal = 0;
            int readed = 0;
            // A progress of 0 always passes the throttle, so listeners get a starting event.
            fireProgress(0, length);
            while ((readed = inputStream.read(buf)) > 0) {
                // The check follows the read, so the chunk just read is dropped and the partial
                // file stays on disk.
                if (isCanceled())
                    break;
                fos.write(buf, 0, readed);
                readTotal += readed;
                fireProgress(readTotal, length);
            }
            fos.flush();
            // fileName is set even after a cancel, but onFinished is skipped then.
            item.fileName = fileName;
            if (listener != null && !isCanceled()) {
                listener.onFinished(item);
            }
        } catch (Exception e) {
            // Any exception, including one from createMediaFile or from onFinished itself, is
            // reported with code 200.
            if (errorListener != null) {
                errorListener.onError(item, new MessageFileError(200, e.getMessage(), e));
            } else {
                Log.e(TAG, e.getMessage());
            }
        } finally {
            // Only the file stream is closed here; inputStream is left to the caller.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * The whole body is read as UTF-8; length only presizes the StringBuilder, and a negative
     * value makes that constructor throw into the catch below.
     */
    public void processError(String contentType, int length, int code, InputStream inputStream) {
        char[] buf = new char[4096];
        InputStreamReader reader = null;
        try {
            StringBuilder sb = new StringBuilder(length);
            reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            int count;
            while ((count = reader.read(buf)) > 0) {
                sb.append(buf, 0, count);
            }
            if (errorListener != null) {
                errorListener.onError(item, new MessageFileError(code, sb.toString()));
            }
        } catch (Exception e) {
            if (errorListener != null) {
                errorListener.onError(item, new MessageFileError(code, e.getMessage(), e));
            } else {
                Log.e(TAG, e.getMessage());
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Captures the values at post time so the main thread sees this snapshot even if later chunks
     * arrive first.
     */
    private class ProgressRunnable implements Runnable {
        private long progress;
        private long totalLength;

        public ProgressRunnable(long progress, long totalLength) {
            this.progress = progress;
            this.totalLength = totalLength;
        }

        @Override
        public void run() {
            if (progressLinstener != null) {
                progressLinstener.progress(item, progress, totalLength);
            }
        }
    }

    /**
     * Posts when at least 64 ms have passed since the last post, or for the first (0) and last
     * (progress equals total) values. Example: posts at 0 ms and 30 ms, the second at 40960 of
     * 100000, send only the first; a call at 70 ms posts again.
     */
    public void fireProgress(long progress, long totalLength) {
        long currentTime = System.currentTimeMillis();
        boolean firable = (currentTime - progressTime >= 64);
        if (!firable) {
            firable = (progress == 0 || progress == totalLength);
        }

        if (progressLinstener != null && firable) {
            this.progressTime = currentTime;
            // A new Handler bound to the main looper is made for every post, so the callback runs
            // on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new ProgressRunnable(progress, totalLength));
        }
    }

    /**
     * Wraps any throwable with code 0 and no throttling or thread switch.
     */
    public void fireError(Throwable e) {
        if (errorListener != null) {
            errorListener.onError(item, new MessageFileError(0, e.getMessage(), e));
        }
    }
}
