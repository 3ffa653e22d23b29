/*
 * Shows organization members found by a search as a sorted list. Each row has a short text badge
 * and, in select mode, a check icon. The constructor turns the caller's selection, keyed by phone
 * number, into an id-keyed map of states and then sorts the list. getView reads that map and
 * onItemClick flips it. In select mode a click first asks OnNodeSelectedListener whether to apply
 * the change; otherwise the click is only passed on. setSelect does not refresh the rows itself.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.contact.MemberSelectedType;
import cn.velvirio.sc_uni_app.vo.SelectMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.model.OrgMember;

public class SearchMemberListAdapter extends BaseAdapter
        implements AdapterView.OnItemClickListener {

    /**
     * Orders members by first letter, or by name when the first letter is empty, using
     * String.compareTo, so the order is case-sensitive and by character code. For example, first
     * letters "B" and "A" put the "A" member first, and a member with no first letter but the name
     * "Li" sorts by "Li". A null on either side compares as equal.
     */
    private static final Comparator<OrgMember> memberComparator = new Comparator<OrgMember>() {
        @Override
        public int compare(OrgMember lhs, OrgMember rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }

            String left = (TextUtils.isEmpty(lhs.getFirstLetter()) ? lhs.getMemName() : lhs.getFirstLetter());
            String right = (TextUtils.isEmpty(rhs.getFirstLetter()) ? rhs.getMemName() : rhs.getFirstLetter());

            return left.compareTo(right);
        }
    };
    private LayoutInflater inflater;
    private List<OrgMember> items = new ArrayList<OrgMember>();
    /**
     * Keyed by member id; ids not present here show as unselected, and every item gets an entry
     * when a select map is given.
     */
    private Map<Long, MemberSelectedType> selectedMap = new HashMap<Long, MemberSelectedType>();
    /**
     * When false, rows show no check icon and clicks go to onClickMember instead of toggling
     * selection.
     */
    private boolean isSelect = false;
    private OnNodeSelectedListener onNodeSelectedListener;

    /**
     * @param selectMap key:memTel
     */
    public SearchMemberListAdapter(Context context, List<OrgMember> items, Map<String, SelectMember> selectMap) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<OrgMember>(0);
        }
        // With no select map, no entries are made and every row shows as unselected. Otherwise a
        // member counts as selected when its memTel is a key of the map, and every other member
        // gets an explicit Unselected entry.
        if (selectMap != null) {
            for (OrgMember member : this.items) {
                if (selectMap.containsKey(member.getMemTel())) {
                    this.selectedMap.put(member.getId(), MemberSelectedType.Tel);
                } else {
                    this.selectedMap.put(member.getId(), MemberSelectedType.Unselected);
                }
            }
        }
        sortItems();
    }

    private void sortItems() {
        // Collections.sort reorders the list in place; when the caller passed a non-null list,
        // that is the caller's own list.
        Collections.sort(this.items, SearchMemberListAdapter.memberComparator);
        this.notifyDataSetChanged();
    }

    /**
     * Updates only the first member whose id equals the given one. An unknown id changes nothing,
     * but the list is still refreshed.
     */
    public void setSelected(Long id, boolean isSelected) {
        for (OrgMember member : this.items) {
            if (member.getId().equals(id)) {
                if (isSelected)
                    this.selectedMap.put(member.getId(), MemberSelectedType.Tel);
                else
                    this.selectedMap.put(member.getId(), MemberSelectedType.Unselected);
                break;
            }
        }

        this.notifyDataSetChanged();
    }

    public void setOnNodeSelectedListener(OnNodeSelectedListener listener) {
        this.onNodeSelectedListener = listener;
    }

    public void setSelect(boolean select) {
        this.isSelect = select;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public OrgMember getItem(int position) {
        if (position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they follow the sorted order rather than the member.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_contact_base, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Must run before any per-row setting, because a recycled row still carries the visibility
        // set for the member it showed before.
        holder.init();

        OrgMember member = getItem(position);

        /*************    设置标题   ****************/
        String title = member.getMemName();
        holder.titleTextView.setText(title);


        /*************   设置左侧文字控件   ****************/

        //如果超过2个字符，则只取最后两个
        if (title != null && title.length() > 2)
            title = title.substring(title.length() - 2);
        // The badge shows the last two characters, so "Alexander" gives "er"; names of two
        // characters or fewer are shown whole.
        holder.leftTextView.setText(title);

        if (isSelect) {
            // A null type (no entry) renders as unselected.
            holder.setSelected(selectedMap.get(member.getId()));
        }
        
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OrgMember member = getItem(position);
        if (isSelect) {

            // Missing entries count as unselected here, as in getView.
            boolean isSelected = this.selectedMap.containsKey(member.getId())
                    && this.selectedMap.get(member.getId()) != MemberSelectedType.Unselected;

            if (this.onNodeSelectedListener != null) {
                // The listener gets the state the row would move to, and the adapter flips its own
                // state only when the listener returns true.
                boolean isChange = this.onNodeSelectedListener.onSelected(member, !isSelected);
                if (isChange) {
                    setSelected(member.getId(), !isSelected);
                }
                // cleanSearch runs on every attempt to select, even when the listener refused the
                // change.
                if (!isSelected) {
                    this.onNodeSelectedListener.cleanSearch();
                }
            } else {
                setSelected(member.getId(), !isSelected);
            }
        } else {
            // Outside select mode nothing is toggled; without a listener the click does nothing.
            if (this.onNodeSelectedListener != null) {
                this.onNodeSelectedListener.onClickMember(member);
            }
        }
    }

    /**
     * Caches the row's child views so recycled rows skip the lookups.
     */
    final class ViewHolder {
        /*************    分组标题   ****************/
        TextView catalogTextView;
        /*************    左侧两个控件   ****************/
        TextView leftTextView;
        ImageView leftImageView;
        /*************    标题   ****************/
        TextView titleTextView;
        /*************    选中控件   ****************/
        ImageView checkImageView;
        LinearLayout checkLayout;

        public ViewHolder(View rootView) {

            this.catalogTextView = (TextView) rootView.findViewById(R.id.tv_catalog);
            this.leftTextView = (TextView) rootView.findViewById(R.id.tv_left);
            this.leftImageView = (ImageView) rootView.findViewById(R.id.img_left);
            this.titleTextView = (TextView) rootView.findViewById(R.id.tv_title);
            this.checkImageView = (ImageView) rootView.findViewById(R.id.iv_check);

            this.checkLayout = (LinearLayout) rootView.findViewById(R.id.ll_check);
            this.checkImageView = (ImageView) rootView.findViewById(R.id.iv_check);

            this.catalogTextView.setVisibility(View.GONE);
            this.checkLayout.setVisibility(View.GONE);
            this.checkImageView.setVisibility(View.GONE);

        }

        /**
         * Hides the catalog header and the check controls and shows the text badge rather than the
         * image, so each binding starts from the same plain row.
         */
        public void init() {
            this.catalogTextView.setVisibility(View.GONE);
            this.leftImageView.setVisibility(View.INVISIBLE);
            this.leftTextView.setVisibility(View.VISIBLE);
            this.checkLayout.setVisibility(View.GONE);
            this.checkImageView.setVisibility(View.GONE);

        }

        /**
         * Any type other than Unselected gets the selected icon; null gets the unselected one.
         */
        public void setSelected(MemberSelectedType type) {
            this.checkLayout.setVisibility(View.VISIBLE);
            this.checkImageView.setVisibility(View.VISIBLE);

            if (type != null && type != MemberSelectedType.Unselected) {
                this.checkImageView.setImageResource(R.drawable.icon_meeting_list_selected);
            } else {
                this.checkImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
            }
        }

    }

    /**
     * onSelected gets the state the row would move to and returns whether the adapter should apply
     * it. onClickMember serves clicks outside select mode, and cleanSearch follows each attempt to
     * select.
     */
    public static interface OnNodeSelectedListener {
        public boolean onSelected(OrgMember member, boolean isSelected);

        public void onClickMember(OrgMember member);

        void cleanSearch();
    }

}
