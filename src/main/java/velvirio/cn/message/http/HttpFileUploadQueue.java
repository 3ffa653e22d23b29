/*
 * Sends a queued file to a server as one multipart/form-data POST over HttpURLConnection,
 * optionally preceded by a GET to a prepare URL. doUpload overrides the queue's upload hook, casts
 * the task to HttpUploadRequest and either uploads at once or first runs prepareUpload. The upload
 * path opens the connection, writes the multipart head bytes, lets the request stream the file
 * body itself, writes the foot bytes, then hands the response stream to the request's
 * processFinished or processError. openConnection stores the head and foot on the request
 * (before/after), so it must run before processUpload writes them.
 */
package velvirio.cn.message.http;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import velvirio.cn.message.exception.BreakAtException;
import velvirio.cn.message.exception.MessageFileError;
import velvirio.cn.message.http.request.HttpUploadRequest;
import velvirio.cn.message.http.request.UploadRequest;

public class HttpFileUploadQueue extends FileUploadQueue {
    /**
     * Charset named in the request headers and used to turn the multipart head and foot strings
     * into bytes.
     */
    final static String ENCORDING = "utf-8";
    static final String TAG = HttpFileUploadQueue.class.getCanonicalName();


    /**
     * Hands the context and the fixed name "FileUploadQueue" to the base queue.
     */
    public HttpFileUploadQueue(Context ctx) {
        super(ctx, "FileUploadQueue");
    }

    /**
     * Casts the queued task to HttpUploadRequest, so any other UploadRequest type fails with
     * ClassCastException; with enablePreUpload off the file is posted straight away.
     */
    @Override
    protected void doUpload(UploadRequest task) throws IOException {
        HttpUploadRequest hureq = (HttpUploadRequest) task;
        if (!enablePreUpload) {
            processUpload(hureq);
        } else {
            boolean prepareSuccess = this.prepareUpload(hureq);

            // A failed prepare step, or a cancel seen after it, ends the task here without calling
            // any listener.
            if (!prepareSuccess) {

            } else if (hureq.isCanceled()) {

            } else {
                // If the prepare size has reached the total size, e.g. 1000 of 1000 bytes, the
                // listener gets onFinished with an empty string and no POST is sent; at 400 of
                // 1000 the full upload runs.
                if (hureq.getPrepareSize() >= hureq.getTotalSize()) {
                    hureq.getListener().onFinished(hureq.getFile(), "");

                } else {
                    processUpload(hureq);

                }
            }
        }
    }

    /**
     * @Description:建立上传连接
     */
    private HttpURLConnection openConnection(HttpUploadRequest req) throws IOException {
        // Builds the multipart framing and stores it on the request: the boundary via setBoundary,
        // the head in before and the foot in after, all before the connection opens so
        // processUpload can write them. The boundary is a run of dashes followed by the current
        // time in milliseconds.
        String bensonBoundary = "---------------------------" + System.currentTimeMillis();

        req.setBoundary(bensonBoundary);

        // Head: opening boundary, the file part's disposition carrying the file name, an
        // octet-stream type, then the blank line after which the raw file bytes follow.
        String head = "--" + bensonBoundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + req.getFileName() + "\"" + "\r\n"
                + "Content-Type: application/octet-stream; charset=" + ENCORDING + "\r\n" + "\r\n";

        req.before = head.getBytes(ENCORDING);

        // Foot: ends the file part, adds a second text field "fileName" holding the name again,
        // then the closing boundary with its trailing dashes.
        String foot = "\r\n--" + bensonBoundary + "\r\n"
                + "Content-Disposition: form-data; name=\"fileName\"" + "\r\n"
                + "\r\n" + req.getFileName() + "\r\n--" + bensonBoundary + "--\r\n";

        req.after = foot.getBytes(ENCORDING);

        URL uploadUrl = new URL(req.getUrl());
        HttpURLConnection httpURLConnection = (HttpURLConnection) uploadUrl
                .openConnection();
        httpURLConnection.setRequestMethod("POST");

        int ms = req.getTimeoutMs();
        httpURLConnection.setConnectTimeout(ms);
        httpURLConnection.setReadTimeout(ms);

        httpURLConnection.setUseCaches(false); // 设置不使用缓存
        // Chunked streaming mode with getTrunkSize as chunk length makes HttpURLConnection send
        // the body as it is written rather than buffer it all in memory.
        httpURLConnection.setChunkedStreamingMode(req.getTrunkSize());

        httpURLConnection.setRequestProperty("Charset", ENCORDING); // 设置传送的data的类型
        httpURLConnection.setRequestProperty("Connection", "close");
        httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
        httpURLConnection.setRequestProperty("Pramga", "no-cache");
        httpURLConnection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + bensonBoundary);

        long allsize = req.getTotalSize();
        // Declared length is file size plus head and foot, e.g. a 1000-byte file with a 180-byte
        // head and a 120-byte foot gives 1300.
        allsize += req.before.length + req.after.length;
        httpURLConnection.setRequestProperty("Content-Length",
                String.valueOf(allsize));

        // Output must be enabled before getOutputStream can be called in processUpload.
        httpURLConnection.setDoOutput(true); // 输出
        httpURLConnection.setDoInput(true); // 输入

        Log.d(TAG, "HttpURLConnection opened");
        return httpURLConnection;
    }

    /**
     * 上传
     *
     * @param req 上传请求对象
     */
    private void processUpload(HttpUploadRequest req) throws IOException {
        Log.d(TAG, "start upload : " + req.getUrl());
        Log.d(TAG, "file size : " + req.getTotalSize());
        // The connection and the head and foot bytes are made even when the request is already
        // canceled; only the cancel check below stops the send, and finally still disconnects.
        HttpURLConnection connection = openConnection(req);
        InputStream ins = null;
        OutputStream os = null;
        try {
            if (!req.isCanceled()) {
                try {
                    // Getting the output stream opens the network connection; the body is then
                    // written in the order head, file, foot.
                    os = connection.getOutputStream();
                    Log.d(TAG, "HttpURLConnection.outputStream opened");
                    if (req.before != null && req.before.length > 0) {
                        os.write(req.before);
                    }

                    // The request streams the file content itself into os between head and foot.
                    req.processUpload(os);

                    if (req.after != null && req.after.length > 0) {
                        os.write(req.after);
                    }
                    os.flush();
                    Log.d(TAG, "all wrote to server");
                    if (req.getListener() != null) {
                        try {
                            // One progress report after everything is flushed; a listener
                            // exception is only logged, so the response is still read.
                            req.getListener().onProgress(req.getFile(), req.getSendedSize(), req.getTotalSize());
                        } catch (Exception e) {
                            Log.e(TAG, "notify progress error", e);
                        }
                    }
                } catch (BreakAtException e) {
                    Log.e(TAG, e.getMessage());
                    // a cancel-type break falls through to the cancel check below
                    if (!e.isCancel()) {
                        // A break that is not a cancel is reported to the error listener as
                        // MessageFileError with code 0, and the method returns without reading any
                        // response.
                        if (req.getErrorListener() != null) {
                            try {
                                req.getErrorListener().onError(req.getFile(), new MessageFileError(0, e.getMessage()));
                            } catch (Exception e1) {
                                Log.e(TAG, "notify error fail", e1);
                            }
                        }
                        return;
                    }
                } catch (Exception e) {
                    // Other write failures are only logged; execution goes on to read the response
                    // code, which may then throw IOException to the caller.
                    Log.e(TAG, e.getMessage());
                }
                // Canceled while writing: the response is not read and neither processFinished nor
                // processError is called.
                if (req.isCanceled()) {
                    Log.d(TAG, "processUpload() canceled");
                    return;
                }

                // getResponseCode waits for the server reply; the Content-Length read below falls
                // back to 0 when the header is absent.
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "HttpURLConnection.responseCode = "
                        + responseCode);
                String contentType = connection.getHeaderField("Content-Type");
                int contentLength = connection.getHeaderFieldInt("Content-Length", 0);

                // Only 200 counts as success; any other code, such as 201 or 500, goes to
                // processError with the error stream, which HttpURLConnection may return as null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ins = connection.getInputStream();
                    req.processFinished(contentType, contentLength, ins);
                } else {
                    ins = connection.getErrorStream();
                    req.processError(responseCode, contentType, contentLength, ins);
                }
            }
        } finally {
            // Streams are closed and the connection dropped on every exit, with close errors
            // swallowed so they never replace an exception already thrown.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e) {
                }
            }
            try {
                connection.disconnect();
            } catch (Exception e) {
            }
        }
        Log.d(TAG, "processUpload() finished");

    }

    /**
     * 上传前的预请求
     *
     * @param req 上传请求对象
     */
    private boolean prepareUpload(HttpUploadRequest req) throws IOException {
        // Returns false for a null request or a missing prepare URL, and doUpload then sends
        // nothing.
        if (req == null) {
            return false;
        }
        if (req.getPrepareUrl() == null) {
            Log.e(TAG, "not found prepareUrl for : " + req.getUUID());
            return false;
        }
        boolean success = false;
        Log.d(TAG, "prepareUpload() msg_id=" + req.getUUID() + ",file=" + req.getFileName());
        // Same pattern as processUpload but a bodyless GET, which getResponseCode sends.
        HttpURLConnection connection = openPrepareConnection(req);

        InputStream ins = null;
        try {

            int responseCode = connection.getResponseCode();


            Log.d(TAG, "HttpURLConnection.responseCode = "
                    + responseCode);
            String contentType = connection.getHeaderField("Content-Type");
            int contentLength = connection.getHeaderFieldInt("Content-Length", 0);

            // On 200 the boolean from processPrepareResponse becomes the result; any other code
            // goes to processError and the result stays false.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                ins = connection.getInputStream();

                success = req.processPrepareResponse(responseCode, contentType, contentLength, ins);
            } else {
                ins = connection.getErrorStream();
                req.processError(responseCode, contentType, contentLength, ins);

            }
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e) {
                }
            }
            try {
                connection.disconnect();
            } catch (Exception e) {
            }
        }

        Log.d(TAG, "prepareUpload() finished");
        return success;
    }

    /**
     * 建立预请求连接
     */
    private HttpURLConnection openPrepareConnection(HttpUploadRequest req) throws IOException {
        // GET with the same timeout as the upload and no request body: output disabled and
        // Content-Length 0.
        URL url = new URL(req.getPrepareUrl());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        int ms = req.getTimeoutMs();
        conn.setConnectTimeout(ms);
        conn.setReadTimeout(ms);

        conn.setUseCaches(false); // 设置不使用缓存

        conn.setRequestProperty("Charset", ENCORDING); // 设置传送的data的类型
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Pramga", "no-cache");
        conn.setRequestProperty("Content-Type", "plain/text;");

        conn.setRequestProperty("Content-Length", "0");

        conn.setDoOutput(false); // 输出
        conn.setDoInput(true); // 输入
        Log.d(TAG, "openPrepareConnection() done");
        return conn;
    }

    /**
     * The constructor takes no file name, so it is set afterwards; the returned object is an
     * HttpUploadRequest, as doUpload requires.
     */
    @Override
    public UploadRequest createRequest(String uuid, String target, File localFile, String fileName, String url, String prepareUrl, UploadRequest.Listener listener, UploadRequest.ErrorListener errorListener) {
        HttpUploadRequest hur = new HttpUploadRequest(uuid, target, localFile, url, prepareUrl, listener, errorListener);
        hur.setFileName(fileName);
        return hur;
    }

    /**
     * Same as the overload above, with breakAt passed on to the HttpUploadRequest constructor.
     */
    @Override
    public UploadRequest createRequest(String uuid, String target, File localFile, String fileName, String url, String prepareUrl, UploadRequest.Listener listener, UploadRequest.ErrorListener errorListener, long breakAt) {
        HttpUploadRequest hur = new HttpUploadRequest(uuid, target, localFile, url, prepareUrl, listener, errorListener, breakAt);
        hur.setFileName(fileName);
        return hur;
    }
}
