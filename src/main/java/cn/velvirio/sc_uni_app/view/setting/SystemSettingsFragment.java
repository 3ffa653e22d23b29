/*
 * A settings menu with three entries, each opening its own settings activity: user, call and
 * advanced. initView wires the three click listeners. Each click first requires a SIP context and
 * then a registered SIP session; otherwise it shows a toast and stays on this screen.
 */
package cn.velvirio.sc_uni_app.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.jaldevel.sc_sip.utils.ToastUtil;

public class SystemSettingsFragment extends BaseFragment{
    private static final String TAG = SystemSettingsFragment.class.getCanonicalName();

    View userSettingItem;
    View callSettingItem;
    View advanceSettingItem;

    /**
     * Factory that attaches an empty argument Bundle; this class reads no arguments from it.
     */
    public static SystemSettingsFragment newInstance() {
        SystemSettingsFragment fragment = new SystemSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor that the Android framework uses when it recreates a fragment.
     */
    public SystemSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_system_setting;
    }

    @Override
    protected void initView() {
        userSettingItem = rootView.findViewById(R.id.user_setting_item);
        callSettingItem = rootView.findViewById(R.id.call_setting_item);
        advanceSettingItem = rootView.findViewById(R.id.advance_setting_item);
        userSettingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check comes first so isRegistered is not called on a missing context;
                // each failure has its own toast, not connected versus not registered.
                if (null==sipContext) {
                    ToastUtil.showToast(mContext,"sip服务没有连接");
                    return;
                }
                if(!sipContext.isRegistered()) {
                    ToastUtil.showToast(mContext,"sip服务没有连接注册");
                    return;
                }
                // Reached only when both checks pass; the same guard is repeated before each of
                // the other two entries.
                Intent i = new Intent(mContext, UserSettingActivity.class);
                startActivity(i);
            }
        });
        callSettingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null==sipContext) {
                    ToastUtil.showToast(mContext,"sip服务没有连接");
                    return;
                }
                if(!sipContext.isRegistered()) {
                    ToastUtil.showToast(mContext,"sip服务没有连接注册");
                    return;
                }
                Intent i = new Intent(mContext, CallSettingActivity.class);
                startActivity(i);
            }
        });
        advanceSettingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null==sipContext) {
                    ToastUtil.showToast(mContext,"sip服务没有连接");
                    return;
                }
                if(!sipContext.isRegistered()) {
                    ToastUtil.showToast(mContext,"sip服务没有连接注册");
                    return;
                }
                Intent i = new Intent(mContext, AdvanceSettingActivity.class);
                startActivity(i);
            }
        });
    }
}
