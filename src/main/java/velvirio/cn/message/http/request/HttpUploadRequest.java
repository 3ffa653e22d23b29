/*
 * Writes a file into an HTTP request body in chunks, with resume and stop-point support, and
 * parses the server's text replies. The expected order is processPrepareResponse first, which
 * stores the server's uploadedSize in prepareSize; processUpload then skips that many bytes and
 * writes the rest to the given stream, stopping early with BreakAtException at breakAt or on
 * cancel. processFinished or processError then read the final reply. All results go through the
 * inherited fire methods, which set the finished or failed flags and wake waiters. boundary,
 * before and after are only held for the caller; this class never reads them.
 */
package velvirio.cn.message.http.request;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import velvirio.cn.message.exception.BreakAtException;

public class HttpUploadRequest extends UploadRequest {
    private static final String TAG = HttpUploadRequest.class.getCanonicalName();
    private String boundary;
    public byte[] before;
    public byte[] after;
    /**
     * Chunk size in bytes for each read, 10 KB by default.
     */
    private int trunkSize = 1024 * 10;

    /**
     * A breakAt above zero is the byte offset at which processUpload stops; zero sends the whole
     * file.
     */
    public HttpUploadRequest(String uuid, String target, File file, String url, String prepareUrl, Listener listener, ErrorListener errorListener, long breakAt) {
        super(uuid, target, file, url, prepareUrl, listener, errorListener, breakAt);
    }

    public HttpUploadRequest(String uuid, String target, File file, String url, String prepareUrl, Listener listener, ErrorListener errorListener) {
        this(uuid, target, file, url, prepareUrl, listener, errorListener, 0);
    }

    public String getBoundary() {
        return boundary;
    }

    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    public int getTrunkSize() {
        return trunkSize;
    }

    public void setTrunkSize(int trunkSize) {
        this.trunkSize = trunkSize;
    }

    /**
     * Returns true when the file was written or the server already holds all of it, false after an
     * IOException reported as code 500; a stop or cancel ends it by throwing BreakAtException.
     */
    public boolean processUpload(OutputStream outputStream) {
        boolean breakable = breakAt > 0;
        // The first chunk never passes breakAt: with trunkSize 10240 and breakAt 4000 the buffer
        // is 4000 bytes.
        int bufSize = breakable ? (int) Math.min(trunkSize, breakAt) : trunkSize;
        byte[] buf = new byte[bufSize];
        FileInputStream fis = null;
        try {
            long lastTime = System.currentTimeMillis();
            fis = new FileInputStream(file);
            // Resume: bytes the server already has are skipped and counted as sent.
            if (prepareSize > 0 && prepareSize < totalSize) {
                Log.d(TAG, "upload skip : " + prepareSize);
                fis.skip(prepareSize);
                sendedSize = prepareSize;
                // Shrinks the next read so it ends exactly at breakAt: prepareSize 8000, breakAt
                // 10000 and bufSize 10240 give 2000.
                if (breakable && breakAt > sendedSize && sendedSize + bufSize > breakAt) {
                    bufSize = (int) (breakAt - sendedSize);
                }
            } else if (prepareSize >= totalSize) {
                Log.d(TAG, "upload old, prepareSize=" + prepareSize + ",totalSize=" + totalSize);
                return true;
            }

            int size;

            // bufSize may be smaller than the buffer, which is how the read is trimmed to breakAt.
            while ((size = fis.read(buf, 0, bufSize)) > 0) {
                // Checked after a read and before the write, so that chunk is not sent; the
                // exception's second argument marks it as a cancel.
                if (isCanceled()) {
                    fireProgress(sendedSize, totalSize);
                    throw new BreakAtException(sendedSize, true);
                }
                outputStream.write(buf, 0, size);
                sendedSize += size;
                if (breakable) {
                    // Example with breakAt 25000 and bufSize 10240 from zero: after 20480 bytes
                    // the next read shrinks to 4520, the total reaches 25000 and the stop is
                    // raised.
                    if (sendedSize == breakAt) {
                        fireProgress(sendedSize, totalSize);
                        throw new BreakAtException(sendedSize);
                    }
                    if (sendedSize + bufSize > breakAt) {
                        bufSize = (int) (breakAt - sendedSize);
                    }
                }
                // Progress is sent at most once per 200 ms and only with a listener; no extra
                // event is sent after the last chunk.
                if (listener != null) {
                    long currentTime = System.currentTimeMillis();
                    if (200 < currentTime - lastTime) {
                        lastTime = currentTime;
                        fireProgress(sendedSize, totalSize);
                    }
                }
            }

        } catch (IOException e) {
            // sendedSize keeps the bytes written before the failure, which the log line records.
            Log.e(TAG, e.getMessage() + " sended : " + sendedSize, e);
            fireError(500, e.getMessage());
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
        return true;
    }


    /**
     * Reads the reply as UTF-8; with no listener, or after a cancel, fireFinished is not called,
     * so finished stays false and no waiter is notified.
     */
    public void processFinished(String contentType, int length, InputStream stream) {
        char[] buf = new char[4096];
        InputStreamReader reader = null;
        try {
            StringBuilder sb = new StringBuilder(length);
            reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            int count;
            while ((count = reader.read(buf)) > 0) {
                sb.append(buf, 0, count);
            }
            Log.d(TAG, "processFinished: data=" + sb);
            if (listener != null && !isCanceled()) {
                fireFinished(sb.toString());
            }
        } catch (Exception e) {
            // With no error listener the exception is only logged and failed stays false.
            if (errorListener != null) {
                fireError(200, e);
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
     * Expects JSON such as {"code":0,"uploadedSize":5120}, which sets prepareSize to 5120; a
     * missing uploadedSize gives 0, so the upload starts from the beginning.
     */
    public boolean processPrepareResponse(int code, String contentType, int length, InputStream stream) {
        char[] buf = new char[4096];
        InputStreamReader reader = null;
        try {
            StringBuilder sb = new StringBuilder(length);
            reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            int count;
            while ((count = reader.read(buf)) > 0) {
                sb.append(buf, 0, count);
            }
            Log.d(TAG, "processPrepareResponse: httpCode=" + code + ",data=" + sb);
            JSONObject json = new JSONObject(sb.toString());
            // A missing code reads as -1 and is treated as a failure.
            int resultCode = json.optInt("code", -1);
            if (resultCode != 0) {
                Log.e(TAG, "processPrepareResponse code=" + resultCode);
                fireError(code, "code : " + resultCode);
                return false;
            }
            prepareSize = json.optLong("uploadedSize");
            Log.d(TAG, "prepareSize=" + prepareSize);
            return true;
        } catch (Exception e) {
            // Invalid JSON or a read failure lands here and is reported with the HTTP code; the
            // method then returns false.
            if (errorListener != null) {
                fireError(code, e);
            } else {
                Log.e(TAG, e.getMessage());
            }
            return false;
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
     * Reports the reply text with the HTTP code; length only presizes the StringBuilder.
     */
    public void processError(int code, String contentType, int length, InputStream stream) {
        char[] buf = new char[4096];
        InputStreamReader reader = null;
        try {
            StringBuilder sb = new StringBuilder(length);
            reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            int count;
            while ((count = reader.read(buf)) > 0) {
                sb.append(buf, 0, count);
            }
            Log.d(TAG, "processError: httpCode=" + code + ",data=" + sb);
            fireError(code, sb.toString());
        } catch (Exception e) {
            if (errorListener != null) {
                fireError(code, e);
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


}
