package com.welmerex.xpush.framework.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welmerex.gaea.client.os.Global;
import com.welmerex.xloc.location.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The push client's SQLite store (documents, messages, push cookie, channels), a file under the
 * client's root folder. Each call opens the file, creating the tables on first use, and closes it
 * again.
 */
public class Database {
	private static final String[] SCHEMA = {
		"CREATE TABLE IF NOT EXISTS t_document (doc_id TEXT, channelid TEXT, title TEXT, updated TEXT,"
			+ " summary TEXT, attachment_cnt INTEGER, readed INTEGER, doc_type TEXT)",
		"CREATE TABLE IF NOT EXISTS t_syspara (maxdocid TEXT)",
		"CREATE TABLE IF NOT EXISTS t_messageinfo (id INTEGER PRIMARY KEY AUTOINCREMENT, appid TEXT,"
			+ " messageinfo TEXT, title TEXT, cookie TEXT, doctype TEXT, docid TEXT, updated TEXT,"
			+ " channel TEXT, pushid TEXT, isreaded INTEGER, addational TEXT)",
		"CREATE TABLE IF NOT EXISTS t_pushcookie (cookie TEXT, cookietime TEXT)",
		"CREATE TABLE IF NOT EXISTS t_channel (id TEXT PRIMARY KEY, name TEXT, logofile TEXT, subscribed INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS t_channelparam (channelid TEXT, kind INTEGER, idx INTEGER, pkey TEXT, pvalue TEXT)",
		"CREATE TABLE IF NOT EXISTS t_channelapp (appid TEXT, channelid TEXT)",
	};

	private static String dbPath() {
		return Global.getFileRootPath() + "xpush/xpush.db";
	}

	private SQLiteDatabase open() {
		File file = new File(dbPath());
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
		return db;
	}

	/** True when the database file can be opened. */
	public boolean avaible() {
		try {
			open().close();
			return true;
		} catch (Exception ex) {
			Log.debugMessagePush("xpush database not available: " + ex.getMessage());
			return false;
		}
	}

	/** The first row of the result, or null when there is none. */
	public String[] query(String sql, String[] args) {
		List<String[]> rows = querys(sql, args, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public List<String[]> querys(String sql, String[] args) {
		return querys(sql, args, -1);
	}

	/** At most limit rows (all when limit is negative); an empty list on failure. */
	public List<String[]> querys(String sql, String[] args, int limit) {
		List<String[]> rows = new ArrayList<String[]>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = open();
			c = db.rawQuery(sql, args);
			int n = c.getColumnCount();
			while ((limit < 0 || rows.size() < limit) && c.moveToNext()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++) {
					row[i] = c.getString(i);
				}
				rows.add(row);
			}
		} catch (Exception ex) {
			Log.debugMessagePush("xpush query failed: " + sql + " " + ex.getMessage());
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}
		return rows;
	}

	/** Runs an INSERT, UPDATE or DELETE; 0 when done, -1 on failure. */
	public int update(String sql, Object[] args) {
		SQLiteDatabase db = null;
		try {
			db = open();
			db.execSQL(sql, args == null ? new Object[0] : args);
			return 0;
		} catch (Exception ex) {
			Log.debugMessagePush("xpush update failed: " + sql + " " + ex.getMessage());
			return -1;
		} finally {
			if (db != null) db.close();
		}
	}
}
