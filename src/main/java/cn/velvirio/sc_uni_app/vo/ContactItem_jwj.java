/*
 * Simple contact row for a member or group that derives its section letter from the pinyin first
 * letters of its text, using CharacterParser. The constructors and update recompute the letters,
 * so the text must be set before that happens.
 */
package cn.velvirio.sc_uni_app.vo;

import android.text.TextUtils;

import cn.velvirio.sc_uni_app.utils.CharacterParser;

import java.io.Serializable;

public class ContactItem_jwj implements Serializable, SortModel {
	public static final int TYPE_MEMBER = 0;
	public static final int TYPE_GROUP = 1;
	public long id;
	public int iconResId;
	public int type = TYPE_MEMBER;

	public Object data;
	
	public String text;
	public int index;
	public String number;

	public String sortLetters = "#"; //显示数据拼音的首字母

	/*暂时不知道用处*/
	public String firstLetters; //拼音的首字母
	public boolean isPrivate;

	public ContactItem_jwj(int type, String text, int iconResId) {
		this.type = type;
		this.text = text;
		this.iconResId = iconResId;
		initSortLetters();
	}

	public ContactItem_jwj(int type, String text) {
		this(type, text, 0);
	}
	
	/**
	 * Copies id, type, text, icon, index and data, but not number, isPrivate or sortLetters, which
	 * is then recomputed from the new text.
	 */
	public void update(ContactItem_jwj item) {
		this.id = item.id;
		this.type = item.type;
		this.text = item.text;
		this.iconResId = item.iconResId;
		this.index = item.index;

		this.data = item.data;

		initSortLetters();
	}

	public String getName() {
		if (text == null)
			return "";

		return text;
	}

	/**
	 * Changing the text here doesn't recompute sortLetters, so the section letter still reflects
	 * the earlier text.
	 */
	public void setName(String text) {
		this.text = text;
		
	}
	public String getSortLetters() {
		return sortLetters;
	}
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
	
	/**
	 * If firstLetters is empty, sortLetters keeps its current value ("#" at first). Otherwise the
	 * uppercased first letter becomes the section when it is A to Z, and "#" otherwise.
	 */
	private void initSortLetters() {
		/**
		 * 设置拼音首字母
		 */
		CharacterParser characterParser = CharacterParser.getInstance();
		firstLetters = characterParser.getStringPinYinFirstLetters(text);
		if (!TextUtils.isEmpty(firstLetters)) {
			/** 
			 * 截取拼音的首字母，并转大写
			 * 判断首字母是否是英文字母
			 */
			String sortString = firstLetters.substring(0, 1).toUpperCase();
		    if (sortString.matches("[A-Z]")) {  
		    	sortLetters = sortString.toUpperCase();
		    } else {
		    	sortLetters = "#";
		    }
		}
	}
}
