/*
 * Operations CallActivity calls on its voice and video pages: handing over the session, refreshing
 * on events, ticking the timer and updating the speaker icon.
 */
package cn.velvirio.sc_uni_app.view.call;

import android.content.Intent;

import cn.jaldevel.sc_sip.SipSession;

/**
 * 通话界面（语音、视频）供 CallActivity 调用的接口
 */
public interface ICallView {

    void setSession(SipSession session);

    void updateView();

    void updateView(Intent intent);

    void updateTimeView();

    void updateSpeakerIcon(boolean isSpeaker);

    void onWhiteBoardCall();
}
