package cn.velvirio.sc_uni_app.view.meeting;

import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;

/**
 * 功能描述：会议内 toolsbar按钮监听
 */
public interface MeetingActionListener {

    /**
     * Called when the toolbar minimize button is pressed.
     */
    void onClickMin();

    /**
     * Receives the member who is to leave the meeting.
     */
    void onClickLeave(MeetingMember member);

    void onHangUpClick();

    void openWhiteBoard();
}
