package com.welmerex.xloc.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.welmerex.xloc.dbase.XLocDbManager;
import com.welmerex.xloc.model.LocItemDetail;
import com.welmerex.xloc.model.LocTaskInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

    @Test
    public void storesEachFixForTheTaskAndACachedCellPositionOnATickWithoutFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        app.getSharedPreferences(LocTaskInfo.PREFS, 0).edit().putString("appid", "appX").putInt("interval", 60)
                .putString("reportid", "rep9").commit();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 5678);
        shadowOf(tm).setCellLocation(cell);
        shadowOf(tm).setNetworkOperator("46000");
        // The store is a process-wide singleton; this test starts it on the fresh application.
        Field f = XLocDbManager.class.getDeclaredField("dbmanager");
        f.setAccessible(true);
        f.set(null, null);
        LocTaskInfo.getGlobal().init(app); // as WelcomeActivity does before it starts the service
        Robolectric.buildService(LocalService.class).create().startCommand(0, 1);

        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(39.9);
        loc.setLongitude(116.4);
        loc.setAccuracy(12);
        loc.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();

        XLocDbManager db = XLocDbManager.getInstance();
        ArrayList<LocItemDetail> rows = db.queryLOCItem2(null);
        assertEquals(1, rows.size());
        LocItemDetail row = rows.get(0);
        assertEquals("appX", row.applicationid);
        assertEquals("rep9", row.reportid);
        assertEquals("gps", row.type);
        assertEquals("39.9", row.latitude);
        assertEquals("116.4", row.longitude);
        assertEquals("46000-1234-5678", row.cellid);
        assertEquals("39.9", db.queryCellIdItem("46000-1234-5678").latitude);

        // The next interval passes without a fix: the cell's cached position is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        rows = db.queryLOCItem2(null);
        assertEquals(2, rows.size());
        assertEquals("cellid", rows.get(0).type);
        assertEquals("116.4", rows.get(0).longitude);
    }
}
