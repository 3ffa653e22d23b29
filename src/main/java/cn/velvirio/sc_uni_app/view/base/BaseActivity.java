/*
 * Gives every screen of the module a fixed setup order (store this as context, fetch the shared
 * SipContext, set the layout, call initView) plus helpers for starting screens, delayed finish and
 * logout. It also gates meetings and video monitoring behind a mobile-data confirmation dialog:
 * checkUseSimNet runs the continuation at once when no SipContext exists or mobile data is not in
 * use, otherwise only after the user taps continue.
 */
package cn.velvirio.sc_uni_app.view.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.AppActivities;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.jaldevel.sc_sip.SipContext;

import velvirio.sc_video.model.PushVideoRecord;
import velvirio.sc_video.model.VideoLayerInfo;

/**
 * 调度模块界面的基类：onCreate 中设置 getLayoutId() 的布局、取得 sipContext，再调用 initView()。
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * 监控播放界面及其参数名（VideoPlayActivity, VideoInfoActivity.EXTRA_DATA），按名字引用，
     * 使基类不依赖视频界面。
     */
    private static final String VIDEO_PLAY_ACTIVITY = "cn.velvirio.sc_uni_app.view.video.activity.VideoPlayActivity";
    /**
     * Used as both the launch target and extra key, so they must stay equal to the names the video
     * screen reads.
     */
    private static final String EXTRA_VIDEO_DATA = "EXTRA_DATA.cn.velvirio.sc_uni_app.view.video.activity.VideoInfoActivity";

    protected Activity context;
    /**
     * Can be null if SipManager has not created a context; checkUseSimNet treats null as not on
     * mobile data.
     */
    protected SipContext sipContext;

    public abstract int getLayoutId();

    public abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Fetched before initView so subclasses can use it there.
        sipContext = SipManager.getInstance().getSipContext();
        setContentView(getLayoutId());
        initView();
    }

    /**
     * 标题栏返回
     */
    public void onBack(View view) {
        finish();
    }

    public void finishAfterDelay(long delay) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delay);
    }

    public String getStrFromRes(int resId) {
        return getResources().getString(resId);
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        // A null bundle is allowed and just adds no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void startActivityForResult(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * 注销登录并关闭调度模块的界面，可在后台线程调用
     */
    public void logout() {
        SipManager.getInstance().logout();
        // Finishing activities has to happen on the main thread, hence the post; the SipManager
        // logout itself runs on the calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the other tracked screens, then this one, which may not be covered by
                // finishAll.
                AppActivities.instance().finishAll();
                finish();
            }
        });
    }

    /**
     * 使用移动网络时先询问是否继续，同意（或未使用移动网络）时执行 onGo
     */
    public void checkUseSimNetMeeting(SipContext sipContext, Runnable onGo) {
        checkUseSimNet(sipContext, "当前使用移动网络，会议将消耗流量，是否继续？", onGo, null);
    }

    public void checkUseSimNetMonitoring(VideoLayerInfo info, Runnable onGo) {
        checkUseSimNetMonitoring(info, onGo, null);
    }

    public void checkUseSimNetMonitoring(PushVideoRecord record, Runnable onGo) {
        checkUseSimNetMonitoring(record, onGo, null);
    }

    /**
     * 推送的监控记录按推送的设备打开监控
     */
    public void checkUseSimNetMonitoring(PushVideoRecord record, Runnable onGo, Runnable onCancel) {
        // Only device id, short number, name and address are copied, and the info is flagged as
        // pushed.
        VideoLayerInfo info = new VideoLayerInfo();
        info.setDev_id(record.getDev_id());
        info.setDev_short_num(record.getDev_short_num());
        info.setName(record.getName());
        info.setAddress(record.getAddress());
        info.setIsPushed(true);
        checkUseSimNetMonitoring(info, onGo, onCancel);
    }

    private void checkUseSimNetMonitoring(final VideoLayerInfo info, final Runnable onGo, Runnable onCancel) {
        checkUseSimNet(sipContext, "当前使用移动网络，查看监控将消耗流量，是否继续？", new Runnable() {
            @Override
            public void run() {
                // The screen is started by class name and the info travels as an extra, so it must
                // be parcelable or serializable.
                Intent intent = new Intent();
                intent.setClassName(BaseActivity.this, VIDEO_PLAY_ACTIVITY);
                intent.putExtra(EXTRA_VIDEO_DATA, info);
                startActivity(intent);
                // onGo runs after the video screen is launched, so a caller can, for example,
                // finish itself afterwards.
                if (onGo != null) {
                    onGo.run();
                }
            }
        }, onCancel);
    }

    private void checkUseSimNet(SipContext sipContext, String message, final Runnable onGo, final Runnable onCancel) {
        // onGo must be non-null; onCancel may be null.
        if (sipContext == null || !sipContext.isUsingSimNet()) {
            onGo.run();
            return;
        }
        // Built with context, which onCreate set to this activity.
        new BaseDialog(context).builder()
                .setMessage(message)
                .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onGo.run();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                })
                .show();
    }
}
