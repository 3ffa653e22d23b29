/*
 * Describes the media endpoints of one session: whether it is a video call, the IP, port and UDP
 * flag for audio and for video, and the SdpMediaInfo sections these came from.
 * MessageObj.buildSessionMediaInfo fills it from a parsed SDP. Any side without a section keeps
 * Java defaults (null, 0, false). getOptionalVideoTypes exposes the video codec names through
 * SdpMediaInfo.getTypes.
 */
package cn.jaldevel.sc_sip.sipsdp;

import java.util.ArrayList;

public class SessionMediaInfo {

    private boolean isVideoCall;

    private String audioIp;
    private int audioPort;
    private boolean audioSocketUdp;
    private String videoIp;
    private int videoPort;
    private boolean videoSocketUdp;
    private SdpMediaInfo audioSdp;
    private SdpMediaInfo videoSdp;

    public SessionMediaInfo(boolean isVideoCall) {
        this.isVideoCall = isVideoCall;
    }

    /**
     * Sets only the call type and the transport flags; addresses, ports and sections stay at null,
     * 0 and null until their setters are called.
     */
    public SessionMediaInfo(boolean isVideoCall, boolean audioSocketUdp, boolean videoSocketUdp) {
        this.isVideoCall = isVideoCall;
        this.audioSocketUdp = audioSocketUdp;
        this.videoSocketUdp = videoSocketUdp;
    }

    /**
     * Returns a new list on each call, empty when no video section is set, so callers may change
     * it without affecting this object.
     */
    public ArrayList<String> getOptionalVideoTypes() {
        ArrayList<String> types = new ArrayList<>();
        if (videoSdp != null) {
            types.addAll(videoSdp.getTypes());
        }
        return types;
    }

    public boolean isVideoCall() {
        return isVideoCall;
    }

    public void setVideoCall(boolean videoCall) {
        isVideoCall = videoCall;
    }

    public String getAudioIp() {
        return audioIp;
    }

    public void setAudioIp(String audioIp) {
        this.audioIp = audioIp;
    }

    public int getAudioPort() {
        return audioPort;
    }

    public void setAudioPort(int audioPort) {
        this.audioPort = audioPort;
    }

    public boolean isAudioSocketUdp() {
        return audioSocketUdp;
    }

    public void setAudioSocketUdp(boolean audioSocketUdp) {
        this.audioSocketUdp = audioSocketUdp;
    }

    public SdpMediaInfo getAudioSdp() {
        return audioSdp;
    }

    public void setAudioSdp(SdpMediaInfo audioSdp) {
        this.audioSdp = audioSdp;
    }

    public String getVideoIp() {
        return videoIp;
    }

    public void setVideoIp(String videoIp) {
        this.videoIp = videoIp;
    }

    public int getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }

    public boolean isVideoSocketUdp() {
        return videoSocketUdp;
    }

    public void setVideoSocketUdp(boolean videoSocketUdp) {
        this.videoSocketUdp = videoSocketUdp;
    }

    public SdpMediaInfo getVideoSdp() {
        return videoSdp;
    }

    public void setVideoSdp(SdpMediaInfo videoSdp) {
        this.videoSdp = videoSdp;
    }

    /**
     * The SDP sections are left out of the string.
     */
    @Override
    public String toString() {
        return "{" +
                "isVideoCall=" + isVideoCall +
                ", audioIp='" + audioIp + '\'' +
                ", audioPort=" + audioPort +
                ", audioSocketUdp=" + audioSocketUdp +
                ", videoIp='" + videoIp + '\'' +
                ", videoPort=" + videoPort +
                ", videoSocketUdp=" + videoSocketUdp +
                '}';
    }
}
