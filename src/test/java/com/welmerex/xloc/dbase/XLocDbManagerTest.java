/*
 * Exercises XLocDbManager directly on Robolectric's SQLite: report rows written with insertLOCItem
 * and insertLOCItem2, the grouping and trimming of those rows, and the per-cell position cache.
 * setUp clears the singleton field by reflection so that each test gets a new manager on a fresh
 * application, and tearDown closes its database. Each row comes from one helper whose address and
 * update time derive from a minute number, so a larger minute means a newer row.
 */
package com.welmerex.xloc.dbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welmerex.xloc.model.LocItemDetail;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XLocDbManagerTest {
    private XLocDbManager db;

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton; each test starts on the fresh application.
        Field f = XLocDbManager.class.getDeclaredField("dbmanager");
        f.setAccessible(true);
        f.set(null, null);
        db = XLocDbManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.closeDataBase();
    }

    /**
     * Every row shares reportid r1, reporttype 0 and cellid 4660-1234; only the app, type,
     * coordinates and minute passed in differ.
     */
    private static LocItemDetail fix(String app, String type, int minute, String lon, String lat) {
        LocItemDetail item = new LocItemDetail();
        item.applicationid = app;
        item.type = type;
        item.reporttype = 0;
        item.reportid = "r1";
        item.cellid = "4660-1234";
        item.radiotype = "gsm";
        item.bssid = "";
        item.longitude = lon;
        item.latitude = lat;
        item.address = "addr" + minute;
        item.updatetime = String.format("2026-12-16 10:%02d:00", minute);
        item.accuracy = "25.0";
        return item;
    }

    @Test
    public void storesAReportAndFindsItOverwritingTheSameKey() {
        assertTrue(db.insertLOCItem(fix("app1", "gps", 1, "116.40", "39.90")));
        assertTrue(db.insertLOCItem(fix("app2", "cellid", 2, "121.47", "31.23")));
        // Same app, type, reporttype and reportid: the row is replaced, not added.
        assertTrue(db.insertLOCItem(fix("app1", "gps", 3, "116.41", "39.91")));

        // The key has minute 0 and no coordinates yet still finds the minute-3 row, so matching
        // rests on app, type, reporttype and reportid.
        LocItemDetail key = fix("app1", "gps", 0, null, null);
        ArrayList<LocItemDetail> found = db.queryLOCItem(key);
        assertEquals(1, found.size());
        LocItemDetail row = found.get(0);
        assertEquals("app1", row.applicationid);
        assertEquals("gps", row.type);
        assertEquals("r1", row.reportid);
        assertEquals("4660-1234", row.cellid);
        assertEquals("116.41", row.longitude);
        assertEquals("39.91", row.latitude);
        assertEquals("addr3", row.address);
        assertEquals("2026-12-16 10:03:00", row.updatetime);
        assertEquals("25.0", row.accuracy);

        // Two rows remain after the overwrite, and both carry cellid 4660-1234, so queryByCellId
        // finds both.
        assertEquals(2, db.queryCellIdItemCount());
        assertEquals("app2", db.queryLastCellIdItem().applicationid);
        assertEquals(2, db.queryByCellId("4660-1234").size());
    }

    @Test
    public void oldestGroupGoesWholeAndTrimmingReopensAClosedStore() {
        for (int i = 0; i < 21; i++) {
            // insertLOCItem2 numbers rows in groups: the first twenty get reporttype 0, and the
            // twenty-first starts group 1.
            assertTrue(db.insertLOCItem2(fix("app1", "gps", i, "116.40", "39.90"), "gps"));
        }
        // Twenty rows form group 0, the oldest: all of them go, and that is a success.
        assertTrue(db.deleteByReporttype(null));
        assertEquals(1, db.queryCellIdItemCount());
        assertEquals(1, db.queryLOCItem2(null).get(0).reporttype);

        for (int i = 21; i < 33; i++) {
            db.insertLOCItem2(fix("app1", "gps", i, "116.40", "39.90"), "gps");
        }
        // With the store closed, deleteLOCItemByCount still trims: the 13 rows (1 + 12) drop to
        // the 10 newest, led by minute 32.
        db.closeDataBase();
        db.deleteLOCItemByCount();
        assertEquals(10, db.queryCellIdItemCount());
        assertEquals("2026-12-16 10:32:00", db.queryLOCItem2(null).get(0).updatetime);
    }

    @Test
    public void cellIdCacheKeepsOneRowPerCellAndTrimsTo800() {
        // Cache rows are keyed by cellid alone, so app and type are left null.
        LocItemDetail cell = fix(null, null, 5, "116.30", "39.80");
        cell.cellid = "460-0-1234-5678";
        assertTrue(db.insertCellIDItem(cell));
        LocItemDetail again = fix(null, null, 6, "0", "0");
        again.cellid = "460-0-1234-5678";
        // A second insert for a known cell returns false and keeps the first row's values, so
        // longitude stays 116.30 and not 0.
        assertFalse(db.insertCellIDItem(again));

        LocItemDetail hit = db.queryCellIdItem("460-0-1234-5678");
        assertNotNull(hit);
        assertEquals("116.30", hit.longitude);
        assertEquals("39.80", hit.latitude);
        assertEquals("addr5", hit.address);
        assertNull(db.queryCellIdItem("no-such-cell"));
        assertEquals(1, db.getCellIDCount());

        for (int i = 0; i < 1000; i++) {
            LocItemDetail c = fix(null, null, 0, "1", "2");
            c.cellid = "c" + i;
            // Update times run one second apart by index on a later day than the first cell's. For
            // example, i = 200 gives 00:03:20, so c0 is the oldest of them, and every one of them
            // is newer than the first cell.
            c.updatetime = String.format("2026-12-17 %02d:%02d:%02d", i / 3600, (i / 60) % 60, i % 60);
            db.insertCellIDItem(c);
        }
        assertEquals(1001, db.getCellIDCount());

        // Trimming keeps the 800 newest rows by update time: 1001 - 800 = 201 rows go, namely the
        // first cell and c0 through c199.
        db.deleteCellIDItemByCount();

        assertEquals(800, db.getCellIDCount());
        assertNotNull(db.queryCellIdItem("c999"));
        assertNotNull(db.queryCellIdItem("c200"));
        assertNull(db.queryCellIdItem("c199"));
        assertNull(db.queryCellIdItem("460-0-1234-5678"));
    }
}
