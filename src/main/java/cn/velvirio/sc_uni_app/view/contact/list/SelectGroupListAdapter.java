/*
 * ListView adapter that shows each group with an icon chosen from its group type and its name,
 * reusing row views through a holder stored as the view's tag. A null list is treated as empty.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.List;

import velvirio.cn.contact.model.DispGroup;

/**
 * 选择成员时的群组列表，每行显示群组类型图标和群组名称
 */
public class SelectGroupListAdapter extends BaseAdapter {

    private List<DispGroup> items;
    private LayoutInflater inflater;

    public SelectGroupListAdapter(Context context, List<DispGroup> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are never called for it.
        return items == null ? 0 : items.size();
    }

    @Override
    public DispGroup getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not group ids, so they change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Rows are inflated only when no recycled view exists; otherwise the holder from the
            // tag is reused.
            convertView = inflater.inflate(R.layout.item_contact_base, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DispGroup group = getItem(position);
        // 群组类型：0 调度组，1 对讲组，2 广播组
        Integer type = group.getGroupType();
        // The null check comes first because unboxing a null Integer in the comparison would
        // throw.
        if (type != null && type == DispGroup.TYPE_PTT) {
            holder.leftImageView.setBackgroundResource(R.drawable.icon_group_talkback);
        } else if (type != null && type == DispGroup.TYPE_BROADCAST) {
            holder.leftImageView.setBackgroundResource(R.drawable.icon_group_broadcast);
        } else {
            holder.leftImageView.setBackgroundResource(R.drawable.icon_group_dispatch);
        }
        holder.titleTextView.setText(group.getGroupName());
        return convertView;
    }

    final class ViewHolder {

        ImageView leftImageView;
        TextView titleTextView;

        ViewHolder(View v) {
            // The shared contact row is adapted once per new view: catalog header hidden, left
            // text made invisible so it keeps its space, image shown.
            v.findViewById(R.id.tv_catalog).setVisibility(View.GONE);
            v.findViewById(R.id.tv_left).setVisibility(View.INVISIBLE);
            leftImageView = (ImageView) v.findViewById(R.id.img_left);
            leftImageView.setVisibility(View.VISIBLE);
            titleTextView = (TextView) v.findViewById(R.id.tv_title);
        }
    }
}
