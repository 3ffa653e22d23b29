package velvirio.cn.contact.http;

/**
 * Result callback for server requests. A business-level error arrives through onResponseFail with
 * the server's code, not as a Throwable.
 */
public interface ICallBack<T> {
    /**
     * 失败回调
     * @param e
     */
    void onFailure(Throwable e);

    /**
     * 数据返回
     * @param data
     */
    void onResponseSuccess(T data);

    /**
     * 返回错误代码
     * @param code
     * @param msg
     */
    void onResponseFail(int code, String msg);
}
