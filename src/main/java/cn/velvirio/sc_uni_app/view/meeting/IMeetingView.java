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
     * Pushes the shared meeting state: the host, the other members, and the all-audience,
     * all-locked and all-follow flags.
     */
    void update(MeetingMember host, List<MeetingMember> members, boolean isAllAudience, boolean isAllLocked, boolean isAllFollow);
    void joinMeet(List<MeetingMember> joinList);
    void leaveMeet(List<MeetingMember> list);
    void updateTimeView(long startTime);
    void showNotify(String str);
    void closeWebcam(String tel);
    void setSession(SipSession session);
    void setSipContect(SipContext sipContext);

    /**
     * Returns true when the view handled the back press itself.
     */
    boolean onBackPressed();

}
