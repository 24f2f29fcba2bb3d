/*
 * Robolectric tests of the map page activity using native graphics, so the MapView draws real
 * pixels that can be sampled. openMap writes a page whose onload script adds markers A, B (hidden)
 * and C and centres the map, opens it through a bare HtmlPage to get the GMapActivity intent, and
 * builds that activity. Tests then sample colours just above marker points, tap a marker to show
 * its bubble, click the bubble to run the marker's script callback, and run a search whose
 * callback writes the result names into a label.
 */
package com.welmerex.gaea.client.html.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.TestSupport;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GMapActivityTest {
    private static final String APP = "mapapp@test";
    /**
     * Coordinates are in millionths of a degree: 39910000 is 39.91, matching mk('A', 39.91,
     * 116.40) in the page script.
     */
    private static final GeoPoint A = new GeoPoint(39910000, 116400000), B = new GeoPoint(39920000, 116410000),
            C = new GeoPoint(39930000, 116420000);

    @Before
    public void setUp() {
        TestSupport.startEngine();
    }

    /** Opens the app's map page, whose onload adds markers A, B (hidden) and C with the given images, as an app's page opens. */
    private GMapActivity openMap(String imgA, String imgB, String imgC) {
        // The image arguments are pasted in as script source, so null leaves imgpath unset and
        // "'mk_green.png'" becomes a string literal; &lt; keeps the loop's comparison valid XML,
        // and find sets its callback before searching so the results are collected when it fires.
        TestSupport.writeApp(null, APP, "page/map.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html><head><title>map</title><script>"
                + "function mk(n, lat, lon, show, img){ var g = new GmapInfo(); g.name = n; g.latitude = lat; g.longitude = lon;"
                + " g.isshow = show; if (img) g.imgpath = img;"
                + " g.callback = function(info){ document.getElementById('tapped').innerHTML = info.name; }; return g; }"
                + "function fill(){ map.add(mk('A', 39.91, 116.40, true, " + imgA + ")); map.add(mk('B', 39.92, 116.41, false, " + imgB + "));"
                + " map.add(mk('C', 39.93, 116.42, true, " + imgC + ")); map.setGmapCenter(39.92, 116.41); map.refresh(); }"
                + "function find(){ map.setCallback(function(){ var r = map.getSearchResult(), s = [];"
                + " for (var i = 0; i &lt; r.length; i++) s.push(r[i].name); document.getElementById('found').innerHTML = s.join(','); });"
                + " map.search('北京', '站'); }"
                + "</script></head><body onload=\"fill()\"><gmap id=\"map\" style=\"height:400px\"/>"
                + "<label id=\"tapped\">-</label><label id=\"found\">-</label>"
                + "<input type=\"button\" id=\"find\" value=\"Find\" onclick=\"javascript:find()\"/></body></html>",
                "page/reg.key", "KEY");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare HtmlPage with only appid_ set is enough to start the map page without going
        // through a window.
        HtmlPage start = new HtmlPage();
        start.appid_ = APP;
        start.handleLinkOpen(new AttributeLink("res:page/map.xhtml", AttributeLink.TARGET_BLANK, APP), null, false, from);
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(GMapActivity.class.getName(), it.getComponent().getClassName());
        GMapActivity act = Robolectric.buildActivity(GMapActivity.class, it).setup().get();
        // idle lets the onload markers and map drawing settle before the activity is returned.
        TestSupport.idle();
        return act;
    }

    private static Bitmap shot(MapView mv) {
        // The bitmap takes the view's laid-out size, so the view must already be measured.
        Bitmap shot = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
        mv.draw(new Canvas(shot));
        return shot;
    }

    private static String text(GMapActivity act, String id) {
        // Maps a page element id to its Android view through viewId.
        return ((TextView) act.findViewById(act.getPageAdapter().getPage().getViewById(id).viewId)).getText().toString();
    }

    @Test
    public void mapPageShowsScriptMarkersTheTappedMarkersNameAndSearchResults() {
        GMapActivity act = openMap(null, null, null);
        // The licence server's stand-in refuses every key.
        assertEquals("请使用正确的授权Key！", ShadowToast.getTextOfLatestToast());

        MapView mv = act.getGmapView().getMapView();
        Point a = mv.getProjection().toPixels(A, null), b = mv.getProjection().toPixels(B, null),
                c = mv.getProjection().toPixels(C, null);
        Bitmap shot = shot(mv);
        // Pixels 10 above each shown marker's point are red, while hidden marker B leaves its spot
        // another colour.
        assertEquals(Color.RED, shot.getPixel(a.x, a.y - 10));
        assertEquals(Color.RED, shot.getPixel(c.x, c.y - 10));
        assertNotEquals(Color.RED, shot.getPixel(b.x, b.y - 10));

        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart, 5 pixels above C's point, count as a tap on C.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y - 5, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y - 5, 0));
        TextView pop = (TextView) mv.findViewById(R.id.pop_text);
        android.view.View bubble = (android.view.View) pop.getParent();
        assertEquals(android.view.View.VISIBLE, bubble.getVisibility());
        assertEquals("C", pop.getText().toString());
        // Clicking the bubble runs C's callback, which writes its name into the tapped label.
        bubble.performClick();
        assertEquals("C", text(act, "tapped"));

        // The Find button runs find(); idle lets the search finish and its callback fill the found
        // label in result order.
        act.findViewById(act.getPageAdapter().getPage().getViewById("find").viewId).performClick();
        TestSupport.idle();
        assertEquals("北京站,北京西站,北京南站", text(act, "found"));
    }

    @Test
    public void markerImagesAreDrawnAtTheirOwnMarkersWhenOneIsHidden() throws Exception {
        File page = new File(TestSupport.writeApp(null, APP), "page");
        png(new File(page, "mk_green.png"), Color.GREEN);
        png(new File(page, "mk_blue.png"), Color.BLUE);
        png(new File(page, "mk_yellow.png"), Color.YELLOW);
        GMapActivity act = openMap("'mk_green.png'", "'mk_blue.png'", "'mk_yellow.png'");

        MapView mv = act.getGmapView().getMapView();
        Point a = mv.getProjection().toPixels(A, null), c = mv.getProjection().toPixels(C, null);
        Bitmap shot = shot(mv);
        assertEquals(Color.GREEN, shot.getPixel(a.x, a.y - 10));
        assertEquals(Color.YELLOW, shot.getPixel(c.x, c.y - 10));
    }

    @Test
    public void tappingAMarkerWithoutAnImageBesideOneWithAnImageShowsItsBubble() throws Exception {
        // Only A has an image, so C uses the default marker and must still show its bubble when
        // tapped.
        png(new File(new File(TestSupport.writeApp(null, APP), "page"), "mk_green.png"), Color.GREEN);
        GMapActivity act = openMap("'mk_green.png'", null, null);

        MapView mv = act.getGmapView().getMapView();
        Point c = mv.getProjection().toPixels(C, null);
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y - 5, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y - 5, 0));
        TextView pop = (TextView) mv.findViewById(R.id.pop_text);
        assertEquals(android.view.View.VISIBLE, ((android.view.View) pop.getParent()).getVisibility());
        assertEquals("C", pop.getText().toString());
    }

    /**
     * Writes a 20 by 20 PNG of one solid colour, creating the folder first; PNG is lossless, so
     * the quality value 100 has no effect.
     */
    private static void png(File f, int color) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
