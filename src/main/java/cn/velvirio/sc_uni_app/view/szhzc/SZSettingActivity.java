/*
 * Presents a settings menu of four rows, each opening its own screen: video list, user, call and
 * advanced settings. initView finds the rows and gives each a click listener. All four listeners
 * run the same two checks on sipContext, which comes from the base activity. Unless the SIP
 * context exists and reports itself registered, they show a toast and stay on this screen.
 */
package cn.velvirio.sc_uni_app.view.szhzc;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.setting.AdvanceSettingActivity;
import cn.velvirio.sc_uni_app.view.setting.CallSettingActivity;
import cn.velvirio.sc_uni_app.view.setting.UserSettingActivity;
import cn.velvirio.sc_uni_app.view.video.activity.VideoListActivity;
import cn.jaldevel.sc_sip.utils.ToastUtil;

public class SZSettingActivity extends BaseActivity {

    /**
     * View references filled in initView; they stay null until it runs, so nothing may touch them
     * earlier.
     */
    protected TextView tvTitle;
    protected RelativeLayout rl_video_list;
    protected RelativeLayout rl_user_set;
    protected RelativeLayout rl_call_set;
    protected RelativeLayout rl_adv_set;

    @Override
    public int getLayoutId() {
        return R.layout.activity_sz_setting;
    }

    @Override
    public void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        rl_video_list = (RelativeLayout) findViewById(R.id.rl_video_list);
        rl_user_set = (RelativeLayout) findViewById(R.id.rl_user_set);
        rl_call_set = (RelativeLayout) findViewById(R.id.rl_call_set);
        rl_adv_set = (RelativeLayout) findViewById(R.id.rl_adv_set);

        // The null check must come before isRegistered, since calling it on a missing context
        // would throw; the first toast covers a missing context, the second a context that exists
        // but is not registered.
        rl_video_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sipContext == null) {
                    ToastUtil.showToast(context, "sip服务没有连接");
                    return;
                }
                if (!sipContext.isRegistered()) {
                    ToastUtil.showToast(context, "sip服务没有连接注册");
                    return;
                }
                // Goes through the base class's startActivity(Class) helper rather than building
                // an Intent as the other three rows do.
                startActivity(VideoListActivity.class);
            }
        });

        rl_user_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sipContext == null) {
                    ToastUtil.showToast(context, "sip服务没有连接");
                    return;
                }
                if (!sipContext.isRegistered()) {
                    ToastUtil.showToast(context, "sip服务没有连接注册");
                    return;
                }
                Intent intent = new Intent(context, UserSettingActivity.class);
                startActivity(intent);
            }
        });

        rl_call_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sipContext == null) {
                    ToastUtil.showToast(context, "sip服务没有连接");
                    return;
                }
                if (!sipContext.isRegistered()) {
                    ToastUtil.showToast(context, "sip服务没有连接注册");
                    return;
                }
                Intent intent = new Intent(context, CallSettingActivity.class);
                startActivity(intent);
            }
        });

        // Same gate as the rows above; a change to the gating rule has to be made in all four
        // listeners.
        rl_adv_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sipContext == null) {
                    ToastUtil.showToast(context, "sip服务没有连接");
                    return;
                }
                if (!sipContext.isRegistered()) {
                    ToastUtil.showToast(context, "sip服务没有连接注册");
                    return;
                }
                Intent intent = new Intent(context, AdvanceSettingActivity.class);
                startActivity(intent);
            }
        });
    }
}
