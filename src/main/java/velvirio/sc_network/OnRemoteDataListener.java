/*
 * Callbacks for a request that yields a single decoded result.
 */
package velvirio.sc_network;

public interface OnRemoteDataListener<T> {
    void onSuccess(T bean);

    void onError(int code, String msg);

    void onNullData();
}
