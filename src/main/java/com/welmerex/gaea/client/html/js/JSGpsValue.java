/*
 * Gives scripts a one-shot position request for a gps control. startLocation registers this object
 * as the listener on each enabled provider; the first onLocationChanged removes every
 * registration, copies the fix into the view and calls the script back. The static gpsholder and
 * openGps fields are shared by all instances, so one object at a time is recorded as waiting, and
 * a newer successful start stops the previous holder first. stopUpdateLocation is the common exit,
 * used by the script, by the first fix and by a newer request.
 */
package com.welmerex.gaea.client.html.js;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.html.view.GpsView;
import com.welmerex.gaea.client.html.view.View;

import org.mozilla.javascript.Function;

/**
 * The script object of a gps control (GpsView). startLocation(onSuccess, onError) asks
 * LocationManager for one fix; the fix goes into the control (value "lat|lon|time") and to
 * onSuccess(value), and the updates stop. gpsholder is the object waiting for a fix, so the page
 * can stop it when it closes.
 */
public class JSGpsValue extends JSCtrlValue implements LocationListener {

	private static final long serialVersionUID = 3148830465511960118L;
	/**
	 * Static, so shared across all pages; set only after a start succeeds and cleared only by the
	 * holder's own stopUpdateLocation.
	 */
	public static JSGpsValue gpsholder;
	/**
	 * Set together with gpsholder and cleared together with it.
	 */
	public static boolean openGps;

	private GpsView gpsView;
	private Function onSuccess;
	private double latitude;
	private double longitude;

	@Override
	public String getClassName() {
		return "JSGpsValue";
	}

	@Override
	public void setView(View view) {
		super.setView(view);
		// JScript.wrap creates this class only for GpsView controls, so the cast holds on that
		// path.
		gpsView = (GpsView) view;
	}

	private LocationManager locationManager() {
		return (LocationManager) window_.context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Starts a fix on the enabled GPS and network providers; false when none is on. */
	public boolean jsFunction_startLocation(Object success, Object error) {
		// Kept for onLocationChanged; a non-function argument leaves no success callback.
		onSuccess = success instanceof Function ? (Function) success : null;
		LocationManager lm = locationManager();
		boolean started = false;
		try {
			// Both providers are registered when both are on, so whichever delivers first wins;
			// removeUpdates then drops both requests at once because they share this listener.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (lm.getProvider(provider) != null && lm.isProviderEnabled(provider)) {
					// A minimum time and distance of 0 ask for every update, and the main looper
					// delivers the callbacks on the UI thread.
					lm.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
					started = true;
				}
			}
		} catch (SecurityException e) {
			// A permission failure part-way, such as GPS registered but network refused, undoes
			// what was already registered, so a failed start leaves nothing listening.
			lm.removeUpdates(this);
			started = false;
		}
		if (!started) {
			// Failure path: the view enters its error state and the error callback gets the
			// res_msg_gpsnotopen string.
			gpsView.executeError();
			if (error instanceof Function)
				window_.js_.callJSFunction((Function) error,
						new Object[] { window_.context.getString(R.string.res_msg_gpsnotopen) });
			return false;
		}
		// A different pending object is stopped before this one takes the shared slot.
		if (gpsholder != null && gpsholder != this)
			gpsholder.stopUpdateLocation();
		gpsholder = this;
		openGps = true;
		return true;
	}

	public void jsFunction_stopLocation() {
		stopUpdateLocation();
	}

	public void stopUpdateLocation() {
		// Skips removal when window_ is null, since locationManager() reads window_.context.
		if (window_ != null)
			locationManager().removeUpdates(this);
		// Only the current holder clears the shared fields, so stopping an older object does not
		// wipe a newer request.
		if (gpsholder == this) {
			gpsholder = null;
			openGps = false;
		}
	}

	public double jsGet_latitude() {
		return latitude;
	}

	public double jsGet_longitude() {
		return longitude;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stops first, so later fixes, for example from the second provider, are not delivered to
		// this method.
		stopUpdateLocation();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		gpsView.setLatitude(latitude);
		gpsView.setLongitude(longitude);
		gpsView.setPostime(location.getTime());
		gpsView.executeSuccess();
		// Re-applies value_ after the coordinates and time were set; the same value_ is what
		// onSuccess receives.
		gpsView.setValue(gpsView.value_);
		if (onSuccess != null)
			window_.js_.callJSFunction(onSuccess, new Object[] { gpsView.value_ });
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
