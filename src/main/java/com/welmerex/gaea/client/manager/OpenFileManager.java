/*
 * Writes one row per opened file to table openfile through the shared DataBaseManager database,
 * from a lazily created singleton whose insert is synchronized.
 */
package com.welmerex.gaea.client.manager;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.welmerex.gaea.client.core.mng.DataBaseManager;

/**
 * Records the files downloaded to be opened (under EventObj.OPEN_CACHEDIR): table openfile, url → file.
 */
public class OpenFileManager {

    private static OpenFileManager instance_;

    public static synchronized OpenFileManager getInstance() {
        if (instance_ == null) {
            instance_ = new OpenFileManager();
        }
        return instance_;
    }

    /**
     * Skipped while no database is open. CONFLICT_REPLACE swaps out any row clashing on a unique
     * constraint; time holds the insert moment in epoch milliseconds.
     */
    public synchronized void insertDataBase(String url, String filePath) {
        SQLiteDatabase db = DataBaseManager.getInstance().getDb();
        if (db == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        cv.put("path", filePath);
        cv.put("time", System.currentTimeMillis());
        db.insertWithOnConflict("openfile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
