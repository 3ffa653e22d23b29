/*
 * Lists the entries stored under the "watch" key of PreferenceUtil in a vertical RecyclerView with
 * line dividers, showing an empty-state image when there are none; the header's back button closes
 * the screen.
 */
package com.vallevan.system.moffice;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.vallevan.system.moffice.adapter.NewsManagerAdapter;
import com.vallevan.system.moffice.adapter.decoration.RecycleViewDivider;
import com.vallevan.system.moffice.bean.VideoHistoryBean;
import com.vallevan.system.moffice.databinding.ActivityNewsmanagerBinding;
import com.vallevan.system.moffice.unit.PreferenceUtil;

import java.util.List;

public class NewsManagerActivity extends BaseActivity {
    ActivityNewsmanagerBinding binding;
    private NewsManagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this,R.layout.activity_newsmanager);
        initView();
        // The back listener is attached after initView has filled the list.
        binding.headerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        List<VideoHistoryBean> watchList=PreferenceUtil.getInstance().getDataList("watch");
        // A null or empty list shows the empty image; any entry hides it.
        if (watchList != null && watchList.size() > 0) {
            binding.emptyImg.setVisibility(View.GONE);
        } else {
            binding.emptyImg.setVisibility(View.VISIBLE);
        }
        RecycleViewDivider divider=new RecycleViewDivider(this, LinearLayoutManager.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(this,R.drawable.shape_line));
        // The adapter gets its own getDataList call, so the empty-image check and the rows come
        // from two separate reads of the same key.
        adapter=new NewsManagerAdapter(this,PreferenceUtil.getInstance().getDataList("watch"));
        binding.recycleviewList.addItemDecoration(divider);
        binding.recycleviewList.setLayoutManager(new LinearLayoutManager(this));
        binding.recycleviewList.setAdapter(adapter);
    }
}
