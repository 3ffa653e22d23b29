/*
 * Adapts a list of MsgItem conversations for a ListView. The list is sorted with one shared
 * comparator on construction, on replacement and after each insertion, and setupView binds each
 * row from its item's fields. The adapter keeps the list it is given and sorts it in place, so a
 * caller holding the same list sees the new order. A null list is replaced by an empty one, so
 * getCount never sees null. Rows are recycled through convertView, so setupView sets each piece of
 * row state it uses explicitly and tags the row with its item.
 */
package cn.velvirio.sc_uni_app.view.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.utils.UIUtils;
import cn.velvirio.sc_uni_app.view.msg.MentionManager;
import cn.velvirio.sc_uni_app.vo.MsgItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import velvirio.cn.message.model.SendState;

/**
 * 消息列表Adapter
 */
public class MsgListAdapter extends BaseAdapter {
    private Context context;
    private List<MsgItem> items;
    /**
     * Orders pinned items first, then newest first, with null times last. Priority decides only
     * when exactly one side is zero: priority 3 against 0 gives 0 - 3 < 0, so the pinned item
     * comes first. Two different nonzero priorities, such as 2 and 5, fall through to the time
     * comparison.
     */
    private static Comparator<MsgItem> msgItemComparator = new Comparator<MsgItem>() {
        @Override
        public int compare(MsgItem msgItem1, MsgItem msgItem2) {
            if (msgItem1.priority != msgItem2.priority && (msgItem1.priority == 0 || msgItem2.priority == 0)) {
                return msgItem2.priority - msgItem1.priority;
            } else if ((msgItem1.time == null) || (msgItem2.time == null)) {
                if ((msgItem1.time == null) && (msgItem2.time == null)) {
                    return 0;
                } else if (msgItem1.time == null) {
                    return 1;
                } else {
                    return -1;
                }
            }
            // The long difference is reduced to -1, 0 or 1 rather than cast to int, which could
            // overflow for times far apart. A positive difference means item2 is newer, so item1
            // moves down.
            long compare = msgItem2.time.getTime() - msgItem1.time.getTime();
            int result = 0;
            if (compare > 0) {
                result = 1;
            } else if (compare < 0) {
                result = -1;
            }
            return result;
        }
    };

    /**
     * 新产生消息插入数据列表前
     *
     * @param index
     * @param msgItem
     */
    public void insertItem(int index, MsgItem msgItem) {
        if (msgItem == null || items == null) {
            return;
        }
        if (index >= 0 && index < items.size()) {
            items.add(index, msgItem);
        } else {
            items.add(msgItem);
        }
        sortItems();
        notifyDataSetInvalidated();
    }

    /**
     * 设置消息列表数据
     *
     * @param items
     */
    public void setMsgItems(List<MsgItem> items) {
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        sortItems();
        notifyDataSetChanged();
    }

    private void sortItems() {
        Collections.sort(items, msgItemComparator);
    }

    /**
     * 获取消息列表数据
     */
    public List<MsgItem> getMsgItems() {
        return items;
    }

    /**
     * 创建一个消息列表的Adapter
     *
     * @param context Context
     * @param items   需要显示的数据
     */
    public MsgListAdapter(Context context, List<MsgItem> items) {
        this.context = context;
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        sortItems();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions yield null instead of an exception, and getView then returns null
        // for them.
        if (items == null) {
            return null;
        }
        if (position < 0) {
            return null;
        }
        if (position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        MsgItem data = (MsgItem) getItem(position);
        if (data == null) {
            return null;
        }
        if (convertView == null) {
            // A new row is inflated only when there is no recycled view to reuse.
            convertView = UIUtils.loadView(context, viewGroup, R.layout.item_message_list);
        }
        setupView(convertView, data);
        return convertView;
    }

    protected void setupView(View convertView, MsgItem data) {
        if (convertView == null || data == null) {
            return;
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView detail = (TextView) convertView.findViewById(R.id.detail);
        TextView time = (TextView) convertView.findViewById(R.id.talk_time);
        TextView newPin = (TextView) convertView.findViewById(R.id.new_pin);
        TextView user = (TextView) convertView.findViewById(R.id.user);
        ImageView user_img = (ImageView) convertView.findViewById(R.id.iv_user);
        ImageView doNotDisturbImage = (ImageView) convertView.findViewById(R.id.iv_do_not_disturb);
        View dis_new = convertView.findViewById(R.id.v_new);
        ImageView top = (ImageView) convertView.findViewById(R.id.iv_top);

        name.setText(data.name);
        detail.setText(data.details);

        // The time column shows the timestamp only after a successful send. Pending, failed and
        // cancelled sends show a status string instead.
        if (data.sendState == SendState.STATE_SEND_SUCCESS) {
            time.setText(DateUtils.convertTimeString(data.time));
        } else if (data.sendState == SendState.STATE_SENDING) {
            time.setText(R.string.message_list_state_sending);
        } else if (data.sendState == SendState.STATE_SEND_FAILED) {
            time.setText(R.string.message_list_state_send_failed);
        } else if (data.sendState == SendState.STATE_CANCEL_SEND) {
            time.setText(R.string.message_list_state_cancel_send);
        }

        // Any nonzero priority counts as pinned and gets the top marker and the highlighted
        // background, in step with the comparator that sorts these items first.
        if (data.priority == 0) {
            convertView.setBackgroundResource(R.drawable.list_item_bg_sc);
            top.setVisibility(View.GONE);
        } else {
            convertView.setBackgroundResource(R.drawable.list_item_bg_priority);
            top.setVisibility(View.VISIBLE);
        }

        // Muted conversations show only a dot for unread messages, never the count. Other
        // conversations show the count badge: 42 shows as "42" at size 15, and 150 shows as "99+"
        // at the smaller size 10.
        if (data.doNotDisturb) {
            newPin.setVisibility(View.GONE);
            doNotDisturbImage.setVisibility(View.VISIBLE);
            dis_new.setVisibility(data.unreadCount > 0 ? View.VISIBLE : View.GONE);
        } else {
            doNotDisturbImage.setVisibility(View.GONE);
            dis_new.setVisibility(View.GONE);
            if (data.unreadCount > 0) {
                newPin.setVisibility(View.VISIBLE);
                if (data.unreadCount > 99) {
                    newPin.setText("99+");
                    newPin.setTextSize(10);
                } else {
                    newPin.setText(String.valueOf(data.unreadCount));
                    newPin.setTextSize(15);
                }
            } else {
                newPin.setVisibility(View.GONE);
                // A zero or negative unread count is set to zero on the item itself, so binding a
                // row also changes its data.
                data.unreadCount = 0;
            }
        }

        if (data.isGroup) {
            user.setVisibility(View.GONE);
            user_img.setVisibility(View.VISIBLE);
            if (data.isDispGroup) {
                user_img.setBackgroundResource(R.drawable.icon_contact_local_bg);
                user_img.setImageResource(R.drawable.icon_org_member);
            } else {
                user_img.setBackgroundResource(R.drawable.icon_group_bg);
                user_img.setImageResource(R.drawable.icon_contact_group_shortcuts);
            }
        } else {
            user.setVisibility(View.VISIBLE);
            user_img.setVisibility(View.GONE);
            if (TextUtils.isEmpty(data.name)) {
                user.setText("");
            } else {
                // Non-group avatars show the last two characters of the name, so "Alexandra" shows
                // "ra". Names of one or two characters are shown whole.
                if (data.name.length() > 2) {
                    user.setText(data.name.substring(data.name.length() - 2));
                } else {
                    user.setText(data.name);
                }
            }
        }
        // This overwrites the detail text set above, adding the mention marker when the item is
        // mentioned.
        if (data.isMentioned) {
            detail.setText(MentionManager.addMentionHead(data.details));
        } else {
            detail.setText(data.details);
        }

        // The row is tagged with its item so code holding the view can read the bound data.
        convertView.setTag(data);
    }
}
