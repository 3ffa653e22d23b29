/*
 * Holds one device entry that can cross Android component boundaries as a Parcelable and can be
 * built from or turned into a VideoLayerInfo. Twelve fields travel by these routes: writeToParcel
 * paired with the Parcel constructor, the VideoLayerInfo constructor paired with
 * getMVideoLayerInfo, and the all-args constructor. Each route touches all twelve fields, so a new
 * field has to be added to every one of them or that route drops it. The selected and pushed flags
 * each have two accessor pairs over a single field.
 */
package velvirio.sc_video.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CollectVideoBean implements Parcelable
{
    private String devName;
    private String name;
    private String province;              //设备省
    /**
     * Starts at 1 instead of the int default 0; only the no-arg constructor leaves that value in
     * place, since every other constructor assigns it.
     */
    private int parental = 1;            //是否有子设备
    private long parentid;                 //父设备id

    private String devShortNum;         //设备短号

    private String district;          // 设备区
    private String city;              // 设备市

    private boolean isSelected = false;                // 是否选择推送

    private Long id;
    private String address;
    private boolean isPushed = false;
    public CollectVideoBean()
    {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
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

    public int getParental() {
        return parental;
    }

    public void setParental(int parental) {
        this.parental = parental;
    }

    public String getDevShortNum() {
        return devShortNum;
    }

    public void setDevShortNum(String devShortNum) {
        this.devShortNum = devShortNum;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * This pair and getIsSelected/setIsSelected below read and write the same isSelected field, so
     * callers using either naming see one value.
     */
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public long getParentid() {
        return parentid;
    }

    public void setParentid(long parentid) {
        this.parentid = parentid;
    }


    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Shares the isPushed field with getIsPushed/setIsPushed further down, so both pairs stay in
     * step.
     */
    public boolean isPushed()
    {
        return this.isPushed;
    }
    
    public void setPushed(boolean isPushed)
    {
        this.isPushed = isPushed;
    }
    
    public String getAddress()
    {
        return this.address;
    }
    
    public void setAddress(String address)
    {
        this.address = address;
    }
    
    public boolean getIsPushed() {
        return isPushed;
    }
    
    public void setIsPushed(boolean isPushed) {
        this.isPushed = isPushed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor, because the parcel
        // holds no field names; swapping two lines on one side shifts every later value.
        // writeValue tags the id with its type, so a null Long survives the trip.
        dest.writeValue(this.id);
        dest.writeString(this.devName);
        dest.writeString(this.name);
        dest.writeString(this.province);
        dest.writeInt(this.parental);
        dest.writeLong(this.parentid);
        dest.writeString(this.devShortNum);
        dest.writeString(this.district);
        dest.writeString(this.city);
        dest.writeString(this.address);
        // Booleans go out as one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPushed ? (byte) 1 : (byte) 0);
    }

    protected CollectVideoBean(Parcel in) {
        // readValue returns an Object; a null written above comes back as null and casts to a null
        // Long without error.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.devName = in.readString();
        this.name = in.readString();
        this.province = in.readString();
        this.parental = in.readInt();
        this.parentid = in.readLong();
        this.devShortNum = in.readString();
        this.district = in.readString();
        this.city = in.readString();
        this.address = in.readString();
        this.isSelected = in.readByte() != 0;
        this.isPushed = in.readByte() != 0;
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild beans from a parcel;
     * newArray(3), for instance, yields an array of three null slots for the framework to fill.
     */
    public static final Creator<CollectVideoBean> CREATOR = new Creator<CollectVideoBean>() {
        @Override
        public CollectVideoBean createFromParcel(Parcel source) {
            return new CollectVideoBean(source);
        }

        @Override
        public CollectVideoBean[] newArray(int size) {
            return new CollectVideoBean[size];
        }
    };

    /**
     * Copies every field; the id is the node id, which getMVideoLayerInfo gives back. The device
     * id string lands in devName.
     */
    public CollectVideoBean(VideoLayerInfo mVideoLayerInfo)
    {
        this.id = mVideoLayerInfo.getId();
        this.devName = mVideoLayerInfo.getDev_id();
        this.name = mVideoLayerInfo.getName();
        this.province = mVideoLayerInfo.getProvince();
        this.parental = mVideoLayerInfo.getParental();
        this.parentid = mVideoLayerInfo.getParentid();
        this.devShortNum = mVideoLayerInfo.getDev_short_num();
        this.district = mVideoLayerInfo.getDistrict();
        this.city = mVideoLayerInfo.getCity();
        this.address = mVideoLayerInfo.getAddress();
        this.isSelected = mVideoLayerInfo.isSelected();
        this.isPushed = mVideoLayerInfo.isPushed();
    }
    
    /**
     * 方法功能说明：获取VideoLayerInfo
     */
    public VideoLayerInfo getMVideoLayerInfo()
    {
        // Builds a new VideoLayerInfo on every call, so edits to the returned object never reach
        // this bean; the twelve setters mirror the VideoLayerInfo constructor above, with devName
        // going back into Dev_id.
        VideoLayerInfo mVideoLayerInfo = new VideoLayerInfo();
        mVideoLayerInfo.setId(this.id);
        mVideoLayerInfo.setDev_id(this.devName);
        mVideoLayerInfo.setName(this.name);
        mVideoLayerInfo.setProvince(this.province);
        mVideoLayerInfo.setParental(this.parental);
        mVideoLayerInfo.setParentid(this.parentid);
        mVideoLayerInfo.setDev_short_num(this.devShortNum);
        mVideoLayerInfo.setDistrict(this.district);
        mVideoLayerInfo.setCity(this.city);
        mVideoLayerInfo.setAddress(this.address);
        mVideoLayerInfo.setIsSelected(this.isSelected);
        mVideoLayerInfo.setIsPushed(this.isPushed);
        return mVideoLayerInfo;
    }

    @Override
    public int describeContents() {
        // Zero says the flattened form carries no file descriptors.
        return 0;
    }

    /**
     * Assigns every field as given, so unlike the no-arg constructor, parental takes the passed
     * value, 0 included.
     */
    public CollectVideoBean(Long id, String devName, String name, String province, int parental, long parentid,
                            String devShortNum, String district, String city, String address, boolean isSelected, boolean isPushed) {
        this.id = id;
        this.devName = devName;
        this.name = name;
        this.province = province;
        this.parental = parental;
        this.parentid = parentid;
        this.devShortNum = devShortNum;
        this.district = district;
        this.city = city;
        this.address = address;
        this.isSelected = isSelected;
        this.isPushed = isPushed;
    }
}
