package velvirio.cn.message;

/**
 * 媒体消息发送回调
 */
public interface MessageCallback {

    /**
     * 上传结束
     *
     * @param uuid   消息uuid
     * @param curr   服务器返回码，0为成功
     * @param total  消息类型id
     * @param path   会话id
     * @param args   上传的文件
     */
    void onResult(String uuid, int curr, int total, String path, Object args);

    /**
     * uuid identifies the message, as in onResult.
     */
    void onError(String uuid, Throwable err);

    void onProgress(String uuid, long current, long total);
}
