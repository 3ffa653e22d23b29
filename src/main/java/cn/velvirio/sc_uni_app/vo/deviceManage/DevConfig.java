/*
 * Pairs a device type code with a nested Config that holds a device's stored settings: video
 * parameters, identifiers, a timed reboot flag with its time slot, and a list of DeviceConfigItem
 * entries. Both classes are plain mutable beans with getters, setters and no checks, so any value,
 * including null references, passes through unchanged.
 */
package cn.velvirio.sc_uni_app.vo.deviceManage;

import java.util.List;

public class DevConfig {

    private int devType;

    /**
     * Null until setConfig is called, so callers chaining getConfig() must handle that case.
     */
    private Config config;

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Static, so a Config can be built and filled on its own before being attached with setConfig.
     */
    public static class Config {

        /**
         * A String here, while ConfigQo holds centerId as an int, so copying between the two needs
         * an explicit conversion. For example, Integer.parseInt("12") gives 12 and throws on a
         * non-numeric value.
         */
        private String centerId;
        private int videoResolution;
        private int rotationSendVideoPost;
        private int videoFps;
        private String mac;
        private int videoCodeRate;
        private int rotationLocalVideoPost;
        /**
         * Kept as an opaque string; nothing in this class parses or checks its format.
         */
        private String timeSlot;
        private int id;
        /**
         * An int rather than a boolean; the setter accepts any value, not only 0 and 1.
         */
        private int isTimeingReboot;
        private int rotationLocalVideo;
        private int devId;
        private int rotationSendVideo;
        /**
         * These items can be passed to DeviceConfigItem.getVideoTransType(List) to pick out the
         * video transport setting.
         */
        private List<DeviceConfigItem> list;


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

        public int getRotationSendVideoPost() {
            return rotationSendVideoPost;
        }

        public void setRotationSendVideoPost(int rotationSendVideoPost) {
            this.rotationSendVideoPost = rotationSendVideoPost;
        }

        public int getVideoFps() {
            return videoFps;
        }

        public void setVideoFps(int videoFps) {
            this.videoFps = videoFps;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public int getVideoCodeRate() {
            return videoCodeRate;
        }

        public void setVideoCodeRate(int videoCodeRate) {
            this.videoCodeRate = videoCodeRate;
        }

        public int getRotationLocalVideoPost() {
            return rotationLocalVideoPost;
        }

        public void setRotationLocalVideoPost(int rotationLocalVideoPost) {
            this.rotationLocalVideoPost = rotationLocalVideoPost;
        }

        public String getTimeSlot() {
            return timeSlot;
        }

        public void setTimeSlot(String timeSlot) {
            this.timeSlot = timeSlot;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getIsTimeingReboot() {
            return isTimeingReboot;
        }

        public void setIsTimeingReboot(int isTimeingReboot) {
            this.isTimeingReboot = isTimeingReboot;
        }

        public int getRotationLocalVideo() {
            return rotationLocalVideo;
        }

        public void setRotationLocalVideo(int rotationLocalVideo) {
            this.rotationLocalVideo = rotationLocalVideo;
        }

        public int getDevId() {
            return devId;
        }

        public void setDevId(int devId) {
            this.devId = devId;
        }

        public int getRotationSendVideo() {
            return rotationSendVideo;
        }

        public void setRotationSendVideo(int rotationSendVideo) {
            this.rotationSendVideo = rotationSendVideo;
        }

        public List<DeviceConfigItem> getList() {
            return list;
        }

        /**
         * Stores the given list reference, so later changes the caller makes to that list show up
         * here too.
         */
        public void setList(List<DeviceConfigItem> list) {
            this.list = list;
        }
    }

}
