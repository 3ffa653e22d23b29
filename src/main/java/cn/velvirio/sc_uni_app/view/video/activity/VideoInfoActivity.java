/*
 * Shows one video device passed in as a VideoLayerInfo extra: its name, its location built from
 * province, city and district, and its device id. It offers four actions. Live viewing is
 * throttled through a timestamp shared with VideoPlayActivity. Playback opens a time-picker popup.
 * Pushing the device to people goes through a member picker, and onActivityResult sends the chosen
 * account ids to the business API. Collecting saves a CollectVideoBean under a name the user
 * types. The collect button is hidden once the device is in the collection.
 */
package cn.velvirio.sc_uni_app.view.video.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.api.BussinessApiImpl;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.SelectMemberActivity;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.widget.CusTimerSwitchPopupWindow;
import cn.velvirio.sc_uni_app.widget.EditTextDialog;
import cn.velvirio.sc_uni_app.widget.TImgDTextCusView;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.Arrays;
import java.util.List;

import velvirio.sc_network.OnRemoteDataListsListener;
import velvirio.sc_video.VideoDataManager;
import velvirio.sc_video.dao.CollectVideoBeanDao;
import velvirio.sc_video.manager.CollectVideoManager;
import velvirio.sc_video.model.CollectVideoBean;
import velvirio.sc_video.model.VideoLayerInfo;

public class VideoInfoActivity extends BaseActivity {
    private final static String TAG = VideoInfoActivity.class.getCanonicalName();
    public static final String EXTRA_DATA = "EXTRA_DATA." + TAG;

    TextView mTvBack;
    TextView mTvPosition;
    TextView mTvNum;
    LinearLayout mLlVideoinfo;
    TImgDTextCusView mTidtName;
    TImgDTextCusView mTidtPlay;
    TImgDTextCusView mTidtReplay;
    TImgDTextCusView mTidtPush;



    /**
     * Set from the intent in initView and read by every action handler afterwards.
     */
    private VideoLayerInfo mVideoLayerInfo;
    protected TextView tvCollection;
    private CollectVideoManager collectVideoManager;
    /**
     * Built at the end of initView; used only when the member picker returns.
     */
    private BussinessApiImpl mBusinessApi;
    /**
     * Created on the first collect tap and reused afterwards, so the confirm listener reaches it
     * through this field.
     */
    private EditTextDialog dialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_info;
    }
    private void initBindView(){
        mTvBack = (TextView) findViewById(R.id.tv_back);
        mTvPosition = (TextView) findViewById(R.id.tv_position);
        mTvNum = (TextView) findViewById(R.id.tv_num);
        mLlVideoinfo = (LinearLayout) findViewById(R.id.ll_videoinfo);
        mTidtName = (TImgDTextCusView) findViewById(R.id.tidt_name);
        mTidtPlay = (TImgDTextCusView) findViewById(R.id.tidt_play);
        mTidtReplay = (TImgDTextCusView) findViewById(R.id.tidt_replay);
        mTidtPush = (TImgDTextCusView) findViewById(R.id.tidt_push);
        tvCollection = findViewById(R.id.video_collection);
        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTidtPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //进入监控视频
                if (System.currentTimeMillis() - VideoPlayActivity.lastFinishTime > 1500) {
                    // The timestamp is a static field on VideoPlayActivity, so any tap within 1500
                    // ms of the last stamp is refused; for example, stamp 1000 and now 2200 gives
                    // 1200, which shows the toast.
                    VideoPlayActivity.lastFinishTime  = System.currentTimeMillis();
                    // Null is passed as the second argument, so no callback is supplied to
                    // checkUseSimNetMonitoring here.
                    checkUseSimNetMonitoring(mVideoLayerInfo, null);
                } else {
                    ToastUtil.showToast(VideoInfoActivity.this, "查看监控过于频繁！");
                }
            }
        });
        mTidtReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //进入回放视频
                CusTimerSwitchPopupWindow timerPw = new CusTimerSwitchPopupWindow(VideoInfoActivity.this);
                // The popup is anchored just below the info block.
                timerPw.showAsDropDown(mLlVideoinfo);
            }
        });
        mTidtPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //推送视频到人
                Bundle bundle = new Bundle();
                // Asks the picker to return account ids, which come back to onActivityResult under
                // REQUEST_CODE_SELECT.
                bundle.putBoolean(SelectMemberActivity.EXTRA_GET_ACC_ID,true);
                bundle.putString(SelectMemberActivity.EXTRA_TITLE_NAME,"选择要推送的人员");
                startActivityForResult(SelectMemberActivity.class, bundle,REQUEST_CODE_SELECT);
            }
        });
        tvCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collectVideo();
            }
        });

    }
    @Override
    public void initView() {
        initBindView();
        mTidtName.init(5, 0, 22);
        mTidtPlay.init(14);
        mTidtReplay.init(14);
        mTidtPush.init(3, 2,
                14);

        if (getIntent() != null) {
            mVideoLayerInfo = getIntent().getParcelableExtra(EXTRA_DATA);
            mTidtName.setTextTitle(mVideoLayerInfo.getName());

            // The three parts are concatenated with no separator between them.
            mTvPosition.setText(mVideoLayerInfo.getProvince() + mVideoLayerInfo.getCity() + mVideoLayerInfo.getDistrict());
            mTvNum.setText(mVideoLayerInfo.getDev_id());
        }
        collectVideoManager = VideoDataManager.getInstance().getCollectVideoManager();
        // The collection is keyed here by device id, so an already-collected device opens with the
        // collect button hidden.
        if (collectVideoManager.contain(mVideoLayerInfo.getDev_id())){
            tvCollection.setVisibility(View.GONE);
        }
        mBusinessApi = new BussinessApiImpl(this, DataModel.getBusinessUrl(SipManager.getInstance()));
    }

    /**
     * 监控收藏
     */
    private void collectVideo() {
        // Collecting needs both a device and a logged-in user bean.
        if ( mVideoLayerInfo == null || DataModel.getInstance().getUserBean() == null) {
            ToastUtil.showToast(this, R.string.meeting_info_toast_collection_err);
            return;
        }

        if (dialog == null) {
            dialog = new EditTextDialog.Builder(context)
                    .setTitle(R.string.video_collection_change_name)
                    .setHint(R.string.video_collection_change_name_hint)
                    .setOnConfirmListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String s = VideoInfoActivity.this.dialog.getText();
                            // An empty name shows a toast and does not save.
                            if (TextUtils.isEmpty(s)){
                                ToastUtil.showToast(context, R.string.video_collection_change_name_toast);
                                return;
                            }
                            handleCollectionVideo(s);
                        }
                    })
                    .builder();
        }
        // Each time the dialog opens, its text is reset to the device's name as the default.
        dialog.setText(mVideoLayerInfo.getName());
        dialog.show();
    }

    /**
     * 收藏的视频
     * @param name 自定义的名字
     */
    private void handleCollectionVideo(String name) {
        if (mVideoLayerInfo == null){
            return;
        }
        // The bean is built from the device and then its name is replaced with the user's text.
        CollectVideoBean collectVideoBean = new CollectVideoBean(mVideoLayerInfo);
        collectVideoBean.setName(name);
        // Inserts only when no stored bean has the same DevName; the button is hidden in either
        // case.
        if (!isCollected(collectVideoBean.getDevName())){
            collectVideoManager.insertOrReplace(collectVideoBean);
        }
        tvCollection.setVisibility(View.GONE);

    }

    /**
     * 判断监控是否收藏
     * @param devName 监控设备名称
     * @return 是否收藏
     */
    public  boolean isCollected(String devName){
        // An empty name counts as not collected and skips the query.
        if (TextUtils.isEmpty(devName)){
            return false;
        }
        CollectVideoBean unique = collectVideoManager
                .queryBuilder()
                .where(CollectVideoBeanDao.Properties.DevName.eq(devName))
                .build()
                .unique();
        // unique() gives null when no row matches, which maps to false.
        return unique != null;
    }


    /**
     * Matches the request code passed to startActivityForResult for the member picker.
     */
    private static final int REQUEST_CODE_SELECT = 1;//推送人员返回

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a missing result intent does nothing and falls through to super.
        if (resultCode != RESULT_OK || data == null) {
            //取消了选择
        } else {
            switch (requestCode) {
                case REQUEST_CODE_SELECT:
                    long[] accs = data.getLongArrayExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_IDS);
                    if (accs == null){
                        //无效值
                        return;
                    }
                    // The ids are joined without spaces; for example, [12, 34] from
                    // Arrays.toString becomes "12,34".
                    mBusinessApi.pushVideo("1",
                            mVideoLayerInfo.getDev_id(),
                            mVideoLayerInfo.getDev_short_num(),
                            Arrays.toString(accs).replace("[", "").replace("]", "").replace(" ",
                                    "").trim(),
                            new OnRemoteDataListsListener() {
                                @Override
                                public void onNullData() {

                                }

                                @Override
                                public void onError(int errorCode, String errMsg) {
                                    ToastUtil.showToast(context, errMsg);
                                }

                                @Override
                                public void onSuccess(List datas) {
                                    ToastUtil.showToast(context, "推送成功");
                                }
                            });
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
