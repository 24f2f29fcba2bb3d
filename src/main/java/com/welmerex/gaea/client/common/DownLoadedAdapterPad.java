/*
 * Binds the rows that DownLoadInfoManager returns for index 1 into pad-layout rows. Each row shows
 * an icon chosen by file extension, the file name and a size label. The inner TaskObserver is
 * registered with the manager at construction, so new and finished tasks trigger
 * notifyDataSetChanged and a rebind. Each item keeps its own edit toggle in infoStatePad, which
 * shows or hides the delete button. Tapping delete or the row body hands the bound position back
 * to the manager singleton.
 */
package com.welmerex.gaea.client.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.html.activity.DownLoadManagerActivity;
import com.welmerex.gaea.client.manager.DownLoadInfo;
import com.welmerex.gaea.client.manager.DownLoadInfoManager;
import com.welmerex.gaea.client.util.Utils;

public class DownLoadedAdapterPad extends BaseAdapter
{
	private Context mContext;
	
	private DownLoadInfoManager downloadManager;
	
	private MyDataSetObserver mObserver;
	
	/**
	 * The observer is registered in the constructor, so the adapter follows manager changes from
	 * the moment it exists.
	 */
	public DownLoadedAdapterPad(Context c)
	{
		mContext = c;
		mObserver = new MyDataSetObserver();
		downloadManager = DownLoadInfoManager.getInstance();
		downloadManager.addObserver(mObserver, c);
	}

	@Override
	public int getCount()
	{
		// The count, item and status calls all pass 1 as the first argument. getView casts
		// getItem's result to DownLoadInfo, so whatever the manager returns for 1 must be of that
		// type.
		return downloadManager.getCount(1);
	}

	@Override
	public Object getItem(int position)
	{
		return downloadManager.getItem(1, position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public int getItemStatus(int position)
	{
		return downloadManager.getItemStatus(1, position);
	}

	public void setItemStatus(int position, int value)
	{
		downloadManager.setItemStatus(1, position, value);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Only a missing convertView is inflated. Every field and listener below is set again on
		// each call, so a recycled row never keeps another item's state.
		View view = convertView;
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.downloaded_item_pad, null);

		}
		final DownLoadInfo info = (DownLoadInfo) getItem(position);
		RelativeLayout downloadedView = (RelativeLayout) view.findViewById(R.id.downloaded_item_layout_pad);
		ImageView downloadedFileIcon = (ImageView) view.findViewById(R.id.downloaded_item_fileicon_pad);
		TextView downloadedFileName = (TextView) view.findViewById(R.id.downloaded_item_info_filename_pad);
		TextView downloadedFileSize = (TextView) view.findViewById(R.id.downloaded_item_info_size_pad);
		final ImageView downLoadedItemEdit = (ImageView) view.findViewById(R.id.downloaded_item_edit);
		final ImageView downLoadedItemDelete = (ImageView) view.findViewById(R.id.downloaded_item_delete);
		// Takes the text after the last '.'. With no dot, lastIndexOf returns -1, so a name like
		// "readme" is passed whole as the extension.
		String appendix = info.fileName.substring(info.fileName.lastIndexOf('.') + 1);
		downloadedFileIcon.setImageDrawable(Utils.getDrawableByMimetype(mContext, appendix));
		downloadedFileName.setText(info.fileName);
		downloadedFileSize.setText(getReasonableLabel(info.totalSize));
		// infoStatePad 1 shows the v edit icon with delete visible. Any other value shows the h
		// icon with delete gone.
		downLoadedItemEdit.setImageResource(info.infoStatePad == 1 ? R.drawable.download_edit_v : R.drawable.download_edit_h);
		downLoadedItemDelete.setVisibility(info.infoStatePad == 1 ? View.VISIBLE : View.GONE);
		downLoadedItemEdit.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The click flips infoStatePad between 0 and 1 and changes the views directly
				// instead of rebinding. Any other value is left untouched.
				if (info.infoStatePad == 0)
				{
					downLoadedItemEdit.setImageResource(R.drawable.download_edit_v);
					downLoadedItemDelete.setVisibility(View.VISIBLE);
					info.infoStatePad = 1;
				}
				else if (info.infoStatePad == 1)
				{
					downLoadedItemEdit.setImageResource(R.drawable.download_edit_h);
					downLoadedItemDelete.setVisibility(View.GONE);
					info.infoStatePad = 0;
				}
			}
		});
		
		downLoadedItemDelete.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// position is captured when the row is bound. The listener is replaced on every
				// rebind, so a recycled row reports its current position.
				DownLoadInfoManager.getInstance().menuDelTaskAndFile(position);
			}
		});
		
		downloadedView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DownLoadInfoManager.getInstance().menuOpenFile(position);
			}
		});
		
		return view;
	}
	
	/**
	 * Under 1000 bytes the raw count is shown. Otherwise the value is divided by 1024 once for KB
	 * or twice for MB, with one decimal: 1536 gives "1.5 KB" and 3145728 gives "3.0 MB".
	 */
	public String getReasonableLabel(long bytes)
	{
		if (bytes < 1000L)
		{
			return bytes + " B";
		}
		else if (bytes / 1024.0f < 1024)
		{
			return String.format("%.1f", bytes / 1024.0f) + " KB";
		}
		else
		{
			return String.format("%.1f", (bytes / 1024.0f) / 1024.0f) + " MB";
		}
	}
	
	private class MyDataSetObserver implements DownLoadManagerActivity.TaskObserver
	{
		
		@Override
		public void onNewTask()
		{
			// New and finished tasks rebind every row. onUpdateProgress is empty because these
			// rows show no progress.
			notifyDataSetChanged();
		}
		
		@Override
		public void onUpdateProgress(DownLoadInfo info)
		{
			
		}
		
		@Override
		public void onFinishTask()
		{
			notifyDataSetChanged();
		}
		
	}

}
