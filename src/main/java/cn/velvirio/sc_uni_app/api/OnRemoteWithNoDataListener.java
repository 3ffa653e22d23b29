/*
 * Callback that reports success, a server error with code and message, or a failure with no
 * details.
 */
package cn.velvirio.sc_uni_app.api;

public interface OnRemoteWithNoDataListener {

    void onError(int errCode, String errMsg);

    void onError();

    void onSuccess();

}
