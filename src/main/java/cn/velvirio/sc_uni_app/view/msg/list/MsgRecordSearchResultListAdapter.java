/*
 * Adapts message-search hits to list rows: a caller builds SearchResultItem values, and bindView
 * copies each item's sender, time and text into the TextViews that ViewHolder looks up once per
 * inflated row. Row creation and recycling are left to CommonListViewAdapter, which calls
 * createViewHolder and bindView.
 */
package cn.velvirio.sc_uni_app.view.msg.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.common.adapter.CommonListViewAdapter;

public class MsgRecordSearchResultListAdapter extends CommonListViewAdapter<MsgRecordSearchResultListAdapter.SearchResultItem, MsgRecordSearchResultListAdapter.ViewHolder> {

    public MsgRecordSearchResultListAdapter(@NonNull Context context) {
        super(context, R.layout.item_list_message_record_search_result, null);
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void bindView(Context context, ViewHolder vh, int position, SearchResultItem item) {
        // avatar text: the last two characters of the sender name
        if (item.getSenderName().length() > 2) {
            String user = item.getSenderName().substring(item.getSenderName().length() - 2);
            vh.tvSender.setText(user);
        }else{
            vh.tvSender.setText(item.getSenderName());
        }

        vh.tvSenderName.setText(item.getSenderName());
        vh.tvTime.setText(item.getSendTime());
        vh.tvMessage.setText(item.getMessage());
    }

    /**
     * Looks up each row's views once at construction so that binding a recycled row does no
     * further findViewById calls.
     */
    protected class ViewHolder extends CommonListViewAdapter.CommonListViewHolder {

        private TextView tvSender;
        private TextView tvSenderName;
        private TextView tvTime;
        private TextView tvMessage;

        public ViewHolder(View itemView) {
            super(itemView);

            tvSender = itemView.findViewById(R.id.tv_sender);
            tvSenderName = itemView.findViewById(R.id.tv_sender_name);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvMessage = itemView.findViewById(R.id.tv_message);
        }
    }

    /**
     * Holds one search hit; the message UUID is not put on screen and is kept so a caller can tell
     * which message a row refers to.
     */
    public static class SearchResultItem {
        private String messageUUID;
        private String message;
        private String senderName;
        private String sendTime;

        public SearchResultItem(String messageUUID, String message, String senderName, String sendTime) {
            this.messageUUID = messageUUID;
            this.message = message;
            this.senderName = senderName;
            this.sendTime = sendTime;
        }

        public String getMessageUUID() {
            return messageUUID;
        }

        public String getMessage() {
            return message;
        }

        public String getSenderName() {
            return senderName;
        }

        public String getSendTime() {
            return sendTime;
        }
    }
}
