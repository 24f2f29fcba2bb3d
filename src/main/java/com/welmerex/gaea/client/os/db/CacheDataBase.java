package com.welmerex.gaea.client.os.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.Log;

import java.io.File;

/** A small SQLite database file under the file root's data/ folder, for the page cache script object. */
public class CacheDataBase {

    private SQLiteDatabase db_;

    public CacheDataBase() {
    }

    /** Opens (or creates) data/dbName; createTableSql runs while the database holds no table. */
    public void open(String dbName, String createTableSql) {
        File file = new File(Global.getFileRootPath() + "data/" + dbName);
        file.getParentFile().mkdirs();
        try {
            db_ = SQLiteDatabase.openOrCreateDatabase(file, null);
            if (createTableSql != null && createTableSql.length() > 0
                    && executeQuery("SELECT name FROM sqlite_master WHERE type='table'"
                            + " AND name NOT IN ('android_metadata','sqlite_sequence')").length() == 0) {
                db_.execSQL(createTableSql);
            }
        } catch (Exception e) {
            Log.e("CacheDataBase.open " + dbName + ": " + e);
            db_ = null;
        }
    }

    /** The first column of the first row the query gives, "" when it gives none. */
    public String executeQuery(String sql) {
        if (db_ == null) {
            return "";
        }
        Cursor c = null;
        try {
            c = db_.rawQuery(sql, null);
            if (c.moveToFirst()) {
                String v = c.getString(0);
                return v != null ? v : "";
            }
        } catch (Exception e) {
            Log.e("CacheDataBase.executeQuery: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return "";
    }

    /** Runs an insert, update or delete with its values bound to the "?"s; false when it failed. */
    public boolean executeUpdate1(String sql, String[] bindArgs) {
        if (db_ == null) {
            return false;
        }
        try {
            if (bindArgs != null) {
                db_.execSQL(sql, bindArgs);
            } else {
                db_.execSQL(sql);
            }
            return true;
        } catch (Exception e) {
            Log.e("CacheDataBase.executeUpdate1: " + e);
            return false;
        }
    }
}
