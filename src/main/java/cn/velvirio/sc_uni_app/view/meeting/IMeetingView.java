package cn.velvirio.sc_uni_app.view.meeting;

import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipSession;

import java.util.List;

/**
 * 功能描述：会议界面接口
 */
public interface IMeetingView {

    void connected();
    /**
     * Pushes the shared meeting state: the broadcast member, the selected members, local mute and
     * camera flags, and whether the local user is host.
     */
    void update(MeetingMember broadcastInfo, List<MeetingMember> selectedVer, boolean mute, boolean cameraEnable, boolean isHost);
    void joinMeet(List<MeetingMember> joinList);
    void leaveMeet(List<MeetingMember> list);
    void updateTimeView(long l);
    void showNotify(String str);
    void closeWebcam(String oneStr);
    void setSession(SipSession session);
    void setSipContect(SipContext sipContext);

    /**
     * Returns true when the view handled the back press itself.
     */
    boolean onBackPressed();

}
