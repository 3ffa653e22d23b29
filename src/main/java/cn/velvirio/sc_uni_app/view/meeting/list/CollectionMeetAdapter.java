/*
 * Adapts a list of saved meetings into RecyclerView rows that show a call-type icon, a title with
 * the member count, and the member names joined into one string. Edit mode, switched by setEdit,
 * shows a checkbox and a drag handle on each row. Checking a box writes the flag back into that
 * meeting object, and removeChecked and choseAll then act on those flags. moveItem and swipeItem
 * apply reorder and swipe gestures to the same list, and the ViewHolder changes its background
 * while it is dragged. Row taps go to one OnCollectionClickListener as an adapter position.
 */
package cn.velvirio.sc_uni_app.view.meeting.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.vo.meeting.CollectionMeet;
import cn.velvirio.sc_uni_app.vo.meeting.CollectionMeetMember;
import cn.velvirio.sc_uni_app.widget.DefaultItemTouchHelpCallback;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionMeetAdapter extends RecyclerView.Adapter<CollectionMeetAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private Context mContext;
    /**
     * setData keeps the caller's list itself, so reorders, swipes and removals change that list,
     * and getList returns it.
     */
    private List<CollectionMeet> items;
    private boolean isEdit=false;
    @Override
    public CollectionMeetAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_collection_meet, parent, false);
        return new ViewHolder(itemView);
    }

    public CollectionMeetAdapter(Context context,List<CollectionMeet> items) {
        this.inflater = LayoutInflater.from(context);
        this.mContext=context;
        setData(items);
    }

    /**
     * A null argument becomes an empty list, so the size checks and loops elsewhere never meet
     * null.
     */
    public void setData(List<CollectionMeet> data) {
        items = data;
        if (items == null) {
            items = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    /**
     * 设置是否可编辑
     * @param edit
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
        notifyDataSetChanged();
    }


    private OnCollectionClickListener onCollectionClickListener;
    public void setOnCollectionClickListener(OnCollectionClickListener l) {
        onCollectionClickListener = l;
    }

    /**
     * Only the two entries are swapped, so a jump of more than one row exchanges them instead of
     * shifting the rows between: swapping 0 and 2 in [A,B,C] gives [C,B,A]. Out-of-range positions
     * return false and change nothing.
     */
    public boolean moveItem(int fromPos, int toPos) {
        if (fromPos < 0 || fromPos >= items.size() ||
                toPos < 0 || toPos >= items.size()) {
            return false;
        }
        Collections.swap(items, fromPos, toPos);
        notifyItemMoved(fromPos, toPos);
        return true;
    }

    public void swipeItem(int pos) {
        if (pos < 0 || pos >= items.size()) {
            return;
        }
        items.remove(pos);
        notifyItemRemoved(pos);
    }

    public void updateItem(int pos, CollectionMeet data) {
        if (pos < 0 || pos >= items.size()) {
            return;
        }
        items.set(pos, data);
        notifyDataSetChanged();
    }

    /**
     * Takes the first entry that is the same object or has an equal id, then replaces it through
     * the positional overload; when nothing matches, the list is unchanged.
     */
    public void updateItem(CollectionMeet item, CollectionMeet data) {
        int i = 0;
        for (CollectionMeet collectionMeet : items) {
            if (collectionMeet == item || collectionMeet.getId().equals(item.getId())) {
                updateItem(i, data);
                return;
            }
            i++;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public CollectionMeet getItem(int pos) {
        if (pos < 0 || pos >= items.size()) {
            return null;
        }
        return items.get(pos);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final CollectionMeet collectionMeet = getItem(position);
        String membersName = getMembersName(collectionMeet);//获取所有与会人员的名字拼成一个字符串

        // The video type shows the video icon; every other type, including null, shows the phone
        // icon.
        holder.tvType.setImageResource(SipCallMediaType.Video == collectionMeet.getMediaType() ? R.drawable.icon_list_shipin : R.drawable.icon_list_dianhua);
        holder.tvMeetName.setText(mContext.getString(R.string.collect_meet_title,collectionMeet.getMeetName(),collectionMeet.getMeetMembers().size()));

        holder.tvMember.setText(membersName);
        holder.cbIsDelete.setVisibility(isEdit ? View.VISIBLE : View.GONE);

        holder.ivDrag.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        // Resets the background, because a recycled holder may still carry the drag highlight.
        holder.normal();
        if (isEdit) {
            // Detaches the listener left from the last bind before setting the check state, so it
            // does not fire here with the old holder position.
            holder.cbIsDelete.setOnCheckedChangeListener(null);
            holder.cbIsDelete.setChecked(collectionMeet.getIsChecked());
            holder.cbIsDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reads the holder's position at click time, so the flag lands on the right
                    // meeting after moves or removals. If the holder is unbound, getItem returns
                    // null and the change is dropped.
                    CollectionMeet item = getItem(holder.getAdapterPosition());
                    if (item != null) {
                        item.setChecked(isChecked);
                    }
                }
            });


        } else {
            holder.cbIsDelete.setOnClickListener(null);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onCollectionClickListener != null) {
                    onCollectionClickListener.onClickItem(holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Joins the member names with '、' and puts the member whose tel equals the host tel last.
     * Example: A(host), B, C leave "B、C" after the loop, and the host step makes it "B、C、A". B,
     * A(host) leave "B、", which already ends in the separator, so the result is "B、A". Null
     * members give an empty string.
     */
    private String getMembersName(CollectionMeet collectionMeet) {
        List<CollectionMeetMember> meetMembers = collectionMeet.getMeetMembers();
        StringBuilder sb=new StringBuilder();
        if(meetMembers!=null) {
            int count = meetMembers.size();
            CollectionMeetMember host=null;
            for(int i=0;i<count;i++){
                CollectionMeetMember collectionMeetMember = meetMembers.get(i);
                if(collectionMeet.getHostTel().equals(collectionMeetMember.getTel())){
                    host=collectionMeetMember;
                }else {
                    sb.append(collectionMeetMember.getName());
                    // A separator follows each name except at the last index, so when the host is
                    // last the string ends with one; the check below relies on this.
                    if(i!=count-1) {
                        sb.append("、");
                    }
                }
            }
            if(host!=null){
                //如果 名字是第一个不需要加分隔符
                if(!TextUtils.isEmpty(sb.toString().trim())){//trim 去除字符串前后空格符
                    if(sb.charAt(sb.length()-1)!='、') {//不是以分隔符结尾的话才加
                        sb.append("、");
                    }
                }
                sb.append(host.getName());
            }
        }
        return sb.toString().trim();//去除字符串前后空格符
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements DefaultItemTouchHelpCallback.IItemHighLight {
        TextView tvMeetName, tvMember;
        CheckBox cbIsDelete;
        ImageView ivDrag, tvType;

        public ViewHolder(View itemView) {
            super(itemView);
            tvMeetName = (TextView) itemView.findViewById(R.id.tv_meet_name);
            tvType = (ImageView) itemView.findViewById(R.id.iv_type);
            tvMember = (TextView) itemView.findViewById(R.id.tv_member);
            cbIsDelete = (CheckBox) itemView.findViewById(R.id.cb_collect);
            ivDrag = (ImageView) itemView.findViewById(R.id.iv_drag);
        }

        @Override
        public void normal() {
            itemView.setBackgroundResource(R.color.white);
        }

        @Override
        public void highLight() {
            itemView.setBackgroundResource(R.drawable.bg_item_drag);
        }

    }

    public interface OnCollectionClickListener {
        void onClickItem(int position);
    }

    /**
     * Collects the flagged meetings before removing them, because removing during the for-each
     * over the same list would throw. When nothing is flagged, it shows a toast, returns null
     * rather than an empty list, and leaves the list unchanged.
     */
    public List<CollectionMeet> removeChecked() {
        List<CollectionMeet> checkedList=new ArrayList<>();
        for (CollectionMeet meet : items) {
            if (meet.isChecked()){
                checkedList.add(meet);
            }
        }
        if (checkedList.size() == 0) {
            ToastUtil.showToast(mContext, "未选择要删除的会议");
            return null;
        }
        items.removeAll(checkedList);
        notifyDataSetChanged();
        return checkedList;
    }

    public void clear(){
        items.clear();
        notifyDataSetChanged();
    }

    public List<CollectionMeet> getList() {
        return items;
    }

    /**
     * Redraws after setting every flag so the visible checkboxes follow; an empty list returns
     * without a redraw.
     */
    public void choseAll(boolean ischecked) {
        if (items.size() == 0) {
            return;
        }
        for (CollectionMeet meet : items) {
            meet.setChecked(ischecked);
        }
        notifyDataSetChanged();
    }


}
