/*
 * Feeds the app-switcher gallery from list 2 of the SwitchAppManager singleton and shows each
 * entry's snapshot PNG from data/tmp/, or a default image when none can be read. Closing an app
 * deletes its snapshot, closes its window through module 0 of the EventManager, and moves the item
 * from list 2 to list 1. refresh then redraws this adapter and the activity's gvp grid, and clamps
 * the activity's selected index and its "n/count" label. closeOther runs the same close for every
 * item but the selected one.
 */
package com.welmerex.gaea.client.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppSwitchActivity;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.manager.SwitchAppManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.view.WidgetItem;

import java.io.File;

/**
 * Gallery of the app switcher: the snapshots of the running apps (SwitchAppManager list 2), each
 * with a button that closes its app.
 */
public class SwitchAppAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * The adapter keeps no copy of the list: every count and item is read live from list 2, so
     * notifyDataSetChanged is enough after the manager changes.
     */
    private final SwitchAppManager manager = SwitchAppManager.getInstance();

    public SwitchAppAdapter(Context c) {
        mContext = c;
    }

    public int getCount() {
        return manager.getCount(2);
    }

    public Object getItem(int position) {
        return manager.getItem(position, 2);
    }

    public long getItemId(int position) {
        // Ids are positions, so they shift when an earlier item is closed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound completely, image and listener alike, so it never keeps the
        // previous item's snapshot or close target.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.app_gallery_item, parent, false);
        }
        final WidgetItem item = manager.getItem(position, 2);
        ImageView snap = (ImageView) view.findViewById(R.id.snapshotGallery);
        // Same relative name that closeWindow deletes, so a closed app's snapshot is no longer
        // found here.
        Bitmap b = FileUtil.getNoCacheBitmap("data/tmp/" + item.id + ".png", mContext);
        if (b != null) {
            snap.setImageBitmap(b);
        } else {
            snap.setImageResource(R.drawable.default_desktopview);
        }
        // A new listener is set on every bind and captures the item shown now, so a reused view's
        // button closes the right app.
        view.findViewById(R.id.closeAppImage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeApp(item);
                // refresh runs after the move so that the clamp and the label see the shortened
                // list.
                refresh(mContext);
            }
        });
        return view;
    }

    /**
     * Drops app id's snapshot, then closes its window: with the snapshot gone first, closing the
     * window moves no other item between the switcher's lists.
     */
    public static void closeWindow(String id) {
        new File(Global.getFileRootPath() + "data/tmp/" + id + ".png").delete();
        // Module 0 may be absent; then only the snapshot is deleted.
        WinManagerModule wm = (WinManagerModule) EventManager.getInstance().getModule((short) 0);
        Window win = wm == null ? null : wm.findWindow(id);
        if (win != null) {
            wm.closeWindow(win);
        }
    }

    /** Closes the app's window, drops its snapshot and moves it back to the apps that can be opened. */
    private void closeApp(WidgetItem item) {
        closeWindow(item.id);
        // Removed from list 2 before it is added to list 1, so the item is never counted as
        // running and openable at the same time.
        manager.remove(2, item);
        manager.add(1, item);
    }

    /** Closes every running app except the one selected in the switcher. */
    public void closeOther(AppSwitchActivity act) {
        // The kept item is read before the loop because each close shifts positions; it is
        // compared by identity.
        WidgetItem keep = manager.getItem(act.indexClose, 2);
        // Walks from the end so a removal at i does not shift the indices still to visit. With 3
        // items and indexClose 1: i=2 is closed, i=1 kept, i=0 closed, and one item is left.
        for (int i = manager.getCount(2) - 1; i >= 0; i--) {
            WidgetItem item = manager.getItem(i, 2);
            if (item != keep) {
                closeApp(item);
            }
        }
        // Only the kept item remains, now at position 0.
        act.indexClose = 0;
        refresh(act);
    }

    private void refresh(Context ctx) {
        notifyDataSetChanged();
        if (ctx instanceof AppSwitchActivity) {
            AppSwitchActivity act = (AppSwitchActivity) ctx;
            int count = manager.getCount(2);
            // Keeps the index inside the list: count 3 and index 5 give 2; count 0 gives 0.
            act.indexClose = Math.min(act.indexClose, Math.max(count - 1, 0));
            // Shows a 1-based position, e.g. "2/3", and "0/0" for an empty list.
            act.appIndexTv.setText((count == 0 ? 0 : act.indexClose + 1) + "/" + count);
            View grid = act.findViewById(R.id.gvp);
            // Whatever BaseAdapter the activity's gvp view holds is told to redraw too.
            if (grid instanceof android.widget.AdapterView) {
                Object a = ((android.widget.AdapterView<?>) grid).getAdapter();
                if (a instanceof BaseAdapter) {
                    ((BaseAdapter) a).notifyDataSetChanged();
                }
            }
        }
    }
}
