/*
 * Feeds a list view with the finished downloads kept by DownLoadInfoManager, reading the manager
 * on each call rather than holding a copy. The constructor registers the adapter as an observer
 * for its screen. Only the finish callback refreshes the view, since new and progressing tasks are
 * not in this list.
 */
package com.welmerex.gaea.client.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.html.activity.DownLoadManagerActivity;
import com.welmerex.gaea.client.manager.DownLoadInfo;
import com.welmerex.gaea.client.manager.DownLoadInfoManager;
import com.welmerex.gaea.client.util.Utils;

/** Phone list of the finished downloads (list 1 of DownLoadInfoManager); the activity handles a tap. */
public class DownLoadedAdapter extends BaseAdapter implements DownLoadManagerActivity.TaskObserver {
    private final Context mContext;
    private final DownLoadInfoManager manager = DownLoadInfoManager.getInstance();

    public DownLoadedAdapter(Context c) {
        mContext = c;
        manager.addObserver(this, c);
    }

    public int getCount() {
        return manager.getCount(1);
    }

    public Object getItem(int position) {
        return manager.getItem(1, position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.downloaded_item, parent, false);
        }
        // Rows are reused, so every field is set again on each bind. The icon comes from the text
        // after the last dot, or from the whole name when there is no dot, since lastIndexOf then
        // returns -1.
        DownLoadInfo info = manager.getItem(1, position);
        ((ImageView) view.findViewById(R.id.downloaded_item_fileicon)).setImageDrawable(
                Utils.getDrawableByMimetype(mContext, info.fileName.substring(info.fileName.lastIndexOf('.') + 1)));
        ((TextView) view.findViewById(R.id.downloaded_item_filename)).setText(info.fileName);
        ((TextView) view.findViewById(R.id.downloaded_item_filesize)).setText(sizeLabel(info.totalSize));
        return view;
    }

    private static String sizeLabel(long bytes) {
        // For example, 1023 gives "1023 B", 1536 gives "1.5 KB" and 3145728 gives "3.0 MB"; the
        // decimal sign follows the default locale.
        if (bytes < 1024) {
            return bytes + " B";
        }
        return bytes < 1024 * 1024 ? String.format("%.1f KB", bytes / 1024f) : String.format("%.1f MB", bytes / 1048576f);
    }

    public void onNewTask() {
    }

    public void onUpdateProgress(DownLoadInfo info) {
    }

    public void onFinishTask() {
        notifyDataSetChanged();
    }
}
