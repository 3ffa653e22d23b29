/*
 * Binds a list of CallItem to item_recent_call rows. Each row shows the name with a repeat count,
 * a media icon, a mobile or phone label, an area for unknown mobile numbers, a relative or
 * formatted time, and a status icon and name colour. getView reuses convertView when given one and
 * re-binds every field in setupView. The row and its next button carry the CallItem as their tag,
 * which is how both click handlers find the item. Next-button clicks go to the
 * IRecentCallItemAction given to the constructor.
 */
package cn.velvirio.sc_uni_app.view.recent;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.utils.UIUtils;
import cn.velvirio.sc_uni_app.vo.CallItem;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentCallAdapter extends BaseAdapter {
    protected Context context;
    protected List<CallItem> items;
    protected IRecentCallItemAction actionHandler;

    /**
     * @param actionHandler
     * @param context
     * @param items
     */
    public RecentCallAdapter(IRecentCallItemAction actionHandler,
                             Context context, List<CallItem> items) {
        this.actionHandler = actionHandler;
        this.context = context;
        // A null list becomes an empty one, so getCount and insertItem can use items without a
        // null check.
        this.items = items != null ? items : new ArrayList<CallItem>(0);
    }

    /**
     * 插入条目
     *
     * @param position
     * @param item
     */
    public void insertItem(int position, CallItem item) {
        if (item == null || items == null)
            return;

        // Out-of-range positions append. With three items, position -1 or 5 adds at the end, while
        // 0 adds at the front.
        if (position < 0 || position >= items.size()) {
            items.add(item);
        } else {
            items.add(position, item);
        }

        // notifyDataSetInvalidated is used here rather than notifyDataSetChanged.
        this.notifyDataSetInvalidated();
    }

    /**
     * 插入条目
     *
     * @param item
     */
    public void insertItem(CallItem item) {
        // -1 is outside the valid range, so the item is appended.
        insertItem(-1, item);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public CallItem getItem(int position) {
        if (items == null)
            return null;

        if (position < 0)
            return null;

        if (position >= items.size())
            return null;

        return items.get(position);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when an item is inserted in front.
        return position;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallItem item = getItem(position);
        // A position outside the list yields null instead of throwing.
        if (item == null)
            return null;

        // A recycled view is reused as is; setupView rewrites its fields so nothing from the
        // previous row remains.
        if (convertView == null) {
            convertView = createView(parent, item);
        }

        setupView(convertView, item);
        return convertView;
    }

    /**
     * 创建列表显示的View控件
     *
     * @param parent
     * @param item
     * @return
     */
    protected View createView(ViewGroup parent, CallItem item) {
        return UIUtils.loadView(context, parent, R.layout.item_recent_call);
    }

    /**
     * 设置View显示, 绑定数据到View控件上
     *
     * @param view
     * @param item
     */
    protected void setupView(View view, CallItem item) {
        if (view == null || item == null)
            return;

        ImageView mImgIcon = (ImageView) view.findViewById(R.id.call_icon);
        TextView mTxtName = (TextView) view.findViewById(R.id.name);
        TextView mTxtDept = (TextView) view.findViewById(R.id.dept);
        TextView mTxtArea = (TextView) view.findViewById(R.id.tv_area);
        TextView mTxtTime = (TextView) view.findViewById(R.id.call_time);
        View mNextButton = view.findViewById(R.id.next_button);
        ImageView mImgType = (ImageView) view.findViewById(R.id.type_img);

        // Repeat calls are grouped into one row, so a name "Ops" with count 3 shows as "Ops (3)",
        // while a count of 0 or 1 shows the bare name.
        if (item.count > 1) {
            if (mTxtName != null)
                mTxtName.setText("" + item.name + " ("
                        + item.count + ")");
        } else {
            if (mTxtName != null)
                mTxtName.setText(item.name);
        }

        // 显示类型
        if (item.mType == SipCallMediaType.Video) {
            // 显示视频标志
            if (mImgType != null)
                mImgType.setImageResource(R.drawable.icon_list_shipin);
        } else {
            // 显示语音标志
            if (mImgType != null)
                mImgType.setImageResource(R.drawable.icon_list_dianhua);
        }

        String tel = item.tel;
        if (mTxtDept != null) {
            // The label follows the number format alone, whatever the contact type.
            if (StringUtils.isCellPhone(tel)) {
                mTxtDept.setText(R.string.mobile);
            } else {
                mTxtDept.setText(R.string.phone);
            }
        }

        // The area line is shown only for unmatched callers with a mobile number; otherwise it is
        // cleared and hidden so a reused row drops it.
        if (item.dataType == CallItem.DATA_TYPE_OTHER && StringUtils.isCellPhone(tel)) { // 手机号
            mTxtArea.setVisibility(View.VISIBLE);
            mTxtArea.setText(item.area);
        } else {
            mTxtArea.setText("");
            mTxtArea.setVisibility(View.GONE);
        }

        Date now = new Date();
        if (mTxtTime != null) {

            // A gap of at most 60,000 ms shows "a moment ago", and so does a start time in the
            // future. For example, a call 45 seconds old shows the string, while one 61 seconds
            // old gets a formatted time.
            if (now.getTime() - item.time.getTime() <= 1 * 60 * 1000) {
                mTxtTime.setText(R.string.a_moment_ago); // 一分钟内
            } else {
                mTxtTime.setText(DateUtils.convertTimeString(item.time));
            }
        }

        // Missed calls get a red name and no icon. Incoming, outgoing and failed calls set a black
        // name, with failed sharing the outgoing icon.
        switch (item.type) {
            case Missed:// 未接电话
                if (mTxtName != null)
                    mTxtName.setTextColor(Color.RED);
                if (mImgIcon != null)
                    mImgIcon.setImageBitmap(null);
                break;
            case Incoming:// 来电
                if (mTxtName != null)
                    mTxtName.setTextColor(Color.BLACK);
                if (mImgIcon != null)
                    mImgIcon.setImageResource(R.drawable.icon_meeting_in);
                break;
            case Outgoing:// 去电
                if (mTxtName != null)
                    mTxtName.setTextColor(Color.BLACK);
                if (mImgIcon != null)
                    mImgIcon.setImageResource(R.drawable.icon_qudian);
                break;
            case Failed:// 呼叫失败
                if (mTxtName != null)
                    mTxtName.setTextColor(Color.BLACK);
                if (mImgIcon != null)
                    mImgIcon.setImageResource(R.drawable.icon_qudian);
                break;
            default:
        }

        if (mNextButton != null) {
            // The listener reads the item from the button tag set just below, so a recycled button
            // always reports the item it is currently bound to.
            mNextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CallItem theItem = (CallItem) v.getTag();
                    handleItemAction("next", theItem);
                }
            });
            mNextButton.setTag(item);
        }

        // The fragment's onItemClick reads this tag to get the clicked call.
        view.setTag(item);
    }

    /**
     * 处理事件
     *
     * @param event
     * @param item
     */
    private void handleItemAction(String event, CallItem item) {
        // With no handler, next-button clicks are ignored.
        if (actionHandler != null)
            actionHandler.handleItemAction(event, item);
    }

}
