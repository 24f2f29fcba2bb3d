/*
 * Builds the pad desktop's app cells by hand for AppDesktopPad: one cell for each app that
 * AppManager holds under index 1, plus a trailing add cell. getView reuses a cell's tagged
 * ViewHolder and resets every visual and listener, since a recycled cell can switch between an app
 * and the add cell. Tapping an app cell opens the app, and a long press puts the desktop into edit
 * mode. The delete button, shown only when the caller passes isEdit, uninstalls through the
 * current app responder. The add cell opens the network app-manager panel.
 */
package com.welmerex.gaea.client.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppDesktop;
import com.welmerex.gaea.client.base.AppDesktopPad;
import com.welmerex.gaea.client.base.engine.EngineUtils;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.view.WidgetItem;

public class HappViewPad {

    private AppManager mWidgetsManager = AppManager.getInstance();

    private AppDesktopPad appDesktopPadContext;

    public HappViewPad(AppDesktopPad c) {
        appDesktopPadContext = c;
    }

    /**
     * One more than the app count, because the last index is the add cell.
     */
    public int getCount() {
        return mWidgetsManager.size(1) + 1;
    }

    public Object getItem(int position) {
        // The extra last position is the "add application" slot
        return position == mWidgetsManager.size(1) ? null : mWidgetsManager.get(position, 1);
    }

    public long getItemId(int position) {
        return position;
    }


    /**
     * The caller passes isEdit, which decides whether app cells show their delete button.
     */
    public View getView(final int position, View convertView, boolean isEdit) {
        View view = null;
        ViewHolder vh;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) appDesktopPadContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.app_gallery_item_pad, null);

            vh = new ViewHolder();
            vh.deskTopGalleryItemView = (RelativeLayout) view.findViewById(R.id.desktop_gallery_item_layout_pad);

            vh.deskTopGalleryItemDel = (ImageView) view.findViewById(R.id.desktop_gallery_item_del_pad);
            vh.deskTopGalleryItemOffline = (ImageView) view.findViewById(R.id.desktop_gallery_item_offline_pad);
            vh.deskTopGalleryItemLogo = (ImageView) view.findViewById(R.id.desktop_gallery_item_logo_pad);

            vh.deskTopGalleryItemName = (TextView) view.findViewById(R.id.desktop_gallery_item_name_pad);
            vh.deskTopGalleryItemVersion = (TextView) view.findViewById(R.id.desktop_gallery_item_version_pad);
            vh.deskTopGalleryItemDate = (TextView) view.findViewById(R.id.desktop_gallery_item_date_pad);

            // Delete starts hidden on a new cell. The bind code below sets its visibility again on
            // every call.
            vh.deskTopGalleryItemDel.setVisibility(View.GONE);

            view.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // This is the extra position that getCount adds after the apps.
        if (position == mWidgetsManager.size(1)) {
            vh.deskTopGalleryItemView.setBackgroundResource(R.drawable.desktop_application_add_pad);

            // Clears the logo background and image so a cell recycled from an app shows no
            // leftover logo.
            vh.deskTopGalleryItemLogo.setBackgroundDrawable(null);
            vh.deskTopGalleryItemLogo.setImageDrawable(null);

            vh.deskTopGalleryItemDel.setVisibility(View.GONE);
            vh.deskTopGalleryItemName.setText(" ");
            vh.deskTopGalleryItemVersion.setText(" ");
            vh.deskTopGalleryItemDate.setText(" ");

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    appDesktopPadContext.resetDeskTopHappViewState();
                    appDesktopPadContext.openSlidingDrawerByState(AppDesktopPad.PANELAPPMANAGER, AppDesktopPad.PANELAPPMANAGERLISTNET, "");
                }
            });
            // Removes any long-click listener left from an app cell, so a long press on the add
            // cell does not start edit mode.
            view.setOnLongClickListener(null);
        } else {
            final WidgetItem appItem = mWidgetsManager.get(position, 1);

            vh.deskTopGalleryItemView.setBackgroundResource(R.drawable.desktop_app_bg_pad);
            vh.deskTopGalleryItemLogo.setBackgroundResource(R.drawable.desktop_appcenterimg_bg_pad);

            vh.deskTopGalleryItemName.setText(appItem.name);
            vh.deskTopGalleryItemVersion.setText("版本 " + appItem.srvVersion);
            vh.deskTopGalleryItemDate.setText("更新时间 " + appItem.date);

            if (isEdit) {
                vh.deskTopGalleryItemDel.setVisibility(View.VISIBLE);
            } else {
                vh.deskTopGalleryItemDel.setVisibility(View.GONE);
            }

            // A null bitmap falls back to the default desktop image.
            Bitmap b = FileUtil.getBitmap(appItem.centerImg, appDesktopPadContext);
            if (b != null) {
                vh.deskTopGalleryItemLogo.setImageBitmap(b);
            } else {
                vh.deskTopGalleryItemLogo.setImageResource(R.drawable.default_desktopview);
            }


            vh.deskTopGalleryItemDel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Gets the responder for the clicked view's context and passes the item's id
                    // and serverVersion, with the desktop as the last argument.
                    EngineUtils.getCurrentAppResponder(v.getContext()).uninstallApp(appItem.id,
                            appItem.serverVersion, true, null, appDesktopPadContext);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The static currentWidgetItem is set before startToLoginApp, so the chosen
                    // item is already in place when login starts.
                    AppDesktop.currentWidgetItem = appItem;
                    appDesktopPadContext.startToLoginApp();
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the cell's click listener does
                    // not also fire.
                    appDesktopPadContext.setLandAppViewsEdit();
                    return true;
                }

            });

        }

        return view;
    }

    private static class ViewHolder {
        RelativeLayout deskTopGalleryItemView;
        ImageView deskTopGalleryItemDel;
        ImageView deskTopGalleryItemOffline;
        ImageView deskTopGalleryItemLogo;
        TextView deskTopGalleryItemName;
        TextView deskTopGalleryItemVersion;
        TextView deskTopGalleryItemDate;
    }
}
