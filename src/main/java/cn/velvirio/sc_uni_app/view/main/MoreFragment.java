/*
 * Builds a "more" menu screen from four clickable rows in the fragment_more layout, wiring each
 * row to open another screen. The meeting and message rows depend on the inherited sipContext:
 * they open their screens only when it exists and reports itself registered, and show a toast
 * otherwise. The video and settings rows open their screens without any check. All wiring happens
 * in initView, which reads the inherited rootView, so it must run after that view is inflated.
 */
package cn.velvirio.sc_uni_app.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.meeting.RecentMeetActivity;
import cn.velvirio.sc_uni_app.view.setting.SettingActivity;
import cn.velvirio.sc_uni_app.view.video.activity.VideoListActivity;
import cn.jaldevel.sc_sip.utils.ToastUtil;

public class MoreFragment extends BaseFragment {
    LinearLayout meetingBtn;
    LinearLayout videoBtn;
    LinearLayout settingBtn;
    LinearLayout messageBtn;

    /**
     * The argument Bundle is attached empty; nothing in this class reads values from it.
     */
    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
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
        // findViewById returns null for an id absent from the layout, which would make the
        // setOnClickListener calls below throw.
        meetingBtn = (LinearLayout) rootView.findViewById(R.id.meeting);
        videoBtn = (LinearLayout) rootView.findViewById(R.id.video);
        settingBtn = (LinearLayout) rootView.findViewById(R.id.setting);
        messageBtn = (LinearLayout) rootView.findViewById(R.id.message);
        // The meeting row is made visible here, whatever visibility the layout gives it.
        meetingBtn.setVisibility(View.VISIBLE);
        meetingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The early return means isRegistered is never called on a null context.
                if (sipContext == null) {
                    ToastUtil.showToast(mContext, "sip服务没有连接null");
                    return;
                }

                // Both failure cases only show a toast and leave the user on this screen.
                if (sipContext.isRegistered()==false) {
                    ToastUtil.showToast(mContext, "sip服务没有连接注册");
                }else{
                    startActivity(RecentMeetActivity.class);
                }
            }
        });

        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(VideoListActivity.class);
            }
        });

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(SettingActivity.class);
            }
        });

        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the same two-step guard as the meeting row, with the same toasts.
                if (sipContext == null) {
                    ToastUtil.showToast(mContext, "sip服务没有连接null");
                    return;
                }

                if (sipContext.isRegistered()==false) {
                    ToastUtil.showToast(mContext, "sip服务没有连接注册");
                }else{
                    Intent intent = new Intent(getActivity(), TestActivity.class);
                    // The value 0 is passed under TestActivity.EXTRA_FRAGMENT and is read by
                    // TestActivity.
                    intent.putExtra(TestActivity.EXTRA_FRAGMENT, 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            }
        });

    }
}
