/*
 * Shows only missed calls from the call history, reusing the recent-calls fragment's list and
 * layout. A cursor loader under its own id queries every call, newest first. The adapter then
 * keeps only the inherited items whose type is Missed, using an Android Filter that filters off
 * the UI thread and publishes results back on it. The adapter's count and positions refer to that
 * filtered list, not to the full one.
 */
package cn.velvirio.sc_uni_app.view.recent;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.Filter;
import android.widget.Filterable;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CustomCursorLoader;
import cn.velvirio.sc_uni_app.vo.CallItem;
import cn.jaldevel.sc_sip.SipCallStatusType;

import java.util.ArrayList;
import java.util.List;

public class RecentMissedFragment extends RecentAllFragment {
	/**
	 * Loader id that onCreateLoader answers and getLoaderId returns; onCreateLoader returns null
	 * for any other id.
	 */
	public static final int LOADER_MISS_CALLS = 10000002;

	public static RecentMissedFragment getInstance() {
		RecentMissedFragment recentMissedFragment = new RecentMissedFragment();
		Bundle args = new Bundle();
		recentMissedFragment.setArguments(args);
		return recentMissedFragment;
	}

	@Override
	protected void initView() {
		super.initView();
		tvEmpty.setText(R.string.empty_str);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (LOADER_MISS_CALLS == id) {
			// The query asks for all calls rather than only missed ones, with the loader's own
			// projection, selection and arguments; the adapter's filter picks out the missed
			// entries later.
			CursorLoader loader = new CustomCursorLoader(mContext) {
				@Override
				protected Cursor createCursor() {
					return sipContext.getCallHistoryManager().queryAllCalls(
							getProjection(), getSelection(),
							getSelectionArgs(), getSortOrder());
				}
			};
			loader.setSortOrder("start DESC");
			return loader;
		}
		return null;
	}

	@Override
	protected MissedRecentCallAdapter createListAdapter(List<CallItem> list) {
		return new MissedRecentCallAdapter(this, getActivity(), list);
	}

	@Override
	protected int getLoaderId() {
		return LOADER_MISS_CALLS;
	}

	class MissedRecentCallAdapter extends RecentCallAdapter implements
			Filterable {

		private List<CallItem> missedList;
		private MissedFilter filter = null;

		public MissedRecentCallAdapter(IRecentCallItemAction action,
				Context context, List<CallItem> list) {
			super(action, context, list);
			// Filtering starts as soon as the adapter is built; missedList stays null until the
			// first non-empty result is published, so until then getCount is 0 and getItem returns
			// null.
			getFilter().filter(null);
		}

		@Override
		public int getCount() {
			return missedList == null ? 0 : missedList.size();
		}

		@Override
		public CallItem getItem(int position) {
			if (null == missedList) {
				return null;
			}
			if (position < 0) {
				return null;
			}
			if (position >= missedList.size()) {
				return null;
			}
			return missedList.get(position);

		}

		@Override
		public synchronized Filter getFilter() {
			if (null == filter) {
				filter = new MissedFilter();
			}
			return filter;
		}

		class MissedFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// The capacity is only a size guess: with 10 items the list starts at 5 and grows
				// if more are missed.
				List<CallItem> list = new ArrayList<CallItem>(items.size() / 2);
				for (CallItem i : items) {
					if (i.type == SipCallStatusType.Missed) {
						list.add(i);
					}
				}
				results.values = list;
				results.count = list.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// An empty result invalidates the view but leaves missedList as it was.
				if (results.count == 0) {
					notifyDataSetInvalidated();
				} else {
					missedList = (List<CallItem>) results.values;
					notifyDataSetChanged();
				}
			}

		}
	}
}
