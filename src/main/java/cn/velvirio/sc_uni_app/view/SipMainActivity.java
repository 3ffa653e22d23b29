/*
 * Bottom-tab host for the scheduling module: four tab views share one click handler, which marks
 * the clicked tab selected and swaps a newly created page into the content container. The task tab
 * is shown when the screen opens.
 */
package cn.velvirio.sc_uni_app.view;

import android.support.v4.app.Fragment;
import android.view.View;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.recent.CallContactFragment;
import cn.velvirio.sc_uni_app.view.szhzc.SZCommFragment;
import cn.velvirio.sc_uni_app.view.szhzc.SZMoreFragment;
import cn.velvirio.sc_uni_app.view.task.TaskFragment;

/**
 * 调度模块主界面：任务、通话与通讯录、消息与会议、更多四个页签。
 * 常驻通知点击（KeepAliveReceiver.ACTION_START_MAIN）回到这里。
 */
public class SipMainActivity extends BaseActivity implements View.OnClickListener {

    private View[] tabs;

    @Override
    public int getLayoutId() {
        return R.layout.activity_sip_main;
    }

    @Override
    public void initView() {
        // The order here fixes which tab is shown first: index 0, the task tab.
        tabs = new View[]{findViewById(R.id.tab_task), findViewById(R.id.tab_call),
                findViewById(R.id.tab_comm), findViewById(R.id.tab_more)};
        for (View tab : tabs) {
            tab.setOnClickListener(this);
        }
        // Simulates a click so the first page and its selected state are set up the same way as a
        // user tap.
        onClick(tabs[0]);
    }

    @Override
    public void onClick(View v) {
        Fragment fragment;
        int id = v.getId();
        if (id == R.id.tab_call) {
            fragment = CallContactFragment.newInstance();
        } else if (id == R.id.tab_comm) {
            fragment = SZCommFragment.newInstance();
        } else if (id == R.id.tab_more) {
            fragment = SZMoreFragment.newInstance();
        } else {
            // Any id not matched above, including tab_task, falls back to the task page.
            fragment = TaskFragment.newInstance();
        }
        for (View tab : tabs) {
            tab.setSelected(tab == v);
        }
        // A new fragment is created on every tap and replaces the old one, so a page's state is
        // not kept when switching tabs or tapping the current tab again.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
}
