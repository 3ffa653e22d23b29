/*
 * Keeps notice records in a newest-first list and shows each as a row with title, read count,
 * content, creator and creation time. insertOrUpdateItem and removeNotice change the inherited
 * items list in place, and the comparator below defines the newest-first order that sortItems
 * restores. Drawing goes through the base adapter's createViewHolder and bindView hooks.
 */
package cn.velvirio.sc_uni_app.view.msg.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.view.common.adapter.CommonListViewAdapter;

import java.util.Comparator;
import java.util.Date;

import velvirio.cn.message.model.Notice;

public class NoticeRecordListAdapter extends CommonListViewAdapter<Notice, NoticeRecordListAdapter.ViewHolder> {

    public NoticeRecordListAdapter(@NonNull Context context) {
        super(context, R.layout.item_list_notice_record, null);
    }

    /**
     * Replaces an item with the same id when one exists, otherwise inserts the notice near the
     * right spot before the list is re-sorted.
     */
    public void insertOrUpdateItem(Notice notice) {
        int insertPosition = 0;
        // Scanning downward leaves insertPosition at the lowest index whose createTime is not
        // newer than the new one; with times [30, 20, 10] and a new 25, the position falls to 1,
        // giving [30, 25, 20, 10]. When every item is newer, the position stays 0.
        for (int i = items.size() - 1; i >= 0; i--) {
            Notice tmpNotice = items.get(i);
            if (tmpNotice.getId() == notice.getId()) {
                // An update can change createTime, so the list is re-sorted instead of trusting
                // the old position.
                items.set(i, notice);

                sortItems();
                notifyDataSetChanged();
                return;
            } else {
                if (tmpNotice.getCreateTime() <= notice.getCreateTime()) {
                    insertPosition = i;
                }
            }
        }

        items.add(insertPosition, notice);
        notifyDataSetChanged();
        sortItems();
    }

    public void removeNotice(long noticeId) {
        // Stops at the first id match found from the end, so only one entry is removed even if the
        // id repeats.
        for (int i = items.size() - 1; i >= 0; i--) {
            Notice tmp = items.get(i);
            if (tmp.getId() == noticeId) {
                items.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    protected Comparator<Notice> getComparator() {
        // newest notices first
        return new Comparator<Notice>() {
            @Override
            public int compare(Notice noticeA, Notice noticeB) {
                // Returns only the sign of the difference, which avoids the truncation a cast of a
                // large long to int could give; for A at 200 and B at 100, diff is -100, so A
                // sorts first.
                long diff = noticeB.getCreateTime() - noticeA.getCreateTime();
                if (diff == 0) {
                    return 0;
                } else {
                    if (diff < 0) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            }
        };
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void bindView(Context context, ViewHolder vh, int position, Notice item) {
        vh.tvTitle.setText(item.getTitle());
        // The read count is put into a formatted string resource instead of being shown as a bare
        // number.
        vh.tvReadTimes.setText(context.getString(R.string.notice_record_read_times, item.getReadTimes()));
        vh.tvContent.setText(item.getContent());
        vh.tvCreator.setText(item.getCreatorName());
        vh.tvCreateTime.setText(DateUtils.formatDetail2(new Date(item.getCreateTime())));
    }

    protected static class ViewHolder extends CommonListViewAdapter.CommonListViewHolder {

        private TextView tvTitle;
        private TextView tvReadTimes;
        private TextView tvContent;
        private TextView tvCreator;
        private TextView tvCreateTime;

        public ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_title);
            tvReadTimes = view.findViewById(R.id.tv_read_times);
            tvContent = view.findViewById(R.id.tv_content);
            tvCreator = view.findViewById(R.id.tv_creator);
            tvCreateTime = view.findViewById(R.id.tv_create_time);
        }
    }
}
