/*
 * Receives decoder notifications carrying a decode count and the picture width and height.
 */
package org.pjsip.decode;

public interface VideoDecoderCallback {

    public void updatePicParam(int decodeNum, int width, int height);

    public void decodeFramesOutOfXPS(int decodeNum);

}
