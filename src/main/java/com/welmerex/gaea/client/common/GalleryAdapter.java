/*
 * Feeds a gallery of apps from the AppManager singleton, reading entries under index 1, in one of
 * two modes chosen by type. With type Point_Index, each position becomes a small dot image that is
 * highlighted when it equals AppManager.selectIndex. Otherwise a holder-backed card shows the
 * app's image, version, update date, description and an enter button. The inner DataSetObserver is
 * registered with the manager and forwards its change and invalidation events to this adapter.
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
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppDesktop;
import com.welmerex.gaea.client.html.customview.SinkButton;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.view.WidgetItem;

public class GalleryAdapter extends BaseAdapter
{
	private final Context mContext;
	private String baseversion;
	private String baseupdate;

	private final AppManager mWidgetsManager = AppManager.getInstance();
	private final MyDataSetObserver mObserver;
	private View.OnClickListener listener;
	private int type = 0;
	/**
	 * This type value renders page-indicator dots; any other type renders full cards.
	 */
	public static final int Point_Index = 100;

	/**
	 * Only this constructor sets the enter-button listener. With the other two it stays null.
	 */
	public GalleryAdapter(Context c, View.OnClickListener listener)
	{
		mContext = c;
		mObserver = new MyDataSetObserver();
		mWidgetsManager.addObserver(mObserver, c);
		this.listener = listener;
	}

	public GalleryAdapter(AppDesktop c)
	{
		mContext = c;
		mObserver = new MyDataSetObserver();
		mWidgetsManager.addObserver(mObserver, c);
	}
	
	public GalleryAdapter(AppDesktop c, int wtype)
	{
		mContext = c;
		mObserver = new MyDataSetObserver();
		mWidgetsManager.addObserver(mObserver, c);
		type = wtype;
	}

		
	public void setType(int gallerytype)
	{
		type = gallerytype;
	}

	public int getCount()
	{
		return mWidgetsManager.size(1);
	}

	public Object getItem(int position)
	{
		return mWidgetsManager.get(position, 1);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		if (type == Point_Index)
		{
			// Dot mode ignores convertView and builds a new non-focusable ImageView on every call.
			ImageView i = new ImageView(mContext);
			if (position == mWidgetsManager.selectIndex)
				i.setImageResource(R.drawable.point_s_desktop);
			else
				i.setImageResource(R.drawable.point_desktop);
			i.setFocusable(false);
			view = i;
		}
		else
		{
			ViewHolder vh;

			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Picks the layout by Global.screenHeight_: 320 or less gives the low variant,
				// 1000 or more the high variant, and a height of 800 uses the normal layout.
				if(Global.screenHeight_<=320)
				{
					view = inflater.inflate(R.layout.main_gallery_item_low, null);
				}else if(Global.screenHeight_>=1000){
					view = inflater.inflate(R.layout.main_gallery_item_high, null);
				}else{
					view = inflater.inflate(R.layout.main_gallery_item, null);
				}
				
				// Keeping the holder in the tag lets a recycled card skip the findViewById
				// lookups.
				vh = new ViewHolder();
				vh.centerImage = (ImageView) view.findViewById(R.id.appImage);
				vh.appInfoVersion = (TextView) view.findViewById(R.id.appInfoVersion);
				vh.appInfoUpdate = (TextView) view.findViewById(R.id.appInfoUpdate);
				vh.appInfoDescription = (TextView) view.findViewById(R.id.appInfoDescription);
				vh.enterAppImage = (SinkButton) view.findViewById(R.id.enterAppImage);
				view.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) convertView.getTag();
				view = convertView;
			}

			int len = mWidgetsManager.size(1);
			// When the manager holds no apps, the card is returned without being bound.
			if (len <= 0)
				return view;

			WidgetItem s = mWidgetsManager.get(position,1);

			// A null bitmap from FileUtil falls back to the default desktop image.
			Bitmap b = FileUtil.getBitmap(s.centerImg, mContext);
			if (b != null)
				vh.centerImage.setImageBitmap(b);
			else
				vh.centerImage.setImageResource(R.drawable.default_desktopview);

			// Both resource labels are loaded together on the first card bind and reused for every
			// later card.
			if (baseversion == null)
			{
				baseversion = mContext.getResources().getString(R.string.baseversion);
				baseupdate = mContext.getResources().getString(R.string.baseupdate);
			}
			vh.appInfoVersion.setText(baseversion + ":" + s.srvVersion);
			vh.appInfoUpdate.setText(baseupdate + ":" + s.date);
			vh.appInfoDescription.setText(s.description);

			// The position tag lets the single shared listener tell which app's button was
			// pressed.
			vh.enterAppImage.setTag(position);
			vh.enterAppImage.setBackgroundResource(R.drawable.login_desktopview);
			vh.enterAppImage.setOnClickListener(listener);
		}

		return view;
	}

	private class MyDataSetObserver extends DataSetObserver
	{

		public void onChanged()
		{
			notifyDataSetChanged();
		}

		public void onInvalidated()
		{
			notifyDataSetInvalidated();
		}

	}

	private static class ViewHolder
	{
		ImageView centerImage;
		TextView appInfoVersion;
		TextView appInfoUpdate;
		TextView appInfoDescription;
		SinkButton enterAppImage;
	}

}
