/*
 * Holds one conversation list entry and moves it across Android Parcels. The entry has a target
 * id, name, preview text, time, unread count and flags. An entry is either built from fields
 * directly or read back through readFromParcel, whose order must mirror writeToParcel exactly.
 */
package cn.velvirio.sc_uni_app.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import velvirio.cn.message.model.SendState;

public class MsgItem implements Parcelable{
	public MsgItem() {

	}

	public MsgItem(long memId, String name) {
		this.memId = memId;
		this.name = name;
	}


	/**如果是群或者二人会话 为ConversationId(41xxxxxxxxxxxxxxxx) 如果是单人会话为MemberId(31xxxxxx)*/
	public long memId = 0;

	public long convrId = 0;

	public boolean isGroup = false;

	public boolean isDispGroup = false;

	public boolean doNotDisturb = false;

	public SendState sendState = SendState.STATE_SEND_SUCCESS;

	public int priority = 0;

	public String name;
	public String details;
	public Date time;
	public int unreadCount;

	public String uuid;

	//是否被@
	public boolean isMentioned;
	
	public MsgItem(String name, String details, Date time) {
		super();
		this.name = name;
		this.details = details;
		this.time = time;
	}

	protected MsgItem(Parcel in) {
		readFromParcel(in);
	}

	public static final Creator<MsgItem> CREATOR = new Creator<MsgItem>() {
		@Override
		public MsgItem createFromParcel(Parcel in) {
			return new MsgItem(in);
		}

		@Override
		public MsgItem[] newArray(int size) {
			return new MsgItem[size];
		}
	};

	public void readFromParcel(Parcel in) {
		uuid = in.readString();
		memId = in.readLong();
		convrId = in.readLong();
		name = in.readString();
		details = in.readString();
		long d = in.readLong();
		// A 0 long stands for a null time, so a Date at epoch 0 also comes back as null.
		time = (d == 0 ? null : new Date(d));
		unreadCount = in.readInt();
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Only uuid, both ids, name, details, time and unread count are written; isGroup,
		// priority, sendState and the other flags come back with their field defaults.
		dest.writeString(uuid);
		dest.writeLong(memId);
		dest.writeLong(convrId);
		dest.writeString(name);
		dest.writeString(details);
		long d = (time == null ? 0 : time.getTime());
		dest.writeLong(d);
		dest.writeInt(unreadCount);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
