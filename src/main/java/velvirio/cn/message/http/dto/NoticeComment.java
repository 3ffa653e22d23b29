/*
 * Read-only holder for one notice comment: the commenter's id and name, the comment text, and its
 * creation time in milliseconds, exposed through getters only.
 */
package velvirio.cn.message.http.dto;

/**
 * 公告评论
 */
public class NoticeComment {

    private long memId;
    private String memName;
    private String content;
    // 评论时间（毫秒）
    private long createTime;

    public long getMemId() {
        return memId;
    }

    public String getMemName() {
        return memName;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }
}
