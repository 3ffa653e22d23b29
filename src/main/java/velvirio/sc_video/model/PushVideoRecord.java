/*
 * Holds one push event (sender, type, times, receivers, device name and address, read state) and
 * optionally the full PushVideoInfo it refers to, as a Parcelable. The nested videoInfo is set
 * only through setVideoInfo or the Parcel constructor; the all-args constructor leaves it null and
 * takes videoInfoId as a separate long. writeToParcel and the Parcel constructor must keep the
 * same field order and types, and the nested object's bytes follow PushVideoInfo's own layout.
 */
package velvirio.sc_video.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PushVideoRecord implements Parcelable
{
    /**
     * A primitive long that defaults to 0, unlike the boxed id below, which can be null.
     */
    private long videoInfoId;

    private Long id;
    private PushVideoInfo videoInfo;

    private Date time;                             //推送时间
    private int sender;                             //推送者Id
    private String senderName;              //推送者名称
    private int type;                               //推送类型

    /**
     * A boolean defaulting to false, unlike PushVideoInfo's int readed, which defaults to 1.
     */
    private boolean readed = false;              //是否已读

    private Date sendTime;                         //推送发送的时间

    /**
     * Kept as one string; nothing here splits it into separate ids.
     */
    private String receivers;                  //接收者列表,id 拼接起来

    private String dev_id;                     //设备号

    private String dev_short_num;              //短号

    private String name;                     //名字

    private String address;                          //地址

    public PushVideoRecord()
    {
    }

    /**
     * Sets every field except videoInfo, which stays null until setVideoInfo is called.
     */
    public PushVideoRecord(long videoInfoId, Long id, Date time, int sender, String senderName, int type, boolean readed, Date sendTime, String receivers, String dev_id, String dev_short_num, String name, String address) {
        this.videoInfoId = videoInfoId;
        this.id = id;
        this.time = time;
        this.sender = sender;
        this.senderName = senderName;
        this.type = type;
        this.readed = readed;
        this.sendTime = sendTime;
        this.receivers = receivers;
        this.dev_id = dev_id;
        this.dev_short_num = dev_short_num;
        this.name = name;
        this.address = address;
    }

    public long getVideoInfoId() {
        return videoInfoId;
    }

    public void setVideoInfoId(long videoInfoId) {
        this.videoInfoId = videoInfoId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PushVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(PushVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getSender() {
        return sender;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getReceivers() {
        return receivers;
    }

    public void setReceivers(String receivers) {
        this.receivers = receivers;
    }

    public String getDev_id() {
        return dev_id;
    }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }

    public String getDev_short_num() {
        return dev_short_num;
    }

    public void setDev_short_num(String dev_short_num) {
        this.dev_short_num = dev_short_num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, since the parcel stores
        // values without names; the id goes through writeValue so that null is kept.
        dest.writeLong(this.videoInfoId);
        dest.writeValue(this.id);
        // writeParcelable records the nested object's class name before its fields and writes a
        // null marker when videoInfo is null; readParcelable below uses PushVideoInfo's class
        // loader to resolve that class.
        dest.writeParcelable(this.videoInfo, flags);
        // time and sendTime each go out as epoch milliseconds, with -1 for null; a Date at exactly
        // -1 ms would read back as null.
        dest.writeLong(this.time != null ? this.time.getTime() : -1);
        dest.writeInt(this.sender);
        dest.writeString(this.senderName);
        dest.writeInt(this.type);
        // true becomes byte 1 and false byte 0; the reader takes any non-zero byte as true.
        dest.writeByte(this.readed ? (byte) 1 : (byte) 0);
        dest.writeLong(this.sendTime != null ? this.sendTime.getTime() : -1);
        dest.writeString(this.receivers);
        dest.writeString(this.dev_id);
        dest.writeString(this.dev_short_num);
        dest.writeString(this.name);
        dest.writeString(this.address);
    }

    protected PushVideoRecord(Parcel in) {
        this.videoInfoId = in.readLong();
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        // Returns null when null was written, so videoInfo may be null after unparcelling.
        this.videoInfo = in.readParcelable(PushVideoInfo.class.getClassLoader());
        long tmpTime = in.readLong();
        this.time = tmpTime == -1 ? null : new Date(tmpTime);
        this.sender = in.readInt();
        this.senderName = in.readString();
        this.type = in.readInt();
        this.readed = in.readByte() != 0;
        long tmpSendTime = in.readLong();
        this.sendTime = tmpSendTime == -1 ? null : new Date(tmpSendTime);
        this.receivers = in.readString();
        this.dev_id = in.readString();
        this.dev_short_num = in.readString();
        this.name = in.readString();
        this.address = in.readString();
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild records from a parcel.
     */
    public static final Creator<PushVideoRecord> CREATOR = new Creator<PushVideoRecord>() {
        @Override
        public PushVideoRecord createFromParcel(Parcel source) {
            return new PushVideoRecord(source);
        }

        @Override
        public PushVideoRecord[] newArray(int size) {
            return new PushVideoRecord[size];
        }
    };
    /**
     * Same value as isReaded(); both return the readed field.
     */
    public boolean getReaded() {
        return readed;
    }


}
