/*
 * Shows a recent-call list by hosting a RecentCallFragment: the base activity uses the layout from
 * getLayoutId, and initView adds a new fragment into the fl_test container and commits it in one
 * transaction.
 */
package cn.velvirio.sc_uni_app.view.szhzc;

import android.support.v4.app.FragmentTransaction;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.recent.RecentCallFragment;

public class SZRecentCallActivity extends BaseActivity {

    private static final String TAG = SZRecentCallActivity.class.getCanonicalName();

    @Override
    public int getLayoutId() {
        return R.layout.activity_sz_recent_call;
    }

    @Override
    public void initView() {
        FragmentTransaction fragmentTrastaction = getSupportFragmentManager().beginTransaction();
        getIntent();
        RecentCallFragment recentCallFragment = RecentCallFragment.newInstance();
        // Each run of initView adds another fragment instance to the container.
        fragmentTrastaction.add(R.id.fl_test, recentCallFragment);
        fragmentTrastaction.show(recentCallFragment).commit();
    }
}
