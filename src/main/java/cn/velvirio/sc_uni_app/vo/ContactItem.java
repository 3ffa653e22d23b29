/*
 * Searchable contact entry built from a group, an organisation member or a local contact, each
 * through its own constructor. The base constructor resets the match state and builds the pinyin
 * search unit and an uppercased sort key. matchTel records which phone number matched a digit
 * query. typeComparator orders entries by ContactType, and searchComparator ranks search hits by
 * type, then match kind, then position details.
 */
package cn.velvirio.sc_uni_app.vo;

import android.text.TextUtils;

import cn.velvirio.sc_uni_app.R;

import com.pinyinsearch.model.PinyinSearchUnit;
import com.pinyinsearch.util.PinyinUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

public class ContactItem extends BaseSearchBean implements Serializable {
	private long id;
	public enum ContactType {
		Type_Unknown,
		Type_Member,
		Type_Group,
		Type_Private,
	}

	private ContactType type = ContactType.Type_Unknown;

	private String name;
	private List<String> telList;
	private int index;
	private String matchTel;
	private int matchTelIndex;
	private int iconResId;

	/**
	 * Subtracting ordinals orders entries Type_Unknown, Type_Member, Type_Group, Type_Private, as
	 * declared, so reordering the enum changes the sort.
	 */
	private static Comparator<ContactItem> typeComparator = new Comparator<ContactItem>() {
		@Override
		public int compare(ContactItem lhs, ContactItem rhs) {
			return lhs.getType().ordinal() - rhs.getType().ordinal();
		}
	};

	public static Comparator<ContactItem> getTypeComparator() {
		return typeComparator;
	}

	/**
	 * After type and search kind, a phone match is ranked by where the query sits in the matched
	 * number, then by sort key. A name match is ranked by start index, then match length, then
	 * shorter name first. Any other kind is ranked by sort key.
	 */
	private static Comparator<ContactItem> searchComparator = new Comparator<ContactItem>() {
		@Override
		public int compare(ContactItem lhs, ContactItem rhs) {
			int c1 = typeComparator.compare(lhs, rhs);
			int c2 = lhs.getSearchByType().ordinal() - rhs.getSearchByType().ordinal();
			int c3 = lhs.getMatchStartIndex() - rhs.getMatchStartIndex();
			int c4 = lhs.getMatchLength() - rhs.getMatchLength();
			int c5 = lhs.getMatchTelIndex() - rhs.getMatchTelIndex();

			if (c1 != 0) return c1;
			if (c2 != 0) return c2;

			if (lhs.getSearchByType() == SearchByType.SearchByTel) {
				if (c5 != 0) {
					return c5;
				} else {
					return lhs.getSortKey().compareTo(rhs.getSortKey());
				}
			}
			else if (lhs.getSearchByType() == SearchByType.SearchByName) {
				if (c3 != 0) return c3;
				if (c4 != 0) return c4;
				c4 = lhs.getName().length() - rhs.getName().length();
				return c4;
			} else {
				return lhs.getSortKey().compareTo(rhs.getSortKey());
			}
		}
	};

	public static Comparator<ContactItem> getSearchComparator() {
		return searchComparator;
	}

	public ContactItem(long id, String name, ContactType type) {
		this.id = id;
		this.name = name;
		this.type = type;

		setPinyinSearchUnit(new PinyinSearchUnit(name));
		setSearchByType(SearchByType.SearchByNull);
		setMatchKeywords(new StringBuffer());
		this.getMatchKeywords().delete(0, this.getMatchKeywords().length());
		// A start index of -1 and a length of 0 mean no current match.
		setMatchStartIndex(-1);
		setMatchLength(0);

		// parse must run before getSortKey, since the sort key is read from the parsed unit.
		PinyinUtil.parse(getPinyinSearchUnit());
		String sortKey = PinyinUtil.getSortKey(getPinyinSearchUnit());
		if (sortKey != null) {
			// Uppercasing makes keys compare case-consistently; parseSortKey then adds '#' if the
			// first char isn't a letter.
			sortKey = sortKey.toUpperCase();
		}
		setSortKey(parseSortKey(sortKey));
	}

	public ContactItem(DispGroup group) {
		this(group.getId(), group.getGroupName(), ContactType.Type_Group);
		// group type: 0 dispatch, 1 talkback, 2 broadcast
		switch (group.getGroupType()) {
			case 0:
				iconResId = R.drawable.icon_group_dispatch;
				break;
			case 1:
				iconResId = R.drawable.icon_group_talkback;
				break;
			case 2:
				iconResId = R.drawable.icon_group_broadcast;
				break;

		}
		index = group.getSortIndex();
	}

	public ContactItem(OrgMember member) {
		this(member.getId(), member.getMemName(), ContactType.Type_Member);
		index = member.getSortIndex();
		telList = new ArrayList<>();
		// Only non-empty numbers are kept, in the order mobile, then numbers 2 to 5, so a position
		// in telList doesn't map to a fixed field.
		if (!TextUtils.isEmpty(member.getMemMobile())) telList.add(member.getMemMobile());
		if (!TextUtils.isEmpty(member.getMemTel2())) 	telList.add(member.getMemTel2());
		if (!TextUtils.isEmpty(member.getMemTel3())) 	telList.add(member.getMemTel3());
		if (!TextUtils.isEmpty(member.getMemTel4())) 	telList.add(member.getMemTel4());
		if (!TextUtils.isEmpty(member.getMemTel5())) 	telList.add(member.getMemTel5());
	}

	public ContactItem(LocalContact local) {
		this(local.getId().intValue(), local.getName(), ContactType.Type_Private);
		telList = new ArrayList<>();
		// A null phone list leaves telList empty rather than null.
		if (local.getPhone() != null) {
			for (String tel : local.getPhone())
				telList.add(tel);
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ContactType getType() {
		return type;
	}

	public void setType(ContactType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getTelList() {
		return telList;
	}

	public void setTelList(List<String> telList) {
		this.telList = telList;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public String getMatchTel() {
		return matchTel;
	}

	public void setMatchTel(String matchTel) {
		this.matchTel = matchTel;
	}

	public int getMatchTelIndex() {
		return matchTelIndex;
	}

	public void setMatchTelIndex(int matchTelIndex) {
		this.matchTelIndex = matchTelIndex;
	}

	/**
	 * Any previous match is cleared first, and the first number that contains the query wins. The
	 * stored number is trimmed, and the index is taken within it. E.g. "13800138000" with query
	 * "0013" gives index 3. Group entries have no telList and return false.
	 */
	public boolean matchTel(String tel) {
		setMatchTel(null);
		setMatchTelIndex(-1);
		if (telList == null) return false;

		for (String tempTel : telList) {
			if (tempTel.contains(tel)) {
				setMatchTel(tempTel.trim());
				setMatchTelIndex(getMatchTel().indexOf(tel));
				return true;
			}
		}

		return false;
	}
}
