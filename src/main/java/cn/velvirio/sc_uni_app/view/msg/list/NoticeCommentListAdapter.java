/*
 * Shows the comments on a notice as list rows, each with the commenter's name, the comment text
 * and its formatted time. The name comes from the live contact data when the member is still known
 * and from the copy stored on the comment otherwise. Row creation and recycling are handled by
 * CommonListViewAdapter through createViewHolder and bindView.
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

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.message.http.dto.NoticeComment;

public class NoticeCommentListAdapter extends CommonListViewAdapter<NoticeComment, NoticeCommentListAdapter.ViewHolder> {

    public NoticeCommentListAdapter(@NonNull Context context) {
        super(context, R.layout.item_list_notice_comment, null);
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void bindView(Context context, ViewHolder vh, int position, NoticeComment item) {
        // prefer the current contact name, fall back to the name stored with the comment
        OrgMember tmpMem = ContactManager.getInstance(context).getOrgMemberById(item.getMemId());
        String name;
        if (tmpMem != null) {
            name = tmpMem.getMemName();
        } else {
            name = item.getMemName();
        }

        vh.tvUserName.setText(name);
        vh.tvComment.setText(item.getContent());
        // new Date(long) reads createTime as milliseconds since the epoch, so the server value
        // must use that unit.
        vh.tvTime.setText(DateUtils.formatDetail2(new Date(item.getCreateTime())));
    }

    /**
     * Declared static, so it holds no reference to the adapter and only caches the three row
     * views.
     */
    protected static class ViewHolder extends CommonListViewAdapter.CommonListViewHolder {

        private TextView tvUserName;
        private TextView tvComment;
        private TextView tvTime;

        public ViewHolder(View view) {
            super(view);
            tvUserName = view.findViewById(R.id.tv_user_name);
            tvComment = view.findViewById(R.id.tv_comment);
            tvTime = view.findViewById(R.id.tv_comment_time);
        }
    }
}
