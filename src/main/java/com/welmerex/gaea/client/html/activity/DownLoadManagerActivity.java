/*
 * Shows two lists of downloads, one in progress and one finished, and switches between them with
 * two tab images whose drawables swap to mark the active tab. Tapping a finished row stores its
 * index and opens a popup of open, save and delete actions at the last touch point, with a cover
 * view shown behind it. Clicking the cover hides both the cover and the popup. Save starts
 * SelectDirActivity with the item's path; an OK result brings up a confirmation dialog that copies
 * the file to the chosen path. dispatchTouchEvent records the touch coordinates before any list
 * click runs, so the popup is placed where the user tapped.
 */
package com.welmerex.gaea.client.html.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.common.DownLoadedAdapter;
import com.welmerex.gaea.client.common.DownLoadingAdapter;
import com.welmerex.gaea.client.manager.DownLoadInfo;
import com.welmerex.gaea.client.manager.DownLoadInfoManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownLoadManagerActivity extends Activity {

	private ListView downLoadingList;
	private ListView downLoadedList;
	private ImageView operateDownLoading;
	private ImageView operateDownLoaded;
	/**
	 * Index of the finished-list row last tapped, set only when the popup opens and -1 before
	 * that. The popup actions and copyFileToNewFile read it.
	 */
	private int childIndex=-1;
	private LayoutInflater mInflater=null;
	/**
	 * x and y hold the last touch position, overwritten on every dispatched touch; the popup is
	 * placed at them.
	 */
	private int x=-1;
	private int y=-1;
	
	/**
	 * While visible, this cover marks the popup as open. The item click and the back key test its
	 * visibility before acting.
	 */
	private RelativeLayout winCover=null;
	
	private PopupWindow downloadedItemOperate=null;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		 // The screen is locked to portrait unless the global flag allows landscape.
		 if(!Global.getGlobal().supportLandscape)
		    {
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    }
		
		setContentView(R.layout.download_layout); 

		// An extra value of "downing", in any letter case, makes the in-progress list show at
		// start even when it is empty.
		String showDowning = getIntent().getStringExtra("showdowning");
	  
		mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		// Must run after mInflater is assigned, because it inflates the popup layout.
		setDownLoadedItemOperate();
		
		winCover=(RelativeLayout)findViewById(R.id.win_cover);
		winCover.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				// The popup actions close both the cover and the popup through performClick on the
				// cover before they act.
				downloadedItemOperate.dismiss();
			}
		});
		
		
		ImageView deskTopTaskBarGoBack = (ImageView) findViewById(R.id.desktop_taskbar_goback);
		deskTopTaskBarGoBack.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				finish();
			}

		});

		ImageView deskTopTaskBarGoHome = (ImageView) findViewById(R.id.desktop_taskbar_gohome);
		deskTopTaskBarGoHome.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				
			}

		});

		TextView titleText = (TextView) findViewById(R.id.desktop_taskbar_text);
		titleText.setText(getTitle());

		downLoadingList = (ListView) findViewById(R.id.downloading_list);
		downLoadedList = (ListView) findViewById(R.id.downloaded_list);
		
		// set adapter
		downLoadingList.setAdapter(new DownLoadingAdapter(this));
		downLoadedList.setAdapter(new DownLoadedAdapter(this));
		// The download manager singleton is given this activity as its context after both adapters
		// are set.
		DownLoadInfoManager.getInstance().setContext(this);
		
		// operate views
		operateDownLoading = (ImageView) findViewById(R.id.download_operate_downloading);
		operateDownLoaded = (ImageView) findViewById(R.id.download_operate_downloaded);
		operateDownLoading.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				downLoadingList.setVisibility(View.VISIBLE);
				downLoadedList.setVisibility(View.GONE);
				operateDownLoading.setImageResource(R.drawable.dlmmgdownloading_s_transmissionview);
				operateDownLoaded.setImageResource(R.drawable.dlmmgdownloaded_transmissionview);
			}
		});

		operateDownLoaded.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				downloadedClick();
			}
		});
		
		// show the item operations popup at the touch position
		downLoadedList.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int index,
					long id) {
				// Runs only while the cover is hidden, so a tap while the popup is open neither
				// reopens it nor changes childIndex.
				if(winCover!=null && winCover.getVisibility()==View.GONE){
					winCover.setVisibility(View.VISIBLE);
					
					// Uses x and y relative to the top-left of the root layout; dispatchTouchEvent
					// set them before this click was delivered.
					downloadedItemOperate.showAtLocation((View) findViewById(R.id.download_layout), 
							Gravity.TOP | Gravity.LEFT, x, y);
					
					childIndex=index;
				}
				
			
				
			}
			
		});

		// Chooses the starting tab: in-progress if it has rows or the extra asked for it,
		// otherwise finished. For example, 0 rows and no extra shows the finished list.
		if (downLoadingList.getAdapter().getCount() > 0 || (showDowning != null && showDowning.equalsIgnoreCase("downing"))) {
			downLoadingList.setVisibility(View.VISIBLE);
			downLoadedList.setVisibility(View.GONE);
			operateDownLoading.setImageResource(R.drawable.dlmmgdownloading_s_transmissionview);
			operateDownLoaded.setImageResource(R.drawable.dlmmgdownloaded_transmissionview);
		} else {
			downLoadingList.setVisibility(View.GONE);
			downLoadedList.setVisibility(View.VISIBLE);
			operateDownLoading.setImageResource(R.drawable.dlmmgdownloading_transmissionview);
			operateDownLoaded.setImageResource(R.drawable.dlmmgdownloaded_s_transmissionview);
		}
	}

	/**
	 * Shows the finished list and marks its tab; its tab click and nothing else here calls it.
	 */
	public void downloadedClick() {
		downLoadingList.setVisibility(View.GONE);
		downLoadedList.setVisibility(View.VISIBLE);
		operateDownLoading.setImageResource(R.drawable.dlmmgdownloading_transmissionview);
		operateDownLoaded.setImageResource(R.drawable.dlmmgdownloaded_s_transmissionview);
	}
	
	private void setDownLoadedItemOperate(){
		
		
		View view = mInflater.inflate(R.layout.downloaded_item_operates, null);
		// The popup spans the full screen width; its height comes from Utils.getAnScreenHeightNum.
		downloadedItemOperate = new PopupWindow(view,
				Global.screenWidth_, Utils.getAnScreenHeightNum(74));
		
		ImageView operateOpen=(ImageView)view.findViewById(R.id.downloaded_item_operate_open);
		ImageView operateSave=(ImageView)view.findViewById(R.id.downloaded_item_operate_save);
		ImageView operateDelete=(ImageView)view.findViewById(R.id.downloaded_item_operate_delete);
		
		operateOpen.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				// Closing the cover first leaves childIndex unchanged, so the action still targets
				// the tapped row.
				winCover.performClick();
				DownLoadInfoManager.getInstance().menuOpenFile(childIndex);
			}
			
		});
		
		operateSave.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				winCover.performClick();
				//copy
				Intent dlfileIntent=new Intent(DownLoadManagerActivity.this, SelectDirActivity.class);
				String filepath=DownLoadInfoManager.getInstance().getFilePath(childIndex);
				dlfileIntent.putExtra("filepath", filepath);
				// Request code 1001 is the one onActivityResult matches to start the copy prompt.
				startActivityForResult(dlfileIntent, 1001);
				
			}
			
		});
		
		operateDelete.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				winCover.performClick();
				DownLoadInfoManager.getInstance().menuDelTaskAndFile(childIndex);
			}
			
		});
	}
	
	/**
	 * Copies the selected item's file to dstfile and returns false only if creating or copying
	 * throws. A null dstfile copies nothing and returns true. An existing plain file other than
	 * the source is deleted and replaced; an existing directory, or a missing path ending in "/", gets the item's file
	 * name appended. For example "/sdcard/dl/" becomes "/sdcard/dl//a.apk". Any other missing path
	 * has its parent directories created.
	 */
	private boolean copyFileToNewFile(String dstfile){
		
		boolean result=true;
		
		if(dstfile==null)
			return result;
		
		String filepath=DownLoadInfoManager.getInstance().getFilePath(childIndex);
		// The name of the finished item, used when the destination turns out to be a directory.
		String filename=DownLoadInfoManager.getInstance().getItem(1, childIndex).fileName;
		File srcFile=new File(filepath);

		File dstFileObj=new File(dstfile);
		if(dstFileObj.exists()){
			if(!dstFileObj.isDirectory()){
				// When the destination equals the source path, the file is kept, and the copy
				// below is skipped as well, so saving onto itself returns true.
				if(!dstFileObj.getPath().equals(filepath))
					dstFileObj.delete();
			}else{
				// For example, an existing directory "/sdcard/dl" becomes "/sdcard/dl/a.apk".
				dstfile=dstfile+"/"+filename;
				dstFileObj=new File(dstfile);
			}				
		}else{
		
			if(dstfile.endsWith("/")){
				dstFileObj.mkdirs();
				dstfile=dstfile+"/"+filename;
				dstFileObj=new File(dstfile);
			}else{
				// Cuts the path at its last "/", so "/sdcard/dl/a.apk" creates "/sdcard/dl" as
				// needed.
				String nfile = dstfile.substring(0, dstfile.lastIndexOf("/"));
				File tfile=new File(nfile);
				tfile.mkdirs();
			}
			
		}
			
		try {
			if(!dstFileObj.getPath().equals(filepath)){
				// Creates the file if it is absent; the output stream then writes over it from the
				// start.
				dstFileObj.createNewFile();
				FileInputStream fis=new FileInputStream(srcFile);
				FileOutputStream fos=null;
				try{
					fos=new FileOutputStream(dstFileObj);
					copy(fis, fos);
				}finally{
					fis.close();
					if(fos!=null)
						fos.close();
				}
			}
			
		} catch (Exception e) {
			result=false;
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled; on any other result, super is not called either.
		if(resultCode==Activity.RESULT_OK){
			super.onActivityResult(requestCode, resultCode, data);
			if(requestCode==1001){
				
				// The picker's "filename" extra is the full destination path that is passed to
				// copyFileToNewFile.
				final String filename=data.getStringExtra("filename");
				String info= this.getResources().getString(R.string.filesaveinfo);;
				// The message is the filesaveinfo text followed by the path and a question mark.
				info=info+filename+"?";
				new AlertDialog.Builder(this)
				.setTitle(R.string.tips)
				.setMessage(info)
				.setIcon(R.drawable.msgbox_ask)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The copy runs inside the dialog's click handler on the main thread,
							// then a short toast reports success or failure.
							boolean ret=copyFileToNewFile(filename);
							String info= DownLoadManagerActivity.this.getResources().getString(R.string.filecopysucc);;
							if(!ret)
								info= DownLoadManagerActivity.this.getResources().getString(R.string.filecopyfail);;
							Toast.makeText(DownLoadManagerActivity.this, info, Toast.LENGTH_SHORT).show();
						}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// not process
						}
				}).show();
			
			}
		}
		
	}
	
	public static void copy(InputStream in, OutputStream out) throws IOException {
	    // A 4 KB buffer is used, and each write covers only readCount bytes so the last partial
	    // read is not padded. The streams are left open for the caller to close.
	    byte[] buffer = new byte[4 * 1024];
	    int readCount = 0;
	    while ((readCount = in.read(buffer)) != -1) {
	      out.write(buffer, 0, readCount);
	    }
	 }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the popup if it is open, otherwise it finishes the activity. False is
		// returned for every key, back included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back event, finish
			if(winCover!=null && winCover.getVisibility()!= View.GONE)
				winCover.performClick();
			else
				finish();
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The position is recorded before the event is passed on, so clicks handled further down
		// see it.
		x = (int)ev.getX();
		y = (int)ev.getY();
	    return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DownLoadInfoManager.getInstance().removeObservers(this);
		
		// 如果要退出下载页面,当前有一个下载的任务，需要自动移除该任务，并且删除文件 
		if(DownLoadInfoManager.getInstance().downLoading.size() == 1) {			
			DownLoadInfoManager.getInstance().processRemovefileAndTask(DownLoadInfoManager.getInstance().downLoading.get(0).transId_, false);
		}
		
	}

	/**
	 * Callbacks for a task finishing, a new task starting and progress on a given task.
	 */
	public interface TaskObserver {
		public void onFinishTask();
		public void onNewTask();
		public void onUpdateProgress(DownLoadInfo task);
	}
}
