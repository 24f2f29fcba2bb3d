/*
 * Feeds a tablet desktop grid with the items of AppManager list 1, followed by one extra cell.
 * Real cells show name, version, update time and a logo loaded from the item's centerImg, plus a
 * delete button while the item's isAppEditPad flag is set. The last cell shows the add background
 * with blank texts. Edit state is read and written through the manager by position, and manager
 * changes reach the grid through an observer registered in the constructor.
 */
package com.welmerex.gaea.client.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.engine.EngineUtils;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.view.WidgetItem;

public class DeskTopGridAdapterPad extends BaseAdapter {
    private Context mContext;
    private MyDataSetObserver mObserver;
    /**
     * The field initializer runs before the constructor body, so the manager is ready when the
     * observer is registered.
     */
    private AppManager mWidgetsManager = AppManager.getInstance();
    
    public DeskTopGridAdapterPad(Context c) {
    	mContext = c;
        mObserver = new MyDataSetObserver();
        mWidgetsManager.addObserver(mObserver, c);
    }
    
    // one extra cell at the end for the "add application" item
    public int getCount() {
    	return  mWidgetsManager.size(1)+1;
    }
    
    /**
     * Returns null for the extra cell; with 3 items, positions 0 to 2 give items and position 3
     * gives null.
     */
    public Object getItem(int position) {
    	return position == mWidgetsManager.size(1)?null:mWidgetsManager.get(position,1);
    }
    
    public long getItemId(int position) {
    	return position;
    }
    
    /**
     * Both edit-state methods delegate to the manager, passing the grid position unchanged.
     */
    public boolean getInstalledItemStatus(int position){
    	return mWidgetsManager.getInstalledItemStatus(position);
    }

    public void setInstalledItemStatus(int position, boolean isEdit){		
		mWidgetsManager.setInstalledItemStatus(position,isEdit);
	}      
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder vh;
    	
    	if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.desktop_grid_item_pad, null);
			vh = new ViewHolder();
			vh.deskTopGridItemView = (RelativeLayout) convertView
					.findViewById(R.id.desktop_grid_item_layout_pad);
			vh.deskTopGridItemDel = (ImageView) convertView.findViewById(R.id.desktop_grid_item_del_pad);
			vh.deskTopGridItemOffline = (ImageView) convertView.findViewById(R.id.desktop_grid_item_offline_pad);
			vh.deskTopGridItemLogo = (ImageView) convertView.findViewById(R.id.desktop_grid_item_logo_pad);
			vh.deskTopGridItemName = (TextView) convertView.findViewById(R.id.desktop_grid_item_name_pad);
			vh.deskTopGridItemVersion = (TextView) convertView.findViewById(R.id.desktop_grid_item_version_pad);
			vh.deskTopGridItemDate= (TextView) convertView.findViewById(R.id.desktop_grid_item_date_pad);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// The add cell clears the logo's background and image and hides delete, because a recycled
		// view may still carry an app's logo and a visible delete button.
		if(position == mWidgetsManager.size(1)){
			vh.deskTopGridItemView.setBackgroundResource(R.drawable.desktop_application_add_pad);
			vh.deskTopGridItemLogo.setBackgroundDrawable(null);
			vh.deskTopGridItemLogo.setImageDrawable(null);
			vh.deskTopGridItemDel.setVisibility(View.GONE);
			// The texts are set to a single space, so a recycled cell shows none of an app's name,
			// version or date.
			vh.deskTopGridItemName.setText(" ");
			vh.deskTopGridItemVersion.setText(" ");
			vh.deskTopGridItemDate.setText(" ");
		}else{
			vh.deskTopGridItemView.setBackgroundResource(R.drawable.desktop_app_bg_pad);
			vh.deskTopGridItemLogo.setBackgroundResource(R.drawable.desktop_appcenterimg_bg_pad);
			final WidgetItem appItem = mWidgetsManager.get(position,1);	
						
			vh.deskTopGridItemName.setText(appItem.name);	
			vh.deskTopGridItemVersion.setText("版本 "+appItem.srvVersion);
			vh.deskTopGridItemDate.setText("更新时间 "+appItem.date);
			// The delete button shows only while the item's edit flag is set.
			if(appItem.isAppEditPad){
				vh.deskTopGridItemDel.setVisibility(View.VISIBLE);
			}else{
				vh.deskTopGridItemDel.setVisibility(View.GONE);
			}
			// The default logo is shown when no bitmap loads.
			Bitmap b = FileUtil.getBitmap(appItem.centerImg, mContext);
			if(null != b){
				vh.deskTopGridItemLogo.setImageBitmap(b);
			}else{
				vh.deskTopGridItemLogo.setImageResource(R.drawable.default_desktopview);
			}			
									
			// Set again on each real bind; it finds the responder from the clicked view's context
			// but passes the adapter's stored context as the last argument.
			vh.deskTopGridItemDel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {							
					EngineUtils.getCurrentAppResponder(v.getContext()).uninstallApp(appItem.id, appItem.serverVersion, 
							true, null, mContext);				
	            }
	        }); 
		}
		return convertView;
    }
    
/**
 * Forwards the manager's callbacks to the grid's observers, so the grid rebinds and recounts,
 * including the add cell.
 */
private class MyDataSetObserver extends DataSetObserver {
        
        public void onChanged() {
            notifyDataSetChanged();
        }
        
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }
	
	/**
	 * Child views found at inflation and kept as the cell's tag; the offline view is looked up,
	 * but getView never changes it.
	 */
	static private class ViewHolder {
    	RelativeLayout deskTopGridItemView;
    	ImageView deskTopGridItemDel;
    	ImageView deskTopGridItemOffline;
    	ImageView deskTopGridItemLogo;
		TextView deskTopGridItemName;
		TextView deskTopGridItemVersion;
		TextView deskTopGridItemDate;
    }
}
