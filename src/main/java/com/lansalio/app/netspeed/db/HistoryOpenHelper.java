package com.lansalio.app.netspeed.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The speed history: one row per result, avgSpeed as its two-decimal text and date as
 * "yyyy-MM-dd HH-mm-ss".
 */
public class HistoryOpenHelper extends SQLiteOpenHelper {

	public HistoryOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE history_data (_id INTEGER PRIMARY KEY, avgSpeed TEXT, date TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS history_data");
		onCreate(db);
	}
}
