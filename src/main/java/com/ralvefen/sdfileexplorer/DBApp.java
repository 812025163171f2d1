/*
 * Creates the app's SQLite schema when the database file is first made: a favorites table of saved
 * paths with auto-numbered ids, and a config table holding one row whose policy flag starts as the
 * text false.
 */
package com.ralvefen.sdfileexplorer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBApp extends SQLiteOpenHelper {

	public DBApp(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE favorites (idpath INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT)");
		// The policy flag stays "false" until the Terms and Privacy Policy are accepted.
		db.execSQL("CREATE TABLE config (idconfig TEXT PRIMARY KEY, policy TEXT)");
		db.execSQL("INSERT INTO config (idconfig, policy) VALUES (?, ?)", new Object[]{"1", "false"});
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
