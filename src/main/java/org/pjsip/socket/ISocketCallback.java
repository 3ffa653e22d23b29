/*
 * Callbacks keyed by socket number for received data, decoder resets and dropping the current
 * picture.
 */
package org.pjsip.socket;

public interface ISocketCallback {

    public void onReceivedData(int socketNum, byte[] data, int length);

    public boolean resetDecoder(int socketNum);

    public void dropCurrentPic(int socketNum);
}
