package com.welmerex.xloc.dbase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of the location store. XLocDbManager reads rows by column position, so the column order
 * below is fixed. updatetime is text "yyyy-MM-dd HH:mm:ss", which sorts by time.
 */
public class XLocDbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "xloc.db";
	private static final int DB_VERSION = 1;

	public XLocDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS locationinfotab (applicationid TEXT, type TEXT,"
				+ " reporttype INTEGER, reportid TEXT, cellid TEXT, radiotype TEXT, bssid TEXT,"
				+ " longitude TEXT, latitude TEXT, address TEXT, updatetime TEXT, accuracy TEXT)");
		createCellIDTable(db);
	}

	public void createCellIDTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS cellidinfotab (cellid TEXT, longitude TEXT,"
				+ " latitude TEXT, address TEXT, updatetime TEXT, accuracy TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
