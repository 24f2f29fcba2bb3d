/*
 * Lets the user browse folders and pick a file path, which goes back to the caller in the
 * "filename" extra. onCreate fills the name box from the given path and chooses the first folder.
 * showDir then rebuilds entries (parent first, then subfolders, then files) and sets a fresh
 * adapter over it. currentDir and entries are shared by row drawing, clicks and the pick button,
 * so showDir changes both together. Cancel returns RESULT_CANCELED with no data.
 */
package com.welmerex.gaea.client.html.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.os.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks a place for a file. Given the extra "filepath" (the file to save, or the current value), it
 * browses folders from the storage card; tapping a file returns that file, "pick" returns the shown
 * folder joined with the name typed below (filepath's name at first). The result is RESULT_OK with the extra "filename".
 */
public class SelectDirActivity extends ListActivity {
    private File currentDir;
    private TextView dirText;
    private EditText nameInput;
    /**
     * Kept in the same order as the list rows, so onListItemClick can look up an entry by its
     * position.
     */
    private final ArrayList<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.filelist);
        dirText = (TextView) findViewById(R.id.directory_text);
        nameInput = (EditText) findViewById(R.id.directory_input);
        String given = getIntent().getStringExtra("filepath");
        File start = new File(Global.mSdCardPath);
        if (given != null && given.length() > 0) {
            File f = new File(given);
            // A directory leaves the name empty. Otherwise the last part is offered:
            // "/a/b/photo.jpg" gives "photo.jpg".
            nameInput.setText(f.isDirectory() ? "" : f.getName());
            // The given path's parent is used only when the storage card path is not a directory;
            // otherwise browsing starts at the card even when a path was given.
            if (!start.isDirectory() && f.getParentFile() != null) {
                start = f.getParentFile();
            }
        }
        findViewById(R.id.button_directory_pick).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty name gives the folder path plus a trailing slash, so "/sdcard/x"
                // becomes "/sdcard/x/"; with the name "a.txt" the result is "/sdcard/x/a.txt".
                finishWith(new File(currentDir, nameInput.getText().toString().trim()).getPath()
                        + (nameInput.getText().toString().trim().length() == 0 ? "/" : ""));
            }
        });
        findViewById(R.id.button_home_pick).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDir(new File(Global.getFileRootPath()));
            }
        });
        findViewById(R.id.button_sdcard_pick).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDir(new File(Global.mSdCardPath));
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        showDir(start);
    }

    private void showDir(File dir) {
        currentDir = dir;
        dirText.setText(dir.getPath());
        entries.clear();
        // When the folder has a parent, it always sits at position 0; the filesystem root has no
        // parent entry.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
        }
        // listFiles returns null when the folder cannot be listed, and then only the parent entry
        // is shown.
        File[] files = dir.listFiles();
        if (files != null) {
            // File sorts by path name, so both passes keep name order, and the two passes place
            // folders before files.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    entries.add(f);
                }
            }
            for (File f : files) {
                if (f.isFile()) {
                    entries.add(f);
                }
            }
        }
        setListAdapter(new ArrayAdapter<File>(this, R.layout.filelist_item, R.id.text, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                File f = getItem(position);
                // Position 0 is shown as ".." only if it really is the parent; at the root,
                // position 0 is an ordinary child.
                boolean up = position == 0 && f.equals(currentDir.getParentFile());
                ((TextView) row.findViewById(R.id.text)).setText(up ? ".." : f.getName());
                ((ImageView) row.findViewById(R.id.icon)).setImageResource(
                        up ? R.drawable.up_fileico : f.isDirectory() ? R.drawable.folder_fileico : R.drawable.document);
                return row;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File f = entries.get(position);
        // Folders, the parent included, are opened in place; any other entry returns its path at
        // once.
        if (f.isDirectory()) {
            showDir(f);
        } else {
            finishWith(f.getPath());
        }
    }

    private void finishWith(String path) {
        Intent data = new Intent();
        data.putExtra("filename", path);
        setResult(RESULT_OK, data);
        finish();
    }
}
