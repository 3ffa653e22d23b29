package velvirio.cn.message.http;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import velvirio.cn.message.http.request.UploadRequest;

/**
 * Single worker thread that serves queued uploads one at a time; subclasses do the actual transfer
 * in doUpload.
 */
public abstract class FileUploadQueue extends Thread {

	public static boolean enablePreUpload = false;

	static final String TAG = FileUploadQueue.class.getCanonicalName();

	public static final int TYPE_SOCKET_IO = 2;

	public static final int TYPE_HTTP = 1;

	// The queue of upload requests to service.
	protected final BlockingQueue<UploadRequest> mQueue;

	private volatile boolean mQuit = false;

	private volatile UploadRequest current = null;

	protected Context context;

	/**
	 * @param context
	 */
	public FileUploadQueue(Context context, String name) {
		super(name);
		// Unlike the download queue, the given context is stored as passed.
		this.context = context;
		mQueue = new LinkedBlockingQueue<UploadRequest>(256);
	}

	public void startup() {
		start();
	}

	/**
	 * Unlike the download queue, shutdown does not cancel requests that are queued or running.
	 */
	public void shutdown() {
		mQuit = true;
		interrupt();
	}

	/**
	 * 添加上传任务到队列
	 * 
	 * @param request
	 */
	public void add(UploadRequest request) {
		if (request == null)
			return;

		try {
			mQueue.put(request);
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * 获取当前队列上传数量
	 * 
	 * @return
	 */
	public int count() {
		return mQueue == null ? 0 : mQueue.size();
	}

	/**
	 * 根据id标识取消上传
	 * 
	 * @param uuid
	 */
	public boolean cancelUpload(String uuid) {
		if (uuid == null)
			return false;

		// The running upload is matched first, then the waiting ones; only the first match is
		// cancelled.
		if (current != null && uuid.equals(current.getUUID())) {
			current.cancel();
			return true;
		}

		for (UploadRequest request : mQueue) {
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

		for (UploadRequest request : mQueue) {
			if (request == null)
				continue;
			request.cancel();
		}
	}

	/**
	 * @throws IOException
	 */
	protected abstract void doUpload(UploadRequest request) throws IOException;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		while (true) {

			UploadRequest request = null;
			// Cleared before blocking so cancelUpload does not reach a finished request.
			current = null;
			try {
				// Get a request and dispatch it.
				request = mQueue.take();
				current = request;

				if (request == null)
					continue;

				request.context = context;

			} catch (InterruptedException e) {
				current = null;

				// We may have been interrupted because it was time to quit.
				if (mQuit) {
					return;
				}

				// An interrupt without mQuit set only restarts the wait.
				continue;
			}

			try {
				// Requests cancelled while waiting in the queue are dropped without calling
				// doUpload.
				if (request.isCanceled())
					continue;

				doUpload(request);
			} catch (Exception e) {
				// Any exception thrown by doUpload goes to the request's error listener and the
				// thread keeps running.
				Log.e(TAG, "Unhandled exception " + e.toString());
				request.fireError(e);
			}
		}
	}

	/**
	 * @param context
	 * @param type
	 * @return
	 */
	public static FileUploadQueue create(Context context, int type) {
		// every type is served by the HTTP upload queue
		return new HttpFileUploadQueue(context);

	}

	public abstract UploadRequest createRequest(String uuid, String target,
			File file, String fileName, String url, String prepareUrl,
			UploadRequest.Listener listener,
			UploadRequest.ErrorListener errorListener);

	/**
	 * Same as the overload above but with the offset at which the upload stops (breakAt).
	 */
	public abstract UploadRequest createRequest(String uuid, String target,
			File file, String fileName, String url, String prepareUrl,
			UploadRequest.Listener listener,
			UploadRequest.ErrorListener errorListener, long breakAt);

}
