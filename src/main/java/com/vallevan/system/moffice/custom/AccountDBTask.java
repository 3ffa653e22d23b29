/*
 * Static helpers that save, load and delete the logged-in account in the SQLite user table. Each
 * call builds its own MySQLiteHelper on the application instance, runs one query or write and
 * closes the database. Rows are keyed by username, with the access token, expiry date and the
 * whole UserBean as Gson JSON in separate columns. getAccountBean finds the row through the
 * username kept in the USER_INFO shared preferences, so that name must be saved there for a load
 * to find anything.
 */
package com.vallevan.system.moffice.custom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.vallevan.system.moffice.bean.AccountBean;
import com.vallevan.system.moffice.bean.UserBean;
import com.vallevan.system.moffice.kit.AppConstants;
import com.vallevan.system.moffice.kit.MyApplication;

public class AccountDBTask {

    /**
     * Private so the class is used only through its static methods.
     */
    private AccountDBTask() {}

    /**
     * Builds a fresh helper at schema version 1 on every call; callers close the database when
     * done.
     */
    private  static   SQLiteDatabase getWsd(){
        MySQLiteHelper helper = new MySQLiteHelper(MyApplication.getInstance(), AppConstants.SQLITE_DB_NAME, null, 1);
        return helper.getWritableDatabase();
    }
    private  static   SQLiteDatabase getRsd(){
        MySQLiteHelper helper = new MySQLiteHelper(MyApplication.getInstance(), AppConstants.SQLITE_DB_NAME, null, 1);
        return helper.getReadableDatabase();
    }

    /**
     * Looks the username up first and updates the matching row or inserts a new one, returning
     * which of the two it did.
     */
    public static  WpwWebView.DBResult addOrUpdateAccount(AccountBean accountBean){
        ContentValues values = new ContentValues();
        values.put("username", accountBean.getUser().getUserName());
        values.put("access_token", accountBean.getAccessToken());
        values.put("expiry_date", accountBean.getExpiryDate());
        Gson gson = new Gson();
        String jsonstr = gson.toJson(accountBean.getUser());
        values.put("json", jsonstr);
        String username = accountBean.getUser().getUserName();
        SQLiteDatabase wsd = getWsd();
        Cursor cursor =wsd.query(AppConstants.DB_TABLE_USER, null, "username=?", new String[]{username}, null, null, null);
        if (cursor != null && cursor.getCount() > 0){//有记录则修改
            wsd.update(AppConstants.DB_TABLE_USER,values,"username=?", new String[]{username});
            wsd.close();
            return  WpwWebView.DBResult.update_successfully;
        }else {
            // The "username" null-column argument only matters for an empty ContentValues, which
            // cannot happen here because four values are always put.
            wsd.insert(AppConstants.DB_TABLE_USER, "username", values);//插入
            wsd.close();
            return WpwWebView.DBResult.add_successfuly;
        }
    }
    /**
     * Returns null when no username is saved; if a name is saved but no row matches, it returns an
     * AccountBean whose token, expiry and user are never set.
     */
    public  static AccountBean  getAccountBean(){
        String username = MyApplication.getInstance().getSharedPreferences(AppConstants.USER_INFO, Context.MODE_PRIVATE).getString("username","");
        if (username.equals("")){
            return  null;
        }else {
            AccountBean bean =new AccountBean();
            MySQLiteHelper helper =new MySQLiteHelper(MyApplication.getInstance(),AppConstants.SQLITE_DB_NAME,null,1);
            SQLiteDatabase sd=helper.getReadableDatabase();
            Cursor cursor =sd.query(AppConstants.DB_TABLE_USER, new String[]{"id","access_token","expiry_date","json"},"username=?", new String[]{username}, null, null, null);
            // With several matching rows each pass overwrites the bean, so the last row read wins.
            while (cursor.moveToNext()){
                String accesstoken=cursor.getString(cursor.getColumnIndex("access_token"));
                String expiry_date=cursor.getString(cursor.getColumnIndex("expiry_date"));
                String json=cursor.getString(cursor.getColumnIndex("json"));
                Gson gson=new Gson();
                UserBean userBean = gson.fromJson(json, UserBean.class);
                bean.setAccessToken(accesstoken);
                bean.setExpiryDate(expiry_date);
                bean.setUser(userBean);
            }
            sd.close();
            return  bean;
        }
    }
    public static  void deleteAccount(AccountBean accountBean){
        if (accountBean == null){
            return;
        }
        // A non-null account must carry a user, or this line throws NullPointerException.
        String username = accountBean.getUser().getUserName();
        String[] args = {username + ""};
        SQLiteDatabase wsd = getWsd();
        // LIKE treats % and _ in the username as wildcards and, in SQLite, ignores ASCII letter
        // case, so it can match more rows than an exact name would.
        wsd.delete(AppConstants.DB_TABLE_USER, "username LIKE ?", args);
        wsd.close();
    }

}
