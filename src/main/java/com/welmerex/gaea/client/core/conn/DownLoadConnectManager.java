/*
 * Keeps one row per partial download in table downloaddata, which DataBaseManager's database
 * supplies, keyed by urlkey. insertDataBase records a download, upDateDataBase and deleteData
 * change or drop it, and getCacheFile tells ConnectManager.getResumeRange whether a cache file may
 * be resumed. All methods synchronize on the single instance, and each does nothing, or returns
 * null, when there is no database.
 */
package com.welmerex.gaea.client.core.conn;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welmerex.gaea.client.core.mng.DataBaseManager;

import java.io.File;

/**
 * Records interrupted downloads (table downloaddata of DataBaseManager) so that the next request of the
 * same file resumes from the length already received.
 */
public class DownLoadConnectManager {

    private static DownLoadConnectManager instance_;

    public static synchronized DownLoadConnectManager getInstance() {
        if (instance_ == null) {
            instance_ = new DownLoadConnectManager();
        }
        return instance_;
    }

    /** The record of urlKey with the given type, null when there is none. */
    public synchronized DownLoadDataInfo getCacheFile(String urlKey, String type) {
        // Without a database or a key there is no record, which makes the caller fetch the whole
        // file.
        SQLiteDatabase db = DataBaseManager.getInstance().getDb();
        if (db == null || urlKey == null) {
            return null;
        }
        // The lookup matches both key and type, while upDateDataBase and deleteData match the key
        // alone and so reach a row of any type.
        Cursor c = db.rawQuery("select totalsize from downloaddata where urlkey=? and type=?",
                new String[] {urlKey, type});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            DownLoadDataInfo info = new DownLoadDataInfo();
            info.totalSize_ = c.getInt(0);
            return info;
        } finally {
            // The cursor is closed in every case, including the early null return.
            c.close();
        }
    }

    public synchronized void upDateDataBase(String urlKey, int receivedLen, int totalSize) {
        SQLiteDatabase db = DataBaseManager.getInstance().getDb();
        if (db == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("receivedlen", receivedLen);
        cv.put("totalsize", totalSize);
        // Only changes an existing row; for a key with no row nothing is written.
        db.update("downloaddata", cv, "urlkey=?", new String[] {urlKey});
    }

    public synchronized void deleteData(String urlKey) {
        SQLiteDatabase db = DataBaseManager.getInstance().getDb();
        if (db != null && urlKey != null) {
            db.delete("downloaddata", "urlkey=?", new String[] {urlKey});
        }
    }

    /** Records (or replaces) the partial download of urlKey; the received length is the cache file's. */
    public synchronized void insertDataBase(short transId, String urlKey, String type, String cachePath, int totalSize) {
        SQLiteDatabase db = DataBaseManager.getInstance().getDb();
        if (db == null || urlKey == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("urlkey", urlKey);
        cv.put("transid", transId);
        cv.put("type", type);
        cv.put("cachepath", cachePath);
        // The received length is the cache file's size when the row is written; a missing file
        // gives 0.
        cv.put("receivedlen", (int) new File(cachePath).length());
        cv.put("totalsize", totalSize);
        // A row that clashes with the table's unique constraints is replaced instead of failing
        // the insert.
        db.insertWithOnConflict("downloaddata", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
