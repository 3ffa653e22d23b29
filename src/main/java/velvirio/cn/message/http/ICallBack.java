/*
 * Typed result callback: success with data, failure code, or thrown error.
 */
package velvirio.cn.message.http;

public interface ICallBack<T> {
    void onSuccess(String msg, T data);

    void onFail(int errCode, String msg);

    void onError(Throwable throwable);
}
