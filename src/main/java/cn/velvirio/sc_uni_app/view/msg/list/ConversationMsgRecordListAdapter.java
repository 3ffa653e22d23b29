/*
 * Binds a conversation's message records into list rows. The base CommonListViewAdapter is given
 * the record layout and a null list, creates a ViewHolder per row through createViewHolder, and
 * calls bindView for each MessageInfo. A row shows avatar text, the sender name, a formatted send
 * time, and either the file name or the message text.
 */
package cn.velvirio.sc_uni_app.view.msg.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.view.common.adapter.CommonListViewAdapter;

import java.util.Date;

import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;

public class ConversationMsgRecordListAdapter extends CommonListViewAdapter<MessageInfo, ConversationMsgRecordListAdapter.ViewHolder> {
    public ConversationMsgRecordListAdapter(@NonNull Context context) {
        super(context, R.layout.item_list_conversation_msg_record, null);
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void bindView(Context context, ViewHolder holder, int position, MessageInfo item) {
        // Messages sent by the local user show the self label in both the avatar field and the
        // name field.
        if (item.getIsSend()) {
            holder.tvUser.setText(R.string.message_list_self);
            holder.tvUserName.setText(R.string.message_list_self);
        } else {
            // Longer names keep only their last two characters in the avatar text, so "ABCDE"
            // gives "DE". Names of two or fewer characters, or null, are set unchanged.
            if (item.getSenderName() != null && item.getSenderName().length() > 2) {
                String shortName = item.getSenderName().substring(item.getSenderName().length() - 2);
                holder.tvUser.setText(shortName);
            } else {
                holder.tvUser.setText(item.getSenderName());
            }
            holder.tvUserName.setText(item.getSenderName());
        }

        holder.tvSendTime.setText(DateUtils.convertTimeString(new Date(item.getTimestamp())));
        // A file-type message without a file object falls back to the message text.
        if (MessageType.isFileMessage(item.getType()) && item.getFile() != null) {
            holder.tvContent.setText(item.getFile().getFileName());
        } else {
            holder.tvContent.setText(item.getMessage());
        }
    }

    protected static class ViewHolder extends CommonListViewAdapter.CommonListViewHolder {
        private TextView tvUser;
        private TextView tvUserName;
        private TextView tvSendTime;
        private TextView tvContent;

        public ViewHolder(View itemView) {
            super(itemView);
            tvUser = itemView.findViewById(R.id.tv_user);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
            tvSendTime = itemView.findViewById(R.id.tv_send_time);
            tvContent = itemView.findViewById(R.id.tv_content);
        }
    }
}
