/*
 * Runs the long-lived push service in its own process. onCreate takes a partial wake lock and
 * fills Services through init. It then checks the local Database and storage. If either is
 * unusable, it schedules a two-minute repeating broadcast and stops. Otherwise a worker thread
 * runs WizardSubscribePage.isStartPush. onStart reads intent extras to release or re-acquire the
 * wake lock and to stop BGForPushService once no recent push progress remains. onDestroy restarts
 * the service when no instance is running in the ":remote" process, polling is on and channels are
 * subscribed.
 */
package com.welmerex.xpush;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.welmerex.gaea.client.util.NetworkUtil;
import com.welmerex.xloc.location.Log;
import com.welmerex.xloc.model.LocTaskInfo;
import com.welmerex.xpush.framework.store.Database;
import com.welmerex.xpush.manager.ConfigMng;
import com.welmerex.xpush.manager.EventMng;
import com.welmerex.xpush.manager.Services;
import com.welmerex.xpush.ui.WizardSubscribePage;
import com.welmerex.xpush.valueobj.PushProgressInfo;
import com.welmerex.xpush.valueobj.SubscribeInfo;

import java.util.List;

public class BackgroundService extends Service {

	/**
	 * Static handle to the running instance, used by the worker thread and in onStart and
	 * onDestroy.
	 */
	public static Context context = null;
	private boolean isstartpush = false;
	private static final String TAG = "xpush";
	 

	/**
	 * Only one lock is held through this field, because acquireWakeLock releases any earlier lock
	 * first.
	 */
	private PowerManager.WakeLock wakeLock = null;
	@Override
	public void onCreate() {
		LocTaskInfo.getGlobal(this);
		// The lock is taken before init and the checks, so setup runs with the CPU kept awake.
		acquireWakeLock();
		context = this;
		init();
		super.onCreate();

		Database db = new Database();
		// When the database is unusable, the two-minute alarm broadcast is scheduled before
		// stopping.
		if(!db.avaible())
		{
		    toStartAlarm(getApplicationContext());	
		    stopSelf();
		}else if (Services.envMng.isSdcardAvaible()) {
			 
			// isStartPush runs off the thread that calls onCreate; a missing network is only
			// logged and does not stop the call.
			new Thread() {
				public void run() {
					WizardSubscribePage obainChannels = new WizardSubscribePage(
							BackgroundService.context);

					if (!NetworkUtil
							.isNetworkAvailable(BackgroundService.context
									.getApplicationContext())) {
						Log.debugMessagePush("xpush============> NetworkAvailable==false");

					}
				
                      obainChannels.isStartPush();								

				}

			}.start();
		} else {
			 toStartAlarm(getApplicationContext());	
			Toast toast = Toast.makeText(context, "不能访问存储卡，服务将退出!",Toast.LENGTH_LONG);
			toast.show();
			stopSelf();
			 

		}

	}

	void init() {
		Log.debugMessagePush("xpush============> BackgroundService.onCreate");
		Services.context = context;
		Services.configMng = new ConfigMng(context);
	

		Services.initEventHandle();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		/**
		 * intent新增bundle 参数 acquireWakeLock="acquireWakeLock" 在调用service之前获取lock锁
		 */
		if(intent!=null)
		{ 
			
		  // A true "relesseWakeLock" extra asks the service to release its lock, but only once no
		  // push is still in progress.
		  boolean relesseWakeLock=	intent.getBooleanExtra("relesseWakeLock", false);
		  		  
		  if(relesseWakeLock)
		  {
   		      int count=0;
			  // Entries older than five minutes (300000 ms) are removed, and i-- keeps the index
			  // on the item that shifted into the gap. For [old, fresh], old is removed, fresh is
			  // counted, and count ends at 1. A null list gives 0.
			  for(int i=0;Services.progressinfolist!=null&&i<Services.progressinfolist.size();i++)
			  {			  
				  PushProgressInfo info=Services.progressinfolist.get(i);
				  if((System.currentTimeMillis()-Services.progressinfolist.get(i).starttime)>5* 60 * 1000)
				  {
					  Services.progressinfolist.remove(i);
					  i--;
						 
				  }else
				  {
					  count++;					 					 
				  }
			  }
			  
			  // With no recent progress left, the lock is released and the separate
			  // BGForPushService is stopped.
			  if(count==0)
			  {
			 
		     relesseWakeLock();
		     //停止应用提醒服务
		     Intent ipush=new Intent(Intent.ACTION_RUN);
		     ipush.setClass(context, BGForPushService.class);
		     context.stopService(ipush);    
			  }else
			  {
				  Log.debugMessagePush("xpush============> BackgroundService.NotRelesseWakeLock");
			  }
		  }
		  
			// The extra must be a CharSequence equal to "acquireWakeLock"; otherwise s stays empty
			// and nothing is acquired.
			CharSequence cs = intent.getCharSequenceExtra("acquireWakeLock");
			String s = "";
			if (cs != null) {
				s = cs.toString();
			}

			if (s != null && "acquireWakeLock".equals(s)) {
				acquireWakeLock();
				Log.debugMessagePush("xpush============> BackgroundService.acquireWakeLock");
			}
			  
		}
		super.onStart(intent, startId);
	}

	public class LocalBinder extends Binder {
		public BackgroundService getService() {
			return BackgroundService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.debugMessagePush("xpush============> BackgroundService.onBind");
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.debugMessagePush("xpush============> BackgroundService.onUnbind");

		return false;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.debugMessagePush("xpush============> BackgroundService.onRebind");
	}

	@Override
	public void onDestroy() {
		Log.debugMessagePush("xpush============> BackgroundService.onDestroy");

		super.onDestroy();
		relesseWakeLock();
		Services.ajaxMng.cancelAll();
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		
		// restart this service unless another instance is still running in the remote process
		List<ActivityManager.RunningServiceInfo> sv = mActivityManager.getRunningServices(100);
		// getRunningServices(100) returns at most 100 entries, so a matching service beyond that
		// limit is not seen.
		int sz = sv.size();
		boolean service = false;
		for(int i=0;i<sz;i++){
			ActivityManager.RunningServiceInfo rs = sv.get(i);
			// A match needs the component string to contain the class name past its first
			// character, and the process to be this package plus ":remote".
			if(rs.service.toString().indexOf("com.welmerex.xpush.BackgroundService") > 0 && (context.getApplicationInfo().packageName+":remote").equals(rs.process))
			{
				service = true;

			}
			}
		  if(!service)
		    {	  
		    	List<SubscribeInfo> hassub = Services.channelMng.getSubscribedChannels();
				// A restart also requires at least one subscribed channel and EventMng.isstartpoll
				// set.
				if(hassub!=null&&hassub.size()>0&&EventMng.isstartpoll)
				{
		    	  
		     Intent i = new Intent(Intent.ACTION_RUN);
		     i.setClass(context, BackgroundService.class);
		     // setAction replaces the ACTION_RUN given to the constructor, so the restart intent
		     // carries "osboot".
		     i.setAction("osboot");
		     context.startService(i);
		    }
		 }
         
	}
	
	private void relesseWakeLock() {
		if (wakeLock != null) {

			wakeLock.release();
			Log.debugMessagePush("xpush============> BackgroundService.relesseWakeLock");
			wakeLock = null;

		}
	}
	
	private void acquireWakeLock() {

		relesseWakeLock();
		
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						BackgroundService.class.getName());
			}
			if (wakeLock != null) {
				wakeLock.acquire();

			}

		} catch (Exception e) {
			Log.debugMessagePush("xpush"+"LocalService_onCreate_Exception "
					+ e.getMessage());
		}

	}
	/**
	 * Fixed interval: the first broadcast comes 120000 ms after now, then again every 120000 ms.
	 */
	private void toStartAlarm(Context alramcontext) {
		Intent intent = new Intent();
		intent.setAction(alramcontext.getPackageName()
				+ ".com.welmerex.xpush.startBackgroundService");

		
		PendingIntent sender = PendingIntent.getBroadcast(alramcontext, 0,
				intent, 0);
		long firstime = SystemClock.elapsedRealtime();

		long delaytime=2 * 60 * 1000;
		AlarmManager am = (AlarmManager) alramcontext
				.getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime
				+delaytime,delaytime, sender);
		Log.debugMessagePush("xpush============> toStartAlarm-------delaytime------"
				+ delaytime);

	}

	private void toStopAlarm(Context alramcontext) {
		Intent intent = new Intent();
		intent.setAction(alramcontext.getPackageName()
				+ ".com.welmerex.xpush.startBackgroundService");
		// Same action and request code 0 as toStartAlarm, so cancel removes that repeating alarm.
		PendingIntent sender = PendingIntent.getBroadcast(alramcontext, 0,
				intent, 0);
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager alrm = (AlarmManager) alramcontext
				.getSystemService(ALARM_SERVICE);

		alrm.cancel(sender);

		Log.debugMessagePush("xpush============> toStopAlarm");
	}

}
