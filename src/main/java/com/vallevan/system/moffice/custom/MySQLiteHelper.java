/*
 * Opens the user database through SQLiteOpenHelper and creates its single user table the first
 * time the database is created; the caller supplies the file name and schema version.
 */
package com.vallevan.system.moffice.custom;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用户数据库
 * 
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	public MySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because username is unique, inserting a second row with an existing name fails.
		db.execSQL("create table user ("
				+ "id integer primary key autoincrement, "
				+ "username text not null unique," + "access_token text,"
				+ "expiry_date integer," + "json text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
