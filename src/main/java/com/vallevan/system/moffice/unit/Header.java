/*
 * Builds the header of a web container page from the title, back and badge views in the activity's
 * layout. Back visibility depends on getIsHome, and a click on back finishes the page. Both badge
 * methods count the entries in the stored "watch" list whose isTree() is false. That list is read
 * again from PreferenceUtil on every call, so the badge only changes when a set method is called.
 */
package com.vallevan.system.moffice.unit;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.vallevan.system.moffice.R;
import com.vallevan.system.moffice.bean.VideoHistoryBean;

import java.util.List;

/**
 * 网页容器页面的头部：标题、返回键、未读通知角标。
 * 标签页（main、Login）没有返回键；其它类型显示返回键，返回时关闭页面。
 */
public class Header {
    private final Activity activity;
    private final String headerType;
    private final TextView title;
    private final View back;
    private final TextView badge;

    public Header(Activity activity, String headerType) {
        this.activity = activity;
        this.headerType = headerType;
        title = (TextView) activity.findViewById(R.id.header_title);
        back = activity.findViewById(R.id.header_back);
        badge = (TextView) activity.findViewById(R.id.header_badge);
        // The back view is shown when getIsHome returns true, which means headerType is neither
        // "main" nor "Login".
        back.setVisibility(getIsHome() ? View.VISIBLE : View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFinish();
            }
        });
    }

    /**
     * 有返回键（不是标签页）时为 true。
     */
    public boolean getIsHome() {
        // A null headerType matches neither name, so the method returns true.
        return !"main".equals(headerType) && !"Login".equals(headerType);
    }

    public void setFinish() {
        activity.finish();
    }

    public void setTitle(String text, Activity activity) {
        title.setText(text);
    }

    /**
     * 角标显示未读通知数。
     */
    public void setNumBadge() {
        int count = unreadCount();
        // Example: 120 shows "99+", 5 shows "5", and 0 hides the badge.
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 小角标：只显示有无未读通知。
     */
    public void setNumMinBadge() {
        // Clearing the text turns the badge into a bare marker that only shows whether anything is
        // unread.
        badge.setText("");
        badge.setVisibility(unreadCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private int unreadCount() {
        // getDataList returns an empty list when nothing is stored, so the count is then 0.
        List<VideoHistoryBean> list = PreferenceUtil.getInstance().getDataList("watch");
        int count = 0;
        for (VideoHistoryBean bean : list) {
            if (!bean.isTree()) {
                count++;
            }
        }
        return count;
    }
}
