/*
 * Carries one device's video stream settings together with a list of extra config items, keyed by
 * the device MAC, as a mutable bean with no validation. toString serializes the whole object to
 * JSON through Gson, so the field names here become the JSON keys.
 */
package cn.velvirio.sc_uni_app.vo.deviceManage;

import com.google.gson.Gson;

import java.util.List;

public class ConfigQo {

    private String mac ;
    //推送码流的中心id
    private int centerId;

    /**
     * The int settings default to 0 when never set, so an untouched field cannot be told apart
     * from an explicit 0.
     */
    private int videoResolution;

    private int videoFps;

    private int videoCodeRate;

    private int rotationSendVideo;

    private int rotationLocalVideo;

    private int rotationSendVideoPost;

    private int rotationLocalVideoPost;

    /**
     * Stays null until setList is called; the setter keeps the caller's list reference rather than
     * copying it.
     */
    private List<ConfigItemBean> list;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getCenterId() {
        return centerId;
    }

    public void setCenterId(int centerId) {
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

    public List<ConfigItemBean> getList() {
        return list;
    }

    public void setList(List<ConfigItemBean> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        // Gson reads the fields reflectively, so renaming a field changes its output key. With
        // default Gson settings a null mac or list is omitted, while every int field always
        // appears.
        return new Gson().toJson(this);
    }
}
