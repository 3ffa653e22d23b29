/*
 * Saves selected UserBean fields to the app's private SharedPreferences file named by
 * AppConstants.USER_INFO, reads them back, and blanks them. getUserBean defaults every missing key
 * to an empty string. deleteUser writes empty strings instead of removing keys, so after deletion
 * getUserBean returns the same values as when nothing was ever saved.
 */
package com.vallevan.system.moffice.custom;

import android.content.SharedPreferences;

import com.vallevan.system.moffice.bean.UserBean;
import com.vallevan.system.moffice.kit.AppConstants;
import com.vallevan.system.moffice.kit.MyApplication;

public class UserSPTask {
	/**
	 * A null field makes putString remove that key, which getUserBean then reads back as an empty
	 * string.
	 */
	public static void addOrUpdateUser(UserBean user){
		SharedPreferences.Editor editor = MyApplication.getInstance().getSharedPreferences(AppConstants.USER_INFO, MyApplication.getInstance().MODE_PRIVATE).edit();
		
		editor.putString("username", user.getUserName());
		editor.putString("domain", user.getDomain());
		editor.putString("IsOpenEntityShop", user.getIsOpenEntityShop());
		editor.putString("UserId", user.getUserId());
		editor.putString("IsOpenWpMall", user.getIsOpenWpMall());
		editor.putString("mobile", user.getMobile());
		editor.putString("shopname", user.getShopname());
		editor.putString("shopurl", user.getShopurl());
		// commit writes to disk synchronously on the calling thread; its boolean result is
		// ignored.
		editor.commit();
	}
	public static UserBean getUserBean(){
		UserBean user=new UserBean();
		SharedPreferences sp= MyApplication.getInstance().getSharedPreferences(AppConstants.USER_INFO, MyApplication.getInstance().MODE_PRIVATE);

		user.setDomain(sp.getString("domain", ""));
		user.setIsOpenEntityShop(sp.getString("IsOpenEntityShop", ""));
		user.setIsOpenWpMall(sp.getString("IsOpenWpMall", ""));
		user.setMobile(sp.getString("mobile", ""));
		user.setUserId(sp.getString("UserId", ""));
		user.setUserName(sp.getString("username", ""));
		user.setShopname(sp.getString("shopname", ""));
		user.setShopurl(sp.getString("shopurl", ""));
		
		return user;
		
	}
	
	public static void deleteUser(){
		SharedPreferences.Editor editor = MyApplication.getInstance().getSharedPreferences(AppConstants.USER_INFO, MyApplication.getInstance().MODE_PRIVATE).edit();
		
		editor.putString("username","");
		editor.putString("domain", "");
		editor.putString("IsOpenEntityShop", "");
		editor.putString("UserId","");
		editor.putString("IsOpenWpMall", "");
		editor.putString("mobile", "");
		editor.putString("shopname", "");
		editor.putString("shopurl", "");
		
		editor.commit();
	}
	
}
