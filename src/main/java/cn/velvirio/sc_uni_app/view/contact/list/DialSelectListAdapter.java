/*
 * Backs a flat, selectable list of contacts for picking phone numbers, mixing organisation members
 * and private contacts. setData derives each row's state from a map keyed by phone number. Private
 * contacts get Tel or Unselected in localSelectMap plus the chosen number in localSelectTelMap;
 * members get Tel, Mobile or Unselected in memberSelectMap from their office and mobile numbers.
 * getView draws one check for private rows and separate tel and mobile checks for member rows,
 * highlighting the search text in the matched number. Taps go to an OnNodeSelectedListener or, for
 * member rows without one, update the maps through setSelected.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.contact.MemberSelectedType;
import cn.velvirio.sc_uni_app.vo.ContactItem;
import cn.velvirio.sc_uni_app.vo.ContactItem.ContactType;
import cn.velvirio.sc_uni_app.vo.SelectMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgMember;

public class DialSelectListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private OnNodeSelectedListener onNodeSelectedListener;
    /**
     * Colour of the highlighted search match, read once from resources.
     */
    private int matchColor;
    /**
     * Search text whose first occurrence in a row's matched number is highlighted.
     */
    private String search;

    private List<ContactItem> items = new ArrayList<>();
    /**
     * Selection state of private contacts by contact id; setSelected ignores an id found in
     * neither this map nor memberSelectMap.
     */
    private Map<Long, MemberSelectedType> localSelectMap = new HashMap<>();
    /**
     * Selection state of member rows by member id, recording which of the two numbers is chosen.
     */
    private Map<Long, MemberSelectedType> memberSelectMap = new HashMap<>();
    /**
     * Number chosen for each selected private contact, passed back to the listener when the row is
     * tapped.
     */
    private Map<Long, String> localSelectTelMap = new HashMap<>();

    public DialSelectListAdapter(Context c, String search, List<ContactItem> items,
                                 Map<String, SelectMember> selectedMap) {
        context = c;
        inflater = LayoutInflater.from(context);
        matchColor = c.getResources().getColor(R.color.contact_tel_match);
        setData(search, items, selectedMap);
    }

    /**
     * Replaces the rows and, when selectedMap is non-null, rebuilds both state maps from it; with
     * a null map the earlier states stay as they were. A null item list becomes an empty one.
     */
    public void setData(String search, List<ContactItem> items, Map<String, SelectMember> selectedMap) {
        this.search = search;
        this.items = items;
        if (this.items == null)
            this.items = new ArrayList<>();
        if (selectedMap != null) {
            this.localSelectMap.clear();
            this.memberSelectMap.clear();
            for (ContactItem item : this.items) {
                // A private contact counts as selected if any of its numbers is a key in
                // selectedMap with the local-contact type, and the first such number in list order
                // wins; e.g. numbers ["123", "456"] with only "456" selected give Tel and the
                // remembered number "456".
                if (item.getType() == ContactItem.ContactType.Type_Private) {
                    boolean selected = false;
                    String telString = null;
                    for (String tel : item.getTelList()) {
                        if (selectedMap.containsKey(tel)
                                && selectedMap.get(tel).getType() == SelectMember.TYPE_LOCAL_CONTACT) {
                            selected = true;
                            telString = tel;
                            break;
                        }
                    }
                    this.localSelectMap.put(item.getId(), selected ? MemberSelectedType.Tel
                            : MemberSelectedType.Unselected);
                    if (selected && null != telString) {
                        this.localSelectTelMap.put(item.getId(), telString);
                    }
                } else if (item.getType() == ContactItem.ContactType.Type_Member) {
                    // The member is looked up again for its two numbers; the office number is
                    // checked before the mobile, so if both are keys of org-member type the row is
                    // marked Tel.
                    OrgMember orm = ContactManager.getInstance(context)
                            .getOrgMemberById(item.getId());
                    if (selectedMap.containsKey(orm.getMemTel2())
                            && selectedMap.get(orm.getMemTel2())
                            .getType() == SelectMember.TYPE_ORG_MEMBER) {
                        this.memberSelectMap.put(item.getId(),
                                MemberSelectedType.Tel);
                    } else if (selectedMap.containsKey(orm.getMemMobile())
                            && selectedMap.get(orm.getMemMobile())
                            .getType() == SelectMember.TYPE_ORG_MEMBER) {
                        this.memberSelectMap.put(item.getId(),
                                MemberSelectedType.Mobile);
                    } else {
                        this.memberSelectMap.put(item.getId(),
                                MemberSelectedType.Unselected);
                    }
                }
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Updates one row's state and redraws. Ids missing from both maps, or with no row of the given
     * type, are ignored. For a member, selecting with a number equal to neither its office nor its
     * mobile number leaves the state as it was, while deselecting clears it whatever tel holds.
     */
    public void setSelected(Long id, ContactType type, boolean selected, String tel) {
        //如果选项不在列表中，则不处理
        if (!(localSelectMap.containsKey(id) || memberSelectMap.containsKey(id))) {
            return;
        }
        //如果指定节点不存在也不处理
        ContactItem item = getContactItem(id, type);
        if (item == null)
            return;
        if (type == ContactType.Type_Member) {
            OrgMember orm = ContactManager.getInstance(context).getOrgMemberById(item.getId());
            if (selected) {
                if (orm.getMemTel2() != null && orm.getMemTel2().equals(tel)) {
                    memberSelectMap.put(id, MemberSelectedType.Tel);
                } else if (orm.getMemMobile() != null && orm.getMemMobile().equals(tel)) {
                    memberSelectMap.put(id, MemberSelectedType.Mobile);
                }
            } else {
                memberSelectMap.put(id, MemberSelectedType.Unselected);
            }
        } else if (type == ContactType.Type_Private) {
            if (selected) {
                localSelectMap.put(id, MemberSelectedType.Tel);
                localSelectTelMap.put(id, tel);
            } else {
                localSelectMap.put(id, MemberSelectedType.Unselected);
                localSelectTelMap.remove(id);
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Linear search for the first row whose id and type both match; a null id gives null.
     */
    private ContactItem getContactItem(Long id, ContactType type) {
        ContactItem result = null;
        if (id != null) {
            for (ContactItem c : items) {
                // Matching on type as well keeps a private contact and a member with the same id
                // value apart.
                if (c.getId() == id.longValue() && c.getType() == type) {
                    result = c;
                    break;
                }
            }
        }
        return result;
    }

    public void setOnNodeSelectedListener(OnNodeSelectedListener onNodeSelectedListener) {
        this.onNodeSelectedListener = onNodeSelectedListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ContactItem getItem(int position) {
        if (position >= 0 && position < items.size())
            return items.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes whenever setData replaces or reorders the
        // rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dial_select, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Clears the listeners left by whatever row this recycled view showed before, so a private
        // row cannot keep a member row's handlers or the reverse.
        holder.init();

        ContactItem item = getItem(position);

        holder.nameTextView.setText(item.getName());

        // When the row has a matched number, the first occurrence of the search text in it is
        // coloured; e.g. search "38" in "13800" starts at index 1 and colours indexes 1 and 2.
        // Otherwise the first listed number is shown, or nothing for an empty list.
        if (!TextUtils.isEmpty(item.getMatchTel())) {
            SpannableString ss = new SpannableString(item.getMatchTel());
            int start = item.getMatchTel().indexOf(search);
            ss.setSpan(new ForegroundColorSpan(matchColor), start, start
                    + search.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.telTextView.setText(ss);
        } else if (item.getTelList().size() > 0)
            holder.telTextView.setText(item.getTelList().get(0));
        else
            holder.telTextView.setText("");

        if (item.getType() == ContactType.Type_Member) {

            OrgMember orm = ContactManager.getInstance(context)
                    .getOrgMemberById(item.getId());

            // A member id missing from memberSelectMap gives null, which the holder draws as
            // unselected.
            holder.setSelected(true, memberSelectMap.get(item.getId()), orm);

            bindClickListener(holder, orm);
        } else if (item.getType() == ContactType.Type_Private) {

            holder.setSelected(false, localSelectMap.get(item.getId()), null);

            bindClickListener(holder, item);
        }

        return convertView;
    }

    /**
     * Each check toggles against its own number: a tel tap reads whether the row is now Tel and
     * asks for the opposite. With a listener the adapter leaves its maps alone and only reports
     * the wanted change; without one it applies the change itself through setSelected.
     */
    private void bindClickListener(ViewHolder holder, final OrgMember orm) {
        holder.telCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = (memberSelectMap.get(orm
                        .getId()) == MemberSelectedType.Tel);
                if (onNodeSelectedListener != null) {
                    onNodeSelectedListener.onMemberSelectedChange(orm,
                            orm.getMemTel2(), !selected);
                } else {
                    setSelected(orm.getId(), ContactType.Type_Member,
                            !selected, orm.getMemTel2());
                }
            }
        });
        // Without a listener, tapping mobile while Tel is chosen asks to select the mobile number,
        // so setSelected moves the row straight to Mobile.
        holder.mobileCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = (memberSelectMap.get(orm
                        .getId()) == MemberSelectedType.Mobile);
                if (onNodeSelectedListener != null) {
                    onNodeSelectedListener.onMemberSelectedChange(orm,
                            orm.getMemMobile(), !selected);
                } else {
                    setSelected(orm.getId(), ContactType.Type_Member,
                            !selected, orm.getMemMobile());
                }
            }
        });
    }

    /**
     * For private contacts the whole row is the tap target, unlike member rows, which use the two
     * check areas.
     */
    private void bindClickListener(ViewHolder holder, final ContactItem item) {
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a tap on a private row does nothing, and an id missing from
                // the map counts as unselected.
                if (onNodeSelectedListener != null) {
                    MemberSelectedType type = localSelectMap.get(item.getId());
                    onNodeSelectedListener.onLocalSelectedChange(item,
                            type != null && type != MemberSelectedType.Unselected,
                            localSelectTelMap.get(item.getId()));
                }
            }
        });
    }

    /**
     * Finds the row views once per inflated row and draws the selection marks for either kind of
     * row.
     */
    final class ViewHolder {

        View rootView;
        TextView nameTextView;
        TextView telTextView;
        LinearLayout checkLayout;
        ImageView checkImageView;
        LinearLayout telCheckLayout;
        ImageView telCheckImageView;
        LinearLayout mobileCheckLayout;
        ImageView mobileCheckImageView;

        public ViewHolder(View v) {
            rootView = v;
            nameTextView = (TextView) v.findViewById(R.id.tv_name);
            telTextView = (TextView) v.findViewById(R.id.tv_tel);
            checkLayout = (LinearLayout) v.findViewById(R.id.ll_check);
            checkImageView = (ImageView) v.findViewById(R.id.iv_check);
            telCheckLayout = (LinearLayout) v.findViewById(R.id.ll_check_tel);
            telCheckImageView = (ImageView) v.findViewById(R.id.iv_check_tel);
            mobileCheckLayout = (LinearLayout) v
                    .findViewById(R.id.ll_check_mobile);
            mobileCheckImageView = (ImageView) v
                    .findViewById(R.id.iv_check_mobile);
            checkLayout.setVisibility(View.VISIBLE);
        }

        public void init() {
            telCheckLayout.setOnClickListener(null);
            mobileCheckLayout.setOnClickListener(null);
            rootView.setOnClickListener(null);
        }

        /**
         * Private rows show one check, marked for Tel or Mobile. Member rows show a tel check and
         * a mobile check, each hidden when the member lacks that number, with the one matching the
         * state marked. orm is read only for members, so private rows may pass null.
         */
        public void setSelected(boolean isMember, MemberSelectedType type, OrgMember orm) {
            if (!isMember) {
                checkImageView.setVisibility(View.VISIBLE);
                telCheckLayout.setVisibility(View.GONE);
                mobileCheckLayout.setVisibility(View.GONE);
                if ((type == MemberSelectedType.Tel)
                        || (type == MemberSelectedType.Mobile))
                    checkImageView
                            .setImageResource(R.drawable.icon_meeting_list_selected);
                else
                    checkImageView
                            .setImageResource(R.drawable.icon_meeting_list_unselected);
            } else {
                checkImageView.setVisibility(View.GONE);
                telCheckLayout.setVisibility(View.VISIBLE);
                mobileCheckLayout.setVisibility(View.VISIBLE);

                // Both checks are made visible just above, so a recycled row that hid one gets it
                // back when this member has that number.
                if (TextUtils.isEmpty(orm.getMemTel2()))
                    telCheckLayout.setVisibility(View.GONE);
                if (TextUtils.isEmpty(orm.getMemMobile()))
                    mobileCheckLayout.setVisibility(View.GONE);

                if (type == MemberSelectedType.Tel) {
                    telCheckImageView
                            .setImageResource(R.drawable.icon_meeting_list_selected);
                    mobileCheckImageView
                            .setImageResource(R.drawable.icon_meeting_list_unselected);
                } else if (type == MemberSelectedType.Mobile) {
                    telCheckImageView
                            .setImageResource(R.drawable.icon_meeting_list_unselected);
                    mobileCheckImageView
                            .setImageResource(R.drawable.icon_meeting_list_selected);
                } else {
                    telCheckImageView
                            .setImageResource(R.drawable.icon_meeting_list_unselected);
                    mobileCheckImageView
                            .setImageResource(R.drawable.icon_meeting_list_unselected);
                }
            }
        }
    }

    /**
     * Receives tap requests: onMemberSelectedChange gets the member, the tapped number and the
     * wanted new state, while onLocalSelectedChange gets the row, its current selected state and
     * its remembered number.
     */
    public interface OnNodeSelectedListener {
        public void onMemberSelectedChange(OrgMember member, String tel,
                                           boolean isSelected);

        public void onLocalSelectedChange(ContactItem item,
                                          boolean isSelected, String selectTel);
    }
}
