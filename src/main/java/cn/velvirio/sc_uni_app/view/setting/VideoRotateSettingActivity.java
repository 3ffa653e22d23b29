/*
 * Lets the user pick one of three rotation angles for each of four video rotation settings, and
 * saves them to the SIP configuration. onCreate reads each stored degree, maps it to an entry of
 * sSpinnerVRotateItems, and keeps that entry as the row's view tag, showing its description as the
 * row's text. Tapping a row opens a PopupWindowBase listing the descriptions. Choosing one
 * replaces the tag and sets mConfigurationChanged. onPause writes the degree from all four tags
 * back and commits, but only when that flag is set.
 */
package cn.velvirio.sc_uni_app.view.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.UIUtils;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.widget.PopupWindowBase;
import cn.velvirio.sc_uni_app.widget.SettingItemWithPopup;
import cn.jaldevel.sc_sip.SipConfigurationService;

import java.util.ArrayList;
import java.util.List;

public class VideoRotateSettingActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "VideoRotateSettingActivity";

    /**
     * Pairs the text shown to the user with the rotation in degrees. toString supplies the text
     * that adapters display.
     */
    private static class VideoRotateItem {
        private final String mDescription;
        private final int mDegree;

        private VideoRotateItem(String description, int degree) {
            mDescription = description;
            mDegree = degree;
        }

        @Override
        public String toString() {
            return mDescription;
        }

        @Override
        public boolean equals(Object o) {
            // Equality looks only at the degree, so two items with different descriptions but the
            // same degree compare equal.
            return (o instanceof VideoRotateItem)
                    && (mDegree == ((VideoRotateItem) o).mDegree);
        }
    }

    /**
     * The array order is significant: getVRotateSpinnerIndex returns positions into this array,
     * and the popup lists the descriptions in this same order (degrees 0, -90, 90).
     */
    private static final VideoRotateItem[] sSpinnerVRotateItems = {
        new VideoRotateItem("\u4e0d\u65cb\u8f6c", 0),
        new VideoRotateItem("\u9006\u65f6\u9488\u65cb\u8f6c90\u00b0", -90),
        new VideoRotateItem("\u987a\u65f6\u9488\u65cb\u8f6c90\u00b0", 90)
    };

    /**
     * Set by either selection path and cleared in onPause, so configuration is written only after
     * the user has actually picked something.
     */
    private boolean mConfigurationChanged = false;

    /**
     * A new popup is created on every row click, and the field is set back to null when that popup
     * is dismissed.
     */
    PopupWindowBase basePopupWindow;

    /**
     * Each row's tag holds its current VideoRotateItem, and onPause casts and reads that tag; all
     * four tags are assigned in onCreate before any click can happen.
     */
    SettingItemWithPopup videoRsRotateFront, videoRsRotateBack , videoLocalRotateFront, videoLocalRotateBack;

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_rotate_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.setActionBarMenu(this, true);
        UIUtils.enableActionBarBack(this);
        videoRsRotateFront = (SettingItemWithPopup) findViewById(R.id.video_rs_rotate_front);
        videoLocalRotateFront =(SettingItemWithPopup) findViewById(R.id.video_local_rotate_front);
        videoRsRotateBack = (SettingItemWithPopup) findViewById(R.id.video_rs_rotate_back);
        videoLocalRotateBack = (SettingItemWithPopup) findViewById(R.id.video_local_rotate_back);
        final SipConfigurationService conf = sipContext.getConfigurationService();

        // One adapter instance backs all four rows, since they offer the same three choices.
        ArrayAdapter<VideoRotateItem> adapter = new ArrayAdapter<VideoRotateItem>(this,
                R.layout.item_popup_base_textview, sSpinnerVRotateItems);

        videoRsRotateFront.setAdapter(adapter);
        // A missing key yields 0, which is index 0. A stored degree that matches no item, such as
        // 180, also falls back to index 0, so the array lookup below cannot go out of range. A
        // stored -90 gives index 1.
        int index = getVRotateSpinnerIndex(conf.getInt(
                "VIDEO_RS_ROTATE_FRONT.SipConfigurationEntry", 0));
        VideoRotateItem item = sSpinnerVRotateItems[index];
        // The tag, not the displayed text, is the value onPause persists.
        videoRsRotateFront.setTag(item);
        videoRsRotateFront.setContentText(item.toString());

        videoLocalRotateFront.setAdapter(adapter);
        index = getVRotateSpinnerIndex(conf.getInt(
                "VIDEO_LOCAL_ROTATE_FRONT.SipConfigurationEntry", 0));
        item = sSpinnerVRotateItems[index];
        videoLocalRotateFront.setTag(item);
        videoLocalRotateFront.setContentText(item.toString());

        videoRsRotateBack.setAdapter(adapter);
        index = getVRotateSpinnerIndex(conf.getInt(
                "VIDEO_RS_ROTATE_BACK.SipConfigurationEntry", 0));
        item = sSpinnerVRotateItems[index];
        videoRsRotateBack.setTag(item);
        videoRsRotateBack.setContentText(item.toString());

        videoLocalRotateBack.setAdapter(adapter);
        index = getVRotateSpinnerIndex(conf.getInt(
                "VIDEO_LOCAL_ROTATE_BACK.SipConfigurationEntry", 0));
        item = sSpinnerVRotateItems[index];
        videoLocalRotateBack.setTag(item);
        videoLocalRotateBack.setContentText(item.toString());
        // Every row shares this activity's onClick, which treats the clicked view as the row whose
        // popup to show.
        videoLocalRotateBack.setOnClickListener(this);
        videoLocalRotateFront.setOnClickListener(this);
        videoRsRotateBack.setOnClickListener(this);
        videoRsRotateFront.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        final SipConfigurationService conf = sipContext.getConfigurationService();
        // All four keys are rewritten together, even if only one row changed.
        if (mConfigurationChanged) {
            conf.putInt("VIDEO_RS_ROTATE_FRONT.SipConfigurationEntry",
                    ((VideoRotateItem) videoRsRotateFront.getTag()).mDegree);
            conf.putInt("VIDEO_LOCAL_ROTATE_FRONT.SipConfigurationEntry",
                    ((VideoRotateItem) videoLocalRotateFront.getTag()).mDegree);
            conf.putInt("VIDEO_RS_ROTATE_BACK.SipConfigurationEntry",
                    ((VideoRotateItem) videoRsRotateBack.getTag()).mDegree);
            conf.putInt("VIDEO_LOCAL_ROTATE_BACK.SipConfigurationEntry",
                    ((VideoRotateItem) videoLocalRotateBack.getTag()).mDegree);
            // A failed commit is only logged. The flag is still cleared below, so the same values
            // are not retried on a later pause unless the user changes something again.
            if (!conf.commit()) {
                Log.e("error", "Failed to commit() configuration");
            }
        }
        mConfigurationChanged = false;
        super.onPause();
    }

    /**
     * Alternative selection path through the adapter's item click: it stores the adapter item at
     * the clicked position as the tag, marks the change, closes the popup and shows the item's
     * text.
     */
    private void addConfigurationListener(final SettingItemWithPopup item) {

        item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mConfigurationChanged = true;
                item.setTag(parent.getAdapter().getItem(position));
                item.dismissPopup();
                item.setContentText(parent.getAdapter().getItem(position).toString());
            }
        });
    }

    /**
     * Linear search by degree that returns the first matching position, or 0 when nothing matches.
     * For example, 90 returns 2 and 45 returns 0.
     */
    static int getVRotateSpinnerIndex(int degree) {
        for (int i = 0; i < sSpinnerVRotateItems.length; i++) {
            if (degree == sSpinnerVRotateItems[i].mDegree) {
                return i;
            }
        }
        return 0;
    }
    @Override
    public void onClick(View v) {
        // The cast holds because the four setting rows are the only views that register this
        // listener.
        showPopupWindow((SettingItemWithPopup)v);
    }

    private void showPopupWindow(final SettingItemWithPopup settingItemWithPopup) {
        basePopupWindow=new PopupWindowBase(this);
        basePopupWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the popup without touching the tag or the flag.
                if(v.getId()== R.id.cancel) {
                    basePopupWindow.dismiss();
                    basePopupWindow=null;
                }else {
                    // The tapped row's title text is the chosen description, and it is mapped back
                    // to its item by exact string match.
                    PopupWindowBase.ViewHolder holder= (PopupWindowBase.ViewHolder) v.getTag();
                    String content=holder.titleTextView.getText().toString();
                    // The flag is set even when the user picks the entry that is already selected.
                    mConfigurationChanged = true;
                    for(int i=0;i<sSpinnerVRotateItems.length;i++){
                            VideoRotateItem item =sSpinnerVRotateItems[i];
                            // If no description matches, the tag keeps its old item while the row
                            // text still changes, so the saved degree would differ from what is
                            // shown.
                            if(item.mDescription.equals(content)) {
                                settingItemWithPopup.setTag(item);
                            }
                    }
                    settingItemWithPopup.setContentText(content);
                    basePopupWindow.dismiss();
                    basePopupWindow=null;
                }
            }
        });
        // The descriptions are listed in array order, so the popup rows line up with
        // sSpinnerVRotateItems.
        List<String> list=new ArrayList<>();
        for(int i=0;i<sSpinnerVRotateItems.length;i++){
            VideoRotateItem item =sSpinnerVRotateItems[i];
            list.add(item.mDescription);
        }
        // A freshly inflated view that is not attached to anything is passed as the parent
        // argument to showPopupWindow.
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_call_setting,null);
        basePopupWindow.showPopupWindow(parent,list,null);
    }

    /**
     * Left empty; this activity does all of its setup in onCreate.
     */
    @Override
    public void initView() {
    }
}
