/*
 * Shows search results for a text, grouped into conversation matches and message-record matches.
 * getComparator puts conversation matches first and sorts each group by name. bindView relies on
 * that order to show a section header only on the first row of each group. The search text is held
 * in the adapter and inserted into each message-record detail line.
 */
package cn.velvirio.sc_uni_app.view.msg.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.common.adapter.CommonListViewAdapter;

import java.util.Comparator;

public class MessageSearchListAdapter extends CommonListViewAdapter<MessageSearchListAdapter.ConversationItem, MessageSearchListAdapter.ViewHolder> {
    /**
     * Search text used in message-record rows; it is null until setText is called.
     */
    private String text;

    public MessageSearchListAdapter(@NonNull Context context) {
        super(context, R.layout.item_list_message_search, null);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    protected Comparator<ConversationItem> getComparator() {
        return new Comparator<ConversationItem>() {
            @Override
            public int compare(ConversationItem lhs, ConversationItem rhs) {
                // Within a group, names are ordered with String.compareTo, so the order is by char
                // code and case-sensitive; for example, "Zed" sorts before "amy".
                if (lhs.isFromConversation() == rhs.isFromConversation()) {
                    return lhs.getConversationName().compareTo(rhs.getConversationName());
                } else {
                    // Conversation matches return -1, which places them before message matches.
                    return lhs.isFromConversation() ? -1 : 1;
                }
            }
        };
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void bindView(Context context, ViewHolder holder, int position, ConversationItem item) {

        // The header is hidden first, so a recycled row loses any header it had at its earlier
        // position.
        holder.tvFrom.setVisibility(View.GONE);
        if (position == 0) {
            holder.tvFrom.setVisibility(View.VISIBLE);
            holder.tvFrom.setText(item.isFromConversation() ? R.string.message_search_item_from_conversation : R.string.message_search_item_from_msg);
        } else if (getItem(position - 1).isFromConversation() != item.isFromConversation()) {
            holder.tvFrom.setVisibility(View.VISIBLE);
            holder.tvFrom.setText(item.isFromConversation() ? R.string.message_search_item_from_conversation : R.string.message_search_item_from_msg);
        }

        // The avatar text keeps only the last two characters of a longer name.
        if (item.getConversationName().length() > 2) {
            String shortName = item.getConversationName().substring(item.getConversationName().length() - 2);
            holder.tvUser.setText(shortName);
        } else {
            holder.tvUser.setText(item.getConversationName());
        }
        holder.tvName.setText(item.getConversationName());

        // Message-record rows show the match count and the search text through a format string.
        // Conversation rows say whether the conversation is a group or a contact.
        if (!item.isFromConversation()) {
            holder.tvDetail.setText(context.getString(R.string.message_search_item_msg_record, item.getCount(), text));
        } else {
            if (item.isFromGroup()) {
                holder.tvDetail.setText(R.string.message_search_item_from_group);
            } else {
                holder.tvDetail.setText(R.string.message_search_item_from_contact);
            }
        }
    }

    protected class ViewHolder extends CommonListViewAdapter.CommonListViewHolder {
        private TextView tvFrom;
        private TextView tvUser;
        private TextView tvName;
        private TextView tvDetail;

        public ViewHolder(View itemView) {
            super(itemView);
            tvFrom = itemView.findViewById(R.id.tv_from);
            tvUser = itemView.findViewById(R.id.tv_user);
            tvName = itemView.findViewById(R.id.tv_user_name);
            tvDetail = itemView.findViewById(R.id.tv_detail);
        }
    }

    public static class ConversationItem {
        private long conversationId;
        private String conversationName;
        private boolean fromGroup;
        private boolean fromConversation;
        /**
         * Number of matching messages; the constructor does not set it, so it stays 0 until
         * setCount.
         */
        private int count;

        public ConversationItem(long conversationId, String conversationName, boolean fromGroup, boolean fromConversation) {
            this.conversationId = conversationId;
            this.conversationName = conversationName;
            this.fromGroup = fromGroup;
            this.fromConversation = fromConversation;
        }

        public long getConversationId() {
            return conversationId;
        }

        public void setConversationId(long conversationId) {
            this.conversationId = conversationId;
        }

        public String getConversationName() {
            return conversationName;
        }

        public void setConversationName(String conversationName) {
            this.conversationName = conversationName;
        }

        public boolean isFromGroup() {
            return fromGroup;
        }

        public void setFromGroup(boolean fromGroup) {
            this.fromGroup = fromGroup;
        }

        public boolean isFromConversation() {
            return fromConversation;
        }

        public void setFromConversation(boolean fromConversation) {
            this.fromConversation = fromConversation;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
