/*
 * Describes one local picture or video for a media list. The constructor fixes its type, path,
 * folder, thumbnail, size, duration and modification time, and only the selection flag changes
 * afterwards.
 */
package cn.velvirio.sc_uni_app.vo;

import java.io.Serializable;

/**
 * 本地图片/视频条目
 */
public class ShowBean implements Serializable {

    /** 0 图片，1 视频 */
    private int resType;
    private String path;
    private String folder;
    private String thumbPath;
    private long size;
    private long duration;
    private long modifyTime;
    /**
     * Not set by the constructor, so every new item starts unselected; it is the only field with a
     * setter.
     */
    private boolean selected;

    public ShowBean(int resType, String path, String folder, String thumbPath, long size, long duration, long modifyTime) {
        this.resType = resType;
        this.path = path;
        this.folder = folder;
        this.thumbPath = thumbPath;
        this.size = size;
        this.duration = duration;
        this.modifyTime = modifyTime;
    }

    public int getResType() {
        return resType;
    }

    public String getPath() {
        return path;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
