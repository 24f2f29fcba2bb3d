/*
 * Opens a page that holds a curvechart and checks that it asks for sensor-driven orientation. It
 * then draws the chart onto an off-screen canvas and sorts the recorded line draws by their paint
 * color, one color per series.
 */
package com.welmerex.gaea.client.html.view.bi;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.welmerex.gaea.client.TestSupport;
import com.welmerex.gaea.client.base.engine.view.DeviceResultTest;
import com.welmerex.gaea.client.html.activity.BaseActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas.LinePaintHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class CurveChartViewTest {

    @Test
    public void pageWithChartTurnsWithSensorAndDrawsEachSeriesAsLines() {
        TestSupport.startEngine();
        // Semicolons separate the series and commas separate their points: two series of three
        // points each, so each series gives two segments.
        BaseActivity act = DeviceResultTest.open("", "<curvechart id=\"ch\" value=\"1,4,2;3,3,5\"/>");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, act.getRequestedOrientation());
        CurveChartView.ChartView v = ((CurveChartView) act.getPageAdapter().getPage().getViewById("ch")).view;
        assertTrue(v.isShown());
        // The bitmap matches the laid-out view so the whole chart is drawn, and Robolectric's
        // legacy canvas shadow records each drawLine.
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(c);
        ShadowLegacyCanvas sc = Shadow.extract(c);
        ArrayList<LinePaintHistoryEvent> first = new ArrayList<>(), second = new ArrayList<>();
        for (int i = 0; i < sc.getLinePaintHistoryCount(); i++) {
            LinePaintHistoryEvent e = sc.getDrawnLine(i);
            // Lines in any other color are not counted.
            if (e.paint.getColor() == 0xFF1565C0) {
                first.add(e);
            } else if (e.paint.getColor() == 0xFFC62828) {
                second.add(e);
            }
        }
        assertEquals(2, first.size());
        assertEquals(2, second.size());
        // Canvas y grows downward, so a higher value ends at a smaller y.
        assertTrue(first.get(0).stopY < first.get(0).startY);    // 1 -> 4 rises
        assertTrue(first.get(1).stopY > first.get(1).startY);    // 4 -> 2 falls
        assertEquals(second.get(0).startY, second.get(0).stopY, 0.01);   // 3 -> 3 flat
    }
}
