/*
 * Callbacks for one media message upload, keyed by the message uuid, reporting progress counts, a
 * final result, or an error.
 */
package velvirio.cn.message;

/**
 * 媒体消息发送回调
 */
public interface MessageCallback {

    /**
     * 上传结束
     *
     * @param uuid           消息uuid
     * @param statusCode     服务器返回码，0为成功
     * @param typeId         消息类型id
     * @param conversationId 会话id
     * @param file           上传的文件
     */
    void onResult(String uuid, int statusCode, int typeId, String conversationId, Object file);

    void onError(String uuid, Throwable err);

    void onProgress(String uuid, long current, long total);
}
