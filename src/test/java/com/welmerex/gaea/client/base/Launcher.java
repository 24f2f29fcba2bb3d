/*
 * A manual run that starts the pad client from its launcher against a local server with one demo
 * app, walks through the splash, the desktop and each menu panel, installs the app, turns the
 * screen to portrait and opens an app. At each step show prints the screen's texts and any showing
 * alert, then draws the window into target/screens. It uses AppDesktopPadTest's helpers, makes no
 * assertions and ignores the results of its waits, so it only fails on an exception. Native
 * graphics mode is needed for the drawing to produce real pixels.
 */
package com.welmerex.gaea.client.base;

import static com.welmerex.gaea.client.TestSupport.*;
import static com.welmerex.gaea.client.base.AppDesktopPadTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.GridView;
import android.widget.ListView;

import com.welmerex.gaea.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a user does, from its launcher on a pad screen, with the server stand-in on 127.0.0.1 (serving one demo
 * app) and the settings pointing at it; prints what each screen shows and writes target/screens/NN-name.png.
 * Not part of the normal run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class Launcher {
    /**
     * A new instance is created for each test, so numbering starts at 0 and is incremented before
     * use: the first file is 01.
     */
    int n;

    void show(Activity a, String name) throws Exception {
        settle(200);
        View v = a.getWindow().getDecorView();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // The decor view is measured and laid out at the full display size because it is not
        // attached to a real screen. Without this its size could be 0, and createBitmap throws for
        // a zero width or height.
        v.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dm.heightPixels, MeasureSpec.EXACTLY));
        v.layout(0, 0, dm.widthPixels, dm.heightPixels);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== " + name + ": " + shownTexts(v) + (d != null && d.isShowing() ? " alert: " + shadowOf(d).getMessage() : ""));
        // Dismissing the alert after printing stops the same dialog from being reported on later
        // screens, since alert lookups return the latest dialog.
        if (d != null) {
            d.dismiss();
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Splash is 01 and desktop 02, so the first panel is written as 03-appmanage.png.
        File f = new File("target/screens", String.format("%02d-%s.png", ++n, name));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void run() throws Exception {
        File data = Files.createTempDirectory("gw").toFile();
        writeApp(data, "demo@welmerex", "page/index.xhtml", page("<title>Demo</title>", "<label>Hello demo</label>"));
        write(new File(data, "client/version.txt"), "2.0.0");
        startServer(data);
        show(welcome(null), "splash");
        AppDesktopPad desk = follow();
        show(desk, "desktop");
        String[] panels = {"appmanage", "downloadmanage", "register", "push", "switchapp", "update", "help", "about", "seting"};
        for (String p : panels) {
            // Each menu id is found by reflection from its panel name, so "seting" reads
            // R.id.content_menu_seting. A missing field throws NoSuchFieldException.
            desk.findViewById(R.id.class.getField("content_menu_" + p).getInt(null)).performClick();
            show(desk, p);
        }
        desk.findViewById(R.id.content_setting_normal_more).performClick();
        show(desk, "advsetting");
        desk.findViewById(R.id.content_menu_appmanage).performClick();
        desk.findViewById(R.id.content_app_net).performClick();
        ListView list = desk.findViewById(R.id.content_app_list_item);
        // Whether the list loaded or not, the run goes on and captures whatever is shown.
        idleUntil(() -> list.getChildCount() > 0, 20000);
        show(desk, "appnet");
        list.getChildAt(0).findViewById(R.id.applist_item_view_pad).performClick();
        show(desk, "appdetail");
        desk.findViewById(R.id.content_app_info_install).performClick();
        idleUntil(() -> new File(com.welmerex.gaea.client.os.Global.getFileRootPath(), "apps/demo@welmerex").exists(), 20000);
        show(desk, "installed");
        // BACK raises the exit question, which the next show prints and dismisses.
        desk.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // "+port" adds the portrait qualifier to the current configuration. The activity is not
        // recreated, so onConfigurationChanged is called by hand to let the desktop switch its
        // layout.
        RuntimeEnvironment.setQualifiers("+port");
        desk.onConfigurationChanged(desk.getResources().getConfiguration());
        show(desk, "portrait");
        ((GridView) desk.findViewById(R.id.desktop_grid_pad)).performItemClick(null, 0, 0);
        show(startNext(), "app");
        stopServer();
    }
}
