/*
 * Carries a download progress report as a Parcelable for the download progress broadcast: an id
 * string plus progress and total counts. writeToParcel writes uuid, progress and total in that
 * order. readFromParcel, reached through CREATOR and the Parcel constructor, reads them back in
 * the same order.
 */
package velvirio.cn.message.event;

import android.os.Parcel;
import android.os.Parcelable;

public class FileDownloadProgressEventArgs implements Parcelable {

	private static final String TAG = FileDownloadProgressEventArgs.class
			.getCanonicalName();

	/**
	 * 文件下载进度事件
	 */
	public static final String ACTION_DOWNLOAD_PROGRESS = TAG
			+ ".ACTION_DOWNLOAD_PROGRESS";

	/**
	 * Intent publish extra 数据key
	 */
	public static final String EXTRA_ARGS = TAG + ".EXTRA_ARGS";

	/**
	 * May be null; writeString and readString carry a null through the parcel unchanged.
	 */
	private String uuid = null;

	/**
	 * volatile so that a value set on one thread is visible to readers on another.
	 */
	private volatile long progress = 0;

	private volatile long total = 0;

	/**
	 * 
	 * @param progress
	 *            当前进度数字
	 * @param total
	 *            下载总量
	 */
	public FileDownloadProgressEventArgs(String uuid, long progress, long total) {
		this.uuid = uuid;
		this.progress = progress;
		this.total = total;
	}

	protected FileDownloadProgressEventArgs(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * 将当前da数据写到relay中，收到android 跨进程
	 */
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The order uuid, progress, total must stay in step with readFromParcel; changing one side
		// alone shifts every later value read.
		dest.writeString(uuid);
		dest.writeLong(progress);
		dest.writeLong(total);
	}

	/**
	 * 从relay中读取事件数据
	 * 
	 * @param in
	 */
	protected void readFromParcel(Parcel in) {
		uuid = in.readString();
		progress = in.readLong();
		total = in.readLong();
	}

	public static final Creator<FileDownloadProgressEventArgs> CREATOR = new Creator<FileDownloadProgressEventArgs>() {

		@Override
		public FileDownloadProgressEventArgs createFromParcel(Parcel in) {
			return new FileDownloadProgressEventArgs(in);
		}

		@Override
		public FileDownloadProgressEventArgs[] newArray(int size) {
			return new FileDownloadProgressEventArgs[size];
		}

	};

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
