/*
 * Drives push setup for script pages: registering with the push server, fetching the channel list,
 * and subscribing or unsubscribing channels. Most entry points first load the static Services
 * version, PNS URL and subscribed flag from the package-named SharedPreferences when the version
 * is null. They then branch on the version's first digit: 4 or more hands the work to
 * ExMobiMessageManager, and anything lower sends XML or HTTP requests to the configured server.
 * Replies land in Callback objects that update ChannelMng records, EventMng.isstartpoll and
 * pushtype, and start or stop the background services, mostly on a new Thread. Script callbacks
 * and progress flags are fields set per call and read when the reply lands.
 */
package com.welmerex.xpush.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.manager.ExMobiMessageManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.UIbase;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.xloc.location.Log;
import com.welmerex.xpush.BGForPushService;
import com.welmerex.xpush.BackgroundService;
import com.welmerex.xpush.framework.util.IOUtil;
import com.welmerex.xpush.framework.util.XmlUtil;
import com.welmerex.xpush.framework.util.ZipUtil;
import com.welmerex.xpush.manager.Callback;
import com.welmerex.xpush.manager.ChannelMng;
import com.welmerex.xpush.manager.Common;
import com.welmerex.xpush.manager.EventMng;
import com.welmerex.xpush.manager.Module;
import com.welmerex.xpush.manager.RepRegpushServerEvt;
import com.welmerex.xpush.manager.RspRegPushEvt;
import com.welmerex.xpush.manager.Services;
import com.welmerex.xpush.valueobj.ChannelInfo;
import com.welmerex.xpush.valueobj.ConfigInfo;
import com.welmerex.xpush.valueobj.PushTypeInfo;
import com.welmerex.xpush.valueobj.ResultMsg;
import com.welmerex.xpush.valueobj.SubscribeInfo;
import com.welmerex.xpush.valueobj.WebResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Function;

public class WizardSubscribePage {
    /**
     * Set by init and read by the channel-list reply handlers to decide whether to close the
     * progress bar that init opened.
     */
    private boolean isGetChannelShowProgress;
    private Context context;
	/**
	 * Channel list from the last fetch. onGetChannelsRsp returns null on any failure, so this is
	 * null after a failed legacy fetch. Written from worker threads.
	 */
	public List<ChannelInfo> channelinfos=null;
	private boolean isSubscribeShowProgress;
	private boolean isUnSubscribeShowProgress;
	private Activity activity;
	/**
	 * Set true when a subscribe starts and set back to false only when the server replies with
	 * result code 0, so it stays true after a failed attempt.
	 */
	public boolean isSubscribeing;
	/**
	 * Only jstoUnRegister sets this, and no method here clears it.
	 */
	public boolean isUnRegistereing;
	/**
	 * Set true by jstoRegister and cleared as soon as any register reply arrives, whatever its
	 * status.
	 */
	public boolean isRegistering;

	/**
	 * True from the start of init. A legacy channel reply that passes the success test sets it
	 * false; the version-4 path leaves it as it is.
	 */
	public boolean isGetChannelling;
	public boolean isUnSubscribeing;
	/**
	 * 1 after a UDP or POLL result, 0 for SMS, 4 for C2DM. Any other push type leaves the previous
	 * value in place.
	 */
	public int pushtype;
	
	/**
	 * Script functions stored by init, jstoSubscribes and jstoUnSubscribes. The reply handlers
	 * here call each one with no arguments on the current page's script scope. A second call of
	 * the same kind before the reply arrives replaces the function that the first reply will call.
	 */
	public Function onGetChannelCallback;
	public Function onSubscribeCallback;
	public Function onUnSubscribeCallback;

    /**
     * Keeps only the context. It is used for SharedPreferences, system services and service
     * starts, and as the progress-bar fallback when there is no top activity.
     */
    public WizardSubscribePage(Context context) {
        this.context = context;
    }
    /**
     * Decides at start-up which flow to run: re-register when already subscribed, fetch channels
     * for a pre-4 server or an unknown version, or stop polling for a server of version 4 or
     * above.
     */
    @SuppressWarnings({"deprecation"})
	public void isStartPush(){
	    // Mode 0 is Context.MODE_PRIVATE. The preference file is named after the package, which is
	    // the same file every other method here reads.
	    SharedPreferences settings = context.getSharedPreferences(context.getPackageName(),
	            0);
	    Log.debugMessagePush("xpush---- isStartPush()");
	    new ExMobiMessageManager().getPushParams(context);
	    // Preferences are read only while the version is null, so values already held in Services
	    // win over the stored ones.
	    if(Services.pushServerVersion==null){
    	    Services.pushServerVersion = settings.getString("pushServerVersion", "");
    	    Services.pushPNSUrl = settings.getString("pushPNSUrl", "");
    	    Services.pushSubscribed = settings.getBoolean("pushSubscribed", false);
	    }
	    // A subscribed device skips the channel fetch and registers with UDP, with no script
	    // callback and no progress bar.
	    if (Services.pushSubscribed) {		
	        toPushServerRegister("UDP",null,false);
		}else{
			if (Services.pushServerVersion != null
                    && Services.pushServerVersion.length() != 0) {
            	
                // Only the first character is parsed: "3.5" gives 3 and runs init, while "4.0"
                // gives 4 and stops polling. A first character that is not a digit makes parseInt
                // throw NumberFormatException, which is not caught here.
                if (Services.pushServerVersion.length() > 0
                        && Integer.parseInt(Services.pushServerVersion.substring(
                                0, 1)) < 4) {
                	 init(null,false);  
                } else {
                	// 当服务器版本为4.0或以上版本时
                	toStopAlarm(context);
                }
            }else{
            	 // An empty stored version falls back to the legacy channel fetch.
            	 init(null,false); 
            }
		}
	}
    
	/**
	 * Registers this device with the push service at pushPNSUrl, sending the poll type, phone
	 * number and IMEI as event XML, then applies the server's choice of push type.
	 * onRegisterCallback and the progress flag are captured for the reply rather than stored in
	 * fields, so overlapping registrations each keep their own.
	 */
	protected void toPushServerRegister(String polltype,final Function onRegisterCallback,final boolean isRegisterShowProgress) {
        try {
            // The returned config is not used. The call only acts as a gate, so a config read
            // failure ends registration silently, with no callback and the progress bar left as it
            // was.
            Services.configMng.getConfig(context);
        } catch (Exception e) {
            return;
        }
        // When the URL is still unknown, the preferences are read again, which overwrites all
        // three Services values and not only the URL.
        if(Services.pushPNSUrl==null||Services.pushPNSUrl.length()<=0){
        	SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
            Services.pushServerVersion = settings.getString("pushServerVersion", "");
    	    Services.pushPNSUrl = settings.getString("pushPNSUrl", "");
    	    Services.pushSubscribed = settings.getBoolean("pushSubscribed", false);
        }
        
        String url=Services.pushPNSUrl+"/services/register";
        Log.debugMessagePush("xpush----toPushServerRegister Services.pushPNSUrl===="+url);
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        Common.setCommonHeader(headers);
        
        RepRegpushServerEvt reqevt=new RepRegpushServerEvt();
        
        // Null or empty selects UDP, so jstoRegister with no type behaves like the start-up
        // registration in isStartPush.
        if(polltype==null||polltype.length()<=0)
        {
        	polltype="UDP";          
        }
    	reqevt.pushtype=polltype;
    	String msisDnstr = Global.getOaSetInfo().userPhoneNum_;
    	// When the stored phone number is empty and the phone model contains "sdk" in any letter
    	// case, the fixed number below is sent instead. Otherwise an empty or null value is sent
    	// as it is.
    	if ((msisDnstr==null || msisDnstr.length() == 0) && Global.getGlobal().phoneModel_.toLowerCase().contains("sdk")) {
        	msisDnstr = "13000000004";
        }
    	reqevt.msisdn=msisDnstr;
		reqevt.esn=Global.getGlobal().imei_;
 		String reqStr = reqevt.getEventXML();

 		
 		// Posts with a timeout of 30000. Everything inside the callback runs when the reply
 		// arrives, after post has returned.
 		Services.ajaxMng.post(url, headers, reqStr, false, new Callback() {
            public void run(int ownerid, int evt, Object param, Context context) {
                WebResponse rsp = (WebResponse) param;
               
                // Closes the progress bar opened by jstoRegister, using the top activity when
                // there is one and the page context otherwise.
                if(isRegisterShowProgress){
					Utils.updatedProgressBar(5, 0, 0, AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():WizardSubscribePage.this.context);
				}
				// Cleared for every reply, whether it succeeded or not.
				isRegistering=false;
                if (rsp.statusCode == 200) {
                	RspRegPushEvt rspregevt = new RspRegPushEvt();
                	Log.debugMessagePush("xpush----rspregevt.rsp.body="+rsp.body);
                    rspregevt.parserResponse(rsp.body);
                    // Result code 0 means the server accepted the registration. defaulttype then
                    // selects polling, while SMS and C2DM are read from the push-type response
                    // header instead.
                    if("0".equals(rspregevt.resultcode))
                    {
                    	Log.debugMessagePush("xpush----============> 定时连接创建===rspregevt.defaulttype==="+rspregevt.defaulttype);
                    	// UDP and POLL both start polling. isUdppoll records which one it is, and
                    	// both background services are started with the action osboot.
                    	if ("UDP".equals(rspregevt.defaulttype) || "POLL".equals(rspregevt.defaulttype))
                        { 
                        	pushtype=1;
                        	EventMng.isstartpoll =true;
                        	Services.isUdppoll = "UDP".equals(rspregevt.defaulttype);
							Intent i = new Intent("android.intent.action.RUN");
				            // relesseWakeLock is sent only to BackgroundService, not to
				            // BGForPushService.
				            i.putExtra("relesseWakeLock", true);
				            i.setClass(WizardSubscribePage.this.context, BackgroundService.class);
				            i.setAction("osboot");
				            WizardSubscribePage.this.context.startService(i);
				            
		                    Intent ipush = new Intent("android.intent.action.RUN");
		                    ipush.setClass(WizardSubscribePage.this.context, BGForPushService.class);
		                    ipush.setAction("osboot");
		                    WizardSubscribePage.this.context.startService(ipush);
                        }else if ("SMS".equals(rsp.headers.get("push-type"))) {
                        	pushtype=0;
                        }
                        else if ("C2DM".equals(rsp.headers.get("push-type"))) {
                        	pushtype=4;
                        } 
                    }else if("1".equals(rspregevt.resultcode)&&rspregevt.defaulttype!=null&&rspregevt.defaulttype.trim().length()>0){
                    	if(onGetChannelCallback==null)
                    		toPushServerRegister(rspregevt.defaulttype.trim(),null,false);
                    }else{
                    	Log.debugMessagePush("xpush----rspregevt.resultcode="+rspregevt.resultcode+
                        		"\n rspregevt.msg===="+rspregevt.msg);
                    }
                }else{
                	// Any non-200 status stops BackgroundService. BGForPushService is not stopped
                	// here.
                	Intent i = new Intent("android.intent.action.RUN");
                	i.putExtra("relesseWakeLock", true);
                	i.setClass(WizardSubscribePage.this.context, BackgroundService.class);
                    i.setAction("osboot");
                    WizardSubscribePage.this.context.stopService(i);
                   Log.debugMessagePush("xpush----"+rsp.statusCode);
                }
                
                 // Runs on every reply path, including failures, and passes no arguments, so the
                 // script learns nothing about the outcome from the call itself.
                 if(onRegisterCallback!=null){
                	 HtmlPage page=Utils.getPageButAlertPage();
                	 onRegisterCallback.call(page.js_.getContext(), page.js_.glob_, page.js_.glob_, new Object[]{});
                 }
                
            }
        }, 30000);
    }

    /**
     * Fetches the channel list. Version 4 or above asks ExMobiMessageManager on a new thread and
     * reports back through a Handler. Older or unknown versions send getchannels to the configured
     * server, by POST when a script callback is given and by GET otherwise. The callback and
     * progress flag are stored in fields before the config read can fail.
     */
    @SuppressWarnings({ "deprecation"})
    public void  init(final Function onGetChannelCallbackl,final boolean isGetChannelShowProgressl){
        if (Services.pushServerVersion == null)
        {
            SharedPreferences settings = context.getSharedPreferences(
                    context.getPackageName(), 0);
            Services.pushServerVersion = settings.getString("pushServerVersion", "");
            Services.pushPNSUrl = settings.getString("pushPNSUrl", "");
            Services.pushSubscribed = settings.getBoolean("pushSubscribed", false);
        }
            // Set before the config read, so a config failure returns with it still true.
            isGetChannelling = true;
            onGetChannelCallback=onGetChannelCallbackl;
            isGetChannelShowProgress=isGetChannelShowProgressl;
            final ConfigInfo config;
        try {
            config = Services.configMng.getConfig(context);
        } catch (Exception e) {
            return;
        }
        // Opens the progress bar. The matching close comes from the Handler below or from the
        // legacy reply handler.
        if(isGetChannelShowProgress){
        	Utils.updatedProgressBar(16, 0, 0,AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():context);
  		}
           // An empty version is already ruled out, so the middle test is always false and the
           // condition reduces to a first digit of 4 or more. For example, "4.1" takes this
           // branch, while "3.9" and "" take the legacy one.
           if (Services.pushServerVersion != null
                   && Services.pushServerVersion.length() != 0
                   && (Services.pushServerVersion.length() <= 0
                   || Integer.parseInt(Services.pushServerVersion.substring(
                                   0, 1)) >= 4)) {// 当服务器版本为4.0或以上版本时
                	   // A Handler built with no Looper binds to the calling thread's Looper, so
                	   // init must run on a thread that has one. The script callback and the
                	   // progress close then run on that thread rather than on the worker thread.
                	   Handler handlerShowProgress=  new Handler(){
           			 @Override
           			 public void handleMessage(Message msg) {
           				if(onGetChannelCallback!=null)
           			    {
           					 HtmlPage page=Utils.getPageButAlertPage();
           		        	 onGetChannelCallback.call(page.js_.getContext(), page.js_.glob_, page.js_.glob_, new Object[]{});
           			    }
           				
           				if(isGetChannelShowProgressl){
            		       	Utils.updatedProgressBar(5, 0, 0,AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():WizardSubscribePage.this.context);
            		    }	
           			 }  
           		 };
           		
           		// The fetch runs off the calling thread. Its result is stored in channelinfos
           		// before the Handler message is sent, so the callback sees the new list.
           		Thread server = new Thread(){  
           		    @Override  
           		    public void run() {  
           		    	// Requires the top activity to be a BaseActivity whose page carries the
           		    	// app id. The channel request is tied to that app.
           		    	String appid=((BaseActivity)AppActivityManager.getTopActivity()).getPageAdapter().getPage().appid_;
           		    	channelinfos=new ExMobiMessageManager().getChannelList(WizardSubscribePage.this,WizardSubscribePage.this.context,onGetChannelCallbackl,isGetChannelShowProgressl,appid);
           		    	handlerShowProgress.sendEmptyMessage(0);
           		    	}  
           			}; 
           		server.start();
           }else{
        	   // Cancels every pending ajax request, including unrelated ones, before the new
        	   // fetch.
        	   Services.ajaxMng.cancelAll();
               String url = String.format("http://%s:%d/xpush/getchannels",
                       config.serverIp, config.serverPort);

               LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
               Common.setCommonHeader(headers);
         	     // Tests the parameter rather than the field; both hold the same value at this
         	     // point.
         	     if(onGetChannelCallbackl!=null){
        	    	 postChannelmenth(url,headers);
        	     }else{
        	    	 getChannelmenth(url,headers); 
        	     }
           }
        
       
    }
    /**
     * Legacy channel fetch by GET, used when init got no script callback. The reply is handled on
     * a new thread. A successful reply is unpacked by onGetChannelsRsp, and polling is then
     * started or torn down depending on whether any channel is subscribed and on the push-type
     * header.
     */
    private void getChannelmenth(String url,LinkedHashMap<String, String> headers){
    	try {   	        
    	        Services.ajaxMng.get(url, headers, true, new Callback() {
    	        	public void run(int ownerid, int evt, Object param, Context context) {
    	        		final Context lcontext=context;
    	        		Thread server = new Thread()
    					{
    						@Override
    						public void run()
    						{	
    							WebResponse rsp = (WebResponse) param;
    			                if (rsp.statusCode == 200)
    			                {
    			                	 ResultMsg result = Common.parseResultMsg(rsp.body);
    						            // && binds tighter than ||, so this passes on result code
    						            // 0, on a null body, or on a body where "msg" is absent or
    						            // only at index 0. For example, a body "<ok/>" passes even
    						            // when parseResultMsg returns null.
    						            if(result!=null&&result.resultCode==0||rsp.body==null||rsp.body.indexOf("msg")<=0){                     
    			                    isGetChannelling = false;
    			                    // The new list is replaced at once by onGetChannelsRsp's
    			                    // result, which may be null.
    			                    channelinfos = new ArrayList<ChannelInfo>();
    			                    channelinfos=onGetChannelsRsp(rsp.bodyFilepath);
    			                    
    			                    // Subscription state is read from ChannelMng after
    			                    // onGetChannelsRsp has rewritten it, so it reflects the flags
    			                    // in the downloaded list.
    			                    List<SubscribeInfo> hassub=Services.channelMng.getSubscribedChannels();  
    		                        if(hassub==null||hassub.size()<=0)
    		                        {
    		                        	// With nothing subscribed, polling ends. toStopAlarm
    		                        	// cancels the start alarm and stops the services, and the
    		                        	// loop below repeats the service scan with the reply's
    		                        	// context.
    		                        	toStopAlarm(lcontext);
    		                        	Log.debugMessagePush("xpush----============> 不创建定时连接");
    		                        	EventMng.isstartpoll =false;
    		                        	boolean  f;
    		                        	 // One pass: each matching service is stopped before its
    		                        	 // process is killed, and one that stays listed is not
    		                        	 // waited for. Only the first 100 running services are
    		                        	 // inspected.
    		                        	 do{
        		                        	ActivityManager am = (ActivityManager) lcontext.getSystemService(Context.ACTIVITY_SERVICE);
        		        			        List<RunningServiceInfo> sv = am.getRunningServices(100);
        		        			        f=false;
        		        			        for (int i = 0, sz = sv.size();i < sz;i++) {
        	            	   				RunningServiceInfo rs = sv.get(i);
        	            	   				Log.debugMessagePush("xpush----running service name==="+rs.getClass().toString());
        	            	   				Log.debugMessagePush("xpush----running service name==="+rs.service.toString());
        	            	   				// A running service matches when the BackgroundService
        	            	   				// class name appears past index 0 of its component
        	            	   				// string, or when it runs in this package's ":remote"
        	            	   				// process. Each match is stopped by intent and then
        	            	   				// its process is killed.
        	            	   				if(rs.service.toString().indexOf("com.welmerex.xpush.BackgroundService")>0||(lcontext.getApplicationInfo().packageName+":remote").equals(rs.process)){
        	            	   					f=true;
        	            	   					Intent intent = new Intent("android.intent.action.RUN");
        	            	            		intent.setClass(lcontext, BackgroundService.class);
        	            	            		intent.setAction("osboot");
        	            	    				lcontext.stopService(intent);
        	            	    				android.os.Process.killProcess( rs.pid );
        	            	    				}
        	            	   				}
        		            	    } while  (false) ; 
    		                        
    		                    }else{
    									Log.debugMessagePush("xpush----"+"============> onGetChannelsRsp------Push-Type---"+rsp.headers.get("push-type"));
    									// The push-type header decides the mode here, unlike
    									// registration, which reads defaulttype from the body.
    									if ("POLL".equals(rsp.headers.get("push-type")))
    			                        {
    										pushtype=1;
    										Log.debugMessagePush("xpush----============> 定时连接创建");
    										// isstartpoll keeps the two services from being
    										// started again when polling is already on.
    										if(!EventMng.isstartpoll){
    											//单独启动连接
    		                                    EventMng.isstartpoll =true;
    				                            Intent i = new Intent("android.intent.action.RUN");
    					                        i.putExtra("relesseWakeLock", true);
    					                        i.setClass(WizardSubscribePage.this.context, BackgroundService.class);
    					                        i.setAction("osboot");
    					                        WizardSubscribePage.this.context.startService(i);
    					                        
    						                    Intent ipush = new Intent("android.intent.action.RUN");
    						                    ipush.setClass(WizardSubscribePage.this.context, BGForPushService.class);
    						                    ipush.setAction("osboot");
    						                    WizardSubscribePage.this.context.startService(ipush);	
    										}
    			                        }
    									else
    			                        {
    										// Any other header, including a missing one, still
    										// stops polling below but leaves pushtype unchanged.
    										if ("SMS".equals(rsp.headers.get("push-type")))
    										{
    											pushtype=0;
    										}
    										else if ("C2DM".equals(rsp.headers.get("push-type")))
    										{
    											pushtype=4;
    										}
    			                        	EventMng.isstartpoll =false;
    			                        	// This PendingIntent carries only the action
    			                        	// "repeating" with request code 0. AlarmManager.cancel
    			                        	// matches by Intent.filterEquals, so only alarms
    			                        	// scheduled with an equal intent are removed.
    			                        	Intent ient = new Intent();
    			                        	ient.setAction("repeating");
    			            				PendingIntent sender = PendingIntent.getBroadcast(lcontext, 0, ient, 0);
    			            				AlarmManager alrm = (AlarmManager) (lcontext.getSystemService(Context.ALARM_SERVICE));
    			            				alrm.cancel(sender);
    			            				boolean  f;
    			            				// Same scan-and-kill pass as in the no-subscription
    			            				// branch, so a switch away from POLL also ends any
    			            				// running polling service process.
    			            				do {
    		    			                        ActivityManager am = (ActivityManager) lcontext.getSystemService(Context.ACTIVITY_SERVICE);
    		    			        			        List<RunningServiceInfo> sv = am.getRunningServices(100);
    		    			        			        f=false;
    		    			        			        for (int i = 0, sz = sv.size();i < sz;i++) {
	        		                   	   				RunningServiceInfo rs = sv.get(i);
	        		                   	   				Log.debugMessagePush("xpush----running service name==="+rs.getClass().toString());
	        		                   	   				Log.debugMessagePush("xpush----running service name==="+rs.service.toString());
	        		                   	   				if(rs.service.toString().indexOf("com.welmerex.xpush.BackgroundService")>0||(lcontext.getApplicationInfo().packageName+":remote").equals(rs.process)){
	        		                   	   					f=true;
		                	            	   		        Intent intent = new Intent("android.intent.action.RUN");
		                		            	    		intent.setClass(lcontext, BackgroundService.class);
		                		            	    		intent.setAction("osboot");
		                		            	    		lcontext.stopService(intent);
		                		            	    		android.os.Process.killProcess( rs.pid );
	        		                   	   					  
	        		                   	   				}
	        		                   	   				
	    			        			        }
	    			        			       
    		            	    				} while (false); 
    			            				
    			                        } 
    		                        }
    			                    
    			                }else
    			                {
    			                    // A 200 reply that fails the success test is only logged.
    			                    // channelinfos and the polling state are left as they were.
    			                    Log.debugMessagePush("xpush----result.resultCode="+(result!=null?result.resultCode:null)+"===="+rsp.body);
    			                }
    			                }  
    			                else{
    			                	// A non-200 reply starts BackgroundService, the reverse of the
    			                	// registration failure path, which stops it.
    			                	Intent i = new Intent("android.intent.action.RUN");
    		        	        	i.putExtra("relesseWakeLock", true);
    		        	        	i.setClass(WizardSubscribePage.this.context, BackgroundService.class);
    		        	            i.setAction("osboot");
    		        	            WizardSubscribePage.this.context.startService(i);
    			            	  }
    			                // Closes the progress bar from this worker thread for every
    			                // outcome.
    			                if(isGetChannelShowProgress){
    			                	Utils.updatedProgressBar(5, 0, 0,AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():lcontext);
    			  		}
    						}
    		           	};
    		                server.start();
    			            }         
    			        }, 30000);
    	    	} catch (IOException e) {
    	    		e.printStackTrace();
    	    	}
    }
    
    /**
     * Cancels the alarm that starts the background service, clears isstartpoll, and stops or kills
     * any matching service process. isStartPush calls it for version 4 and above, and
     * getChannelmenth calls it when nothing is subscribed.
     */
    private void toStopAlarm(Context alramcontext) {
  	  Intent intent = new Intent();
  	  // The action is the package name followed by a fixed suffix, so it differs per app. cancel
  	  // removes only alarms scheduled with an intent equal to this one.
  	  intent.setAction(alramcontext.getPackageName() + ".com.welmerex.xpush.startBackgroundService");

  	  PendingIntent sender = PendingIntent.getBroadcast(alramcontext,0, intent, 0);
  	  SystemClock.elapsedRealtime();
  	  AlarmManager am = (AlarmManager)alramcontext.getSystemService(Context.ALARM_SERVICE);
  	  am.cancel(sender);
  	  Log.debugMessagePush("xpush============> toStopAlarm");
  	   EventMng.isstartpoll =false;
  	  boolean  f;
      do{
      	// The scan uses the page's context field rather than alramcontext.
      	ActivityManager am1 = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
      	List<RunningServiceInfo> sv = am1.getRunningServices(100);
      	f=false;
	        for (int i = 0, sz = sv.size();i < sz;i++) {
				RunningServiceInfo rs = sv.get(i);
				Log.debugMessagePush("xpush----running service name==="+rs.getClass().toString());
				Log.debugMessagePush("xpush----running service name==="+rs.service.toString());
				if(rs.service.toString().indexOf("com.welmerex.xpush.BackgroundService")>0||(context.getApplicationInfo().packageName+":remote").equals(rs.process)){
				f=true;
				Intent intents = new Intent("android.intent.action.RUN");
			        intents.setClass(context, BackgroundService.class);
			        intents.setAction("osboot");
			        context.stopService(intents);
					android.os.Process.killProcess( rs.pid );
				}
      		}
	    } while  (false) ; 
  }
    
    /**
     * Legacy channel fetch by POST with no body, used when init got a script callback. Like
     * getChannelmenth, it unpacks the reply on a new thread. On POLL it calls eventMng.startSync
     * instead of starting the services, it stops services without cancelling alarms when nothing
     * is subscribed, and it ends by running the script callback through a Handler.
     */
    private void postChannelmenth(String url,LinkedHashMap<String, String> headers){
    	try {       	        
    	        Services.ajaxMng.post(url, headers, null, true,new Callback() {
    	        	public void run(int ownerid, int evt, Object param, Context context) {
    	        		 // Created on the thread that runs the ajax callback, which must have a
    	        		 // Looper. The script callback then runs on that thread, while the parsing
    	        		 // runs on the worker thread.
    	        		 final Handler handler=new Handler(){
			              	 @Override
			              		 public void handleMessage(Message msg) {
		              		      	if(onGetChannelCallback!=null)
		            			    {
		              		      	// Exceptions thrown by the script are caught and printed, so a
		              		      	// failing callback does not propagate out of handleMessage.
		              		      	try{
		              		      		HtmlPage page=Utils.getPageButAlertPage();
		            		        	 onGetChannelCallback.call(page.js_.getContext(), page.js_.glob_, page.js_.glob_, new Object[]{});
		              		      	} catch(Exception e){
		              		      	e.printStackTrace();
		              		      	}
		            			    }
		              				}  
		              		 };
    	        		final Context lcontext=context;
    	        		Thread server = new Thread()
    					{
    						@Override
    						public void run()
    						{
    					        WebResponse rsp = (WebResponse) param;
    			                if (rsp.statusCode == 200)
    			                {
    		                     
    			                ResultMsg result = Common.parseResultMsg(rsp.body);
    			                // Same success test as the GET path: result code 0, a null body,
    			                // or no "msg" past index 0.
    			                if(result!=null&&result.resultCode==0||rsp.body==null||rsp.body.indexOf("msg")<=0){
    			                    isGetChannelling = false;
    			                    channelinfos = new ArrayList<ChannelInfo>();
    			                    channelinfos=onGetChannelsRsp(rsp.bodyFilepath);
    			                    List<SubscribeInfo> hassub=Services.channelMng.getSubscribedChannels();
    		                        // With nothing subscribed, polling is marked off and matching
    		                        // services are stopped, but no alarm is cancelled here, unlike
    		                        // the GET path.
    		                        if(hassub==null||hassub.size()<=0)
    		                        {  
    		                        		Log.debugMessagePush("xpush----============> 不创建定时连接");
    		                        		EventMng.isstartpoll =false;
    		                        		boolean  f;
    		                        		 do{
    		                                	ActivityManager am = (ActivityManager) lcontext.getSystemService(Context.ACTIVITY_SERVICE);
    		                			        List<RunningServiceInfo> sv = am.getRunningServices(100);
    		                			        f=false;
    		                			        for (int i = 0, sz = sv.size();i < sz;i++) {
    			                   	   				RunningServiceInfo rs = sv.get(i);
    			                   	   				Log.debugMessagePush("xpush----running service name==="+rs.getClass().toString());
    			                   	   				Log.debugMessagePush("xpush----running service name==="+rs.service.toString());
    			                   	   				if(rs.service.toString().indexOf("com.welmerex.xpush.BackgroundService")>0||(lcontext.getApplicationInfo().packageName+":remote").equals(rs.process)){
    			                   	   					f=true;
    			                   	   				
    				            	   		 Intent intent = new Intent("android.intent.action.RUN");
    				            	    		intent.setClass(lcontext, BackgroundService.class);
    				            	    		intent.setAction("osboot");
    				            	    		lcontext.stopService(intent);
    				    					android.os.Process.killProcess( rs.pid );
    				                	
    				            	   			}
    		                			       }
    		                	        } while  (false) ; 
    		                    }else{
    									Log.debugMessagePush("xpush----============> onGetChannelsRsp------Push-Type---"+rsp.headers.get("push-type"));
    									if ("POLL".equals(rsp.headers.get("push-type")))
    			                        {
    										pushtype=1;
    										Log.debugMessagePush("xpush----============> 定时连接创建");
    										if(!EventMng.isstartpoll){
    											 EventMng.isstartpoll =true;
    											 // When polling is not yet running, startSync on the
    											 // shared event manager starts it rather than
    											 // starting the services directly.
    											 Services.eventMng.startSync();
    										}
    			                        }
    									else if ("SMS".equals(rsp.headers.get("push-type")))
    			                        {
    			                        	pushtype=0;
    			                        } 
    									else if ("C2DM".equals(rsp.headers.get("push-type")))
    			                        {
    			                        	pushtype=4;
    			                        } 
    		                        }      
    			                }else
    			                {
    			                    Log.debugMessagePush("xpush----result.resultCode="+result.resultCode);
    			                }
    			            	}
    			                // Closes the progress bar for every status, including non-200.
    			                if(isGetChannelShowProgress){
    			                	Utils.updatedProgressBar(5, 0, 0,AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():lcontext);
    			                }
    			            	// With no top activity, the script callback is skipped altogether.
    			            	if(AppActivityManager.getTopActivity()!=null)
    			                	handler.sendEmptyMessage(0);
    						}
    		           	};
    		                server.start();
    			            }         
    			        }, 30000);
    	    	} catch (Exception e) {
    	    		e.printStackTrace();
    	    	}
    }
    
  //从服务器下载频道列表
    private List<ChannelInfo> onGetChannelsRsp(String zipFilepath)
    {
        // Turns the downloaded zip into the channel list. The zip is unpacked into channels_tmp,
        // list.xml is parsed, ChannelMng is updated and its subscribed flags rebuilt, and the
        // folder is then swapped into channels. Every failure logs and returns null, and an empty
        // list returns null as well.
        List<ChannelInfo> channels = null;

        // 未取到文件名（通讯失败）
        if (zipFilepath == null || zipFilepath.length() == 0)
        {
        	 Log.debugMessagePush("xpush----从服务器下载频道列表失败，可能是您的地址设置不正确。");
            return null;
        }

        // 取到了文件名。但文件在磁盘上不存在
        File file = new File(zipFilepath);
        if (!file.exists())
        {
        	 Log.debugMessagePush("xpush----从服务器下载频道列表失败，可能是您的地址设置不正确。");
            return null;
        }

        // 准备建立的临时目录
        final String channelFolder = Global.getFileRootPath() + "xpush/" + "channels_tmp";

        // 建立临时目录。并清空其中可能存在的文件
        File f = new File(channelFolder);
        // channels_tmp is emptied when it already exists, so leftovers from an earlier failed run
        // cannot mix into this unpack.
        if (f.exists() == false)
        {
            f.mkdirs();
        }
        else
        {
            IOUtil.cleanFolder(f);
        }

        try
        {
            // 解压下载包
            ZipUtil.unZipFile(file, channelFolder);
        }
        catch (IOException ex)
        {
            Log.debugMessagePush("xpush----从服务器下载频道列表失败，内容格式不正确，请联系客服人员解决问题。");
            return null;
        }

        // 读出 list.xml 文件
        String listXml = null;
        try
        {
            // The list is read from a fixed path inside the unpacked folder, so the zip must carry
            // list.xml at its root.
            listXml = IOUtil.readTextFile(Global.getFileRootPath() + "xpush/" + "channels_tmp/list.xml");
        }
        catch (Exception e)
        {
            Log.debugMessagePush("xpush----从服务器下载频道列表失败，内容格式不正确，请联系客服人员解决问题。");
            return null;
        }

        if (listXml == null || listXml.length() == 0)
        {
            Log.debugMessagePush("xpush----从服务器下载频道列表失败，缺少正确的频道信息文件。");
            return null;
        }

        try
        {
            channels = ChannelMng.parseChannelInfos(listXml.getBytes("UTF-8"));
        }
        catch (Exception ex)
        {
            android.util.Log.e("channel", "parse channel xml fail", ex);
            Log.debugMessagePush("xpush----从服务器下载频道列表失败，频道信息文件格式不正确。");
            return null;
        }

        // 频道列表为空。提示。不进行任何操作
        if (channels == null || channels.size() == 0)
        {
            Log.debugMessagePush("xpush----服务器上没有任何频道信息，您暂时还不能订阅。");
            return null;
        }

        try
        {
            // Channel info is saved before the folder swap, so a later swap failure returns null
            // while the new info and flags stay saved.
            Services.channelMng.updateChannelInfo(channels);
        }
        catch (Exception ex)
        {
            android.util.Log.e("channel", "Save channel info fail", ex);
            return null;
        }

        // All flags are cleared, then only channels whose subscribe attribute is exactly "true"
        // are marked again, with null parameters. For example, "TRUE" or a missing attribute
        // leaves the channel unsubscribed.
        Services.channelMng.unsubscribeAll();
        // 设置原先订阅过的频道的订阅标志
        for (int i = 0; channels != null && i < channels.size(); i++)
        {
            final ChannelInfo channel = channels.get(i);
            if (channel.subscribe != null && channel.subscribe.equals("true"))
            {
            	Log.debugMessagePush("xpush----============> onGetChannelsRsp   subscribe ==="+channel.id);
                Services.channelMng.setSubscribed(channel.id,null);
            }
        }

        // 取到了所有需要的信息。将下载的内容剪切到内部固定目录
        File folder = new File(Global.getFileRootPath() + "xpush/" + "channels");
        // The old channels folder must be deleted before the rename. If deletion fails, the list
        // is discarded and channels_tmp stays in place.
        if (IOUtil.deleteFolder(folder) == false)
        {
            channels = null;
        }
        else
        {
            File folderTmp = new File(Global.getFileRootPath() + "xpush/" + "channels_tmp");
            // renameTo reports failure by returning false rather than throwing, and a false result
            // also discards the list.
            if (folderTmp.renameTo(new File(Global.getFileRootPath() + "xpush/" + "channels")) == false)
            {
                channels = null;
            }
        }
        return channels;
    }
    
	/**
	 * Subscribes to or unsubscribes from the given channels. Version 4 or above goes through
	 * ExMobiMessageManager, passing the list to subscribe or null to unsubscribe, with no script
	 * callback or progress. Older or unknown versions send the legacy subscribe or unsubscribe
	 * request, built from copies of each channel's parameters.
	 */
	public void channelsSubscribe(List<ChannelInfo> channelList,boolean istoSubscribe,String appid){
    	  List<SubscribeInfo> subscribeInfos=new ArrayList<SubscribeInfo>();
          SubscribeInfo subscribeInfo = null;
          for(ChannelInfo channel:channelList){
        	  subscribeInfo=new SubscribeInfo();
        	  subscribeInfo.channelId=channel.id;
        	  subscribeInfo.name=channel.name;
        	  subscribeInfo.logofile=channel.logofile;
        	  subscribeInfo.channelParams = channel.params;
        	  subscribeInfo.subParams = new ArrayList<>();
              // Each channel must have a non-null params list. Every map is copied entry by entry
              // into a new LinkedHashMap, with keys and values turned into strings and insertion
              // order kept.
              for (int i = 0; i < channel.params.size(); i++)
              {
                  LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();

                  Iterator<Map.Entry<String, String>> iter = channel.params.get(i).entrySet().iterator();
                  while (iter.hasNext())
                  {
                      Map.Entry<?, ?> entry = iter.next();
                      param.put(entry.getKey().toString(), entry.getValue().toString());
                  }
                  subscribeInfo.subParams.add(param);
              }
        	  subscribeInfos.add(subscribeInfo);
          }
          if(Services.pushServerVersion==null){
        	  SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
		        Services.pushServerVersion = settings.getString("pushServerVersion", "");
		        Services.pushPNSUrl = settings.getString("pushPNSUrl", "");
		        Services.pushSubscribed = settings.getBoolean("pushSubscribed", false);
           }
          	 	// The test here is a first digit above 3, which selects the same versions as
          	 	// init's test of 4 or more; "" and "3.x" take the legacy branch.
          	 	if (Services.pushServerVersion != null
                         && Services.pushServerVersion.length() > 0
                         && Integer.parseInt(Services.pushServerVersion.substring(0, 1)) > 3) {
          	 	      if(istoSubscribe){
          	 	    	   new ExMobiMessageManager().Subscribe(channelList,context,null,false,appid,this);
          	 	      }else{
          	 	    	 // The unsubscribe call on the version-4 path passes no channel list to
          	 	    	 // ExMobiMessageManager.
          	 	    	 new ExMobiMessageManager().Subscribe(null,context,null,false,appid,this);
          	 	      }	
          			    
          		}else{
          			 if(istoSubscribe){
          				 subscribesReqServer(subscribeInfos);
          			 }else{
          				doUnSubscribes(subscribeInfos);
          			 }
          		}
          
      	
    }
  //服务器订阅
	public void subscribesReqServer(final List<SubscribeInfo> subscribeInfos)
    {
        // Legacy subscribe. It posts an XML list of channel ids and one set of parameters to
        // /xpush/subscribe. On result code 0 it records the subscriptions locally on a new thread
        // and restarts polling.
        final ConfigInfo config;
        try
        {
            config = Services.configMng.getConfig(context);
        }
        catch (Exception e)
        {
            Log.debugMessagePush("xpush----读取配置信息失败，请检查您的存储卡是否可用。");
            return;
        }

        // All pending ajax requests are cancelled first, including a channel fetch still in
        // flight.
        Services.ajaxMng.cancelAll();

        String url = String.format("http://%s:%d/xpush/subscribe",
                config.serverIp, config.serverPort);

        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        Common.setCommonHeader(headers,activity);

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<subscribe><channels>");

        // Only one parameter set is sent for the whole request: the longest subParams list met
        // wins, and a later list needs strictly more maps to replace it. For example, channels
        // with 1, 3 and 3 maps send the first 3-map list.
        SubscribeInfo subscribeInfoparm = new SubscribeInfo();
        for (SubscribeInfo subscribeInfo:subscribeInfos)
        {
            sb.append("<channel>" + subscribeInfo.channelId + "</channel>");
            if (subscribeInfoparm.subParams == null || (subscribeInfo.subParams != null && subscribeInfo.subParams.size() > subscribeInfoparm.subParams.size()))
            {
                subscribeInfoparm.subParams = subscribeInfo.subParams;
            }
        }
        sb.append("</channels><params>");
        if (subscribeInfoparm.subParams != null && subscribeInfoparm.subParams.size() > 0)
        {
            for (int i = 0; i < subscribeInfoparm.subParams.size(); i++)
            {
                // Each map becomes one <param .../> element. A "key" entry is written as
                // key="...", a "name" entry as value="...", and any other entry k to v as key="k"
                // value="v". For example, {key=a, name=b} gives <param key="a" value="b" />.
                sb.append("<param ");

                Iterator<Map.Entry<String, String>> iter = subscribeInfoparm.subParams.get(i).entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry<String, String> entry = iter.next();
                                if (entry.getKey().equals("key") || entry.getKey().equals("name"))
                                {
                                    String key = entry.getKey();
                                    if ("name".equals(key))
                                    {
                                        key = "value";
                                    }
                                    String s = key + "=\"" + XmlUtil.toXmlText(entry.getValue())
                                            + "\" ";
                                    sb.append(s);
                                }
                                else
                                {
                                    String s = String.format("key=\"%s\" ", XmlUtil.toXmlText(entry.getKey()));
                                    s += " " + String.format("value=\"%s\" ", XmlUtil.toXmlText(entry.getValue()));
                                    sb.append(s);
                                }
                }
                sb.append("/>");
            }
        }
        sb.append("</params></subscribe>");
        String reqXml = sb.toString();

        // Set before posting, and only a code-0 reply clears it.
        isSubscribeing = true;
        if(isSubscribeShowProgress){
        	Utils.updatedProgressBar(16, 0, 0,AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():context);
  		}
        // The reply callback receives its own Context, which the worker thread below uses for the
        // service scan and restart.
        Services.ajaxMng.post(url, headers, reqXml, false, new Callback()
        {
            public void run(int ownerid, int evt, Object param, final Context lcontext)
            {
            	 
                WebResponse rsp = (WebResponse) param;

               new Toast(lcontext);
                if (rsp.statusCode == 200)
                {
                    ResultMsg result = Common.parseResultMsg(rsp.body);
                    if (result != null && result.resultCode == 0)
                    {
                    	isSubscribeing = false;
                    	 // The built-in alert is shown only when no script callback is stored;
                    	 // otherwise reporting is left to the script.
                    	 if(onSubscribeCallback==null)
                    	Utils.showAlert(UIbase.AlertType.ALERT_INFO, "提示", "订阅频道成功!", "", AppActivityManager.getTopActivity(), null);
                        
                    	final Context cont=lcontext;
                        // 先关闭以前的poll， 以防万一
                        Thread server = new Thread() {  
            		        @Override  
            		        public void run() {  
            		        	
                            boolean  f;
                            do{
                            	ActivityManager am = (ActivityManager) cont.getSystemService(Context.ACTIVITY_SERVICE);
                		        List<RunningServiceInfo> sv = am.getRunningServices(100);
                		        f=false;
                		        for (int i = 0, sz = sv.size();i < sz;i++) {
           	   				RunningServiceInfo rs = sv.get(i);
           	   				Log.debugMessagePush("xpush----running service name==="+rs.getClass().toString());
           	   				Log.debugMessagePush("xpush----running service name==="+rs.service.toString());
           	   				if(rs.service.toString().indexOf("com.welmerex.xpush.BackgroundService")>0||(cont.getApplicationInfo().packageName+":remote").equals(rs.process)){
           	   					f=true;
           	   					Intent intent = new Intent("android.intent.action.RUN");
           	            		intent.setClass(cont, BackgroundService.class);
           	            		intent.setAction("osboot");
           	    				cont.stopService(intent);
           	    				android.os.Process.killProcess( rs.pid );
           	    				
           	    				}
           	   				}
                	        } while  (false) ; 
                            
                            
                            // The app id stays empty when there is no top activity, and the
                            // channels are then linked to that empty id.
                            String appid=new String();
        			        if(AppActivityManager.getTopActivity()!=null)
        			        {   
        			        	  // The event manager's module at index 0 is cast to
        			        	  // WinManagerModule, and its active window supplies the app id.
        			        	  WinManagerModule wmg = (WinManagerModule) EventManager
        						            .getInstance().getModule((short) 0);
        						    appid=wmg.getActiveWindow().appId_;
        			        }
        			        
			                	for(SubscribeInfo subscribeInfo:subscribeInfos){
			                	Log.debugMessagePush("xpush----============> subscribesReqServer--------"+subscribeInfo.channelId);
			                	// Each channel keeps its own subParams locally, even though only
			                	// the longest set was sent to the server.
			                	Services.channelMng.setSubscribed(subscribeInfo.channelId, subscribeInfo.subParams);
			                	Services.channelMng.addAppToChannel(appid, subscribeInfo.channelId);
			                	
                            }
		                    
							// An EVENT_TIMER event is sent asynchronously to the event module
							// before BackgroundService is started. doUnSubscribes removes pending
							// EVENT_TIMER messages after a successful unsubscribe.
							Services.eventMng.asend(Services.MODULE_EVENT,
							        Module.EVENT_TIMER, null);
		                    
            		         Intent i = new Intent("android.intent.action.RUN");
            		          i.setClass(cont, BackgroundService.class);
            		          i.setAction("osboot");
            		          cont.startService(i);
            		         Log.debugMessagePush("xpush----============> 订阅频道成功建了poll连接--------");
            		        	 }
            			};
            			server.start();
                    }
                    else
                    {
                    	if(result==null||result.msg.length()==0)
                    		Utils.showAlert(UIbase.AlertType.ALERT_INFO, "提示", "订阅频道失败!", "", AppActivityManager.getTopActivity(), null);
                    	else
                    		Utils.showAlert(UIbase.AlertType.ALERT_INFO, "提示", result.msg, "", AppActivityManager.getTopActivity(), null);
                    }
                }
				else if (rsp.statusCode == 1002) {
					// This status takes a log-only branch, with no alert.
					Log.debugMessagePush("xpush----被用户取消。");
				}
                else
                {
                    Log.debugMessagePush("xpush----连接服务器失败，服务器可能繁忙，请稍后再试。");
                }
                // The script callback fires for every outcome, but only while a top activity
                // exists. It may run before the worker thread above has finished recording the
                // subscriptions.
                if(AppActivityManager.getTopActivity()!=null)
                	if(WizardSubscribePage.this.onSubscribeCallback!=null)
                 {
                			HtmlPage page=Utils.getPageButAlertPage();
        	        	 onSubscribeCallback.call(page.js_.getContext(), page.js_.glob_, page.js_.glob_, new Object[]{});
                 }
                if(isSubscribeShowProgress){
                	Utils.updatedProgressBar(5, 0, 0,AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():lcontext);
  		        }
            }
        }, 30000);
    }

    //退订频道给服务器
	private void doUnSubscribes(final List<SubscribeInfo> subscribeInfos)
    {
        // Legacy unsubscribe. It posts channel ids to /xpush/unsubscribe and, on result code 0,
        // removes the subscriptions and app links on a new thread. It stops polling when
        // ChannelMng's unsubscribe count reaches zero.
        final ConfigInfo config;
        try
        {
            config = Services.configMng.getConfig(context);
        }
        catch (Exception e)
        {
            return;
        }

        Services.ajaxMng.cancelAll();

        String url = String.format("http://%s:%d/xpush/unsubscribe",
                config.serverIp, config.serverPort);

        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        Common.setCommonHeader(headers,activity);

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<unsubscribe><channels>");

        new SubscribeInfo();
        // Only channel ids are sent; subParams play no part in unsubscribing.
        for (SubscribeInfo subscribeInfo:subscribeInfos)
        {
            sb.append("<channel>" + subscribeInfo.channelId + "</channel>");
        }
        sb.append("</channels></unsubscribe>");
        
        String reqXml = sb.toString();
        isUnSubscribeing = true;
        if(isUnSubscribeShowProgress){
        	Utils.updatedProgressBar(16, 0, 0,AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():context);
  		}
        // The timeout here is 1000*50, that is 50000, longer than the 30000 used by the other
        // requests.
        Services.ajaxMng.post(url, headers, reqXml, false, new Callback()
        {
            public void run(int ownerid, int evt, Object param, final Context lcontext)
            {
                WebResponse rsp = (WebResponse) param;
                if (rsp.statusCode == 200)
                {
                    ResultMsg result = Common.parseResultMsg(rsp.body);
                    Log.debugMessagePush("xpush----============>退订频道,服务器返回的消息为--------"+rsp.body);
                    if (result != null && result.resultCode == 0)
                    {
                    	isUnSubscribeing = false;
                    	 // As with subscribe, the built-in alert appears only when no script
                    	 // callback is stored.
                    	 if(onUnSubscribeCallback==null)
                         	 	Utils.showAlert(UIbase.AlertType.ALERT_INFO, "提示", "取消订阅成功!", "", AppActivityManager.getTopActivity(), null);
                    	final Context cont=lcontext;
                    	Thread server = new Thread() {  
            		  	@Override
            		  	public void run() {
                        for (SubscribeInfo subscribeInfo:subscribeInfos)
                        {
                        	// unsubscribe returns a count, and a count of zero or less triggers
                        	// the service stop below.
                        	int count=Services.channelMng.unsubscribe(subscribeInfo.channelId);
                        	Services.channelMng.deleteAppToChannel(subscribeInfo.channelId);
                        	if (count <= 0)
                        	{
                        		//如果退订的频道数为0 则关闭定时poll连接
                        		boolean  f;
                                do{
                                	ActivityManager am = (ActivityManager)cont.getSystemService(Context.ACTIVITY_SERVICE);
                        		     List<RunningServiceInfo> sv = am.getRunningServices(100);
                        		     f=false;
                        			 for (int i = 0, sz = sv.size();i < sz;i++) {
                   	   				RunningServiceInfo rs = sv.get(i);
                   	   				Log.debugMessagePush("xpush----running service name==="+rs.getClass().toString());
                   	   				Log.debugMessagePush("xpush----running service name==="+rs.service.toString());
                   	   				if(rs.service.toString().indexOf("com.welmerex.xpush.BackgroundService")>0||(cont.getApplicationInfo().packageName+":remote").equals(rs.process)){
                   	   					f=true;
                   	   				
              	   		 Intent intent = new Intent("android.intent.action.RUN");
              	    		intent.setClass(cont, BackgroundService.class);
              	    		intent.setAction("osboot");
              	    		cont.stopService(intent);
              					android.os.Process.killProcess( rs.pid );
                           	
              	   			}
                        			       }
                	        } while  (false) ; 

                                // break leaves the loop at the first such channel, so later ids in
                                // the list are not unsubscribed or unlinked locally.
                                break;
                            }
                        }
                        // Pending EVENT_TIMER messages are removed after every successful
                        // unsubscribe, whether or not any subscription remains.
                        Services.eventHandler.removeMessages(Module.EVENT_TIMER);
            		  		}
            		  	};
                        server.start();
            		
                    }
                    else
                    {
                    	if(result==null||result.msg.length()==0)
                    		Utils.showAlert(UIbase.AlertType.ALERT_INFO, "提示", "取消订阅失败，请稍后再试", "", AppActivityManager.getTopActivity(), null);
                    	else
                        Utils.showAlert(UIbase.AlertType.ALERT_INFO, "提示", result.msg, "", AppActivityManager.getTopActivity(), null);
                    }
                }
				else if (rsp.statusCode == 1002) {
					Log.debugMessagePush("xpush----被用户取消。");
				}
                else
                {
                	 Log.debugMessagePush("xpush----连接服务器失败，服务器可能繁忙，请稍后再试。");
                }
                // Same rule as subscribe: the script callback runs for every outcome, but only
                // when a top activity exists.
                if(AppActivityManager.getTopActivity()!=null)
                	if(WizardSubscribePage.this.onUnSubscribeCallback!=null)
                     {
                			HtmlPage page=Utils.getPageButAlertPage();
        	        	 onUnSubscribeCallback.call(page.js_.getContext(), page.js_.glob_, page.js_.glob_, new Object[]{});
                     }
                if(isUnSubscribeShowProgress){
                   Utils.updatedProgressBar(5, 0, 0,AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():lcontext);
		        }
                
            }
        }, 1000*50);
    }

  //退订该应用关联的已订阅频道
	public void aotoUnSubscribes(Context mContext, String appid){
    	// Unsubscribes every subscribed channel that is linked to appid. A subscribed channel is
    	// kept when its id equals the first element of one of the app's pairs. For example,
    	// subscribed c1 and c2 with pairs whose first elements are c2 give a list holding c2. Only
    	// the id is filled in.
    	List<SubscribeInfo> channelslist=Services.channelMng.getSubscribedChannels();
    	
    	// With a null pair list, the loop is skipped and chanlist stays empty.
    	List<String[]> channelapplist= Services.channelMng.isAppToChannel(appid);
    	List<ChannelInfo> chanlist=new ArrayList<ChannelInfo>();
    	if(channelapplist!=null)
        for(SubscribeInfo subinfo:channelslist)
        { 
        	
        	for(String[] channel:channelapplist){
        		// A channel id listed in two pairs is added twice.
        		if(channel[0].equals(subinfo.channelId)){
          		ChannelInfo channelinfo=new ChannelInfo();
        		channelinfo.id=channel[0];
        		
        		chanlist.add(channelinfo);	
        		}
        	}
        }   
    	
                  	// Version 4 or above unsubscribes even with an empty list, because that path
                  	// passes no list on. Older or unknown versions do so only when something
                  	// matched, and that includes a version still null, since preferences are not
                  	// loaded here.
                  	if (Services.pushServerVersion != null
                            && Services.pushServerVersion.length() != 0
                            && (Services.pushServerVersion.length() <= 0
                            || Integer.parseInt(Services.pushServerVersion.substring(0, 1)) >= 4)) {
                    	 channelsSubscribe(chanlist,false,appid);
                    }else if(chanlist.size()>0){
                    	 channelsSubscribe(chanlist,false,appid);
                    }
              
      	
    }

	public void jstoSubscribes(Context mContext,
			List<ChannelInfo> channellist,final Function onSubscribeCallbackl,boolean isSubscribeShowProgressl) {
    	// Script entry point for subscribing. It stores the callback and progress flag, builds
    	// SubscribeInfos that share each channel's params list, and sends them on the version-4 or
    	// legacy path. An empty or null list does nothing beyond setting isSubscribeing and the
    	// two fields.
    	List<SubscribeInfo> subscribeInfos=new  ArrayList<SubscribeInfo>();
    	isSubscribeing = true;
    	onSubscribeCallback=onSubscribeCallbackl;
    	isSubscribeShowProgress=isSubscribeShowProgressl;
    	 for(int i=0;channellist!=null&&channellist.size()>0&&i<channellist.size();i++)
         { 
     		SubscribeInfo subinfo=new SubscribeInfo();
     		subinfo.channelId=channellist.get(i).id;
     		// The params list is shared, not copied, unlike in channelsSubscribe.
     		subinfo.subParams=channellist.get(i).params;
     		 subscribeInfos.add(subinfo);
         }
    		 if(subscribeInfos.size()>0)
             {
    			 if (Services.pushServerVersion == null)
                 {
                     SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
                     Services.pushServerVersion = settings.getString("pushServerVersion", "");
                     Services.pushPNSUrl = settings.getString("pushPNSUrl", "");
                     Services.pushSubscribed = settings.getBoolean("pushSubscribed", false);
                 }
                 if (Services.pushServerVersion != null
                         && Services.pushServerVersion.length() > 0
                         && Integer.parseInt(Services.pushServerVersion.substring(0, 1)) > 3) {
                	 // Requires a BaseActivity on top for the app id. The progress bar is opened
                	 // here for this path, while the legacy path opens it inside
                	 // subscribesReqServer.
                	 String appid=((BaseActivity)AppActivityManager.getTopActivity()).getPageAdapter().getPage().appid_;
                	 if(isSubscribeShowProgress){
                       	Utils.updatedProgressBar(16, 0, 0,AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():context);
                 		}
                	 new ExMobiMessageManager().Subscribe(channellist,context,onSubscribeCallbackl,isSubscribeShowProgressl,appid,this);
    		    }else{
    		    	subscribesReqServer(subscribeInfos);
    		    }
             }  
    	 
		
	}


	public void jstoUnRegister(Context mContext,
			Function onUnRegisterCallback,boolean isUnRegisterShowProgress) {

		// Only raises isUnRegistereing.
		isUnRegistereing=true;	
	}

	public void jstoRegister(Context mContext,String selectType,
			ArrayList<PushTypeInfo> pushTypeInfos,
			Function onRegisterCallback,boolean isRegisterShowProgress) {
		// Marks registration as in progress, opens the progress bar when asked, and registers with
		// the chosen type. toPushServerRegister clears isRegistering and closes the bar when the
		// reply comes. A config read failure there returns before any reply, which leaves both as
		// set here.
		isRegistering=true;
		if(isRegisterShowProgress){
        	Utils.updatedProgressBar(16, 0, 0,AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():context);
  		}
		toPushServerRegister(selectType,onRegisterCallback,isRegisterShowProgress);  
		
	}

	public void jstoUnSubscribes(Context mContext,
			List<String> channellist,final Function onUnSubscribeCallbackl,boolean isUnSubscribeShowProgressl) {
		// Script entry point for unsubscribing by channel id. Version 4 or above passes no list to
		// ExMobiMessageManager, so the given ids are used only on the legacy path, which sends
		// nothing when the list is empty.
		List<SubscribeInfo> subscribeInfos=new ArrayList<SubscribeInfo>();
		onUnSubscribeCallback=onUnSubscribeCallbackl;
		isUnSubscribeShowProgress=isUnSubscribeShowProgressl;
		 for(int i=0;channellist!=null&&channellist.size()>0&&i<channellist.size();i++)
         { 
     		SubscribeInfo subinfo=new SubscribeInfo();
     		subinfo.channelId=channellist.get(i);
     		 subscribeInfos.add(subinfo);
         }
		 if (Services.pushServerVersion == null)
         {
             SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
             Services.pushServerVersion = settings.getString("pushServerVersion", "");
             Services.pushPNSUrl = settings.getString("pushPNSUrl", "");
             Services.pushSubscribed = settings.getBoolean("pushSubscribed", false);
         }
		 if (Services.pushServerVersion != null
                 && Services.pushServerVersion.length() > 0
                 && Integer.parseInt(Services.pushServerVersion.substring(0, 1)) > 3) {
        	
        	 // Requires a BaseActivity on top for the app id.
        	 String appid=((BaseActivity)AppActivityManager.getTopActivity()).getPageAdapter().getPage().appid_;
        	 if(isUnSubscribeShowProgress){
              	Utils.updatedProgressBar(16, 0, 0,AppActivityManager.getTopActivity()!=null?AppActivityManager.getTopActivity():context);
        		}
			
			 new ExMobiMessageManager().Subscribe(null,context,onUnSubscribeCallbackl,isUnSubscribeShowProgressl,appid,this);
		    }else{
		    	if(subscribeInfos.size()>0)
		    		doUnSubscribes(subscribeInfos);

		    }
	}
}
