/*
 * Shows one page chosen by the EXTRA_FRAGMENT index; index 0, a missing extra and any unknown
 * value all show the message list.
 */
package cn.velvirio.sc_uni_app.view.main;

import android.support.v4.app.Fragment;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;

/**
 * 单页面界面：显示 EXTRA_FRAGMENT 序号指定的页面（0：消息列表）
 */
public class TestActivity extends BaseActivity {

    public static final String EXTRA_FRAGMENT = "EXTRA_FRAGMENT.TestActivity";

    @Override
    public int getLayoutId() {
        return R.layout.activity_fragment_container;
    }

    @Override
    public void initView() {
        Fragment fragment;
        switch (getIntent().getIntExtra(EXTRA_FRAGMENT, 0)) {
            case 0:
            default:
                fragment = MsgFragment.newInstance();
                break;
        }
        // Placed into the layout's pager view, which serves as the container here.
        getSupportFragmentManager().beginTransaction().replace(R.id.pager, fragment).commit();
    }
}
