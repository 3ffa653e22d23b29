/*
 * Feeds an expandable list with a two-level department tree taken from ContactManager. The
 * constructor loads the top-level departments (parent id 0) once and sorts them by org code. The
 * children of a group are fetched by that group's id on first request and cached in orgDeptMap, so
 * later count and child lookups reuse the same list. Group rows show the department name and an
 * expand marker. Child rows show the name and a count of sub-departments plus members. Ids are
 * plain positions, and the adapter reports them as unstable.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgDept;

public class DepartmentListAdapter implements ExpandableListAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ContactManager contactManager;

	/**
	 * Top-level departments in display order; every group position is an index into this list.
	 */
	private List<OrgDept> orgCorpList = new ArrayList<OrgDept>();
	/**
	 * Child department lists keyed by parent department id, filled by getChildOrgDept; entries
	 * stay for the adapter's lifetime.
	 */
	private Map<Long, List<OrgDept>> orgDeptMap = new HashMap<Long, List<OrgDept>>();

	public DepartmentListAdapter(Context c, ContactManager m) {
		context = c;
		contactManager = m;
		inflater = LayoutInflater.from(context);
		orgCorpList = contactManager.getOrgDeptsByParentId(0L);
		// A null entry compares equal to everything, so nulls stay wherever the sort leaves them;
		// other entries follow the string order of their org codes, e.g. "010" comes before "02"
		// because '1' is less than '2'.
		Collections.sort(orgCorpList, new Comparator<OrgDept>() {
			@Override
			public int compare(OrgDept p1, OrgDept p2) {
				int result = 0;
				if (p1 != null && p2 != null) {
					result = p1.getOrgCode().compareTo(p2.getOrgCode());
				}
				return result;
			}
		});
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getGroupCount() {
		return orgCorpList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Goes through the cache, so the first count asked for a group triggers the ContactManager
		// query for its children.
		return getChildOrgDept(orgCorpList.get(groupPosition)).size();
	}

	@Override
	public OrgDept getGroup(int groupPosition) {
		if (groupPosition >= 0 && groupPosition < orgCorpList.size())
			return orgCorpList.get(groupPosition);
		else
			return null;
	}

	@Override
	public OrgDept getChild(int groupPosition, int childPosition) {
		// Any group or child position outside range yields null rather than an exception.
		if (groupPosition >= 0 && groupPosition < orgCorpList.size()
				&& childPosition >= 0) {
			List<OrgDept> orgDepts = getChildOrgDept(orgCorpList
					.get(groupPosition));
			if (childPosition >= orgDepts.size())
				return null;
			else {
				// Sorts the cached child list in place on every call, so all later lookups see
				// this order: sortIndex ascending, then first letter, then department name; e.g.
				// sortIndex 1 against 3 gives -2 and puts the first ahead.
				Collections.sort(orgDepts, new Comparator<OrgDept>() {
					@Override
					public int compare(OrgDept p1, OrgDept p2) {
						int result = 0;
						if (p1 != null && p2 != null) {
							if (!p1.getSortIndex().equals(p2.getSortIndex())) {
								result = p1.getSortIndex().intValue()
										- p2.getSortIndex().intValue();
							} else if (!p1.getFirstLetter().equals(
									p2.getFirstLetter())) {
								result = p1.getFirstLetter().compareTo(
										p2.getFirstLetter());
							} else {
								result = p1.getDeptName().compareTo(
										p2.getDeptName());
							}

						}
						return result;
					}
				});
				return orgDepts.get(childPosition);
			}
		} else
			return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions, so they are only unique within one group; hasStableIds returns
		// false to match.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// A new row is inflated only when there is no view to recycle; the holder kept in the
			// tag lets a recycled view skip the findViewById lookups.
			convertView = inflater.inflate(
					R.layout.item_contact_sz_department, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrgDept item = getGroup(groupPosition);
		if (item == null)
			return convertView;

		// Group rows hide the side icons and the count that the holder also finds in this layout.
		holder.leftImageView.setVisibility(View.GONE);
		holder.rigthImageView.setVisibility(View.GONE);
		holder.countTextView.setVisibility(View.GONE);
		holder.titleTextView.setText(item.getDeptName());

		// The marker must be set in both states because a recycled view may come from a group in
		// the other state.
		if (isExpanded) {
			holder.imgExpOpen.setVisibility(View.VISIBLE);
		} else {
			holder.imgExpOpen.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Chooses one of two layouts by isLastChild and inflates a new view on every call, so
		// convertView is not reused and a row never keeps the wrong layout.
		if (isLastChild) {
			convertView = inflater.inflate(
					R.layout.item_contact_sz_dept_last_son, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			convertView = inflater.inflate(R.layout.item_contact_sz_dept_son,
					parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		OrgDept item = getChild(groupPosition, childPosition);
		if (item == null)
			return convertView;

		holder.titleTextView.setText(item.getDeptName());
		// The count adds sub-departments and members, both looked up by org code rather than id;
		// e.g. 2 sub-departments and 5 members show "7".
		int count = contactManager.getOrgDeptsByParentOrgCode(
				item.getOrgCode()).size()
				+ contactManager.getOrgMembersByParentOrgCode(
						item.getOrgCode()).size();
		holder.countTextView.setText(String.valueOf(count));

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return this.getGroupCount() == 0;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {

	}

	@Override
	public void onGroupExpanded(int groupPosition) {

	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	/**
	 * Returns the cached child list for the department's id and queries ContactManager once per id
	 * on a miss; the result is cached as returned, so an empty list is cached too.
	 */
	private List<OrgDept> getChildOrgDept(OrgDept item) {
		if (orgDeptMap.containsKey(item.getId())) {
			return orgDeptMap.get(item.getId());
		} else {
			List<OrgDept> result = contactManager.getOrgDeptsByParentId(item
					.getId());
			orgDeptMap.put(item.getId(), result);
			return result;
		}
	}

	/**
	 * Keeps the row views found by id once per inflated row.
	 */
	class ViewHolder {

		ImageView leftImageView;
		TextView titleTextView;
		TextView countTextView;
		ImageView rigthImageView;
		ImageView imgExpOpen;

		public ViewHolder(View v) {
			leftImageView = (ImageView) v.findViewById(R.id.img_left);
			titleTextView = (TextView) v.findViewById(R.id.tv_title);
			countTextView = (TextView) v.findViewById(R.id.tv_count);
			rigthImageView = (ImageView) v.findViewById(R.id.img_right);
			imgExpOpen = (ImageView) v.findViewById(R.id.img_exp_open);
		}

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}
}
