/*
 * Callbacks for a file download, reporting the saved local path.
 */
package velvirio.sc_network;

public interface OnRemoteFileDataListener {
    void onSuccess(String localFilePath);

    void onError(String msg);
}
