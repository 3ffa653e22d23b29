/*
 * Carries a camera list answer whose fields have getters and no setters.
 */
package velvirio.sc_video.model;

import java.util.List;

/**
 * 摄像头列表应答：code 为 0 表示成功
 */
public class VideoResponse {
    private int code;
    private List<VideoLayerInfo> list;

    public int getCode() {
        return code;
    }

    public List<VideoLayerInfo> getList() {
        return list;
    }
}
