/*
 * Shows a four-column grid of local images or videos, chosen by the CHOOSE_TYPE extra, and lets
 * the user mark items up to a limit that also counts items the caller already holds. The caller
 * passes that earlier count as CHOOSE_NUM, and getChoseNum adds the local choseList to it for
 * every limit check and counter update. Pages come from ProviderManager into mShowBeanList, which
 * the adapter shows, and load-more appends further pages. On commit the chosen ShowBean list goes
 * back as a Serializable extra with RESULT_OK.
 */
package cn.velvirio.sc_uni_app.view.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.file.ProviderManager;
import cn.velvirio.sc_uni_app.view.common.adapter.SwitchPhotoAdapter;
import cn.velvirio.sc_uni_app.vo.ShowBean;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocalImgSwitchActivity extends AppCompatActivity {
    private static final String TAG = LocalImgSwitchActivity.class.getCanonicalName();

    public static final String EXTRA_DATA = "EXTRA_DATA." + TAG;
    public static final String EXTRA_TYPE = "EXTRA_TYPE." + TAG;
    /**
     * Values of CHOOSE_TYPE: TYPE_ACC loads images, and TYPE_CHAT loads videos and switches the
     * title and the size message to video.
     */
    public static final int TYPE_ACC = 0;
    public static final int TYPE_CHAT = 1;
    public static final int CHOOSE_COUNT_LIMIT = 10;  //最多选择数量
    public static final String CHOOSE_NUM = "choose_num";   //当前已选择数量
    public static final String CHOOSE_TYPE = "choose_type";  //当前操作类型
    /**
     * That is 52,428,800 bytes; the product is computed as an int, which it fits, and then widened
     * to long.
     */
    public static final long MAX_FILE_LENGTH = 50 * 1024 * 1024; // 单个文件最大50MB

    public int type = TYPE_ACC;
    /**
     * Count of items chosen before this screen opened, read once from the intent.
     */
    private int choseNum = 0;
    private RecyclerView mRecyclerView;
    private ImageView ivBack;
    private SmartRefreshLayout mRefreshLayout;
    private SwitchPhotoAdapter mSwitchPhotoAdapter;
    private TextView tvNum;
    private TextView tvCommit;
    private TextView tvTitle;
    private ProviderManager mProviderManager;
    private List<ShowBean> choseList = new ArrayList<>();
    /**
     * Backing list of the adapter; it is only ever appended to, so the position from the click
     * handler indexes straight into it.
     */
    private List<ShowBean> mShowBeanList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_img_switch);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }
        tvTitle = findViewById(R.id.tv_title);
        mRecyclerView = findViewById(R.id.rlv_img);
        mRefreshLayout = findViewById(R.id.srl_img);
        tvNum = findViewById(R.id.tv_num);
        tvCommit = findViewById(R.id.tv_commit);
        ivBack = findViewById(R.id.iv_back);
        mProviderManager = new ProviderManager(this);
        choseNum = getIntent().getIntExtra(CHOOSE_NUM, 0);
        // Falls back to 0, which is TYPE_ACC, when the extra is absent.
        type = getIntent().getIntExtra(CHOOSE_TYPE, 0);
        tvNum.setText("已选择：" + choseNum + "/" + CHOOSE_COUNT_LIMIT + "项目");
        tvTitle.setText(type == TYPE_CHAT ? R.string.picture_select_title_video : R.string.picture_select_title);

        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        mSwitchPhotoAdapter = new SwitchPhotoAdapter(this, R.layout.item_rlv_switch_photo, mShowBeanList);
        mRecyclerView.setAdapter(mSwitchPhotoAdapter);

        mSwitchPhotoAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                ShowBean showBean = mShowBeanList.get(position);
                // Target state after the tap: a selected item becomes unselected, and an
                // unselected one becomes selected.
                boolean isSelected = !showBean.isSelected();
                if (isSelected) {
                    // Both limits are checked only when adding, so deselecting always goes
                    // through. Example: with CHOOSE_NUM 7 and three items picked here, getChoseNum
                    // is 10 and an eleventh tap is refused.
                    if (getChoseNum() >= CHOOSE_COUNT_LIMIT) {
                        Toast.makeText(getApplicationContext(), "最多只能选" + CHOOSE_COUNT_LIMIT + "张", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A file larger than MAX_FILE_LENGTH is refused, and the message speaks of
                    // videos or images according to type.
                    if (new File(showBean.getPath()).length() > MAX_FILE_LENGTH) {
                        if (type == TYPE_CHAT) {
                            Toast.makeText(getApplicationContext(), R.string.picture_select_video_out_of_limit, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.picture_select_image_out_of_limit, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    choseList.add(showBean);
                } else {
                    choseList.remove(showBean);
                }
                // The model flag and the check icon are updated in place, without
                // notifyDataSetChanged, so only the tapped cell changes.
                showBean.setSelected(isSelected);
                ImageView imageView = view.findViewById(R.id.img_choice);
                imageView.setSelected(isSelected);
                tvNum.setText("已选择：" + getChoseNum() + "/" + CHOOSE_COUNT_LIMIT + "项目");
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        tvCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitChoseList();
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each load-more fetches the next page (the provider skips the items already loaded),
        // which notifyImgDataChange appends.
        mRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                loadShowBeanList();
            }
        });

        loadShowBeanList();
    }

    /**
     * 按类型加载图片或视频列表
     */
    private void loadShowBeanList() {
        // Any other type value loads nothing.
        if (type == TYPE_ACC) {
            notifyImgDataChange(mProviderManager.getImgBeanList());
        } else if (type == TYPE_CHAT) {
            notifyImgDataChange(mProviderManager.getVideoBeanList());
        }
    }


    /**
     * 将选择的图片传回之前的页面
     */
    private void commitChoseList() {
        // Only items picked on this screen are returned; CHOOSE_NUM affects only the limit.
        if (choseList.size() == 0) {
            Toast.makeText(getApplicationContext(), "请选择图片", Toast.LENGTH_LONG).show();
            return;
        }
        Bundle mBundle = new Bundle();
        // choseList is created as an ArrayList, so the cast to Serializable holds for the list
        // itself.
        mBundle.putSerializable(EXTRA_DATA, (Serializable) choseList);
        Intent intent = new Intent().putExtras(mBundle);
        setResult(RESULT_OK, intent);
        finish();
        Log.e("MessageManager", "commitChoseList end " +System.currentTimeMillis());
    }

    /**
     * 刷新数据
     */
    private void notifyImgDataChange(List<ShowBean> mShowBeanList) {
        // Appends rather than replaces. The parameter shadows the field, so this. is needed to
        // reach the adapter's list.
        this.mShowBeanList.addAll(mShowBeanList);
        // Ends the load-more indicator whether or not any items came back.
        mRefreshLayout.finishLoadmore();
        mSwitchPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * 已选择数量
     */
    private int getChoseNum() {
        return choseNum + choseList.size();
    }


}
