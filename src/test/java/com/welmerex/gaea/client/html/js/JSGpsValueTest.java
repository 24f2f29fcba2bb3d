/*
 * Robolectric tests for the page-level gps element. A page script calls g.startLocation with a
 * success and an error callback, and the shadow LocationManager feeds it location updates. The
 * tests read three things: the element's own text, a label that a callback fills, and g.value.
 * setUp starts the engine, grants fine location and writes the test page before each test;
 * openGpsPage then opens that page the way an app's home page opens. JSGpsValue.openGps and
 * JSGpsValue.gpsholder are static, so the tests check that both are cleared once updates stop.
 */
package com.welmerex.gaea.client.html.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.TestSupport;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.html.model.AttributeLink;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JSGpsValueTest {
    /**
     * App id under which setUp writes the page and under which openGpsPage opens it.
     */
    private static final String APP = "gpsapp@test";
    private LocationManager lm;

    @Before
    public void setUp() {
        TestSupport.startEngine();
        shadowOf(TestSupport.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        TestSupport.writeApp(null, APP, "page/gps.xhtml", TestSupport.page(
                "<title>gps</title><script>function locate(){ g.startLocation(function(v){ document.getElementById('shown').innerHTML = v; },"
                        + " function(m){ document.getElementById('shown').innerHTML = 'error:' + m; }); }</script>",
                "<gps id=\"g\"/><label id=\"shown\">none</label>"
                        + "<input type=\"button\" id=\"locate\" value=\"Locate\" onclick=\"javascript:locate()\"/>"
                        + "<a id=\"again\" href=\"gps.xhtml\" target=\"_self\">again</a>"));
    }

    /** Opens the gps page from a desktop-like activity as an app's home page opens, and returns its activity. */
    private ActivityController<BaseActivity> openGpsPage() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HtmlPage start = new HtmlPage();
        start.appid_ = APP;
        start.handleLinkOpen(new AttributeLink("res:page/gps.xhtml", AttributeLink.TARGET_BLANK, APP), null, false, from);
        // handleLinkOpen only asks the plain activity to start the page, so the BaseActivity is
        // built here from the intent the shadow recorded.
        return Robolectric.buildActivity(BaseActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    private static String text(BaseActivity act, String id) {
        HtmlPage page = act.getPageAdapter().getPage();
        // Page element ids map to Android views through getViewById(id).viewId, and both the gps
        // element and the label are read as TextViews.
        return ((TextView) act.findViewById(page.getViewById(id).viewId)).getText().toString();
    }

    private static void click(BaseActivity act, String id) {
        act.findViewById(act.getPageAdapter().getPage().getViewById(id).viewId).performClick();
        // Idling lets the click's script and any work it posts finish before the caller asserts.
        TestSupport.idle();
    }

    private void fix(double lat, double lon, long time) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(time);
        // The shadow hands the location to listeners registered for the GPS provider, and idling
        // then runs the page callbacks.
        shadowOf(lm).simulateLocation(loc);
        TestSupport.idle();
    }

    @Test
    public void gpsControlShowsTheFixAndThePageIsCalledBackOnce() {
        BaseActivity act = openGpsPage().get();
        HtmlPage page = act.getPageAdapter().getPage();
        assertEquals("0,0", page.evalScript("g.value"));

        click(act, "locate");
        assertTrue(JSGpsValue.openGps);
        long time = 1700000000000L;
        fix(30.5, 114.25, time);

        // Each coordinate is written as degrees.minutes.seconds. For 30.5, the 0.5 degree gives
        // 0.5 * 60 = 30 minutes and 0 seconds, so it reads 30.30.0; 114.25 gives 114 degrees and
        // 15 minutes. The time is the update's time formatted in the default time zone.
        String value = "30.30.0|114.15.0|" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
        assertEquals(value, text(act, "g"));
        assertEquals(value, text(act, "shown"));
        assertEquals(value, page.evalScript("g.value"));
        assertFalse(JSGpsValue.openGps);
        assertNull(JSGpsValue.gpsholder);

        // The updates stopped with the first fix.
        fix(10.5, 20.5, time + 60000);
        assertEquals(value, text(act, "g"));

        // A southern and western fix carries its sign on the degrees alone.
        click(act, "locate");
        fix(-30.5, -114.25, time);
        // Only the degrees carry the minus sign: -30.5 becomes -30 degrees and 30 unsigned
        // minutes.
        assertEquals("-30.30.0|-114.15.0|" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)), text(act, "g"));
    }

    @Test
    public void withTheProvidersOffThePageGetsTheError() {
        // With both the GPS and the network provider disabled, startLocation takes the error
        // callback, and the page prefixes that callback's message with error:.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        BaseActivity act = openGpsPage().get();

        click(act, "locate");

        assertEquals("error:" + act.getString(R.string.res_msg_gpsnotopen), text(act, "shown"));
    }

    @Test
    public void closingTheGpsPageStopsTheFixAlsoAfterAPageReplacedItself() {
        ActivityController<BaseActivity> first = openGpsPage();
        // The again link targets _self, so the page reopens itself in a new activity. The first
        // activity is destroyed before location starts, so only the second holds the request.
        click(first.get(), "again");
        ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class,
                shadowOf(first.get()).getNextStartedActivity()).setup();
        first.pause().stop().destroy();

        click(second.get(), "locate");
        assertTrue(JSGpsValue.openGps);
        // Back finishes the page, and destroying it must end the pending location request and
        // clear both statics.
        second.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();

        assertFalse(JSGpsValue.openGps);
        assertNull(JSGpsValue.gpsholder);
    }
}
