/*
 * Supplies the app switcher's popup grid with the apps in SwitchAppManager's list 1. It asks the
 * manager on every call, so the grid always follows the manager's current list and
 * notifyDataSetChanged is enough to redraw it.
 */
package com.welmerex.gaea.client.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.manager.SwitchAppManager;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.view.WidgetItem;

/** Grid of the app switcher's popup: the apps that are not running (SwitchAppManager list 1). */
public class MenuAdapter extends BaseAdapter {
    private final Context mContext;

    public MenuAdapter(Context c) {
        mContext = c;
    }

    public int getCount() {
        return SwitchAppManager.getInstance().getCount(1);
    }

    public Object getItem(int position) {
        return SwitchAppManager.getInstance().getItem(position, 1);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.desktop_grid_item, parent, false);
        }
        WidgetItem item = SwitchAppManager.getInstance().getItem(position, 1);
        // An empty icon path skips loading. When there is no path or the load returns null, the
        // default image is set, which also replaces any icon left in a reused row.
        Drawable d = item.icon.length() == 0 ? null : FileUtil.getNoCacheDrawable(item.icon, mContext);
        ImageView logo = (ImageView) view.findViewById(R.id.desktop_grid_item_logo);
        if (d != null) {
            logo.setImageDrawable(d);
        } else {
            logo.setImageResource(R.drawable.default_desktopview);
        }
        ((TextView) view.findViewById(R.id.desktop_grid_item_text)).setText(item.name);
        return view;
    }
}
