/*
 * Holds the state of one file upload and delivers its outcome to listeners. The constructor
 * requires an existing file and records its length as totalSize; subclasses advance sendedSize and
 * prepareSize while writing. fireFinished and each fireError path set the finished or failed flag,
 * call the listener with its exceptions caught, then notifyAll on this object so a thread waiting
 * on the request's monitor wakes. The timeout, ten minutes by default, is stored for the caller
 * and not read here.
 */
package velvirio.cn.message.http.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import velvirio.cn.message.exception.MessageFileError;

public class UploadRequest {
    private static final String TAG = UploadRequest.class.getCanonicalName();
    /**
     * Taken from file.length() at construction, so later changes to the file are not reflected.
     */
    protected long totalSize;
    /**
     * Counts bytes written so far, including bytes skipped on resume.
     */
    public long sendedSize;
    protected File file;
    protected String url;
    protected Listener listener;
    protected ErrorListener errorListener;
    protected String fileName;
    protected boolean canceled = false;
    protected boolean failed = false;
    protected boolean finished = false;
    protected int timeoutMs = 10 * 60 * 1000;
    public Context context;
    protected long breakAt = 0;
    protected String prepareUrl;
    /**
     * Bytes the server reported as already held; zero means start from the beginning.
     */
    protected long prepareSize = 0;
    protected String uuid;
    protected String target;


    public interface ErrorListener {
        void onError(File file, MessageFileError error);
    }

    public interface Listener {
        void onFinished(File file, String responseData);
        void onProgress(File file, long sended, long totalSize);
    }

    /**
     * Throws IllegalArgumentException for a null or missing file; uuid, target, urls and listeners
     * may be null.
     */
    public UploadRequest(String uuid, String target, File file, String url, String prepareUrl, Listener listener, ErrorListener errorListener, long breakAt) {
        if (file == null || !file.exists())
            throw new IllegalArgumentException("file not exists!");
        this.uuid = uuid;
        this.target = target;
        this.file = file;
        this.listener = listener;
        this.errorListener = errorListener;
        this.breakAt = breakAt;
        this.url = url;
        this.prepareUrl = prepareUrl;
        this.totalSize = file.length();
        this.sendedSize = 0;
    }

    public UploadRequest(String uuid, String target, File file, String url, String prepareUrl, Listener listener, ErrorListener errorListener) {
        this(uuid, target, file, url, prepareUrl, listener, errorListener, 0);
    }


    public String getUUID(){
        return uuid;
    }

    public String getTarget() {
        return target;
    }

    public File getFile() {
        return file;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        // A name without a dot falls back to the file's own name: setFileName("photo") returns the
        // file name, while "photo.jpg" is returned as set.
        if (TextUtils.isEmpty(fileName) || !fileName.contains(".")) {
            return getFile().getName();
        }
        return fileName;
    }

    public void setFileName(String fileName){
        this.fileName = fileName;
    }

    public String getPrepareUrl() {
        return prepareUrl;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public Listener getListener() {
        return listener;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isFailed() {
        return failed;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public long getSendedSize() {
        return this.sendedSize;
    }

    public long getPrepareSize(){
        return prepareSize;
    }

    public long getBreakAt(){
        return breakAt;
    }

    /**
     * Calls the listener on the caller's thread with no throttling; a listener exception is
     * logged, not rethrown.
     */
    public void fireProgress(long sended, long totalSize) {
        if (listener != null) {
            try {
                listener.onProgress(file, sended, totalSize);
            } catch (Exception ex) {
                Log.e(TAG, "notify progress failed.", ex);
            }
        }
    }

    /**
     * The flag is set before the callback, so a listener calling isFinished already sees true.
     */
    public void fireFinished( String responseData) {
        finished = true;
        if (listener != null) {
            try {
                listener.onFinished(file, responseData);
            } catch (Exception ex) {
                Log.e(TAG, "notify finished failed.", ex);
            }
        }
        // Waiters must synchronize on this same request object to be woken.
        synchronized (this){
            this.notifyAll();
        }
    }

    /**
     * Protected; outside callers use the public overloads below, which all end here.
     */
    protected void fireError(MessageFileError error) {
        failed = true;
        if (errorListener != null) {
            try {
                errorListener.onError(file, error);
            } catch (Exception ex) {
                Log.e(TAG, "notify error failed.", ex);
            }
        }
        synchronized (this){
            this.notifyAll();
        }
    }

    /**
     * Reported with code 0.
     */
    public void fireError(Throwable e) {
        fireError(0, e);
    }

    public void fireError(int code, String message){
        fireError(new MessageFileError(code, message));
    }

    /**
     * The message is taken from the throwable and may be null.
     */
    public void fireError(int code, Throwable e) {
        fireError(new MessageFileError(code, e.getMessage(), e));
    }
}
