package com.welmerex.gaea.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.ParamStack;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.GatewayServer;

/** Shared test support: app folders, the server stand-in, engine start and looper idling. */
public final class TestSupport {
    public static GatewayServer server;

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the app as its activities do (Global, folders, EventManager), as in a new process: fresh modules and windows,
     * no activities left in AppActivityManager, nothing in ParamStack, fresh AppManager/SwitchAppManager/DownLoadInfoManager.
     */
    public static void startEngine() {
        clearStatic(EventManager.class, "instance_");
        clearStatic(AppActivityManager.class, "actiList_");
        clearStatic(com.welmerex.gaea.client.common.AppManager.class, "instance");
        clearStatic(com.welmerex.gaea.client.manager.SwitchAppManager.class, "instance");
        clearStatic(com.welmerex.gaea.client.manager.DownLoadInfoManager.class, "instance");
        for (Field f : ParamStack.class.getDeclaredFields()) {
            try {
                f.setAccessible(true);
                ((java.util.List<?>) f.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        AppActivityManager.initAppData(app(), 800);
    }

    private static void clearStatic(Class<?> cls, String field) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes a file (UTF-8), making its folders. */
    public static File write(File f, String text) {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return f;
    }

    /**
     * Writes &lt;root&gt;apps/&lt;appid&gt;/ (under Global's file root, or under dir when not null, e.g. the server's data folder):
     * config.xml whose homepage is "res:" + files[0], then files as pairs (relative path, content).
     */
    public static File writeApp(File dir, String appid, String... files) {
        File app = new File(dir != null ? dir : new File(Global.getFileRootPath()), "apps/" + appid);
        write(new File(app, "config.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><config><appid>" + appid
                + "</appid><name>" + appid + "</name><version>1.0.0</version><date>2026-12-16</date><size>1KB</size>"
                + "<description>test</description><icon>res:image/icon.png</icon><centerimg>res:image/icon.png</centerimg>"
                + "<homepage>res:" + (files.length > 0 ? files[0] : "index.xhtml") + "</homepage>"
                + "<ability network=\"true\" gps=\"false\" camera=\"false\" barcode=\"false\" qrcode=\"false\" record=\"false\" media=\"false\"/>"
                + "</config>");
        for (int i = 0; i + 1 < files.length; i += 2) {
            write(new File(app, files[i]), files[i + 1]);
        }
        return app;
    }

    /** A page: &lt;html&gt;&lt;head&gt;headInner&lt;/head&gt;&lt;body&gt;bodyInner&lt;/body&gt;&lt;/html&gt;. */
    public static String page(String headInner, String bodyInner) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html><head>" + headInner + "</head><body>" + bodyInner + "</body></html>";
    }

    /** The stand-in's data folder used by the tests: srv beside Global's file root. */
    public static File serverData() {
        return new File(new File(Global.getFileRootPath()).getParentFile(), "srv");
    }

    /** Starts the stand-in on a free port of 127.0.0.1 with the data folder dataDir and points the settings at it. */
    public static GatewayServer startServer(File dataDir) {
        return startServer(dataDir, 0);
    }

    /** The same on a given port (0 = any free one). */
    public static GatewayServer startServer(File dataDir, int port0) {
        try {
            server = new GatewayServer(dataDir);
            int port = server.start(port0);
            Global.updateSetInfo("127.0.0.1", String.valueOf(port), "", false);
            Global.getOaSetInfo().saveSetting();
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Builds (setup: created, started, resumed) the activity of the next started intent; null when none was started. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext() {
        idle();
        Intent it = shadowOf(app()).getNextStartedActivity();
        if (it == null) {
            return null;
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(it.getComponent().getClassName());
            return Robolectric.buildActivity(cls, it).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Destroys activity a as the system does when it is closed. */
    public static void destroy(Activity a) {
        new android.app.Instrumentation().callActivityOnDestroy(a);
    }

    /** The number of live observers that manager (AppManager or DownLoadInfoManager) holds. */
    public static int observers(Object manager) {
        try {
            Field f = manager.getClass().getDeclaredField("observers");
            f.setAccessible(true);
            int n = 0;
            for (Object r : (java.util.List<?>) f.get(manager)) {
                n += ((java.lang.ref.Reference<?>) r).get() == null ? 0 : 1;
            }
            return n;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs everything queued on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (letting background threads post to it) until cond holds or timeoutMs passes; returns cond. */
    public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Idles for ms (background work settles), then once more. */
    public static void settle(long ms) {
        idleUntil(() -> false, ms);
        idle();
    }

    /** The shown texts of a page's body (R.id.bodylayout). */
    public static ArrayList<String> body(Activity a) {
        return shownTexts(a.findViewById(R.id.bodylayout));
    }

    /** The texts of the shown TextViews under v, in order. */
    public static ArrayList<String> shownTexts(View v) {
        ArrayList<String> out = new ArrayList<String>();
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(shownTexts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The shown TextView with this text in the activity, or null. */
    public static TextView find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    /** The shown TextView with this text under v, or null. */
    public static TextView find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The first view of class cls in v's tree (v itself first, then depth-first), or null. */
    public static <T extends View> T firstOf(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = firstOf(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
