/*
 * Contract for a video decoder that is fed either RTP packets or encoded buffers, renders to a
 * TextureView, reports through a VideoDecoderCallback, and offers reset, frame dropping, render
 * stop and teardown.
 */
package org.pjsip.decode;

import android.view.TextureView;

import org.pjsip.socket.RtpPacket;

public interface IVideoDecoder {
    public static final boolean NO_INIT_DELAY = true;
    public static final boolean ENABLE_RECODE = true;
    public static final long MAX_DELAY_COUNT = 50L;

    public void setTextureView(TextureView textureView);

    public void setDecoderCallback(VideoDecoderCallback callback);

    public void handleRtpData(RtpPacket rtpPacket);

    public void handleEncodedData(byte[] encodedData, int encodedLength);

    public boolean isDecoderCreate();

    public void resetDecode();

    public void destroy();

    public void dropCurrentFrame();

    public long getTotalDecodeFrame();

    public void stopRender();

    public TextureView getTextureView();
}
