/*
 * Carries one pushed video's details (sender and read state, device settings, location strings and
 * push flags) as a Parcelable for passing between Android components. Its thirty-seven private
 * fields are filled by the all-args constructor, the setters or the Parcel constructor, and are
 * copied out one by one in writeToParcel. Because a parcel carries no field names, writeToParcel
 * and the Parcel constructor must list the fields in the same order with matching primitive calls.
 * PushVideoRecord nests an instance through writeParcelable, so this layout is also part of every
 * parcelled record.
 */
package velvirio.sc_video.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 推送的视频信息类
 */
public class PushVideoInfo implements Parcelable
{
    /**
     * Boxed Long so it can hold null, which writeValue and readValue keep across a parcel; the int
     * and long fields below have no such state and default to 0.
     */
    private Long id;
    private int sender;                       //发送者ID
    private int receiverType;
    /**
     * Defaults to 1, so under the convention noted here an instance from the no-arg constructor
     * counts as read; the all-args and Parcel constructors overwrite it.
     */
    private int readed = 1;                //是否已读 1：已读  0：未读

    /**
     * Goes into the parcel as epoch milliseconds, with -1 standing for null.
     */
    private Date sendTime;                //发送时间

    private String title;         //推送的标题
    /**
     * Held as a String, unlike the long looktime; this class never parses either value, so the
     * format is whatever the caller sets.
     */
    private String endtime;             //推送结束时间

    private int port;
    private int registerway;               //注册方式   1表示符合SIP3261标准的认证注册模式   2表示基于口令的双向认证注册模式  3表示基于数字证书的双向认证注册模式

    private String model;
    private String dev_id;
    private int parental;               //是否有子设备  0无子设备，1有子设备
    private String block;
    /**
     * A String here, while CollectVideoBean keeps parentid as a long; this class does no
     * conversion between the two.
     */
    private String parentid;            //父设备ID
    private String ipaddress;
    private String password;
    private String city;
    private String name;                  //设备名称
    private String province;
    /**
     * Coordinates are strings, not numbers, and pass through untouched; latitude further down
     * works the same way.
     */
    private String longitude;
    private String district;
    private String civilcode;

    private int certifiable;            //是否需要证书经营
    private int status;                  //设备在线或离线
    private int secrecy;                 //是否保密
    private int errcode;                 //错误码

    private String address;             //地址
    private String manufacturer;       //制造商
    private String owner;
    private String certnum;           //认证编号
    private String dev_short_num;      //设备短号

    private String latitude;


    private int safetyway;              //身份认证方式 1无校验，2 简单校验

    private long looktime;              //视频过期时间

    private int isPush = 0;          //是否已经推送过 0 未推送 1 已推送


    private String senderName;         //视频发送者名称

    /**
     * A boolean, unlike the int flags readed and isPush, so it is parcelled as a single byte
     * rather than an int.
     */
    private boolean isLook = false;  //是否看过

    public PushVideoInfo()
    {
    }

    /**
     * Parameters follow field declaration order, 37 in all; the passed values replace the defaults
     * of readed and isPush, so passing readed = 0 marks the record unread.
     */
    public PushVideoInfo(Long id, int sender, int receiverType, int readed, Date sendTime, String title, String endtime, int port, int registerway, String model, String dev_id, int parental, String block, String parentid, String ipaddress, String password, String city, String name, String province, String longitude, String district, String civilcode, int certifiable, int status, int secrecy, int errcode, String address, String manufacturer, String owner, String certnum, String dev_short_num, String latitude, int safetyway, long looktime, int isPush, String senderName, boolean isLook) {
        this.id = id;
        this.sender = sender;
        this.receiverType = receiverType;
        this.readed = readed;
        this.sendTime = sendTime;
        this.title = title;
        this.endtime = endtime;
        this.port = port;
        this.registerway = registerway;
        this.model = model;
        this.dev_id = dev_id;
        this.parental = parental;
        this.block = block;
        this.parentid = parentid;
        this.ipaddress = ipaddress;
        this.password = password;
        this.city = city;
        this.name = name;
        this.province = province;
        this.longitude = longitude;
        this.district = district;
        this.civilcode = civilcode;
        this.certifiable = certifiable;
        this.status = status;
        this.secrecy = secrecy;
        this.errcode = errcode;
        this.address = address;
        this.manufacturer = manufacturer;
        this.owner = owner;
        this.certnum = certnum;
        this.dev_short_num = dev_short_num;
        this.latitude = latitude;
        this.safetyway = safetyway;
        this.looktime = looktime;
        this.isPush = isPush;
        this.senderName = senderName;
        this.isLook = isLook;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getSender() {
        return sender;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    public int getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(int receiverType) {
        this.receiverType = receiverType;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getRegisterway() {
        return registerway;
    }

    public void setRegisterway(int registerway) {
        this.registerway = registerway;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDev_id() {
        return dev_id;
    }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }

    public int getParental() {
        return parental;
    }

    public void setParental(int parental) {
        this.parental = parental;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCivilcode() {
        return civilcode;
    }

    public void setCivilcode(String civilcode) {
        this.civilcode = civilcode;
    }

    public int getCertifiable() {
        return certifiable;
    }

    public void setCertifiable(int certifiable) {
        this.certifiable = certifiable;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSecrecy() {
        return secrecy;
    }

    public void setSecrecy(int secrecy) {
        this.secrecy = secrecy;
    }

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCertnum() {
        return certnum;
    }

    public void setCertnum(String certnum) {
        this.certnum = certnum;
    }

    public String getDev_short_num() {
        return dev_short_num;
    }

    public void setDev_short_num(String dev_short_num) {
        this.dev_short_num = dev_short_num;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public int getSafetyway() {
        return safetyway;
    }

    public void setSafetyway(int safetyway) {
        this.safetyway = safetyway;
    }

    public long getLooktime() {
        return looktime;
    }

    public void setLooktime(long looktime) {
        this.looktime = looktime;
    }

    /**
     * Returns the int as stored, 1 or 0 by the field's convention, with no boolean conversion;
     * PushVideoRecord's readed is a boolean instead.
     */
    public int getReaded() {
        return readed;
    }

    public void setReaded(int readed) {
        this.readed = readed;
    }

    /**
     * Returns the raw int flag; no mapping to boolean happens here, so 1 means pushed only by the
     * convention on the field.
     */
    public int getIsPush() {
        return isPush;
    }

    public void setIsPush(int isPush) {
        this.isPush = isPush;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    /**
     * This pair and getIsLook/setIsLook read and write the same isLook field.
     */
    public boolean isLook() {
        return isLook;
    }

    public void setLook(boolean look) {
        isLook = look;
    }

    public boolean getIsLook() {
        return isLook;
    }

    public void setIsLook(boolean isLook) {
        this.isLook = isLook;
    }

    @Override
    public int describeContents() {
        // Zero: the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes every field in declaration order; the Parcel constructor below reads them back in
        // exactly this order and with matching types, so any edit must be made on both sides at
        // once. The id goes through writeValue, which tags its type and allows null.
        dest.writeValue(this.id);
        dest.writeInt(this.sender);
        dest.writeInt(this.receiverType);
        dest.writeInt(this.readed);
        // A null Date becomes -1 and any other Date its getTime(); for example, a Date at 1000 ms
        // is written as 1000. A Date set to exactly -1 ms would read back as null, since -1 is the
        // null marker.
        dest.writeLong(this.sendTime != null ? this.sendTime.getTime() : -1);
        dest.writeString(this.title);
        dest.writeString(this.endtime);
        // port and registerway are ints here and are read back with readInt; changing a field's
        // type also means changing the matching read call.
        dest.writeInt(this.port);
        dest.writeInt(this.registerway);
        dest.writeString(this.model);
        dest.writeString(this.dev_id);
        dest.writeInt(this.parental);
        dest.writeString(this.block);
        dest.writeString(this.parentid);
        dest.writeString(this.ipaddress);
        dest.writeString(this.password);
        dest.writeString(this.city);
        dest.writeString(this.name);
        dest.writeString(this.province);
        dest.writeString(this.longitude);
        dest.writeString(this.district);
        dest.writeString(this.civilcode);
        dest.writeInt(this.certifiable);
        dest.writeInt(this.status);
        dest.writeInt(this.secrecy);
        dest.writeInt(this.errcode);
        dest.writeString(this.address);
        dest.writeString(this.manufacturer);
        dest.writeString(this.owner);
        dest.writeString(this.certnum);
        dest.writeString(this.dev_short_num);
        dest.writeString(this.latitude);
        dest.writeInt(this.safetyway);
        // looktime uses writeLong, a full 8 bytes; reading it with readInt would misalign every
        // later field.
        dest.writeLong(this.looktime);
        dest.writeInt(this.isPush);
        dest.writeString(this.senderName);
        // Last value in the layout; a field added after it must also be read after isLook below.
        dest.writeByte(this.isLook ? (byte) 1 : (byte) 0);
    }

    protected PushVideoInfo(Parcel in) {
        // readValue gives back an Object, cast to Long; a null id written above stays null.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.sender = in.readInt();
        this.receiverType = in.readInt();
        this.readed = in.readInt();
        // Reverses the sendTime encoding: -1 gives null, and anything else gives a new Date with
        // those milliseconds. For example, 1000 gives a Date 1000 ms after the epoch.
        long tmpSendTime = in.readLong();
        this.sendTime = tmpSendTime == -1 ? null : new Date(tmpSendTime);
        this.title = in.readString();
        this.endtime = in.readString();
        this.port = in.readInt();
        this.registerway = in.readInt();
        this.model = in.readString();
        this.dev_id = in.readString();
        this.parental = in.readInt();
        this.block = in.readString();
        this.parentid = in.readString();
        this.ipaddress = in.readString();
        this.password = in.readString();
        this.city = in.readString();
        this.name = in.readString();
        this.province = in.readString();
        this.longitude = in.readString();
        this.district = in.readString();
        this.civilcode = in.readString();
        this.certifiable = in.readInt();
        this.status = in.readInt();
        this.secrecy = in.readInt();
        this.errcode = in.readInt();
        this.address = in.readString();
        this.manufacturer = in.readString();
        this.owner = in.readString();
        this.certnum = in.readString();
        this.dev_short_num = in.readString();
        this.latitude = in.readString();
        this.safetyway = in.readInt();
        // Read back as a long to match the writeLong above.
        this.looktime = in.readLong();
        this.isPush = in.readInt();
        this.senderName = in.readString();
        // Any non-zero byte reads as true, so the 1 written for true comes back as true.
        this.isLook = in.readByte() != 0;
    }

    /**
     * Android locates this public static field by the name CREATOR to rebuild instances; newArray
     * makes typed arrays with null slots.
     */
    public static final Creator<PushVideoInfo> CREATOR = new Creator<PushVideoInfo>() {
        @Override
        public PushVideoInfo createFromParcel(Parcel source) {
            return new PushVideoInfo(source);
        }

        @Override
        public PushVideoInfo[] newArray(int size) {
            return new PushVideoInfo[size];
        }
    };
}
