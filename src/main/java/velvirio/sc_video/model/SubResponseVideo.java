/*
 * Holds a paged camera query's answer behind getters only. Nothing in the class sets the fields.
 */
package velvirio.sc_video.model;

import java.util.List;

/**
 * 摄像头分页查询应答：code 为 0 表示成功，records 为所请求一页的摄像头，total 为摄像头总数
 */
public class SubResponseVideo {
    private int code;
    private long total;
    private List<VideoLayerInfo> records;

    public int getCode() {
        return code;
    }

    public long getTotal() {
        return total;
    }

    public List<VideoLayerInfo> getRecords() {
        return records;
    }
}
