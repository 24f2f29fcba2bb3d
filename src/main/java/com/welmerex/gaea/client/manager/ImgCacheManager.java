/*
 * Writes one row per cached image to table imgcache through the shared DataBaseManager database,
 * from a lazily created singleton whose insert is synchronized.
 */
package com.welmerex.gaea.client.manager;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.welmerex.gaea.client.core.mng.DataBaseManager;

/**
 * Records the list images cached under EventObj.IMG_CACHEDIR (table imgcache: md5 of the url → file).
 */
public class ImgCacheManager {

    private static ImgCacheManager instance_;

    public static synchronized ImgCacheManager getInstance() {
        if (instance_ == null) {
            instance_ = new ImgCacheManager();
        }
        return instance_;
    }

    /**
     * Does nothing while no database is open. With CONFLICT_REPLACE a row that clashes on a unique
     * constraint is replaced; time is the insert moment in epoch milliseconds.
     */
    public synchronized void insertDataBase(String md5Key, String path) {
        SQLiteDatabase db = DataBaseManager.getInstance().getDb();
        if (db == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("md5key", md5Key);
        cv.put("path", path);
        cv.put("time", System.currentTimeMillis());
        db.insertWithOnConflict("imgcache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
