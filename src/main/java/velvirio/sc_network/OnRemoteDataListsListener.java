/*
 * Callbacks for a request whose result is a list of items.
 */
package velvirio.sc_network;

import java.util.List;

public interface OnRemoteDataListsListener<T> {
    void onSuccess(List<T> beanList);

    void onError(int code,String msg);

    void onNullData();
}
