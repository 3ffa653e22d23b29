/*
 * Represents one picked call target, which is a typed number, a local contact or an org tree
 * member, and passes it between components as a Parcelable. Each constructor fixes the type and
 * keeps its source object in data. readFromParcel uses the type to choose the class loader for
 * data, so the write order puts type before data.
 */
package cn.velvirio.sc_uni_app.vo;

import android.os.Parcel;
import android.os.Parcelable;

import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

public class SelectMember implements Parcelable {

	public static final int TYPE_DIAL = 1;	//电话号码
	public static final int TYPE_LOCAL_CONTACT = 2;	//本地联系人
	public static final int TYPE_ORG_MEMBER = 3;	//寻呼树成员

	private long id;
	private String name;

	private String tel;

	private String firstLetter;

	private int type = TYPE_DIAL;  //默认电话号码
	private Parcelable data;

	public SelectMember(){

	}

	public SelectMember(String num) {
		// -1 marks an entry with no contact behind it; name and tel both hold the typed number.
		id = -1;
		name = num;
		tel = num;
		type = TYPE_DIAL;
		data = null;
	}

	public SelectMember(LocalContact contact, String tel) {
		id = contact.getId().intValue();
		name = contact.getName();
		this.tel = tel;
		type = TYPE_LOCAL_CONTACT;
		data =  contact;
	}

	public SelectMember(OrgMember m, String tel) {
		id = m.getId();
		name = m.getMemName();
		this.tel = tel;
		// Only the org member constructor fills firstLetter; the other types leave it null.
		firstLetter = m.getFirstLetter();
		type = TYPE_ORG_MEMBER;
		data = m;
	}

	protected SelectMember(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Field order must match writeToParcel. data is read back for every type, since a
	 * parcelable (possibly null) is always written; for dial it is normally null.
	 */
	protected void readFromParcel(Parcel in) {
		id = in.readLong();
		name = in.readString();
		tel = in.readString();
		firstLetter = in.readString();
		type = in.readInt();
		if (type == TYPE_LOCAL_CONTACT) {
			data = in.readParcelable(LocalContact.class.getClassLoader());
		}
		else if (type == TYPE_ORG_MEMBER) {
			data = in.readParcelable(OrgMember.class.getClassLoader());
		}
		else {
			data = in.readParcelable(SelectMember.class.getClassLoader());
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(tel);
		dest.writeString(firstLetter);
		// Must be written before data, since the reader picks data's class loader from this value.
		dest.writeInt(type);
		// Written for every type, a null one for dial; readFromParcel consumes it for every type.
		dest.writeParcelable(data, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}

	public int getType() {
		return type;
	}

	/**
	 * Type and data are set independently; since readFromParcel picks the class loader from type
	 * alone, keep them consistent when changing either one.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public Parcelable getData() {
		return data;
	}

	public void setData(Parcelable data) {
		this.data = data;
	}

	public static final Creator<SelectMember> CREATOR = new Creator<SelectMember>() {

		@Override
		public SelectMember createFromParcel(Parcel source) {
			return new SelectMember(source);
		}

		@Override
		public SelectMember[] newArray(int size) {
			return new SelectMember[size];
		}

	};
}
