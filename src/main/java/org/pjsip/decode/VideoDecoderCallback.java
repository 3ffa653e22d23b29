package org.pjsip.decode;

/**
 * Receives notices from a decoder about picture parameters and frame counts.
 */
public interface VideoDecoderCallback {

    public void updatePicParam(int bufferSize, int width, int height);

    public void decodeFramesOutOfXPS(int frames);

}
