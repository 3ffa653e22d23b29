/*
 * Holds a full device configuration record and implements Android Parcelable so it can be passed
 * between components, for example in an Intent or Bundle. writeToParcel flattens the fields into a
 * Parcel in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. Nested DeviceConfigItem entries go through their own CREATOR. Besides the video
 * settings, it carries network return switches, status flags, and creation and modification times
 * as strings.
 */
package cn.velvirio.sc_uni_app.vo.deviceManage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DeviceConfig implements Parcelable {

    private int id;

    private int configType;

    private String centerId;

    private int videoResolution;

    private int videoFps;

    private int videoCodeRate;

    private int rotationSendVideo;

    private int rotationLocalVideo;

    private int rotationSendVideoPost;

    private int rotationLocalVideoPost;

    private int isTimeingReboot;

    private int fourGReturnSwitch;

    private int wifiReturnSwitch;

    private int died;

    private int updated;

    /**
     * Kept as strings and never parsed here, so their format is whatever the source supplied.
     */
    private String createTime;

    private String modifyTime;

    private List<DeviceConfigItem> list;


    /**
     * Needed alongside the Parcel constructor so an empty instance can be created and filled
     * through setters.
     */
    public DeviceConfig() {

    }

    /**
     * A Parcel has no field names, only positions, so every read here must match the write at the
     * same position in writeToParcel. Adding or reordering a field on one side only shifts all
     * later values; for example, swapping the videoFps and videoCodeRate reads would silently
     * exchange those two numbers.
     */
    protected DeviceConfig(Parcel in) {
        id = in.readInt();
        configType = in.readInt();
        // readString gives back null when null was written, so null strings survive the round
        // trip.
        centerId = in.readString();
        videoResolution = in.readInt();
        videoFps = in.readInt();
        videoCodeRate = in.readInt();
        rotationSendVideo = in.readInt();
        rotationLocalVideo = in.readInt();
        rotationSendVideoPost = in.readInt();
        rotationLocalVideoPost = in.readInt();
        isTimeingReboot = in.readInt();
        fourGReturnSwitch = in.readInt();
        wifiReturnSwitch = in.readInt();
        died = in.readInt();
        updated = in.readInt();
        createTime = in.readString();
        modifyTime = in.readString();
        // Rebuilds the list using DeviceConfigItem.CREATOR for each element; if a null list was
        // written, this yields null again.
        list = in.createTypedArrayList(DeviceConfigItem.CREATOR);
    }

    /**
     * The Parcelable contract requires a public static field named exactly CREATOR; the framework
     * looks it up by that name to rebuild instances.
     */
    public static final Creator<DeviceConfig> CREATOR = new Creator<DeviceConfig>() {
        @Override
        public DeviceConfig createFromParcel(Parcel in) {
            return new DeviceConfig(in);
        }

        @Override
        public DeviceConfig[] newArray(int size) {
            // Returns an array whose slots are all null, to be filled by the caller.
            return new DeviceConfig[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getConfigType() {
        return configType;
    }

    public void setConfigType(int configType) {
        this.configType = configType;
    }

    public String getCenterId() {
        return centerId;
    }

    public void setCenterId(String centerId) {
        this.centerId = centerId;
    }

    public int getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(int videoResolution) {
        this.videoResolution = videoResolution;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public int getVideoCodeRate() {
        return videoCodeRate;
    }

    public void setVideoCodeRate(int videoCodeRate) {
        this.videoCodeRate = videoCodeRate;
    }

    public int getRotationSendVideo() {
        return rotationSendVideo;
    }

    public void setRotationSendVideo(int rotationSendVideo) {
        this.rotationSendVideo = rotationSendVideo;
    }

    public int getRotationLocalVideo() {
        return rotationLocalVideo;
    }

    public void setRotationLocalVideo(int rotationLocalVideo) {
        this.rotationLocalVideo = rotationLocalVideo;
    }

    public int getRotationSendVideoPost() {
        return rotationSendVideoPost;
    }

    public void setRotationSendVideoPost(int rotationSendVideoPost) {
        this.rotationSendVideoPost = rotationSendVideoPost;
    }

    public int getRotationLocalVideoPost() {
        return rotationLocalVideoPost;
    }

    public void setRotationLocalVideoPost(int rotationLocalVideoPost) {
        this.rotationLocalVideoPost = rotationLocalVideoPost;
    }

    public int getIsTimeingReboot() {
        return isTimeingReboot;
    }

    public void setIsTimeingReboot(int isTimeingReboot) {
        this.isTimeingReboot = isTimeingReboot;
    }

    public int getFourGReturnSwitch() {
        return fourGReturnSwitch;
    }

    public void setFourGReturnSwitch(int fourGReturnSwitch) {
        this.fourGReturnSwitch = fourGReturnSwitch;
    }

    public int getWifiReturnSwitch() {
        return wifiReturnSwitch;
    }

    public void setWifiReturnSwitch(int wifiReturnSwitch) {
        this.wifiReturnSwitch = wifiReturnSwitch;
    }

    public int getDied() {
        return died;
    }

    public void setDied(int died) {
        this.died = died;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<DeviceConfigItem> getList() {
        return list;
    }

    public void setList(List<DeviceConfigItem> list) {
        this.list = list;
    }

    @Override
    public int describeContents() {
        // 0 means the flattened form contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is not used; every field is written unconditionally, in the order the Parcel
        // constructor reads them.
        dest.writeInt(id);
        dest.writeInt(configType);
        dest.writeString(centerId);
        dest.writeInt(videoResolution);
        dest.writeInt(videoFps);
        dest.writeInt(videoCodeRate);
        dest.writeInt(rotationSendVideo);
        dest.writeInt(rotationLocalVideo);
        dest.writeInt(rotationSendVideoPost);
        dest.writeInt(rotationLocalVideoPost);
        dest.writeInt(isTimeingReboot);
        dest.writeInt(fourGReturnSwitch);
        dest.writeInt(wifiReturnSwitch);
        dest.writeInt(died);
        dest.writeInt(updated);
        dest.writeString(createTime);
        dest.writeString(modifyTime);
        // writeTypedList handles a null list and writes each item through its own writeToParcel,
        // matching createTypedArrayList on the read side.
        dest.writeTypedList(list);
    }
}
