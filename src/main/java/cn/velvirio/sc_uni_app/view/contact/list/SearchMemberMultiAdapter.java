/*
 * Lists search results that mix organization members and local contacts, each wrapped in a
 * SelectMember, and tracks which phone number of each is selected. setData builds that state from
 * a caller map keyed by phone number. Org members get Tel, Mobile or Unselected in
 * memberSelectMap; local contacts get Tel or Unselected in localSelectMap, plus the chosen number
 * in localSelectTelMap. getView draws one check button per non-empty number for org members and a
 * single check for local contacts, and binds click handlers that report to OnNodeSelectedListener.
 * State changes only through setData or setSelected, so with a listener set, a click shows on the
 * row only after setSelected is called.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.contact.MemberSelectedType;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.jaldevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

public class SearchMemberMultiAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<SelectMember> items = new ArrayList<>();
    /*** item根据是否有tel2 mobile会有多种选中状态 ****/
    private Map<Long, MemberSelectedType> localSelectMap = new HashMap<>();
    /**
     * Keyed by the org member's own id. A member holds at most one state, so selecting one number
     * replaces the other.
     */
    private Map<Long, MemberSelectedType> memberSelectMap = new HashMap<>();
    /**
     * Records the number a selected local contact was chosen by, keyed by SelectMember id. It has
     * an entry only while the contact is selected.
     */
    private Map<Long, String> localSelectTelMap = new HashMap<>();
    private OnNodeSelectedListener onNodeSelectedListener;

    /**
     * @param selectMap key:tel
     */
    public SearchMemberMultiAdapter(Context context, List<SelectMember> items, Map<String, SelectMember> selectMap) {
        this.inflater = LayoutInflater.from(context);

        this.setData(items, selectMap);
    }

    /**
     * The three maps are not cleared here, so ids from an earlier list keep their entries unless
     * the new list overwrites them. With a null selectMap no entries are made, and setSelected
     * then ignores every id.
     */
    public void setData(List<SelectMember> items, Map<String, SelectMember> selectMap) {
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        if (selectMap != null) {
            for (SelectMember selectMember : this.items) {

                // type 3: org member, type 2: local contact
                if (selectMember.getType() == SelectMember.TYPE_ORG_MEMBER) {
                    OrgMember member = ((OrgMember) selectMember.getData());
                    // tel2 is checked before mobile, so a member with both numbers in the map ends
                    // up as Tel. The map entry must also be of org type, so a local contact with
                    // the same number does not mark the member.
                    if (selectMap.containsKey(member.getMemTel2())
                            && selectMap.get(member.getMemTel2()).getType() == SelectMember.TYPE_ORG_MEMBER) {
                        this.memberSelectMap.put(member.getId(), MemberSelectedType.Tel);
                    } else if (selectMap.containsKey(member.getMemMobile())
                            && selectMap.get(member.getMemMobile()).getType() == SelectMember.TYPE_ORG_MEMBER) {
                        this.memberSelectMap.put(member.getId(), MemberSelectedType.Mobile);
                    } else {
                        this.memberSelectMap.put(member.getId(), MemberSelectedType.Unselected);
                    }

                } else if (selectMember.getType() == SelectMember.TYPE_LOCAL_CONTACT) {
                    boolean isSelected = false;
                    String selectedTel = null;
                    LocalContact local = ((LocalContact) selectMember.getData());
                    if (local.getPhone() != null) {
                        // The first number of the contact that appears in the map as a
                        // local-contact entry decides, and later numbers are not checked. A
                        // contact whose phone list is null stays unselected.
                        for (String tel : local.getPhone()) {
                            if (selectMap.containsKey(tel)
                                    && selectMap.get(tel).getType() == SelectMember.TYPE_LOCAL_CONTACT) {
                                isSelected = true;
                                selectedTel = tel;
                                break;
                            }
                        }
                    }

                    this.localSelectMap.put(selectMember.getId(), isSelected ? MemberSelectedType.Tel : MemberSelectedType.Unselected);

                    if (isSelected && selectedTel != null) {

                        this.localSelectTelMap.put(selectMember.getId(), selectedTel);
                    }

                }
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Applies one selection change to the row found by both id and type, then refreshes. An id
     * with no entry in either map is ignored, so only items that went through setData with a
     * select map can change.
     */
    public void setSelected(Long id, int type, boolean isSelected, String selectedTel) {

        if (!this.localSelectMap.containsKey(id) && !this.memberSelectMap.containsKey(id)) {
            return;
        }

        SelectMember selectMember = getMember(id, type);
        if (selectMember == null) {
            return;
        }

        if (selectMember.getType() == SelectMember.TYPE_ORG_MEMBER) {
            OrgMember member = ((OrgMember) selectMember.getData());

            if (isSelected) {

                // Selecting picks the state by the number selectedTel equals, tel2 first; a number
                // that matches neither leaves the state as it was. Deselecting always clears,
                // whatever the number.
                if (member.getMemTel2() != null && member.getMemTel2().equals(selectedTel)) {
                    this.memberSelectMap.put(member.getId(), MemberSelectedType.Tel);
                } else if (member.getMemMobile() != null && member.getMemMobile().equals(selectedTel)) {
                    this.memberSelectMap.put(member.getId(), MemberSelectedType.Mobile);
                }

            } else {
                this.memberSelectMap.put(member.getId(), MemberSelectedType.Unselected);
            }
        } else if (selectMember.getType() == SelectMember.TYPE_LOCAL_CONTACT) {

            if (isSelected) {
                this.localSelectMap.put(selectMember.getId(), MemberSelectedType.Tel);
                // The number is stored as given, so a null selectedTel leaves a null entry.
                this.localSelectTelMap.put(selectMember.getId(), selectedTel);
            } else {
                this.localSelectMap.put(selectMember.getId(), MemberSelectedType.Unselected);
                this.localSelectTelMap.remove(selectMember.getId());
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Matching on type as well as id keeps an org member and a local contact with the same id
     * apart. A null id finds nothing.
     */
    private SelectMember getMember(Long id, int type) {
        if (id == null) {
            return null;
        }
        for (SelectMember member : this.items) {
            if (member.getId() == id.longValue() && member.getType() == type) {
                return member;
            }
        }
        return null;
    }

    public void setOnNodeSelectedListener(OnNodeSelectedListener listener) {
        this.onNodeSelectedListener = listener;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public SelectMember getItem(int position) {
        if (position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not member ids.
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
        // init also removes the tel, mobile and row click listeners so a reused row cannot act
        // for the member it showed before.
        holder.init();

        SelectMember member = getItem(position);

        /*************    设置标题   ****************/
        String title = member.getName();
        holder.titleTextView.setText(title);


        /*************   设置左侧文字控件   ****************/

        //如果超过2个字符，则只取最后两个
        if (title != null && title.length() > 2)
            title = title.substring(title.length() - 2);
        holder.leftTextView.setText(title);

        // Org rows get a button per number and an extra line with the department name, or a fixed
        // string when the name is empty. Rows of any other type keep the plain look from init,
        // with no check control and no click handling.
        if (member.getType() == SelectMember.TYPE_ORG_MEMBER) {

            holder.setSelected(memberSelectMap.get(member.getId()), member);
            bindClickListener(holder, (OrgMember) member.getData());
            holder.extraTextView.setVisibility(View.VISIBLE);
            holder.extraTextView.setVisibility(View.VISIBLE);
            if (StringUtils.isEmpty(((OrgMember) member.getData()).getDeptName())) {
                holder.extraTextView.setText(R.string.dial_search_item_catalog_member);
            } else {
                holder.extraTextView.setText(((OrgMember) member.getData()).getDeptName());
            }
        } else if (member.getType() == SelectMember.TYPE_LOCAL_CONTACT) {

            // Local rows use a single check, the whole row as click target and a fixed label.
            holder.setSelected(localSelectMap.get(member.getId()), member);
            bindClickListener(holder, (LocalContact) member.getData());
            holder.extraTextView.setVisibility(View.VISIBLE);
            holder.extraTextView.setText(R.string.dial_search_item_catalog_private);
        }


        return convertView;
    }

    /**
     * Each button counts as selected only when the stored state names its own number, so tapping
     * tel while mobile is selected asks to select tel. With a listener set, the request and the
     * number go out and nothing here changes state, and cleanSearch follows a request to select.
     * Without a listener, setSelected applies the change directly with type 3.
     */
    private void bindClickListener(ViewHolder viewHolder, final OrgMember orgMember) {

        viewHolder.telCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing entry gives null, which counts as not selected.
                MemberSelectedType type = memberSelectMap.get(orgMember.getId());
                boolean isSelected = type == MemberSelectedType.Tel;

                if (onNodeSelectedListener != null) {

                    onNodeSelectedListener.onMemberSelectedChange(orgMember, orgMember.getMemTel2(), !isSelected);

                    if (!isSelected) {
                        onNodeSelectedListener.cleanSearch();
                    }
                } else {
                    setSelected(orgMember.getId(), 3, !isSelected, orgMember.getMemTel2());
                }
            }
        });

        viewHolder.mobileCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberSelectedType type = memberSelectMap.get(orgMember.getId());
                boolean isSelected = type == MemberSelectedType.Mobile;


                if (onNodeSelectedListener != null) {
                    onNodeSelectedListener.onMemberSelectedChange(orgMember, orgMember.getMemMobile(), !isSelected);

                    if (!isSelected) {
                        onNodeSelectedListener.cleanSearch();
                    }
                } else {
                    setSelected(orgMember.getId(), 3, !isSelected, orgMember.getMemMobile());
                }
            }
        });
    }

    private void bindClickListener(ViewHolder viewHolder, final LocalContact local) {

        // The whole row is the click target for local contacts; the listener set here is
        // cleared by init.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no listener set, the row click does nothing.
                if (onNodeSelectedListener != null) {

                    // When the contact has no entry, type is null, which counts as unselected, as
                    // the row shows it.
                    MemberSelectedType type = localSelectMap.get(local.getId().longValue());
                    // Unlike the org buttons, this passes the contact's current state rather than
                    // the toggled one, together with the number stored for it.
                    onNodeSelectedListener.onLocalSelectedChange(local,
                            type != null && type != MemberSelectedType.Unselected, localSelectTelMap.get(local.getId().longValue()));

                    // cleanSearch follows only a click on a contact that is currently unselected.
                    if (type == null || type == MemberSelectedType.Unselected) {
                        onNodeSelectedListener.cleanSearch();
                    }
                }

            }
        });
    }

    /**
     * Holds the row's views and its root, which is the click target for local contacts. The
     * constructor hides the catalog header and the check area until setSelected shows it.
     */
    final class ViewHolder {

        View rootView;
        /*************    分组标题   ****************/
        TextView catalogTextView;
        /*************    左侧两个控件   ****************/
        TextView leftTextView;
        ImageView leftImageView;
        /*************    标题   ****************/
        TextView titleTextView;
        TextView extraTextView;
        /*************    选中控件   ****************/
        ImageView checkImageView;
        LinearLayout checkLayout;
        LinearLayout telCheckLayout;
        ImageView telCheckImageView;
        LinearLayout mobileCheckLayout;
        ImageView mobileCheckImageView;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.catalogTextView = (TextView) rootView.findViewById(R.id.tv_catalog);
            this.leftTextView = (TextView) rootView.findViewById(R.id.tv_left);
            this.leftImageView = (ImageView) rootView.findViewById(R.id.img_left);
            this.titleTextView = (TextView) rootView.findViewById(R.id.tv_title);
            this.extraTextView = (TextView) rootView.findViewById(R.id.tv_extra);
            this.checkImageView = (ImageView) rootView.findViewById(R.id.iv_check);

            this.checkLayout = (LinearLayout) rootView.findViewById(R.id.ll_check);
            this.telCheckLayout = (LinearLayout) rootView.findViewById(R.id.ll_check_tel);
            this.telCheckImageView = (ImageView) rootView.findViewById(R.id.iv_check_tel);
            this.mobileCheckLayout = (LinearLayout) rootView.findViewById(R.id.ll_check_mobile);
            this.mobileCheckImageView = (ImageView) rootView.findViewById(R.id.iv_check_mobile);

            this.catalogTextView.setVisibility(View.GONE);
            this.checkLayout.setVisibility(View.GONE);
        }

        public void init() {
            this.catalogTextView.setVisibility(View.GONE);
            this.leftImageView.setVisibility(View.INVISIBLE);
            this.leftTextView.setVisibility(View.VISIBLE);
            this.extraTextView.setVisibility(View.GONE);
            this.checkLayout.setVisibility(View.GONE);

            // Removes the previous binding's listeners first, since a recycled row would otherwise
            // still act for the member it showed before.
            this.telCheckLayout.setOnClickListener(null);
            this.mobileCheckLayout.setOnClickListener(null);
            this.rootView.setOnClickListener(null);
            // setOnClickListener makes a view clickable even with a null listener, so this has to
            // come after it; otherwise a recycled root would still take presses on org-member
            // rows.
            this.rootView.setClickable(false);
        }

        /**
         * checkImageView and the tel and mobile buttons are not reset in init, because both
         * branches here set their visibility. For local contacts, Tel and Mobile both show as
         * selected, while null and Unselected do not. For org members, a number's button is hidden
         * when that number is empty, and at most one button shows as selected.
         */
        public void setSelected(MemberSelectedType type, SelectMember member) {
            this.checkLayout.setVisibility(View.VISIBLE);

            if (member.getType() == SelectMember.TYPE_LOCAL_CONTACT) {

                this.checkImageView.setVisibility(View.VISIBLE);
                this.telCheckLayout.setVisibility(View.GONE);
                this.mobileCheckLayout.setVisibility(View.GONE);

                if (type == MemberSelectedType.Tel || type == MemberSelectedType.Mobile) {
                    this.checkImageView.setImageResource(R.drawable.icon_meeting_list_selected);
                } else {
                    this.checkImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                }
            } else if (member.getType() == SelectMember.TYPE_ORG_MEMBER) {
                this.checkImageView.setVisibility(View.GONE);
                this.telCheckLayout.setVisibility(View.VISIBLE);
                this.mobileCheckLayout.setVisibility(View.VISIBLE);

                if (TextUtils.isEmpty(((OrgMember) member.getData()).getMemTel2()))
                    this.telCheckLayout.setVisibility(View.GONE);
                if (TextUtils.isEmpty(((OrgMember) member.getData()).getMemMobile()))
                    this.mobileCheckLayout.setVisibility(View.GONE);

                if (type == MemberSelectedType.Tel) {
                    this.telCheckImageView.setImageResource(R.drawable.icon_meeting_list_selected);
                    this.mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                } else if (type == MemberSelectedType.Mobile) {
                    this.telCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                    this.mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_selected);
                } else {
                    this.telCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                    this.mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                }
            }
        }
    }

    /**
     * onMemberSelectedChange gets the requested state for the tapped number. onLocalSelectedChange
     * gets the contact's current state and stored number. cleanSearch follows a click meant to
     * select.
     */
    public interface OnNodeSelectedListener {

        void onMemberSelectedChange(OrgMember member, String tel, boolean isSelected);

        void onLocalSelectedChange(LocalContact local, boolean isSelected, String tel);


        void cleanSearch();
    }
}
