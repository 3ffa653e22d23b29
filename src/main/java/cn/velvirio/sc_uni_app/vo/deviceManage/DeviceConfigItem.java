/*
 * Represents one key/value configuration entry, made Parcelable so it can travel inside
 * DeviceConfig. The instance helpers recognise the entry whose key is videoTranSet and map its
 * value "1" to true (UDP) and "0" to false (TCP). The static helper applies that same mapping
 * across a whole list.
 */
package cn.velvirio.sc_uni_app.vo.deviceManage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DeviceConfigItem implements Parcelable {

    public static final String KEY_VIDEO_TRANS_SET = "videoTranSet";
    public static final String VALUE_VIDEO_TRANS_SET_TCP = "0";
    /**
     * These are compared as exact strings against configValue, so "1" matches but " 1" or "01"
     * does not.
     */
    public static final String VALUE_VIDEO_TRANS_SET_UDP = "1";


    private String configKey;

    private String configLabel;

    private String configType;

    private String configValue;

    private int configId;


    public DeviceConfigItem() {

    }

    /**
     * Reads the fields in the same order writeToParcel writes them, so the two must be changed
     * together.
     */
    protected DeviceConfigItem(Parcel in) {
        configKey = in.readString();
        configLabel = in.readString();
        configType = in.readString();
        configValue = in.readString();
        configId = in.readInt();
    }

    public static final Creator<DeviceConfigItem> CREATOR = new Creator<DeviceConfigItem>() {
        @Override
        public DeviceConfigItem createFromParcel(Parcel in) {
            return new DeviceConfigItem(in);
        }

        @Override
        public DeviceConfigItem[] newArray(int size) {
            return new DeviceConfigItem[size];
        }
    };

    public String getConfigKey() {
        return configKey;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public String getConfigLabel() {
        return configLabel;
    }

    public void setConfigLabel(String configLabel) {
        this.configLabel = configLabel;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }

    public int getConfigId() {
        return configId;
    }

    public void setConfigId(int configId) {
        this.configId = configId;
    }

    public boolean isVideoTransSet() {
        // Calling equals on the constant means a null key yields false instead of a
        // NullPointerException.
        return KEY_VIDEO_TRANS_SET.equals(getConfigKey());
    }

    /**
     * true for UDP, false for TCP, null if this item is not the video transport setting or the value is unknown.
     */
    public Boolean getVideoTransType() {
        if (isVideoTransSet()) {
            if (VALUE_VIDEO_TRANS_SET_UDP.equals(getConfigValue())) {
                return true;
            } else if (VALUE_VIDEO_TRANS_SET_TCP.equals(getConfigValue())) {
                return false;
            }
        }

        return null;
    }


    /**
     * Scans the whole list and keeps the result of the last videoTranSet item, so items valued "0"
     * then "1" give true. A later matching item with any other value resets the result to null. A
     * null or empty list, or one without the key, also gives null.
     */
    public static Boolean getVideoTransType(List<DeviceConfigItem> list) {
        Boolean udpType = null;
        if (list != null && list.size() > 0) {
            for (DeviceConfigItem item : list) {
                if (item.isVideoTransSet()) {
                    udpType = item.getVideoTransType();
                }
            }
        }

        return udpType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor's reads field by field.
        dest.writeString(configKey);
        dest.writeString(configLabel);
        dest.writeString(configType);
        dest.writeString(configValue);
        dest.writeInt(configId);
    }
}
