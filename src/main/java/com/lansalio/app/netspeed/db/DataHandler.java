/*
 * Stores string values keyed by a tag in a SQLite table named appData, overwriting the row for a
 * tag that already exists and otherwise inserting one. The constructor opens a writable database
 * and then creates appData if it is absent, which is why onCreate does nothing. onUpgrade from
 * version 1 only alters persistantData, and getData returns an empty string for a missing tag or
 * any failure.
 */
package com.lansalio.app.netspeed.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataHandler extends SQLiteOpenHelper {

	public DataHandler(Context context) {
		// Database file "netspeed" at schema version 2; getWritableDatabase inside initTables runs
		// any pending onCreate or onUpgrade before appData is created.
		super(context, "netspeed", null, 2);
		initTables();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1) {
			try {
				// Existing rows receive the column default; exceptions are swallowed, so the
				// upgrade still completes when the statement fails.
				String sql = "ALTER TABLE persistantData ADD expires LONG NOT NULL DEFAULT 4452161400";
				db.execSQL(sql);
			} catch (Exception e) {

			}
		}
	}

	private void initTables() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			String sql = "CREATE TABLE IF NOT EXISTS appData (tag varchar(32) NOT NULL,  data text NOT NULL)";
			db.execSQL(sql);
		} catch (SQLException e) {

		}
	}

	private void saveData(String table, String tag, String data) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		try {
			// The lookup decides between update and insert; if several rows share a tag, update
			// changes all of them.
			cursor = db.query(table, null, "tag=?", new String[] { tag }, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				ContentValues cv = new ContentValues();
				cv.put("data", data);
				db.update(table, cv, "tag=?",
						new String[] { tag });
			} else {
				ContentValues cv = new ContentValues();
				cv.put("tag", tag);
				cv.put("data", data);
				db.insert(table, null, cv);
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {

		}
	}

	private String getData(String table, String tag) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		// An empty string is returned both for a missing tag and for a failed query, so callers
		// cannot tell these apart from a stored empty value.
		String ret = "";
		try {
			cursor = db.query(table, new String[] { "data" }, "tag=?",
					new String[] { tag }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				ret = cursor.getString(0);
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}



	public void saveAppData(String tag, String data) {
		saveData("appData", tag, data);
	}
	public String getAppData(String tag) {
		return getData("appData", tag);
	}

}
