package cn.jaldevel.sc_sip;

/**
 * 多媒体类型
 */
public enum SipCallMediaType {
    None(0),
    Audio(1),
    Video(2);
    private final int mValue;

    /**
     * 封装枚举类型的构造
     *
     * @param value 枚举值
     * @see SipCallMediaType
     */
    SipCallMediaType(int value) {
        this.mValue = value;
    }

    /**
     * 是否包含视频
     *
     * @return boolean
     * @see SipCallMediaType
     */
    public static boolean isVideoType(SipCallMediaType mediaType) {
        // Throws on a null mediaType. None (0) gives false for both video and audio.
        return (mediaType.getValue() & SipCallMediaType.Video.getValue()) == SipCallMediaType.Video.getValue();
    }

    /**
     * 是否包含音频
     *
     * @return boolean
     * @see SipCallMediaType
     */
    public static boolean isAudioType(SipCallMediaType mediaType) {
        return (mediaType.getValue() & SipCallMediaType.Audio.getValue()) == SipCallMediaType.Audio.getValue();
    }


    /**
     * 获取枚举的值
     *
     * @return int
     * @see SipCallMediaType
     */
    public int getValue() {
        return mValue;
    }
}
