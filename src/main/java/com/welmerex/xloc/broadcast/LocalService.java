/*
 * onCreate loads the task, subscribes this service to each GPS or network provider the device has,
 * and starts a tick that repeats every interval, all on the main looper, so fixes and ticks never
 * run concurrently. Every fix sets fixSinceTick and writes a row; a tick that finds the flag unset
 * records the cached cell position instead, then clears it. Rows come from newItem, and each
 * insert is followed by a trim of its table. onDestroy removes the subscription and the pending
 * tick.
 */
package com.welmerex.xloc.broadcast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.welmerex.xloc.dbase.XLocDbManager;
import com.welmerex.xloc.location.Log;
import com.welmerex.xloc.model.LocItemDetail;
import com.welmerex.xloc.model.LocTaskInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The location background service. It records the fixes of the GPS and network providers, at the
 * task's interval, for the task's app and report, together with the serving cell. Each fix also
 * goes into the cell-id cache, so a later interval without a fix is recorded from the cached
 * position of the current cell. The stores stay bounded (newest 10 locations, 800-1000 cells).
 */
public class LocalService extends Service implements LocationListener {

	private LocTaskInfo task;
	private XLocDbManager db;
	private LocationManager locationManager;
	private Handler handler;
	/**
	 * Set by each fix and cleared by each tick; only touched on the main looper.
	 */
	private boolean fixSinceTick;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// With interval 300, a tick that comes 300 s after the last one with no fix in between
			// writes one row from the cell cache instead.
			if (!fixSinceTick) {
				recordCell();
			}
			fixSinceTick = false;
			// 1000L keeps the millisecond delay in long arithmetic; 300 s gives 300000 ms.
			handler.postDelayed(this, task.interval * 1000L);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		task = LocTaskInfo.getGlobal(this);
		db = XLocDbManager.getInstance(this);
		handler = new Handler(Looper.getMainLooper());
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				// Providers the device lacks return null and are skipped; distance 0 leaves the
				// interval as the only throttle.
				if (locationManager.getProvider(provider) != null)
					locationManager.requestLocationUpdates(provider, task.interval * 1000L, 0, this,
							Looper.getMainLooper());
			} catch (SecurityException e) {
				Log.debugMessage("no location permission for " + provider);
			}
		}
		// The first tick comes a full interval after start.
		handler.postDelayed(tick, task.interval * 1000L);
		Log.debugMessage("LocalService started: " + task);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system recreates the service after killing it, and onCreate then registers again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Without both removals the listener and the reposting tick would keep calling into the
		// destroyed service.
		locationManager.removeUpdates(this);
		handler.removeCallbacks(tick);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		fixSinceTick = true;
		// A fix without a timestamp (0) takes the current time.
		long time = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
		LocItemDetail item = newItem(location.getProvider(), time);
		item.longitude = String.valueOf(location.getLongitude());
		item.latitude = String.valueOf(location.getLatitude());
		item.accuracy = String.valueOf(location.getAccuracy());
		db.insertLOCItem2(item, item.type);
		db.deleteLOCItemByCount();
		// Only fixes taken under a known cell feed the cache, keyed by that cell id.
		if (item.cellid.length() > 0) {
			db.insertCellIDItem(item);
			db.deleteCellIDItemByCount();
		}
	}

	/** Records the current cell's cached position, when the cell is known and cached. */
	private void recordCell() {
		LocItemDetail item = newItem("cellid", System.currentTimeMillis());
		// No cell id or no cached row means no row for this tick.
		LocItemDetail cached = item.cellid.length() > 0 ? db.queryCellIdItem(item.cellid) : null;
		if (cached == null) {
			return;
		}
		item.longitude = cached.longitude;
		item.latitude = cached.latitude;
		item.address = cached.address;
		item.accuracy = cached.accuracy;
		db.insertLOCItem2(item, "CellID");
		db.deleteLOCItemByCount();
	}

	/** A row of the task with the serving cell, if there is one, and the time. */
	private LocItemDetail newItem(String type, long time) {
		LocItemDetail item = new LocItemDetail();
		item.applicationid = task.applicationid;
		item.type = type;
		item.reportid = task.reportid;
		item.cellid = "";
		item.radiotype = "";
		item.bssid = "";
		item.address = "";
		item.updatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			CellLocation cell = tm != null ? tm.getCellLocation() : null;
			// getCid is -1 when unknown, so 0 or less leaves cellid empty; operator 46000, lac
			// 4101, cid 12345 give "46000-4101-12345".
			if (cell instanceof GsmCellLocation && ((GsmCellLocation) cell).getCid() > 0) {
				GsmCellLocation gsm = (GsmCellLocation) cell;
				item.cellid = tm.getNetworkOperator() + "-" + gsm.getLac() + "-" + gsm.getCid();
				item.radiotype = "gsm";
			} else if (cell instanceof CdmaCellLocation && ((CdmaCellLocation) cell).getBaseStationId() > 0) {
				CdmaCellLocation cdma = (CdmaCellLocation) cell;
				item.cellid = cdma.getSystemId() + "-" + cdma.getNetworkId() + "-" + cdma.getBaseStationId();
				item.radiotype = "cdma";
			}
		} catch (SecurityException e) {
			Log.debugMessage("no permission for the cell location");
		}
		return item;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
