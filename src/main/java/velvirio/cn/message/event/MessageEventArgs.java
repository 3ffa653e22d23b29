/*
 * Carries the payload of message broadcasts: either an array of MessageInfo with its count, or an
 * id string with optional current and total download counts. Each constructor fills only the
 * fields of its case and leaves the rest at null or 0. writeToParcel and readFromParcel move every
 * field in the same order (uuid, count, total, current, then the array), so one class serves every
 * action listed here.
 */
package velvirio.cn.message.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import velvirio.cn.message.model.MessageInfo;

public class MessageEventArgs implements Parcelable {

	private static final String TAG = "cn.jaldevel.message.MessageEventArgs";

	/**
	 * 消息数据发生变化 Intent publish action
	 */
	public static final String ACTION_CHANGE = TAG + ".ACTION_CHANGE";

	/**
	 * 消息连接管理器连接成功 Intent publish action
	 */
	public static final String ACTION_MANAGER_CONNECTED_CHANGE = TAG
			+ ".ACTION_MANAGER_CONNECTED_CHANGE";

	/**
	 * 消息发送完成 Intent publish action
	 */
	public static final String ACTION_SENT = TAG + ".ACTION_SENT";

	/**
	 * 消息接收完成 Intent publish action
	 */
	public static final String ACTION_RECEIVED = TAG + ".ACTION_RECEIVED";

	/**
	 * 文件下载进度发生变化 Intent publish action
	 */
	public static final String ACTION_PROGRESS = TAG + ".ACTION_PROGRESS";

	public static final String ACTION_DOWNLOADED = TAG + ".ACTION_DOWNLOADED";

	/**
	 * Intent publish extra数据key
	 */
	public static final String EXTRA_EMBEDDED = "EXTRA_SipEventArgs";

	/**
	 * Set from the array length by the array constructor, and read back from the parcel as
	 * written; it is never recomputed from datas.
	 */
	private int count = 0;
	private MessageInfo[] datas = null;

	private String uuid = null;
	private long total = 0;
	private long current = 0;

	/**
	 * Public, so callers other than CREATOR can also rebuild an instance from a parcel.
	 */
	public MessageEventArgs(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * 同步多条消息通知事件
	 * 
	 * @param vos
	 */
	public MessageEventArgs(MessageInfo[] vos) {
		// A null array gives a count of 0 rather than failing.
		this.count = vos == null ? 0 : vos.length;
		this.datas = vos;
	}

	/**
	 * @param uuid
	 */
	public MessageEventArgs(String uuid) {
		// TextUtils.isEmpty rejects both a null id and a zero-length id.
		if (TextUtils.isEmpty(uuid))
			throw new IllegalArgumentException("uuid can't be empty");

		this.uuid = uuid;
	}

	/**
	 * 文件下载进度发生变化
	 * 
	 * @param uuid
	 * @param current
	 * @param total
	 */
	public MessageEventArgs(String uuid, long current, long total) {
		if (TextUtils.isEmpty(uuid))
			throw new IllegalArgumentException("uuid can't be empty");

		this.uuid = uuid;
		this.current = current;
		this.total = total;
	}

	public MessageInfo[] getDatas() {
		return datas;
	}

	public int getCount() {
		return count;
	}

	public String getUuid() {
		return uuid;
	}

	public long getTotal() {
		return total;
	}

	public long getCurrent() {
		return current;
	}

	/**
	 * 将当前da数据写到relay中，收到android 跨进程
	 */
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(uuid);
		dest.writeInt(count);
		dest.writeLong(total);
		dest.writeLong(current);
		// a null array is written as a length of -1 and read back as null
		dest.writeParcelableArray(datas, flag);
	}

	/**
	 * 从relay中读取事件数据
	 * 
	 * @param in
	 */
	protected void readFromParcel(Parcel in) {
		uuid = in.readString();
		count = in.readInt();
		total = in.readLong();
		current = in.readLong();

		// This class's loader is passed so that the element classes can be resolved while reading.
		Parcelable[] parcels = in.readParcelableArray(this.getClass()
				.getClassLoader());
		if (parcels == null)
			this.datas = null;
		else {
			// Copies into a MessageInfo array; System.arraycopy throws ArrayStoreException if any
			// element is of another type.
			this.datas = new MessageInfo[parcels.length];
			System.arraycopy(parcels, 0, this.datas, 0, parcels.length);
		}
	}

	public static final Creator<MessageEventArgs> CREATOR = new Creator<MessageEventArgs>() {

		@Override
		public MessageEventArgs createFromParcel(Parcel in) {
			return new MessageEventArgs(in);
		}

		@Override
		public MessageEventArgs[] newArray(int size) {
			return new MessageEventArgs[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

}
