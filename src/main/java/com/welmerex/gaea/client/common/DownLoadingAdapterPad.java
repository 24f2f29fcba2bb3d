/*
 * Binds the rows that DownLoadInfoManager returns for index 0 into pad rows. Each row has a file
 * icon, name, progress bar, progress text, total size and a paused or downloading label. Every row
 * is tagged with its item's transId_, and the last bound row is kept in downloadItemView. This
 * lets the inner TaskObserver find a row by id and update its progress in place before asking for
 * a full rebind. infoStatePad switches a row into edit mode, which shows delete and hides the
 * pause button. Pausing and deleting both call processRemovefileAndTask with the item's transId_.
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

public class DownLoadingAdapterPad extends BaseAdapter
{
	
	/**
	 * Holds the last row returned by getView. onUpdateProgress searches the list that holds it.
	 */
	private View downloadItemView;
	
	private Context mContext;
	
	private DownLoadInfoManager downloadManager;
	
	private MyDataSetObserver mObserver;
	
	public DownLoadingAdapterPad(Context c)
	{
		mContext = c;
		mObserver = new MyDataSetObserver();
		downloadManager = DownLoadInfoManager.getInstance();
		// Each new adapter resets the shared manager's deleteflag to false before its own observer
		// is registered.
		downloadManager.deleteflag = false;
		downloadManager.addObserver(mObserver, c);
	}
	
	@Override
	public int getCount()
	{
		return downloadManager.getCount(0);
	}
	
	@Override
	public Object getItem(int position)
	{
		return downloadManager.getItem(0, position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	public int getItemStatus(int position)
	{
		return downloadManager.getItemStatus(0, position);
	}
	
	public void setItemStatus(int position, int value)
	{
		downloadManager.setItemStatus(0, position, value);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.downloading_item_pad, null);
		}
		final DownLoadInfo info = (DownLoadInfo) getItem(position);
		// onUpdateProgress looks rows up by this tag. A recycled row receives the new item's id
		// here, so it no longer matches its previous item.
		view.setTag(info.transId_);
		ImageView downloadingFileIcon = (ImageView) view.findViewById(R.id.downloading_item_fileicon_pad);
		TextView downloadingFileName = (TextView) view.findViewById(R.id.downloading_item_info_filename_pad);
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.downloading_item_info_progress_horizontal_pad);
		TextView downloadingFileProgressInfo = (TextView) view.findViewById(R.id.downloading_item_info_progress_pad);
		TextView downloadingFileSize = (TextView) view.findViewById(R.id.downloading_item_info_size_pad);
		final TextView downloadingFileState = (TextView) view.findViewById(R.id.downloading_item_info_state);
		final ImageView downloadingOption = (ImageView) view.findViewById(R.id.downloading_item_option);
		final ImageView downLoadingItemEdit = (ImageView) view.findViewById(R.id.downloading_item_edit);
		final ImageView downLoadingItemDelete = (ImageView) view.findViewById(R.id.downloading_item_delete);
		downloadingFileName.setText(info.fileName);
		// Takes the text after the last '.'. With no dot, lastIndexOf gives -1 and the whole file
		// name is used as the extension.
		String appendix = info.fileName.substring(info.fileName.lastIndexOf('.') + 1);
		downloadingFileIcon.setImageDrawable(Utils.getDrawableByMimetype(mContext, appendix));
		downloadingFileProgressInfo.setText(info.getProgressInfoPad());
		// The percentage is computed in double and truncated to int: 256 of 1024 bytes gives 25.
		pb.setSecondaryProgress((int) (info.currentSize * 100.0 / info.totalSize));
		downloadingFileSize.setText(Utils.parseToString(Long.valueOf(info.totalSize), -1, ""));
		// The label follows infoPausePad: true shows the paused text, false the downloading text.
		downloadingFileState.setText(info.infoPausePad ? "暂停中" : "下载中");
		downloadingOption.setImageResource(R.drawable.download_pause_click);
		downLoadingItemEdit.setImageResource(info.infoStatePad == 1 ? R.drawable.download_edit_v : R.drawable.download_edit_h);
		downLoadingItemDelete.setVisibility(info.infoStatePad == 1 ? View.VISIBLE : View.GONE);
		// In edit mode the pause button is hidden, so only edit and delete can be tapped.
		downloadingOption.setVisibility(info.infoStatePad == 1 ? View.GONE : View.VISIBLE);
		downloadingOption.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Only the pause branch calls the manager. In both branches the flag is inverted
				// after the label changes, so the next click takes the other branch.
				if(info.infoPausePad)// true,恢复下载
				{
					downloadingFileState.setText("下载中");
				}
				else if(!info.infoPausePad)
				{
					downloadingFileState.setText("暂停中");
					//DownLoadInfoManager 中进行文件的删除和任务的停止
					DownLoadInfoManager.getInstance().processRemovefileAndTask(info.transId_, true);
				}
				info.infoPausePad = (info.infoPausePad == true)?false:true; //取反 
			}
		});
		
		downLoadingItemEdit.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Sets the same three views that the bind code sets from infoStatePad, so a later
				// rebind shows the same state.
				if(info.infoStatePad == 0)
				{
					downLoadingItemEdit.setImageResource(R.drawable.download_edit_v);
					downLoadingItemDelete.setVisibility(View.VISIBLE);
					downloadingOption.setVisibility(View.GONE);
					info.infoStatePad = 1;
				}
				else if(info.infoStatePad == 1)
				{
					downLoadingItemEdit.setImageResource(R.drawable.download_edit_h);
					downLoadingItemDelete.setVisibility(View.GONE);
					downloadingOption.setVisibility(View.VISIBLE);
					info.infoStatePad = 0;
				}
			}
		});
		
		downLoadingItemDelete.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				//删除与停止由DownLoadInfoManager 处理
				DownLoadInfoManager.getInstance().processRemovefileAndTask(info.transId_, true);
			}
		});
		
		// Stored only after the listeners are attached, so onUpdateProgress can reach the list
		// through this row's parent.
		downloadItemView = view;
		return view;
	}
	
	private class MyDataSetObserver implements DownLoadManagerActivity.TaskObserver
	{
		
		@Override
		public void onNewTask()
		{
			notifyDataSetChanged();
		}
		
		@Override
		public void onUpdateProgress(DownLoadInfo info)
		{
			View v = null;
			// findViewWithTag checks the list that holds the last row bound (or that row alone
			// before it is added), so any shown row can match; otherwise this update is dropped.
			if (downloadItemView != null)
			{
				View list = (View) downloadItemView.getParent();
				v = (list != null ? list : downloadItemView).findViewWithTag(info.transId_);
			}
			if (v != null)
			{
				TextView downloadingFileProgressInfo = (TextView) v.findViewById(R.id.downloading_item_info_progress_pad);
				downloadingFileProgressInfo.setText(info.getProgressInfoPad());
				ProgressBar pb = (ProgressBar) v.findViewById(R.id.downloading_item_info_progress_horizontal_pad);
				// Uses the same percentage formula as getView. notifyDataSetChanged then has the
				// list rebind its rows from the items as well.
				pb.setSecondaryProgress((int) (info.currentSize * 100.0 / info.totalSize));
				notifyDataSetChanged();
			}
		}
		
		@Override
		public void onFinishTask()
		{
			// Finished and new tasks only trigger a rebind. The manager's count for index 0 then
			// sets how many rows are shown.
			notifyDataSetChanged();
		}
		
	}
	
}
