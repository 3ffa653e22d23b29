/*
 * Edits video size, frame rate, upload bitrate, location interval and a GPS-only flag held in the
 * SIP configuration service. initView finds the widgets and calls initDatas, which fills them from
 * stored values and only then attaches listeners, so loading does not mark anything as changed.
 * Every later edit, toggle or size pick sets mConfigurationChanged, and onPause writes all five
 * values and commits only when that flag is set. Leaving through back first runs checkConfig on
 * the three text fields and stays on the screen if any is out of range. The chosen size travels as
 * the VideoSizeItem stored in the size widget's tag.
 */
package cn.velvirio.sc_uni_app.view.setting;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.widget.PopupWindowBase;
import cn.velvirio.sc_uni_app.widget.SettingItemWithEdit;
import cn.velvirio.sc_uni_app.widget.SettingItemWithPopup;
import cn.jaldevel.sc_sip.PrefVideoSize;
import cn.jaldevel.sc_sip.SipConfigurationService;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class OtherConfigActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "OtherConfigActivity";

    protected SwitchButton sbLocGps;
    protected SettingItemWithEdit locationSpaceTime;
    SettingItemWithPopup videoSize;
    SettingItemWithEdit videoFps;
    SettingItemWithEdit videoUploadKbps;

    private PopupWindowBase basePopupWindow;

    /**
     * Set true by each listener attached in this class and never reset here; while it is false,
     * onPause writes nothing.
     */
    private boolean mConfigurationChanged = false;

    /*
     * Spinners related members
     */
    private static final VideoSizeItem sSpinnerVsizeItems[] = {
            new VideoSizeItem("CIF (352 x 288)", PrefVideoSize.VideoSizeCif),
            new VideoSizeItem("4CIF (704 x 576)",PrefVideoSize.VideoSize4Cif),
            new VideoSizeItem("720P (1280 x 720)", PrefVideoSize.VideoSize720p),
            new VideoSizeItem("1080P (1920 x 1080)", PrefVideoSize.VideoSize1080p),
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_other_config;
    }

    @Override
    public void initView() {
        videoSize = (SettingItemWithPopup) findViewById(R.id.video_size);
        videoFps = (SettingItemWithEdit) findViewById(R.id.video_fps);
        videoUploadKbps = (SettingItemWithEdit) findViewById(R.id.video_upload_kbps);
        locationSpaceTime = (SettingItemWithEdit) findViewById(R.id.location_space_time);
        sbLocGps = (SwitchButton) findViewById(R.id.sb_loc_gps);
        // Runs after all five lookups because it writes values into each of these widgets and
        // attaches listeners to them.
        initDatas();
    }

    /**
     * Adds nothing beyond the base class; widget values are not reloaded on resume, so what the
     * user typed stays on screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves before calling super.onPause: the size comes from the widget tag, and the three text
     * fields are parsed with their own fallbacks before one commit.
     */
    @Override
    protected void onPause() {
        final SipConfigurationService cfgService = sipContext.getConfigurationService();
        if (mConfigurationChanged) {

            // The tag is set from sSpinnerVsizeItems by initDatas and by both selection paths,
            // which is why it can be cast to VideoSizeItem here.
            final int selectedVideoSizeIdx = ((VideoSizeItem)videoSize.getTag()).mValue.getValue();
            cfgService.putInt("QOS_PREF_VIDEO_SIZESipConfigurationEntry", selectedVideoSizeIdx);
            String sFps = videoFps.getEditText().toString();
            int m_mFPS = 0;
            try {
                m_mFPS = Integer.parseInt(sFps);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Out-of-range frame rates are replaced before storing. For example, "150" is stored
            // as 120, and "0" or text that does not parse as 20. Any other number is stored as typed.
            if (m_mFPS > 120) {
                m_mFPS = 120;
                cfgService.putInt("GENERIC_VIDEO_FPS", m_mFPS);
            } else if (m_mFPS == 0) {
                m_mFPS = 20;
                cfgService.putInt("GENERIC_VIDEO_FPS", m_mFPS);
            } else {
                cfgService.putInt("GENERIC_VIDEO_FPS", m_mFPS);
            }
            //======uploadKbps=======
            String sUpSpeed = videoUploadKbps.getEditText().toString();
            // Empty text or "0" stores the 512 kbps default. Any other number is stored directly,
            // and text that does not parse also stores the default.
            if (sUpSpeed.equals("") || sUpSpeed.equals("0")) {
                // m_mFPS is reused here only to hold the bitrate default.
                m_mFPS = 512;
                cfgService.putInt("GENERIC_VIDEO_UPLOAD_KBPS", m_mFPS);
            } else {
                try {
                    cfgService.putInt("GENERIC_VIDEO_UPLOAD_KBPS",
                            Integer.parseInt(videoUploadKbps.getEditText().toString()));
                } catch (NumberFormatException e) {
                    cfgService.putInt("GENERIC_VIDEO_UPLOAD_KBPS", 512);
                }
            }
            //======locationSpaceTime============
            String sLocTime = locationSpaceTime.getEditText().toString();
            // Empty text, "0" or text that fails to parse all store 0; any other parsed number is
            // stored unclamped, for example "45" stores 45.
            int m_loc = 0;
            if (!sLocTime.equals("") && !sLocTime.equals("0")) {
                try {
                    m_loc = Integer.parseInt(locationSpaceTime.getEditText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            cfgService.putInt("GENERIC_LOCATION_SPACE_TIME", m_loc);
            boolean onlyGps = sbLocGps.isChecked();
            cfgService.putBoolean("GENERIC_LOCATION_ONLY_GPS", onlyGps);
            // This one commit writes all the puts above together; a failure is only logged, and
            // the changed flag stays set.
            if (!cfgService.commit()) {
                Log.e(TAG, "Failed to commit() configuration");
            }

        }
        super.onPause();
    }

    private void initDatas() {
        final SipConfigurationService cfgService = sipContext.getConfigurationService();
        // Adapter rows use item_popup_base_textview and show each VideoSizeItem through its
        // toString label.
        ArrayAdapter<VideoSizeItem> vsize = new ArrayAdapter<VideoSizeItem>(this,
                R.layout.item_popup_base_textview, sSpinnerVsizeItems);
        videoSize.setAdapter(vsize);
        // The stored int is used directly as an array index, so the entries must keep this order;
        // the default 1 selects the 4CIF entry.
        VideoSizeItem videoSizeItem = sSpinnerVsizeItems[cfgService.getInt(
                                                                           "QOS_PREF_VIDEO_SIZESipConfigurationEntry",1)];
        videoSize.setTag(videoSizeItem);
        videoSize.setContentText(videoSizeItem.toString());
        videoUploadKbps.setEditHint("kbps");
        // Each text item gets the stored value both as editable text and as its shown item text;
        // the defaults are 512 kbps, 20 fps and 30 for the location interval.
        videoUploadKbps.setEditText(String.valueOf(cfgService.getInt("GENERIC_VIDEO_UPLOAD_KBPS",512)));
        videoUploadKbps.setItemText(String.valueOf(cfgService.getInt("GENERIC_VIDEO_UPLOAD_KBPS",512)));
        videoFps.setEditText(String.valueOf(cfgService.getInt("GENERIC_VIDEO_FPS",20)));
        videoFps.setItemText(String.valueOf(cfgService.getInt("GENERIC_VIDEO_FPS",20)));
        locationSpaceTime.setEditText(String.valueOf(cfgService.getInt("GENERIC_LOCATION_SPACE_TIME",30)));
        locationSpaceTime.setItemText(String.valueOf(cfgService.getInt("GENERIC_LOCATION_SPACE_TIME",30)));
        sbLocGps.setChecked(cfgService.getBoolean("GENERIC_LOCATION_ONLY_GPS", false));
        addConfigurationListener(videoSize);
        addConfigurationListener(videoFps);
        addConfigurationListener(videoUploadKbps);
        addConfigurationListener(locationSpaceTime);
        bindConfigurationListener(sbLocGps);
        // Tapping the size row reaches onClick, which opens the popup built in showPopupWindow.
        videoSize.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The checks run in a fixed order, location, then frame rate, then bitrate, and stop at
        // the first failure, so only one toast appears; for example, an empty frame-rate field
        // shows the format toast and back does nothing.
        if (!checkConfig(locationSpaceTime)) {
            return;
        }
        if (!checkConfig(videoFps)) {
            return;
        }
        if (!checkConfig(videoUploadKbps)) {
            return;
        }


        super.onBackPressed();
    }

    @Override
    public void onBack(View view) {
        // Applies the same three checks as onBackPressed before handing off to the base onBack;
        // values are saved later in onPause, not here.
        if (!checkConfig(locationSpaceTime)) {
            return;
        }
        if (!checkConfig(videoFps)) {
            return;
        }
        if (!checkConfig(videoUploadKbps)) {
            return;
        }
        super.onBack(view);
    }

    /**
     * Returns true only when the field parses as an integer inside its range: frame rate 15 to 30,
     * bitrate 128 to 6000, location 0 to 300. Text that does not parse, including empty text,
     * shows a format toast naming the item's title. An out-of-range value shows the matching small
     * or large toast and returns false, and the field text is left as typed; for example, a
     * bitrate of 100 is not raised to 128.
     */
    private boolean checkConfig(SettingItemWithEdit item) {

        Integer value;
        try {
            value = Integer.valueOf(item.getEditText().toString());
        } catch (NumberFormatException e) {
            ToastUtil.showToast(context, getString(R.string.other_config_toast_input_format_error,
                    item.getTitle()));
            e.printStackTrace();
            return false;
        }
        if (value == null)
            value = 0;
        if (item == videoFps) {
            if (value < 15) {
                value = 15;
                ToastUtil.showToast(context, R.string.other_config_toast_input_video_fps_small);
                return false;
            } else if (value > 30) {
                value = 30;
                ToastUtil.showToast(context, R.string.other_config_toast_input_video_fps_large);
                return false;
            }
        } else if (item == videoUploadKbps) {
            if (value < 128) {
                value = 128;
                ToastUtil.showToast(context, R.string.other_config_toast_input_video_pbs_small);
                return false;
            } else if (value > 6000) {
                value = 6000;
                ToastUtil.showToast(context, R.string.other_config_toast_input_video_pbs_large);
                return false;
            }
        } else if (item == locationSpaceTime) {
            if (value < 0) {
                value = 0;
                ToastUtil.showToast(context, R.string.other_config_toast_input_location_small);
                return false;
            } else if (value > 300) {
                value = 300;
                ToastUtil.showToast(context, R.string.other_config_toast_input_location_large);
                return false;
            }
        }
        return true;
    }

    /**
     * Handles a row picked from the adapter set in initDatas. It records the picked object as the
     * tag, closes the popup, shows the row text and presets the bitrate field: 512 for CIF, 1200
     * for 4CIF and 2000 for 720P. 1080P has no case and leaves the bitrate as it was.
     */
    private void addConfigurationListener(final SettingItemWithPopup item) {

        item.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mConfigurationChanged = true;
                Object selectItem = parent.getAdapter().getItem(position);
                item.setTag(selectItem);
                item.dismissPopup();
                item.setContentText(parent.getAdapter().getItem(position).toString());
                if (item == videoSize && selectItem instanceof VideoSizeItem) {
                    switch (((VideoSizeItem)selectItem).mValue) {
                        case VideoSizeCif:
                            videoUploadKbps.setEditText("512");
                            break;
                        case VideoSize4Cif:
                            videoUploadKbps.setEditText("1200");
                            break;
                        case VideoSize720p:
                            videoUploadKbps.setEditText("2000");
                            break;
                    }
                }
            }

        });
    }

    /**
     * A toggle in either direction marks the configuration changed; the switch state itself is
     * read in onPause.
     */
    private void bindConfigurationListener(SwitchButton item) {
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mConfigurationChanged = true;
            }
        });
    }

    private void addConfigurationListener(final SettingItemWithEdit item) {
        item.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the field's default handling of the editor action continue.
                mConfigurationChanged = true;
                return false;
            }
        });
        item.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mConfigurationChanged = true;
                // Mirrors every edit into the item's shown text, so it stays in step with the
                // editable field.
                item.setItemText(s.toString());
            }
        });
    }

    /**
     * videoSize is the only view given this listener in this class, which is why the cast to
     * SettingItemWithPopup holds.
     */
    @Override
    public void onClick(View v) {
        showPopupWindow((SettingItemWithPopup)v);
    }

    /**
     * Builds a new popup on each tap, listing the size labels in array order. A tapped row other
     * than cancel is matched by its title text against mDescription. The match becomes the
     * widget's tag and presets the bitrate in both item and edit text: 512 for CIF, 1200 for 4CIF,
     * 1800 for 720P and 2500 for 1080P. Either way the popup is dismissed and the field cleared,
     * so each tap starts fresh.
     */
    private void showPopupWindow(final SettingItemWithPopup spinner) {
        basePopupWindow = new PopupWindowBase(this);
        basePopupWindow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() != R.id.cancel) {// 选中内容
                    // Non-cancel rows carry a PopupWindowBase.ViewHolder tag, whose title view
                    // holds the label shown for that row.
                    PopupWindowBase.ViewHolder viewHolder = (PopupWindowBase.ViewHolder)v.getTag();
                    String selectItem = viewHolder.titleTextView.getText().toString();
                    mConfigurationChanged = true;
                    VideoSizeItem[] items = sSpinnerVsizeItems;
                    for (int i = 0; i < items.length; i++) {
                        VideoSizeItem o = items[i];
                        if (o.mDescription.equals(selectItem)) {
                            spinner.setTag(o);
                            if (spinner == videoSize) {
                                switch (o.mValue) {
                                    case VideoSizeCif:
                                        videoUploadKbps.setItemText("512");
                                        videoUploadKbps.setEditText("512");
                                        break;
                                    case VideoSize4Cif:
                                        videoUploadKbps.setItemText("1200");
                                        videoUploadKbps.setEditText("1200");
                                        break;
                                    case VideoSize720p:
                                        videoUploadKbps.setItemText("1800");
                                        videoUploadKbps.setEditText("1800");
                                        break;
                                    case VideoSize1080p:
                                        videoUploadKbps.setItemText("2500");
                                        videoUploadKbps.setEditText("2500");
                                        break;
                                }

                            }
                        }
                    }
                    spinner.setContentText(selectItem);
                    basePopupWindow.dismiss();
                    basePopupWindow = null;
                } else {
                    basePopupWindow.dismiss();
                    basePopupWindow = null;
                }
            }
        });
        List<String> datas = new ArrayList<>();
        for (int i = 0; i < sSpinnerVsizeItems.length; i++) {
            datas.add(sSpinnerVsizeItems[i].mDescription);
        }
        // The inflated activity_call_setting view is passed as the popup's parent; it is not
        // attached to this screen here.
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_call_setting, null);
        basePopupWindow.showPopupWindow(parent, datas, null);
    }

    /**
     * Pairs a label with a PrefVideoSize. toString gives the label for the adapter, and equality
     * compares only the PrefVideoSize, so two items with different labels but the same size are
     * equal.
     */
    private static class VideoSizeItem {
        private final PrefVideoSize mValue;
        private final String mDescription;

        private VideoSizeItem(String str, PrefVideoSize val) {
            mValue = val;
            mDescription = str;
        }

        @Override
        public String toString() {
            return mDescription;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof VideoSizeItem && mValue.equals(((VideoSizeItem)o).mValue);
        }

        /**
         * Searches by identity of the enum value; an unknown value falls back to index 0, the CIF
         * entry.
         */
        static int getSpinnerIndex(PrefVideoSize value) {
            for (int i = 0; i < sSpinnerVsizeItems.length; ++i) {
                if (value == sSpinnerVsizeItems[i].mValue) {
                    return i;
                }
            }

            return 0;
        }
    }
}
