/*
 * Supplies four grid cells, each an icon above a label, taking the icon and the label from ICONS
 * and TEXTS at the same position. getItem and getItemId both return the position, so click
 * handling works with indices 0 to 3.
 */
package com.welmerex.gaea.client.html.customview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.util.Utils;

/**
 * The items of the menubar's setting popup: setting, exit (position 1), help, about.
 */
public class SettingImageAdapter extends BaseAdapter {

    /**
     * ICONS and TEXTS must keep the same length and order. getCount reads ICONS alone, so a
     * shorter TEXTS would fail in getView.
     */
    private static final int[] ICONS = {R.drawable.menu_setting, R.drawable.menu_return, R.drawable.menu_app,
            R.drawable.menu_logo};
    private static final int[] TEXTS = {R.string.menu_setting, R.string.msg_exit, R.string.menu_help,
            R.string.menu_about};

    private final Context context;

    public SettingImageAdapter(Context context, GridView grid) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return ICONS.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is built on every call, with its children centred vertically.
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        icon.setImageResource(ICONS[position]);
        // The size from Utils.getAnScreenWidthNum(32) is used as both width and height, so the
        // icon is square.
        int size = Utils.getAnScreenWidthNum(32);
        item.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView text = new TextView(context);
        text.setText(TEXTS[position]);
        text.setGravity(Gravity.CENTER);
        item.addView(text);
        return item;
    }
}
