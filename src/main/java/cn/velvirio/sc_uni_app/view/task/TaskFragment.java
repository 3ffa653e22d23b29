/*
 * Offers four task entries that each open WebViewActivity on a page of the ecis-app web client,
 * plus a back button that finishes the hosting activity. Every entry builds its URL at click time
 * from DataModel's base URL for the SipManager instance, a hash route, isApp=1 and the current
 * token. Each entry also passes an EXTRA_TYPE of 0 to 3, which WebViewActivity turns into the
 * screen title.
 */
package cn.velvirio.sc_uni_app.view.task;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.vo.DataModel;

public class TaskFragment extends BaseFragment {

    LinearLayout ll_eventReport;
    LinearLayout ll_eventList;
    LinearLayout ll_planTask;
    LinearLayout ll_eventTask;
    ImageView back;

    /**
     * Factory that gives the fragment an empty arguments Bundle.
     */
    public static TaskFragment newInstance() {
        TaskFragment fragment = new TaskFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_task;
    }

    @Override
    protected void initView() {
        // rootView, inherited from BaseFragment, must already hold the inflated fragment_task
        // layout when initView runs.
        ll_eventReport = (LinearLayout) rootView.findViewById(R.id.ll_eventReport);
        ll_eventList = (LinearLayout) rootView.findViewById(R.id.ll_eventList);
        ll_planTask = (LinearLayout) rootView.findViewById(R.id.ll_planTask);
        ll_eventTask = (LinearLayout) rootView.findViewById(R.id.ll_eventTask);
        back = (ImageView) rootView.findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity returns null once the fragment is detached, so a late click does
                // nothing instead of throwing.
                if (getActivity() != null)
                    getActivity().finish();
            }
        });

        ll_eventReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The token is read when the row is clicked, so a token refreshed after the view
                // was built is still used; e.g. base B and token t give B +
                // "/ecis-app/#/event-report?isApp=1&token=t". Type 0 makes WebViewActivity show
                // the 事件上报 title.
                bundle.putString(WebViewActivity.EXTRA_LOAD_URL, DataModel.getOnlyBaseUrl(SipManager.getInstance()) + "/ecis-app/#/event-report?isApp=1&token=" + DataModel.getInstance().token);
                bundle.putInt(WebViewActivity.EXTRA_TYPE, 0);
                startActivity(WebViewActivity.class, bundle);
            }
        });
        ll_eventList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(WebViewActivity.EXTRA_LOAD_URL, DataModel.getOnlyBaseUrl(SipManager.getInstance()) + "/ecis-app/#/event-list?isApp=1&token=" + DataModel.getInstance().token);
                bundle.putInt(WebViewActivity.EXTRA_TYPE, 1);
                startActivity(WebViewActivity.class, bundle);
            }
        });
        ll_planTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(WebViewActivity.EXTRA_LOAD_URL, DataModel.getOnlyBaseUrl(SipManager.getInstance()) + "/ecis-app/#/plan-task?isApp=1&token=" + DataModel.getInstance().token);
                bundle.putInt(WebViewActivity.EXTRA_TYPE, 2);
                startActivity(WebViewActivity.class, bundle);
            }
        });
        ll_eventTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Types 1, 2 and 3 select the 事件列表, 预案任务 and 事件任务 titles; a new entry needs a
                // matching branch in WebViewActivity.initView or the title keeps its layout
                // default.
                bundle.putString(WebViewActivity.EXTRA_LOAD_URL, DataModel.getOnlyBaseUrl(SipManager.getInstance()) + "/ecis-app/#/event-task?isApp=1&token=" + DataModel.getInstance().token);
                bundle.putInt(WebViewActivity.EXTRA_TYPE, 3);
                startActivity(WebViewActivity.class, bundle);
            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
