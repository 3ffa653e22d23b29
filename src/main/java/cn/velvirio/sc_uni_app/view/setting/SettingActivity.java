/*
 * Screen that hosts the system settings: it supplies the shared container layout and, in initView,
 * puts a new SystemSettingsFragment into that container's pager view.
 */
package cn.velvirio.sc_uni_app.view.setting;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;

/**
 * 设置菜单界面，显示 SystemSettingsFragment
 */
public class SettingActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_fragment_container;
    }

    @Override
    public void initView() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.pager, SystemSettingsFragment.newInstance()).commit();
    }
}
