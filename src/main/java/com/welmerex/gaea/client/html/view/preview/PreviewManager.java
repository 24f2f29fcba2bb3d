package com.welmerex.gaea.client.html.view.preview;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.welmerex.gaea.client.core.mng.DataBaseManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.Utils;

import java.io.File;

/**
 * Pages of a file previewed by the gateway (command 16): where each page is saved and the record of it
 * (table preview of DataBaseManager).
 */
public class PreviewManager {

    private static PreviewManager instance_;

    public static synchronized PreviewManager getInstance() {
        if (instance_ == null) {
            instance_ = new PreviewManager();
        }
        return instance_;
    }

    /**
     * Splits the filepreview header, e.g. "totalpage=3;switchtype=1;previewtype=1;datatype=txt", into
     * {totalpage, switchtype, previewtype, datatype}; a missing value is "".
     */
    public String[] parseDataInfo(String header) {
        String[] keys = {"totalpage", "switchtype", "previewtype", "datatype"};
        String[] values = {"", "", "", ""};
        if (header == null) {
            return values;
        }
        for (String pair : header.split(";")) {
            int pos = pair.indexOf('=');
            if (pos <= 0) {
                continue;
            }
            String key = pair.substring(0, pos).trim();
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equalsIgnoreCase(key)) {
                    values[i] = pair.substring(pos + 1).trim();
                }
            }
        }
        return values;
    }

    /**
     * The local file to write page pageNum of the preview to (data/preview/ under the file root); its name
     * is appended to outPreviewFileName. Returns null when the folder cannot be made.
     */
    public String processPreviewFileRsp(String appid, String htmlPageUniqueIdentifier, StringBuffer outPreviewFileName,
            String[] headValue, String url, String md5, String pageNum, String path) {
        File dir = new File(Global.getFileRootPath() + "data/preview/");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        String key = (md5 != null && md5.length() > 0) ? md5 : String.valueOf(url);
        StringBuilder name = new StringBuilder(Utils.md5(key + "_" + appid)).append('_').append(pageNum);
        if (headValue != null && headValue.length > 3 && headValue[3].length() > 0) {
            name.append('.').append(headValue[3].replaceAll("[^A-Za-z0-9]", ""));
        }
        outPreviewFileName.append(name);
        return new File(dir, name.toString()).getAbsolutePath();
    }

    public synchronized void insertDataBase2(String filePath, String url, String pageNum, String totalPage,
            String previewType, String switchType, String path, String md5, String dataType) {
        SQLiteDatabase db = DataBaseManager.getInstance().getDb();
        if (db == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("filepath", filePath);
        cv.put("url", url);
        cv.put("pagenum", pageNum);
        cv.put("totalpage", totalPage);
        cv.put("previewtype", previewType);
        cv.put("switchtype", switchType);
        cv.put("path", path);
        cv.put("md5", md5);
        cv.put("datatype", dataType);
        cv.put("time", System.currentTimeMillis());
        db.insertWithOnConflict("preview", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
