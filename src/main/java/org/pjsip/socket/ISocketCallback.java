package org.pjsip.socket;

/**
 * Callbacks for received data and decoder control, keyed by an integer call id.
 */
public interface ISocketCallback {

    public void onReceivedData(int callId, byte[] data, int length);

    public boolean resetDecoder(int callId);

    public void dropCurrentPic(int callId);
}
