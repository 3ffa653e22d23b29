/*
 * Displays group members in a RecyclerView, ordered by sort index and then by the pinyin of their
 * names. The constructor computes each member's pinyin once into letterMap and then sorts. Rows
 * show the full name plus a two-character badge, and taps are forwarded to an
 * AdapterView.OnItemClickListener.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CharacterParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.model.DispMember;

public class GroupMemberAdapter extends RecyclerView.Adapter<GroupMemberAdapter.ViewHolder> {

	private Context context;
	private LayoutInflater inflater;

	private List<DispMember> items;
	/**
	 * Pinyin spelling of each member's name; it is filled only in the constructor and breaks ties
	 * in the comparator.
	 */
	private Map<DispMember, String> letterMap = new HashMap<DispMember, String>();

	private CharacterParser characterParser;
	private AdapterView.OnItemClickListener onItemClickListener;

	/**
	 * Orders by sortIndex ascending, then by pinyin string; every item being sorted needs a
	 * letterMap entry, because a missing one returns null and the compareTo call would then fail.
	 */
	private final Comparator<DispMember> memberComparator = new Comparator<DispMember>() {
		@Override
		public int compare(DispMember p1, DispMember p2) {
			int result = 0;
			if (p1 != null && p2 != null) {
				if (!p1.getSortIndex().equals(p2.getSortIndex())) {
					result = p1.getSortIndex().intValue() - p2.getSortIndex().intValue();
				} else {
					result = letterMap.get(p1).compareTo(letterMap.get(p2));
				}
			}
			return result;
		}
	};

	public GroupMemberAdapter(Context c, List<DispMember> items) {
		this.context = c;
		this.items = items;
		inflater = LayoutInflater.from(context);
		characterParser = CharacterParser.getInstance();

		if (this.items == null)
			this.items = new ArrayList<DispMember>();
		for (DispMember item : this.items) {
			letterMap.put(item, characterParser.getStringPinYin(item
					.getMemName()));
		}
		this.sortItems();
	}

	/**
	 * Sorts in place, which also reorders the list the caller passed in, then redraws all rows.
	 */
	public void sortItems() {
		Collections.sort(items, memberComparator);
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public DispMember getItem(int position) {
		if (position >= 0 && position < items.size())
			return items.get(position);
		else
			return null;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = inflater.inflate(R.layout.item_contact_base, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		DispMember data = items.get(position);

		// 显示名字后两个字
		String name = data.getMemName();
		// The badge keeps only the last two characters, e.g. a three-character name gives its
		// second and third; a null name and names of two or fewer characters pass through
		// unchanged.
		if (name != null && name.length() > 2) {
			name = name.substring(name.length() - 2);
		}
		holder.leftTextView.setText(name);
		holder.nameTextView.setText(data.getMemName());
	}

	class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		TextView leftTextView;
		ImageView leftImageView;
		TextView nameTextView;

		public ViewHolder(View v) {
			super(v);
			leftTextView = (TextView) v.findViewById(R.id.tv_left);
			leftImageView = (ImageView) v.findViewById(R.id.img_left);
			nameTextView = (TextView) v.findViewById(R.id.tv_title);
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Reports the click with a null parent, the row view, the current layout position and
			// an id of -1, since this list is not an AdapterView.
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(null, this.itemView,
						getLayoutPosition(), (long) -1);
			}
		}

	}
}
