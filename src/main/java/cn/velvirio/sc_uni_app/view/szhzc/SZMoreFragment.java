/*
 * Menu fragment with three buttons that launch the meeting, video list and settings screens. Only
 * the meeting button is gated: it first checks that sipContext exists and is registered, and shows
 * a toast instead of navigating when either check fails.
 */
package cn.velvirio.sc_uni_app.view.szhzc;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.meeting.RecentMeetActivity;
import cn.velvirio.sc_uni_app.view.setting.SettingActivity;
import cn.velvirio.sc_uni_app.view.video.activity.VideoListActivity;
import cn.jaldevel.sc_sip.utils.ToastUtil;

public class SZMoreFragment extends BaseFragment {

    LinearLayout meetingBtn,videoBtn,settingBtn;

    public static SZMoreFragment newInstance() {
        SZMoreFragment fragment = new SZMoreFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_more;
    }

    @Override
    protected void initView() {
        meetingBtn= (LinearLayout) rootView.findViewById(R.id.meeting);
        videoBtn= (LinearLayout) rootView.findViewById(R.id.video);
        settingBtn= (LinearLayout) rootView.findViewById(R.id.setting);
        // The checks run in order, so a null sipContext is reported before registration is
        // queried, which keeps isRegistered from being called on null.
        meetingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sipContext==null){
                    ToastUtil.showToast(mContext,"sip服务没有连接null");
                }else if(!sipContext.isRegistered()){
                    ToastUtil.showToast(mContext,"sip服务没有连接注册");
                }else{
                    startActivity(RecentMeetActivity.class);
                }
            }
        });
        // The video and settings screens open without any SIP connection check.
        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(VideoListActivity.class);
            }
        });
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SettingActivity.class);
            }
        });
    }
}
