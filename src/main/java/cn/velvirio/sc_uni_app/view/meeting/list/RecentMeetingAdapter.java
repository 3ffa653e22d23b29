/*
 * Lists past meetings, each row showing the host name, a participant count, the participant names,
 * the start time and a call-type icon, with a checkbox shown in edit mode. Check state lives on
 * each MeetingItem: the checkbox listener and choseAll write it, and getDelList gathers checked
 * items into delList. removeChecked removes whatever delList holds, so getDelList must be called
 * first, or a toast is shown and nothing is removed. The adapter keeps the caller's list object
 * itself, so getList and the insert and remove methods all work on that same list.
 */
package cn.velvirio.sc_uni_app.view.meeting.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingItem;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class RecentMeetingAdapter extends BaseAdapter
{
    /**
     * Filled only by getDelList, and emptied by removeChecked and clear.
     */
    protected List<MeetingItem> delList = new ArrayList<MeetingItem>();

	protected List<MeetingItem> items;
	protected Context context;
	protected LayoutInflater inflater;
	private boolean isEdit = false;

	public RecentMeetingAdapter(Context context, List<MeetingItem> items)
	{
		super();
		
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		
		// Keeps a reference to the caller's list; a null list is replaced with an empty one.
		this.items = items;
		
		if(this.items == null)
			this.items = new ArrayList<MeetingItem>();
	}
	
	public void insertItem(int index, MeetingItem item)
	{
		if(item == null) return;

		// Any index outside 0..size-1 appends, e.g. -1 or size. No redraw happens here, so the
		// caller must call notifyDataSetChanged.
		if(index >= 0 && index < this.items.size())
			this.items.add(index, item);
		else
			this.items.add(item);
	}
	
	public void insertItem(MeetingItem item)
	{
		this.insertItem(-1, item);
	}

	public void removeItem(int position) {
		// Out-of-range positions are ignored without a redraw.
		if(position < 0 || position >= this.items.size()){
			return;
		}
		this.items.remove(position);
		this.notifyDataSetChanged();
	}
	
	/**
	 * 设置列表为编辑状态
	 * @param isEdit 是否编辑
	 */
	public void setEdit(boolean isEdit)
	{
		this.isEdit = isEdit;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return this.items.size();
	}

	@Override
	public MeetingItem getItem(int position)
	{
		if (position < 0 || position >= this.items.size()) return null;
		
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		
		if(convertView == null)
		{
			convertView = this.inflater.inflate(R.layout.item_recent_meeting, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// UI 赋值
		final MeetingItem item = this.getItem(position);
		
		this.setupView(position, viewHolder, item);
		
		return convertView;
	}
	
	/**
	 * 更新 View
	 * @param position
	 * @param holder
	 * @param item
	 */
	private void setupView(final int position, final ViewHolder holder, MeetingItem item)
	{
		// Every row gets the same status icon.
		holder.statusImageView.setImageResource(R.drawable.icon_meet_x);

		// A video media type gets the video icon; any other type gets the phone icon.
		if (SipCallMediaType.isVideoType(item.type))
			holder.typeImageView.setImageResource(R.drawable.icon_list_shipin);
		else
			holder.typeImageView.setImageResource(R.drawable.icon_list_dianhua);

		// A missing host or host name shows as an empty string.
		String hostName = (item.host == null || item.host.getName() == null) ? "" : item.host.getName();
		// The count adds one for the host, e.g. 2 members give 3.
		holder.hostTextView.setText(this.context.getString(R.string.recent_meet_title, hostName,item.members.size()+1));
		// Member names each take a "、" separator and the host name goes last, e.g. members A, B
		// and host H give "A、B、H".
		StringBuilder members = new StringBuilder();
		for (MeetingMember member : item.members) {
			members.append(member.getName());
			members.append("、");
		}
		members.append(hostName);
		holder.memberTextView.setText(members.toString());
		holder.timeTextView.setText(DateUtils.convertTimeString(item.start));

		holder.cbIsChecked.setVisibility(this.isEdit?View.VISIBLE:View.GONE);
		// drop the listener of a recycled row so it does not write to another item
		holder.cbIsChecked.setOnCheckedChangeListener(null);
		holder.cbIsChecked.setChecked(item.isChecked());

		// Outside edit mode no listener is attached, so check changes are not written back.
		if (isEdit){
            holder.cbIsChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean check = holder.cbIsChecked.isChecked();
                    // position is captured at bind time, so the tap updates the item this row was
                    // last bound to.
                    getItem(position).setChecked(check);
                }
            });
        }

	}

	public void removeChecked() {
		if (delList.size()==0){
			// The toast says no meeting was selected for deletion.
			ToastUtil.showToast(context,"未选择要删除的会议");
			return;
		}
		// Removes from the caller's list and redraws; delList is cleared so a second call without
		// getDelList shows the toast.
		items.removeAll(delList);
		delList.clear();
		RecentMeetingAdapter.this.notifyDataSetChanged();
	}

	public void clear(){
		delList.clear();
		items.clear();
		RecentMeetingAdapter.this.notifyDataSetChanged();
	}
	
	private class ViewHolder
	{
		CheckBox cbIsChecked;
		ImageView statusImageView;
		TextView hostTextView;
		TextView memberTextView;
		TextView timeTextView;
		ImageView typeImageView;

		public ViewHolder(View view)
		{
			this.cbIsChecked = (CheckBox)view.findViewById(R.id.cb_recent);
			this.statusImageView = (ImageView)view.findViewById(R.id.iv_status);
			this.hostTextView = (TextView)view.findViewById(R.id.tv_host);
			this.memberTextView = (TextView)view.findViewById(R.id.tv_member);
			this.timeTextView = (TextView)view.findViewById(R.id.tv_time);
			this.typeImageView = (ImageView)view.findViewById(R.id.type_img);
		}
	}
	/**
	 * Each call clears delList and then collects every checked item into it.
	 */
	public List<MeetingItem> getDelList() {
		delList.clear();
		for (MeetingItem item : items){
			if (item.isChecked())
				delList.add(item);
		}
		return delList;
	}


	/**
	 * Returns the live list itself, so outside changes need notifyDataSetChanged.
	 */
	public List<MeetingItem> getList() {
		return items;
	}

	public void choseAll(boolean isChecked) {
		// An empty list returns without a redraw; otherwise every item gets the same check state
		// and the list redraws.
		if (items.size()==0){
			return;
		}
		for (MeetingItem item : items){
			item.setChecked(isChecked);
		}
		notifyDataSetChanged();
	}

}
