/*
 * Runs downloads one at a time on its own background thread, fed by a bounded blocking queue.
 * Callers enqueue DownloadRequests with add or addAll. run takes each request in turn and records
 * it in current so the cancel methods can reach it. It then opens an HttpURLConnection, reads the
 * file name from Content-Disposition, and passes the response stream to the request's success or
 * error handler. Any exception goes back through fireError and the loop continues. shutdown sets
 * mQuit, cancels everything and interrupts the thread, which returns once its wait on the queue is
 * interrupted.
 */
package velvirio.cn.message.http;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import velvirio.cn.message.http.request.DownloadRequest;

/**
 * 下载队列
 *
 */
public class FileDownloadQueue extends Thread {

	private static final String TAG = FileDownloadQueue.class
			.getCanonicalName();

	// The queue of download requests to service.
	private final BlockingQueue<DownloadRequest> mQueue;

	private volatile boolean mQuit = false;

	private volatile DownloadRequest current = null;

	private Context context;

	/**
	 * @param context
	 */
	public FileDownloadQueue(Context context) {
		super("FileDownloadQueue");
		this.context = context.getApplicationContext();
		// Capacity 256: put blocks the caller while the queue is full.
		mQueue = new LinkedBlockingQueue<DownloadRequest>(256);
	}

	public void startup() {
		start();
	}

	/**
	 * mQuit is set before interrupt so that the InterruptedException caught in run sees it and
	 * returns instead of waiting again.
	 */
	public void shutdown() {
		mQuit = true;
		cancelAll();
		interrupt();
	}

	/**
	 * If the calling thread is interrupted while blocked on a full queue, the request is dropped
	 * and only logged.
	 */
	public void add(DownloadRequest request) {
		if (request == null)
			return;

		try {
			mQueue.put(request);
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void addAll(Collection<DownloadRequest> requests) {
		if (requests == null || requests.isEmpty())
			return;

		try {
			for (DownloadRequest request : requests) {
				mQueue.put(request);
			}
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * 获取当前队列下载数量
	 * 
	 * @return
	 */
	public int count() {
		// Counts waiting requests only; the one in progress has already been taken off the queue.
		return mQueue == null ? 0 : mQueue.size();
	}

	public boolean cancelDownload(String uuid) {
		if (uuid == null)
			return false;

		if (current != null && uuid.equals(current.getUUID())) {
			current.cancel();
			return true;
		}

		// A canceled request stays queued; run skips it when taken because isCanceled is true.
		for (DownloadRequest request : mQueue) {
			if (request == null)
				continue;

			if (uuid.equals(request.getUUID())) {
				request.cancel();
				return true;
			}
		}

		return false;
	}

	public void cancelAll() {
		if (current != null) {
			current.cancel();
		}

		for (DownloadRequest request : mQueue) {
			if (request == null)
				continue;
			request.cancel();
		}
	}

	private final static String QUOTES = "\"";

	/**
	 * @param request
	 * @throws IOException
	 */
	private void processDownload(DownloadRequest request) throws IOException {

		Log.d(TAG, "start download : " + request.getUrl());

		HttpURLConnection connection = openConnection(request);

		int code = connection.getResponseCode();

		String contentType = connection.getHeaderField("Content-Type");
		int total = connection.getHeaderFieldInt("Content-Length", 0);
		String contentDisposition = connection
				.getHeaderField("Content-Disposition");

		String name = null;
		// for example: attachment;filename="server_error.png"
		if (contentDisposition != null
				&& contentDisposition.contains("filename=")) {
			// With the example header, the text after filename= is "server_error.png" in quotes,
			// and the two checks below strip one quote from each end.
			name = contentDisposition.substring(contentDisposition
					.indexOf("filename=") + "filename=".length());
			if (name.startsWith(QUOTES))
				name = name.substring(1);
			if (name.endsWith(QUOTES))
				name = name.substring(0, name.length() - 1);
		}

		Log.i(TAG, "file name : " + name);

		InputStream stream = null;
		try {
			// Only 200 goes to processDownload. Any other code, other 2xx codes included, goes to
			// processError with the error stream, which can be null; the finally block checks for
			// that.
			if (code == HttpURLConnection.HTTP_OK) {
				stream = connection.getInputStream();
				request.processDownload(contentType, total, name, stream);
			} else {
				stream = connection.getErrorStream();
				request.processError(contentType, total, code, stream);
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
		}

	}

	/**
	 * @param request
	 * @return
	 * @throws IOException
	 */
	private HttpURLConnection openConnection(DownloadRequest request)
			throws IOException {
		URL url = new URL(request.getUrl());
		HttpURLConnection client = null;
		client = (HttpURLConnection) url.openConnection();

		int timeoutMs = request.getTimeoutMs();
		client.setConnectTimeout(timeoutMs);
		client.setReadTimeout(timeoutMs);
		client.setUseCaches(false);
		client.setDoInput(true);
		return client;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		while (true) {

			DownloadRequest request = null;
			// Cleared before blocking, so cancelDownload does not reach a request that has already
			// finished.
			current = null;
			try {
				// Get a request and dispatch it.
				request = mQueue.take();
				current = request;
				request.context = context;

			} catch (InterruptedException e) {
				current = null;

				// We may have been interrupted because it was time to quit.
				if (mQuit) {
					return;
				}

				continue;
			}

			try {
				if (request.isCanceled())
					continue;

				processDownload(request);
			} catch (Exception e) {
				Log.e(TAG, "Unhandled exception %s" + e.toString());
				request.fireError(e);
			}
		}
	}
}
