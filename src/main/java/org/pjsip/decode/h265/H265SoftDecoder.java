package org.pjsip.decode.h265;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.TextureView;

import java.io.IOException;

/**
 * 软解码h265：用系统的软件 HEVC 解码器（OMX.google / c2.android），其余同硬解码
 */
public class H265SoftDecoder extends H265HardDecoder {

    public H265SoftDecoder(int decodeNum, TextureView textureView) {
        super(decodeNum, textureView);
    }

    public H265SoftDecoder(TextureView textureView) {
        super(textureView);
    }

    @Override
    protected MediaCodec createCodec() throws IOException {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            String name = info.getName();
            if (!name.startsWith("OMX.google.") && !name.startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    return MediaCodec.createByCodecName(name);
                }
            }
        }
        throw new IOException("no software hevc decoder");
    }
}
