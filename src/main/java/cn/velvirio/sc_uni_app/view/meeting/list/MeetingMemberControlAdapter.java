/*
 * Renders a meeting's participant list, with an optional host row at position 0 ahead of the
 * member list. getView first resets each recycled row through ViewHolder.init, then applies
 * changes in a fixed order: host rows hide every button, failed, left or ringing calls hide the
 * audience button, and outside a meeting all buttons are hidden. Button taps go to the
 * MemberControlListener, and audience and leave taps are wired only when isHost is true. setHost,
 * setAllAudience and setItems redraw at once, while setIsMeeting, setIsWhiteBroad and setIsHost
 * take effect only on the next redraw.
 */
package cn.velvirio.sc_uni_app.view.meeting.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;

import java.util.ArrayList;
import java.util.List;

public class MeetingMemberControlAdapter extends BaseAdapter
{
	/**
	 * Callbacks get the MeetingMember of the tapped row, and onClickMore also gets the tapped
	 * button view.
	 */
	public interface MemberControlListener
	{
		public void onClickAudience(MeetingMember item);
		public void onClickLeave(MeetingMember item);
		public void onClickMore(View view, MeetingMember item);
	}
	
	/**
	 * The adapter's own list; setItems copies the given members into it rather than keeping the
	 * caller's list.
	 */
	private List<MeetingMember> items = new ArrayList<MeetingMember>();
	private Context context;
	private LayoutInflater inflater;
	private MemberControlListener memberControlListener;
	/**
	 * True gives white name text and false gives black, applied when a holder is built and again
	 * on each init.
	 */
	private boolean isBlack = true;
	private boolean isMeeting = true;
	/**
	 * When non-null, the host takes position 0 and every member shifts down by one.
	 */
	private MeetingMember host;
	private boolean isHost = true;
	private boolean isWhiteBroad = false;
	/**
	 * When true, every non-host row shows its audience button selected, whatever the member's own
	 * flag says.
	 */
	private boolean isAllAudience = false;
	
	/**
	 * Uses white name text (isBlack true).
	 */
	public MeetingMemberControlAdapter(Context context, MeetingMember host){
		this(context,host,true);
	}
	
	public MeetingMemberControlAdapter(Context context, MeetingMember host,boolean isBlack)
	{
		super();

		this.context = context;
		this.host = host;
		this.isBlack = isBlack;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	public void setHost(MeetingMember item)
	{
		this.host = item;
		this.notifyDataSetChanged();
	}
	
	public void setAllAudience(boolean isAudience)
	{
		isAllAudience=isAudience;
		this.notifyDataSetChanged();
	}
	
	public void setItems(List<MeetingMember> items)
	{
		this.items.clear();
		this.items.addAll(items);
		this.notifyDataSetChanged();
	}
	
	public void setMemberControlListener(MemberControlListener listener)
	{
		this.memberControlListener = listener;
	}
	
	/**
	 * There is no notifyDataSetChanged here, so rows already drawn keep the old mode until the
	 * list redraws.
	 */
	public void setIsMeeting(boolean isMeeting)
	{
		this.isMeeting = isMeeting;
	}
	
	public void setIsWhiteBroad(boolean isWhiteBroad)
	{
		this.isWhiteBroad = isWhiteBroad;
	}
	
	public void setIsHost(boolean isHost)
	{
		this.isHost = isHost;
	}
	
	@Override
	public int getCount()
	{
		// One extra row for the host, e.g. a host and 3 members give 4 rows.
		return this.host != null ? (this.items.size()+1) : this.items.size();
	}

	@Override
	public MeetingMember getItem(int position)
	{
		// Out-of-range positions return null.
		if (position < 0 || position >= this.getCount()) return null;

		// With a host, position 2 maps to items.get(1); without one, it maps to items.get(2).
		return (this.host != null && position == 0) ? this.host : (this.host!=null?this.items.get(position-1):this.items.get(position));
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
			convertView = this.inflater.inflate(R.layout.item_meeting_member_control, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Recycled rows carry the last item's visibility and icons, so defaults are restored first
		// and the steps below only hide or override them.
		viewHolder.init();
		
		MeetingMember item = this.getItem(position);
		
		if(item.isHost())
		{
			viewHolder.leftImageView.setImageResource(R.drawable.icon_meeting_list_host);
			viewHolder.audienceButton.setVisibility(View.GONE);
			viewHolder.leaveButton.setVisibility(View.GONE);
			viewHolder.moreButton.setVisibility(View.GONE);
		}
		else
		{
			// The button is selected when this member is an audience member or the whole meeting
			// is set to audience.
			viewHolder.audienceButton.setSelected(item.isAudience() || isAllAudience);
		}
		viewHolder.nameTextView.setText(item.getName());
		
		if(item.isFollow())
		{
			viewHolder.sendImageView.setVisibility(View.VISIBLE);
		}
		
		// A failed, left or still-ringing call hides the audience button, and ringing also hides
		// the more button.
		if(item.isCallstFail() || item.isLeave() || item.isCallstRing())
		{
			viewHolder.audienceButton.setVisibility(View.GONE);
			
			if(item.isCallstRing())
			{
				viewHolder.moreButton.setVisibility(View.GONE);
			}
		}
		
		// This runs after the host check and init, so it replaces even the host icon, and it turns
		// the name blue.
		if(item.isAlong())
		{
			viewHolder.leftImageView.setImageResource(R.drawable.icon_meeting_list_along);
			viewHolder.nameTextView.setTextColor(this.context.getResources().getColor(R.color.button_blue));
		}
		
		// Outside a meeting this hides all three buttons, overriding every earlier step.
		if(!isMeeting)
		{
			viewHolder.audienceButton.setVisibility(View.GONE);
			viewHolder.leaveButton.setVisibility(View.GONE);
			viewHolder.moreButton.setVisibility(View.GONE);
		}
		
		if(this.isWhiteBroad)
		{
			viewHolder.lineView.setBackgroundResource(R.color.recent_list_line);
		}
		
		// Audience and leave clicks are wired only when the current user is host; otherwise the
		// row's audience and leave listeners are cleared.
		if(isHost){
			viewHolder.audienceButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The listener is read at tap time, so it may be set after the rows are drawn.
					if(memberControlListener != null)
						memberControlListener.onClickAudience(item);
				}
			});
			
			viewHolder.leaveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(memberControlListener != null)
						memberControlListener.onClickLeave(item);
				}
			});
		}
		else
		{
			viewHolder.audienceButton.setOnClickListener(null);
			viewHolder.leaveButton.setOnClickListener(null);
		}
		
		// More taps are wired for every row, whether or not the user is host.
		viewHolder.moreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(memberControlListener != null)
					memberControlListener.onClickMore(v, item);
			}
		});
		
		return convertView;
	}

	/**
	 * Caches a row's child views and is stored as the row's tag, so findViewById runs only when a
	 * row is first inflated.
	 */
	class ViewHolder
	{
		ImageView leftImageView;
		TextView nameTextView;
		ImageView sendImageView;
		ImageButton audienceButton;
		ImageButton leaveButton;
		ImageButton moreButton;
		View lineView;
		
		public ViewHolder(View view)
		{
			this.leftImageView = (ImageView)view.findViewById(R.id.img_left);
			this.nameTextView = (TextView)view.findViewById(R.id.tv_name);
			this.sendImageView = (ImageView)view.findViewById(R.id.img_send);
			this.audienceButton = (ImageButton)view.findViewById(R.id.btn_audience);
			this.leaveButton = (ImageButton)view.findViewById(R.id.btn_leave);
			this.moreButton = (ImageButton)view.findViewById(R.id.btn_more);
			this.lineView = view.findViewById(R.id.line_view);
			
			if(isBlack)
			{
				this.nameTextView.setTextColor(context.getResources().getColor(R.color.white));
			}
			else
			{
				this.nameTextView.setTextColor(context.getResources().getColor(R.color.black));
			}
		}
		
		/**
		 * Restores the defaults: send icon hidden, audience and more buttons shown, leave button
		 * hidden, member icon, and the name colour from isBlack.
		 */
		public void init()
		{
			this.sendImageView.setVisibility(View.GONE);
			this.audienceButton.setVisibility(View.VISIBLE);
			this.leaveButton.setVisibility(View.GONE);
			this.moreButton.setVisibility(View.VISIBLE);
			this.leftImageView.setImageResource(R.drawable.icon_meeting_list_member);
			if(isBlack)
			{
				this.nameTextView.setTextColor(context.getResources().getColor(R.color.white));
			}
			else
			{
				this.nameTextView.setTextColor(context.getResources().getColor(R.color.black));
			}
		}
	}
}
