/*
 * Keeps file MessageInfo items sorted newest first for a ListView. setItems replaces the list and
 * addItems extends it, and both then re-sort. Sorting ends with notifyDataSetChanged, so the view
 * refreshes. getView inflates a row once and caches its ViewHolder as the view tag for reuse.
 */
package cn.velvirio.sc_uni_app.view.msg.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import velvirio.cn.message.model.MessageInfo;

public class FileMessageListAdapter extends BaseAdapter {
    private List<MessageInfo> items;
    private LayoutInflater inflater;
    private String selfName;

    public FileMessageListAdapter(Context context, List<MessageInfo> items, String selfName) {
        inflater = LayoutInflater.from(context);
        setItems(items);
        this.selfName = selfName;
    }

    public void setItems(List<MessageInfo> items) {
        this.items = items;
        // A null list becomes an empty ArrayList, so getCount and addItems never see null.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        sortItems();
    }

    public void addItems(List<MessageInfo> items) {
        if (items == null) {
            return;
        }
        // Appends into the stored list itself, so a list handed to setItems is changed too.
        this.items.addAll(items);
        sortItems();
    }

    private void sortItems() {
        Collections.sort(this.items, new Comparator<MessageInfo>() {
            @Override
            public int compare(MessageInfo lhs, MessageInfo rhs) {
                // Subtracting lhs from rhs puts larger timestamps first. With lhs=100 and rhs=200,
                // l=100 and the comparator returns 1, so lhs goes after rhs. Mapping the
                // difference to -1, 0 or 1 avoids casting a long gap to int.
                long l = rhs.getTimestamp() - lhs.getTimestamp();
                if (l > 0) {
                    return 1;
                } else if (l < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MessageInfo getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_file_message_list, parent, false);
            // Recycled rows read this tag back instead of calling findViewById again.
            convertView.setTag(viewHolder = new ViewHolder(convertView));
        } else {
            viewHolder = (FileMessageListAdapter.ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    /**
     * True only when time lies on a later calendar day than lastTime, in the default time zone.
     * Year, month and day of month are compared in turn, and the first difference decides. For
     * example, 23:00 on one day against 01:00 on the next gives true.
     */
    private boolean showDay(long time, long lastTime) {
        if (time <= lastTime) {
            return false;
        }

        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(lastTime);
        int y = c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR);
        if (y != 0) {
            return y > 0;
        }
        y = c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH);
        if (y != 0) {
            return y > 0;
        }
        y = c1.get(Calendar.DAY_OF_MONTH) - c2.get(Calendar.DAY_OF_MONTH);
        return y > 0;
    }

    private class ViewHolder {
        TextView tvDay;
        TextView tvFileName;
        TextView tvSize;
        TextView tvSenderName;
        TextView tvSendTime;

        public ViewHolder(View view) {
            tvDay = view.findViewById(R.id.tv_day);
            tvFileName = view.findViewById(R.id.tv_file_name);
            tvSize = view.findViewById(R.id.tv_size);
            tvSenderName = view.findViewById(R.id.tv_sender_name);
            tvSendTime = view.findViewById(R.id.tv_send_time);
        }
    }
}
