/*
 * Runs the location service end to end under Robolectric. Stored task preferences and a shadowed
 * GSM cell set the scene, the welcome activity leads to LocalService being started, and one GPS
 * location is simulated per interval before the stored rows are read back through XLocDbManager.
 * The test checks two things: the stored list stays bounded, and an interval without a location
 * falls back to the position cached for the current cell.
 */
package com.welmerex.xloc.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.welmerex.gaea.client.TestSupport;
import com.welmerex.gaea.client.base.WelcomeActivity;
import com.welmerex.xloc.dbase.XLocDbManager;
import com.welmerex.xloc.model.LocItemDetail;
import com.welmerex.xloc.model.LocTaskInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

    @Test
    public void storesEachFixForTheTaskBoundedAndACachedCellPositionOnATickWithoutFix() throws Exception {
        Application app = TestSupport.app();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // The task is app appX with report rep9, and its interval of 60 matches the 60 seconds of
        // looper time idled per location below; every stored row carries these ids.
        app.getSharedPreferences(LocTaskInfo.PREFS, 0).edit().putString("appid", "appX").putInt("interval", 60)
                .putString("reportid", "rep9").commit();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 5678);
        shadowOf(tm).setCellLocation(cell);
        // Stored rows build their cell id from the operator, LAC and CID, which gives
        // 46000-1234-5678 here.
        shadowOf(tm).setNetworkOperator("46000");
        // The store is a process-wide singleton; this test starts it on the fresh application.
        Field f = XLocDbManager.class.getDeclaredField("dbmanager");
        f.setAccessible(true);
        f.set(null, null);

        // The client's start loads the task and starts the service.
        TestSupport.startEngine();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent[] started = new Intent[1];
        // Started services are drained every 100 ms of looper time until LocalService's intent
        // turns up or 10 seconds pass; intents of other services are dropped.
        assertTrue(TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
                if (LocalService.class.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        }, 10000));
        // The shadow only records the start intent, so the service is built and started here by
        // hand.
        Robolectric.buildService(LocalService.class, started[0]).create().startCommand(0, 1);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 12; i++) { // one fix each interval
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            // Latitude climbs by 0.1 per location, from 39.0 for the first to 40.1 for the
            // twelfth, so each row can be told apart.
            loc.setLatitude(39.0 + i / 10.0);
            loc.setLongitude(116.4);
            loc.setTime(1700000000000L + i * 60000L);
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(loc);
            shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        }

        XLocDbManager db = XLocDbManager.getInstance();
        ArrayList<LocItemDetail> rows = db.queryLOCItem2(null);
        // Twelve locations leave ten rows, and the newest one comes first: the twelfth, at 39.0 +
        // 11 / 10.0 = 40.1.
        assertEquals(10, rows.size());
        LocItemDetail row = rows.get(0);
        assertEquals("appX", row.applicationid);
        assertEquals("rep9", row.reportid);
        assertEquals("gps", row.type);
        assertEquals("40.1", row.latitude);
        assertEquals("116.4", row.longitude);
        assertEquals("46000-1234-5678", row.cellid);
        // The cell cache keeps the first position seen in the cell, 39.0, not the latest one.
        assertEquals("39.0", db.queryCellIdItem("46000-1234-5678").latitude);

        // The next interval passes without a fix: the cell's cached position is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        // The newest row now has type cellid and the cached 39.0, not the last GPS latitude of
        // 40.1.
        row = db.queryLOCItem2(null).get(0);
        assertEquals("cellid", row.type);
        assertEquals("39.0", row.latitude);
        assertEquals("46000-1234-5678", row.cellid);
    }
}
