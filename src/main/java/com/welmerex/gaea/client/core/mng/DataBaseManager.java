/*
 * Keeps one shared SQLite database for the client, opened on demand and reopened whenever a caller
 * needs it after it was closed. getInstance creates the single instance and calls open, and getDb
 * calls open too, so a closed handle is replaced on the next call. open creates the folder and
 * file when they are missing and runs the table statements. A failed open leaves db_ null, so
 * getDb can return null and callers must check for it.
 */
package com.welmerex.gaea.client.core.mng;

import android.database.sqlite.SQLiteDatabase;

import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.Log;

import java.io.File;

/**
 * The client's own SQLite database (file data/gaea.db under the file root): the records of cached
 * images, opened files, interrupted downloads and preview pages. getInstance opens it.
 */
public class DataBaseManager {

    private static DataBaseManager instance_;
    private SQLiteDatabase db_;

    /**
     * Every statement uses "if not exists", so running all of them on each new handle only adds
     * missing tables and leaves existing data alone.
     */
    private static final String[] TABLES = {
        "create table if not exists imgcache(md5key text primary key, path text, time integer)",
        "create table if not exists openfile(url text primary key, path text, time integer)",
        "create table if not exists downloaddata(urlkey text primary key, transid integer, type text,"
            + " cachepath text, receivedlen integer, totalsize integer)",
        "create table if not exists preview(filepath text primary key, url text, pagenum text, totalpage text,"
            + " previewtype text, switchtype text, path text, md5 text, datatype text, time integer)"
    };

    public static synchronized DataBaseManager getInstance() {
        if (instance_ == null) {
            instance_ = new DataBaseManager();
        }
        // open runs on every call and not only when the instance is created, so a database shut by
        // closeDb is reopened here.
        instance_.open();
        return instance_;
    }

    private void open() {
        // An open handle is reused as it is, and the table statements run only when a new handle
        // is made.
        if (db_ != null && db_.isOpen()) {
            return;
        }
        try {
            File file = new File(Global.getFileRootPath() + "data/gaea.db");
            // The data folder has to exist before SQLite can create the file in it.
            file.getParentFile().mkdirs();
            db_ = SQLiteDatabase.openOrCreateDatabase(file, null);
            for (String sql : TABLES) {
                db_.execSQL(sql);
            }
        } catch (Exception e) {
            Log.e("DataBaseManager.open: " + e.getMessage());
            // Clearing the handle makes getDb return null instead of a half-prepared database, and
            // lets the next call try again.
            db_ = null;
        }
    }

    /** The open database, null when it cannot be opened. */
    public SQLiteDatabase getDb() {
        open();
        return db_;
    }

    public synchronized void closeDb() {
        if (db_ != null) {
            db_.close();
            db_ = null;
        }
    }
}
