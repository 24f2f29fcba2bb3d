/*
 * Binds a tablet list row for each item in the AppManager list picked by the constructor's type,
 * showing name, version, date and icon. The item's setupStatus chooses the images of an install
 * button and an uninstall button, and both buttons keep their click listeners in every status.
 * Tapping the row asks the hosting AppDesktopPad to show the item's details. The install button
 * calls addWidget, and the uninstall button reaches the current app responder for every status
 * except 1; an observer registered on the manager forwards its changes to the list.
 */
package com.welmerex.gaea.client.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppDesktopPad;
import com.welmerex.gaea.client.base.engine.EngineUtils;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.view.WidgetItem;

public class AppAdapterPad extends BaseAdapter {
    private LayoutInflater inflater;
    private AppManager mWidgetManager;
    private MyDataSetObserver mObserver;
    private int widgetType;

    /**
     * Registers the observer with the shared manager, so data changes there refresh lists that use
     * this adapter.
     */
    public AppAdapterPad(Context c, int type) {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWidgetManager = AppManager.getInstance();
        widgetType = type;

        mObserver = new MyDataSetObserver();
        mWidgetManager.addObserver(mObserver, c);
    }

    public int getCount() {
        return mWidgetManager.size(widgetType);//返回多少个选项
    }

    public Object getItem(int position) {
        return mWidgetManager.get(position, widgetType);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Child views are inflated and looked up only for a new row; a recycled row brings its holder
     * in the tag.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.applist_item_pad, null);
            vh = new ViewHolder();

            vh.appItemView = (RelativeLayout) convertView.findViewById(R.id.applist_item_view_pad);
            vh.appInstall    = (ImageView)convertView.findViewById(R.id.applist_item_install_pad);
            vh.appUninstall    = (ImageView)convertView.findViewById(R.id.applist_item_delete_pad);
            vh.appOffline    = (ImageView)convertView.findViewById(R.id.applist_item_offline_pad);
            vh.appItemIcon = (ImageView)convertView.findViewById(R.id.applist_item_icon_pad);
            vh.appName = (TextView) convertView.findViewById(R.id.applist_item_name_pad);
            vh.appVersion = (TextView) convertView.findViewById(R.id.applist_item_version_pad);
            vh.appDate =(TextView)convertView.findViewById(R.id.applist_item_date_pad);
            

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder)convertView.getTag();
        }       
		

        // Final because the listeners below capture it; they are set again on each bind, so a
        // recycled row acts on its new item.
        final WidgetItem s= mWidgetManager.get(position,widgetType);
    
        	vh.appName.setText(s.name);
        	// An empty serverVersion falls back to srvVersion, so serverVersion "" with srvVersion
        	// "2.0" shows "2.0".
        	if(s.serverVersion.length() == 0) {
        		vh.appVersion.setText(s.srvVersion);
        	} else {
        		vh.appVersion.setText(s.serverVersion);
        	}

        	vh.appDate.setText(s.date);
        	
        	Drawable d = FileUtil.getDrawable(s.icon, convertView.getContext());
        	
        	// Status 1 always shows the default icon, as does any status whose icon FileUtil
        	// cannot load.
        	if (s.setupStatus == 1 || d == null) {
        		vh.appItemIcon.setImageResource(R.drawable.default_desktopview);
        	} else {        		
        		vh.appItemIcon.setImageDrawable(d);        		
        		
        	}
        	
    		//已安装（非离线）控件
    		if(s.setupStatus == 3){
    			// Statuses 3 and 4 get identical images, and each status from 1 to 5 hides the
    			// offline marker; other statuses leave the images and the marker as the recycled
    			// row had them.
    			vh.appInstall.setImageResource(R.drawable.applist_item_d_setup_pad);
    			vh.appUninstall.setImageResource(R.drawable.applist_item_delete_pad_click);
    			vh.appOffline.setVisibility(View.GONE);
    		}else if(s.setupStatus == 4){//离线
    			vh.appInstall.setImageResource(R.drawable.applist_item_d_setup_pad);
    			vh.appUninstall.setImageResource(R.drawable.applist_item_delete_pad_click);
    			vh.appOffline.setVisibility(View.GONE);
            } else if (s.setupStatus == 2) {
            	vh.appInstall.setImageResource(R.drawable.applist_item_update_pad_click);
    			vh.appUninstall.setImageResource(R.drawable.applist_item_delete_pad_click);
    			vh.appOffline.setVisibility(View.GONE);
            } else if (s.setupStatus  == 1) {
            	// Only status 1 pairs the setup image with the dimmed delete image, which matches
            	// the guard on the uninstall click below.
            	vh.appInstall.setImageResource(R.drawable.applist_item_setup_pad_click);
    			vh.appUninstall.setImageResource(R.drawable.applist_item_d_delete_pad);
    			vh.appOffline.setVisibility(View.GONE);
            } else if (s.setupStatus  == 5) {
            	vh.appInstall.setImageResource(R.drawable.applist_item_syn_pad_click);
    			vh.appUninstall.setImageResource(R.drawable.applist_item_delete_pad_click);
    			vh.appOffline.setVisibility(View.GONE);
            }
        	              	
		
        // Details open only when the row's context is an AppDesktopPad; anywhere else, the tap
        // does nothing.
        vh.appItemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Context context = v.getContext();
                    if (context instanceof AppDesktopPad) {
                        ((AppDesktopPad) context).goAppInfo(s);
                    }
                }
            });  
		
		// The call is the same in every status, so only the image tells install, update and sync
		// apart.
		vh.appInstall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                mWidgetManager.addWidget(s.id, s.serverVersion, v.getContext()); 
            }
        });
        
		vh.appUninstall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uninstall taps on status 1 rows are ignored.
				if (s.setupStatus != 1)
					EngineUtils.getCurrentAppResponder(v.getContext()).uninstallApp(s.id, s.serverVersion, true, null, v.getContext());				
            }
        });  
        
        return convertView;
    }

    /**
     * Child views found at inflation, stored as the row's tag.
     */
    static private class ViewHolder {
    	RelativeLayout  appItemView;
    	ImageView       appInstall;
    	ImageView       appUninstall;
    	ImageView       appOffline;
    	ImageView       appItemIcon;
		TextView        appName;		
		TextView        appVersion;
		TextView        appDate;
    }

    /**
     * Passes the manager's change and invalidation callbacks on to this adapter's observers, so
     * the list rebinds.
     */
    private class MyDataSetObserver extends DataSetObserver {
        public void onChanged() {
            notifyDataSetChanged();
        }

        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }
}
