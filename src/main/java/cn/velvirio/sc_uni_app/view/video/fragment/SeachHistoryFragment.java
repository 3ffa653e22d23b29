/*
 * Shows the search history layout; initView adds no views, data or listeners.
 */
package cn.velvirio.sc_uni_app.view.video.fragment;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;

/**
 * 搜索历史
 */

public class SeachHistoryFragment extends BaseFragment {
    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_searchhistory;
    }

    @Override
    protected void initView() {

    }
}
