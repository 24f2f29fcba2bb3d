/*
 * Feeds a list view with the running downloads kept by DownLoadInfoManager, read afresh on each
 * call. It registers as an observer in the constructor and redraws on a new task, on every
 * progress update, and when a task finishes and leaves this list. Each row shows an icon chosen by
 * file extension, the name, the progress text and bar, and a cancel button.
 */
package com.welmerex.gaea.client.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.html.activity.DownLoadManagerActivity;
import com.welmerex.gaea.client.manager.DownLoadInfo;
import com.welmerex.gaea.client.manager.DownLoadInfoManager;
import com.welmerex.gaea.client.util.Utils;

/** Phone list of the downloads in progress (list 0 of DownLoadInfoManager), each with a cancel button. */
public class DownLoadingAdapter extends BaseAdapter implements DownLoadManagerActivity.TaskObserver {
    private final Context mContext;
    private final DownLoadInfoManager manager = DownLoadInfoManager.getInstance();

    public DownLoadingAdapter(Context c) {
        mContext = c;
        manager.addObserver(this, c);
    }

    public int getCount() {
        return manager.getCount(0);
    }

    public Object getItem(int position) {
        return manager.getItem(0, position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.downloading_item, parent, false);
        }
        final DownLoadInfo info = manager.getItem(0, position);
        ((ImageView) view.findViewById(R.id.downloading_item_fileicon)).setImageDrawable(
                Utils.getDrawableByMimetype(mContext, info.fileName.substring(info.fileName.lastIndexOf('.') + 1)));
        ((TextView) view.findViewById(R.id.downloading_item_info_filename)).setText(info.fileName);
        bindProgress(view, info);
        // The listener is set again on each bind because rows are reused. It captures the info for
        // the current position, so a recycled row cancels the task it now shows.
        view.findViewById(R.id.downloading_item_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                manager.processRemovefileAndTask(info.transId_, true);
            }
        });
        return view;
    }

    /**
     * The percentage is computed in long before the int cast: 300 of 1200 bytes gives 30000 / 1200
     * = 25. A total of zero or less shows 0 instead of dividing by zero.
     */
    private void bindProgress(View view, DownLoadInfo info) {
        ((TextView) view.findViewById(R.id.downloading_item_info_progress)).setText(info.getProgressInfoPad());
        ((ProgressBar) view.findViewById(R.id.downloading_item_info_progress_horizontal))
                .setProgress(info.totalSize > 0 ? (int) (info.currentSize * 100 / info.totalSize) : 0);
    }

    public void onNewTask() {
        notifyDataSetChanged();
    }

    public void onUpdateProgress(DownLoadInfo info) {
        notifyDataSetChanged();
    }

    public void onFinishTask() {
        notifyDataSetChanged();
    }
}
