/*
 * Runs one push sync pass while holding a partial wake lock, then schedules the next pass through
 * a repeating alarm. onCreate acquires the lock and checks that storage is available and
 * EventMng.isstartpoll is set. If both hold, it cancels outstanding Services.ajaxMng requests and
 * starts Services.eventMng.startSync; otherwise it stops itself at once. onDestroy cancels
 * requests and releases the lock. Only when a sync was started does it set a repeating broadcast
 * alarm, whose interval comes from the configured push frequency.
 */
package com.welmerex.xpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.welmerex.gaea.client.os.Global;
import com.welmerex.xloc.location.Log;
import com.welmerex.xpush.manager.ConfigMng;
import com.welmerex.xpush.manager.EventMng;
import com.welmerex.xpush.manager.Services;

public class BGForPushService extends Service {

	/**
	 * Set in onCreate and later read by toStartAlarm to initialise Global if it has not been
	 * initialised yet.
	 */
	public static Context context = null;
	/**
	 * True only after startSync was called, so a service that stopped itself in onCreate schedules
	 * no alarm on destroy.
	 */
	private boolean isstartpush = false;
	private static final String TAG = "xpush";
	

	/**
	 * Acquired in onCreate and released in onDestroy; it is set to null after release, so a second
	 * release does nothing.
	 */
	PowerManager.WakeLock wakeLock = null;
	@Override
	public void onCreate() {

		// Failures here are only logged, and the service goes on without a lock.
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						BGForPushService.class.getName());
			}
			if (wakeLock != null) {
				wakeLock.acquire();

			}

		} catch (Exception e) {
			Log.debugMessagePush("xpush--LocalService_onCreate_Exception "
					+ e.getMessage());
		}
		
		super.onCreate();
		Log.debugMessagePush("xpush============> BGForPushService.onCreate");
		context = this;

		
		// If either condition fails, stopSelf leads to onDestroy with isstartpush still false.
		if (Services.envMng.isSdcardAvaible()&&EventMng.isstartpoll) {

			Services.ajaxMng.cancelAll();
			isstartpush = true;
			Log.debugMessagePush("xpush============> BGForPushService.startSync");
			Services.eventMng.startSync();
		} else {
			stopSelf();

		}

	}

	/**
	 * Fills the shared Services registry with this context, a new ConfigMng and the event
	 * handlers.
	 */
	void init() {
		Log.debugMessagePush("xpush============> BGForPushService.onCreate");
		Services.context = context;
		Services.configMng = new ConfigMng(context);		
		Services.initEventHandle();		

	}

	@Override
	public void onStart(Intent intent, int startId) {
		    super.onStart(intent, startId);		

	}

	public class LocalBinder extends Binder {
		public BGForPushService getService() {
			return BGForPushService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null gives binding clients no binder, so the service is driven only through
		// startService and stopService.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public void onDestroy() {
		Log.debugMessagePush("xpush============> BGForPushService.onDestroy");

		super.onDestroy();
		Services.ajaxMng.cancelAll();		
           relesseWakeLock();
		if (isstartpush) {

			toStartAlarm(this);
		}
	}
	
	private void relesseWakeLock() {
		if (wakeLock != null) {

			wakeLock.release();
			wakeLock = null;

		}
	}

	    private void toStartAlarm(Context alramcontext) {
		Intent intent = new Intent();
		intent.setAction(alramcontext.getPackageName()
				+ ".com.welmerex.xpush.repeating");

		// Request code 0 and the package-prefixed action match toStopAlarm, so both build an equal
		// PendingIntent and refer to the same alarm.
		PendingIntent sender = PendingIntent.getBroadcast(alramcontext, 0,
				intent, 0);
		long firstime = SystemClock.elapsedRealtime();

		if (!Global.getGlobal().isInited) {
			Global.getGlobal().init(context,0,true);
		}
		

		// pushFrequency_ is in seconds: 300 gives 300000 ms, while 0 gives 0 and takes the
		// fallback below.
		long delaytime = Global.getGlobal().getOaSetInfo().pushFrequency_ * 1000L;

		// fall back to two minutes when no usable push frequency is configured
		if (delaytime < 1000) {

			delaytime = 2 * 60 * 1000;
		}
		AlarmManager am = (AlarmManager) alramcontext
				.getSystemService(ALARM_SERVICE);
		// The first broadcast fires one interval from now on the elapsed-realtime clock, and the
		// alarm wakes the device.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime
				+ delaytime, delaytime, sender);

		Log.debugMessagePush("xpush============> toStartAlarm-------delaytime------"
				+ delaytime);
	}

	private void toStopAlarm(Context alramcontext) {
		Intent intent = new Intent();
		intent.setAction(alramcontext.getPackageName()
				+ ".com.welmerex.xpush.repeating");
		PendingIntent sender = PendingIntent.getBroadcast(alramcontext, 0,
				intent, 0);
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager alrm = (AlarmManager) alramcontext
				.getSystemService(ALARM_SERVICE);

		alrm.cancel(sender);

		Log.debugMessagePush("xpush============> toStopAlarm");
	}

}
