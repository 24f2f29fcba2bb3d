/*
 * Shows stored push messages as a tappable list. It loads them from Services.docMng 400 ms after
 * creation and again when a broadcast carries a maxid extra of 0 or more. doShowDocList adds rows
 * only for ids above the highest one shown so far. Setting maxid back to -1 makes the next call
 * clear and rebuild the list. Tapping a row either shows its text in an alert or, 60 ms later,
 * posts an event that opens its page or runs an open script, and then may delete the message and
 * refresh. A delete button clears the list and broadcasts a delete-all request.
 */
package com.welmerex.gaea.client.html.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.ExecuteScriptEvent;
import com.welmerex.gaea.client.core.event.OpenPageEvent;
import com.welmerex.gaea.client.os.Font;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.UIbase.AlertType;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.xpush.framework.util.IOUtil;
import com.welmerex.xpush.manager.Services;

import java.io.File;
import java.io.IOException;

public class PushMessageListActivity extends Activity {
	private LinearLayout mBodylayout = null;
	/**
	 * Highest message id already added as a row; -1 means none, and doShowDocList then clears the
	 * layout before adding rows.
	 */
	private int maxid=-1;
	private LinearLayout listLayout;
	private TextView nopushinfo;
	private ImageView deletemessage;
	private String setCookie="";
	private ProgressDialog wait;
    private BroadcastReceiver notificationReceiver;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Unless landscape is supported globally, the list is locked to portrait.
		if(!Global.getGlobal().supportLandscape){
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		this.setContentView(R.layout.pushwindowlayout);
		// The spinner cannot be cancelled and is dismissed only inside doShowDocList, so it stays
		// up until the first load ends.
		wait = new ProgressDialog(this);
		wait.incrementProgressBy(1);
		wait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		wait.setCancelable(false);
		wait.setMessage(this.getResources().getString(R.string.pushwait));
		wait.show();
		
		nopushinfo = (TextView)findViewById(R.id.nopushinfo);
	     nopushinfo.setVisibility(View.GONE);
    	 nopushinfo.setPadding(0, 20, 0, 0);
		
		TextView titleText = (TextView) findViewById(R.id.desktop_taskbar_text);
		titleText.setText(R.string.pushtitle);
		ImageView deskTopTaskBarGoBack = (ImageView) findViewById(R.id.desktop_taskbar_goback);
		deskTopTaskBarGoBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ImageView deskTopTaskBarGoHome = (ImageView) findViewById(R.id.desktop_taskbar_gohome);
		deskTopTaskBarGoHome.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

			}
		});
		mBodylayout=(LinearLayout) findViewById(R.id.pushbodylayout);
    	listLayout = new LinearLayout(this);
    	
    	mBodylayout.setBackgroundColor(Color.BLACK);
    	listLayout.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
    	
    	deletemessage=(ImageView)findViewById(R.id.deletemessages);
    	deletemessage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the rows and resets maxid so the next load rebuilds from scratch; stored
				// messages are removed only by whatever receives the broadcast.
				mBodylayout.removeAllViews();
				nopushinfo.setTextColor(Color.parseColor("#5f5f5f"));
		        nopushinfo.setText(R.string.nopushmsg);
		        nopushinfo.setVisibility(View.VISIBLE);
		        maxid=-1;
				// The action is the package name joined to the suffix with no separator, the same
				// form the receiver's filter uses below.
				Intent deleteIntent=new Intent(getApplicationInfo().packageName+"com.fh.xpush.openmessage.deleteall");
                sendBroadcast(deleteIntent);
			}
		});
    			
		    // Created on the main thread, so the first load runs there 400 ms after onCreate, once
		    // the layout is set up.
		    Handler loghandler=new Handler(){
		    	public void handleMessage(Message msg) {
		    		doShowDocList(mBodylayout);
		    	}
		    };
		    Message mes=new Message();
		    loghandler.sendMessageDelayed(mes,400);
		    // Registered here and removed again in onDestroy.
		    AppActivityManager.addActivity(this);
            notificationReceiver = new BroadcastReceiver() {

                public void onReceive(Context context, Intent intent) {
                    String action = context.getApplicationInfo().packageName
                            + "com.fh.xpush.tonotification";
                    // Only a maxid extra of 0 or more triggers a reload; an absent extra reads as
                    // -1 and is ignored.
                    if (action.endsWith(intent.getAction())) {
                         Bundle b = intent.getExtras();    
                         int max = b.getInt("maxid",-1);
                         if(max>-1){
                             doShowDocList(mBodylayout);
                         }
                         
                    }
                }
            };

            registerReceiver(
                    notificationReceiver,
                    new IntentFilter(getApplicationInfo().packageName
                            + "com.fh.xpush.tonotification"));
	}
	/**
	 * Returns false on every path; its parameter shadows the listLayout field, and callers pass
	 * mBodylayout. A null id list dismisses the spinner, shows an info alert and finishes the
	 * activity. Otherwise ids are taken in list order, and only those above maxid are added: with
	 * maxid -1 and ids 5, 3, 7, rows 5 and 7 are added, 3 is skipped, and maxid ends at 7.
	 */
	private synchronized boolean doShowDocList(LinearLayout listLayout){
		String xml="";
		int[] list=Services.docMng.seleteMessageId();
		if(list==null){
		    if(wait!=null&&wait.isShowing()){
		        wait.dismiss();
		    }
			Utils.showAlert(AlertType.ALERT_INFO, "提示", "查询失败，请重新打开push消息！", "", this, null);
			this.finish();
			return false;
		}else{
			if(list!=null&&list.length>0){
			    
			    // A negative maxid means a first load or a reset, so old rows are removed before
			    // rebuilding.
			    if(maxid<0){
			        listLayout.removeAllViews();
               
			    }
			    
				for(final int id:list){
					if(maxid<id){
						// maxid rises before the message lookup, so an id whose lookup returns
						// null is not tried again on later calls.
						maxid=id;
				    	final LinearLayout messoutLayout=new LinearLayout(this);
				    	
				    	messoutLayout.setClickable(true);
				    	messoutLayout.setFocusable(true);
				    	messoutLayout.setMinimumWidth(-1);
				    	messoutLayout.setOrientation(LinearLayout.VERTICAL);
				    	
				    	final LinearLayout messLayout=new LinearLayout(this);
				    	
				    	// The pressed-state drawable is loaded here only for its minimum height,
				    	// which becomes the row height.
				    	Drawable d=this.getResources().getDrawable(R.drawable.list_selector_background_pressed);
				    	messLayout.setMinimumWidth(-1);
				    	messLayout.setMinimumHeight(d.getMinimumHeight());
				    	messLayout.setFocusable(false);
				    	messLayout.setClickable(false);
				    	messLayout.setGravity(Gravity.CENTER_VERTICAL);

				    	// Indexes used below: 0 becomes the app id, 1 the page content or alert
				    	// body, 2 a cookie, 3 the caption, 4 the push identifier, 7 an attachment
				    	// flag, and 8, when present, the id passed to delete.
				    	final String result[]=Services.docMng.seleteMessage(id);
				    	if(result!=null){
				    		if(Global.getGlobal().setCookie_==null
				    				||Global.getGlobal().setCookie_.length()<=0){
				    			// The last row's cookie is remembered here. Opening a row copies
				    			// that row's own cookie into Global, and only if the global cookie
				    			// is still empty.
				    			setCookie=result[2];
				    		}
				    		ImageView image=new ImageView(this);
				    		image.setImageResource(R.drawable.pushmsg);
					    	image.setFocusable(false);
					    	image.setClickable(false);
				    		
					    	TextView messView=new TextView(this);
					    	messView.setFocusable(false);
					    	messView.setClickable(false);
					    	messView.setText(result[3]);
					    	// Lets the text follow the row's pressed state.
					    	messView.setDuplicateParentStateEnabled(true);
					    	messView.setTextColor(Color.parseColor("#5f5f5f"));
					    	messView.setTextSize(Font.FONT_NORMAL+4);
					    	messLayout.addView(image);
					    	messLayout.addView(messView);
					    	messLayout.setBackgroundResource(R.drawable.common_bk);
					    	
					    	
					    	messoutLayout.addView(messLayout);
					    	ImageView img=new ImageView(this);
					    	img.setImageResource(R.drawable.split);
					    	messoutLayout.addView(img);
					    	listLayout.addView(messoutLayout);
					    	// Swaps the inner row background on press, cancel and release, and
					    	// returns false so the click listener still fires.
					    	messoutLayout.setOnTouchListener(new OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									if	(event.getAction() == MotionEvent.ACTION_DOWN){
										messLayout.setBackgroundResource(R.drawable.list_selector_background_pressed);
									}else if (event.getAction() == MotionEvent.ACTION_CANCEL)
										messLayout.setBackgroundResource(R.drawable.common_bk);
									else if	(event.getAction() == MotionEvent.ACTION_UP){
										messLayout.setBackgroundResource(R.drawable.common_bk);
									}
									return false;
								}
							});
					    	messoutLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(final View v) {
									
									String hasattch=result[7];
									// Only the exact string "false" shows the plain alert with
									// title result[3] and body result[1]; null or any other value
									// takes the open path.
									if(hasattch!=null&&"false".equals(hasattch)){
										Utils.showAlert(AlertType.ALERT_INFO, result[3],
												result[1], "",
												PushMessageListActivity.this, null);
				    					}else{
					    					// The open work runs 60 ms later on the main thread
					    					// through a new Handler.
					    					Handler loghandler=new Handler(){
										    	public void handleMessage(Message msg) {
										    		OpenPageEvent event=new OpenPageEvent();
										    		ExecuteScriptEvent scriptEvent = null;
										    		event.appId=result[0];
										    		event.xhtml_=result[1];
										    		event.isNewWindow_=true;
										    		event.target_ = 1;
										    		event.winPush_ = "pushidentifier";
										    		// The row's cookie is copied only when no global
										    		// cookie is set, so an existing one is kept.
										    		if(Global.getGlobal().setCookie_==null
										    				||Global.getGlobal().setCookie_.length()<=0){
										    			Global.getGlobal().setCookie_=result[2];
									    			}
										    		if(result.length>=5&&result[4]!=null){
										    			event.pushidentifier_=result[4];
										    			
										    			// A push: reference ending in .xhtml is read from
										    			// newpushfile/<identifier>/<name> under the file
										    			// root, and its text replaces xhtml_. For example,
										    			// "push:a.xhtml" with identifier 9 reads
										    			// newpushfile/9/a.xhtml. If the read fails or the
										    			// path falls outside that folder, xhtml_ keeps the
										    			// reference and an error is logged.
										    			if(event.xhtml_.indexOf("push:")>=0&&event.xhtml_.endsWith(".xhtml")){
                                                            try {
                                                                String listPath = Global.getFileRootPath()+"newpushfile/"+ event.pushidentifier_ + "/" +
                                                                        event.xhtml_.substring(event.xhtml_
                                                                                .lastIndexOf(":") + 1);
                                                                if (isUnderPushFolder(listPath)) {
                                                                    event.xhtml_=IOUtil.readTextFile(listPath);
                                                                } else {
                                                                    Log.e("xpush","open:push: read fail");
                                                                }
                                                            } catch (Exception e) {
                                                                Log.e("xpush","open:push: read fail");
                                                            }
										    			}else if(event.xhtml_.indexOf("push:")>=0){
										    			    String filepath = Global.getFileRootPath()+"newpushfile/"+ event.pushidentifier_ + "/" +
	                                                                event.xhtml_.substring(event.xhtml_.lastIndexOf(":") + 1);
	                                                        if (isUnderPushFolder(filepath)) {
	                                                            scriptEvent = new ExecuteScriptEvent();
	                                                            scriptEvent.script_ = "open:"+filepath;
	                                                        } else {
	                                                            Log.e("xpush","open:push: path fail");
	                                                        }
										    			}
										    		}
										    		
										    		// Exactly one event is posted: the page event with 0
										    		// as first argument, or the script event with 2.
										    		if(scriptEvent == null){
										    		    EventManager.getInstance().postEvent(
										    		            0,
										    		            event, PushMessageListActivity.this);
										    		}else{
										    		    EventManager.getInstance().postEvent(
                                                                2,
                                                                scriptEvent, PushMessageListActivity.this);
										    		}
										    		// Version and subscription settings are read from
										    		// preferences named after the package, only while
										    		// the version is not yet in memory.
										    		if(Services.pushServerVersion==null){
										                SharedPreferences settings = PushMessageListActivity.this.getSharedPreferences(PushMessageListActivity.this.getPackageName(), MODE_PRIVATE);
										                Services.pushServerVersion=settings.getString("pushServerVersion", "");
										                Services.pushPNSUrl=settings.getString("pushPNSUrl","");
                                                        Services.pushSubscribed=settings.getBoolean("pushSubscribed",false);
										    		}
										            // The message is deleted after opening only when the
										            // version is empty or starts with a digit below 4;
										            // for example "3.1" deletes it and "4.0" keeps it.
										            if(Services.pushServerVersion==null||Services.pushServerVersion.length()==0||
										            (Services.pushServerVersion.length()>0&&Integer.parseInt(Services.pushServerVersion.substring(0, 1))<4)){
									            		
										            	// Deletes by result[8] when the row has more than
										            	// eight fields, else by result[4]; the reload then
										            	// adds only ids above maxid, since maxid is not
										            	// reset.
										            	Services.docMng.deleteMessagebyDocId(result.length>8?result[8]:result[4]);
										            	v.setVisibility(View.GONE);
											            doShowDocList(mBodylayout);
											            PushMessageListActivity.this.onStop();
											            }
										    		// Runs after every open, whether or not the message
										    		// was deleted.
										    		cancelNotification();
	     	
										    	}
										    };
										    Message mes=new Message();
										    loghandler.sendMessageDelayed(mes,60);
				    					}
									
								}
							});
						    // One item entry is collected per added row; below, this text is only
						    // tested for being non-empty.
						    xml=xml+"<item iconheight=\"46\"  target=\"_self\" capsize=\"14\" sndcapsize=\"12\"  iconwidth=\"46\" ";
						    xml=xml+"icon=\"sys:image/pushmsg.png\" ";
						    xml=xml+"caption=\"";
						    xml=xml+result[3];
						    xml=xml+"\" sndcaption=\"";
						    xml=xml+"\" sndcolor=\"white\" ";
						    xml=xml+"href=\"script:getdoc?id="+id+"\" /><hr/>";
				    	}
					}
				}
			}
		// The empty notice shows only when this call added no row and the id list is empty; a
		// non-empty list that adds nothing keeps the existing rows and hides the notice.
		if(!(xml.trim().length() > 0) && (list == null || list.length == 0)){
				nopushinfo.setTextColor(Color.parseColor("#5f5f5f"));
		        nopushinfo.setText(R.string.nopushmsg);
		        nopushinfo.setVisibility(View.VISIBLE);
		        listLayout.removeAllViews();
			    maxid=-1;
		}else{
		    nopushinfo.setVisibility(View.GONE);
		}
		if(wait!=null&&wait.isShowing()){
		    wait.dismiss();
		}
				return false;
		}
	}
	
	/**
	 * Both paths are made canonical, so ".." segments and links are resolved before the prefix
	 * test. The trailing separator rejects sibling folders such as newpushfile2 and the folder
	 * itself. Any IOException counts as outside.
	 */
	private static boolean isUnderPushFolder(String filepath) {
	    try {
	        String base = new File(Global.getFileRootPath() + "newpushfile").getCanonicalPath();
	        String target = new File(filepath).getCanonicalPath();
	        return target.startsWith(base + File.separator);
	    } catch (IOException e) {
	        return false;
	    }
	}
	
	@Override
	protected void onDestroy() {
	    // Undoes the registrations made in onCreate before the activity is torn down.
	    AppActivityManager.removeActivity(this);
	    unregisterReceiver(notificationReceiver);
		super.onDestroy();
	  }
	
	@Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds from scratch on restart only when a version is known and its first digit is 4
        // or more, the case in which opening a row does not delete it.
        if(Services.pushServerVersion!=null&&Services.pushServerVersion.length()!=0&&
                (Services.pushServerVersion.length()<=0||Integer.parseInt(Services.pushServerVersion.substring(0, 1))>=4)){
            maxid=-1;
            doShowDocList(mBodylayout);
        }
    }
	@Override
	  protected void onStart() {
	       
	    super.onStart();
	      
	  }
	  
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	public void cancelNotification(){
        
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(ns);
       // The notification id cancelled is the integer value of the R.drawable.xpush_logo resource.
       mNotificationManager.cancel(R.drawable.xpush_logo);
    }
}
