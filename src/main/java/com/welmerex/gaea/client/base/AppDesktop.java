/*
 * Runs the launcher screen: it builds the app cards, the page dots and the menubar, and starts
 * apps through the static openApp, which other screens can call as well. On creation it sets up
 * the page adapter, two LRU image caches and an HtmlPageAppResponder, then adopts the home
 * window's active page when there is one. The dots grid is resized by an observer on AppManager
 * that is registered in onCreate and removed in onDestroy; the activity is added to and removed
 * from AppActivityManager in the same two places. The static appid and currentWidgetItem are
 * written here and in openApp, so they hold the last app opened by any caller.
 */
package com.welmerex.gaea.client.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerex.gaea.client.base.engine.app.AppResponder;
import com.welmerex.gaea.client.base.engine.app.HtmlPageAppResponder;
import com.welmerex.gaea.client.base.engine.cache.Cache;
import com.welmerex.gaea.client.base.engine.cache.CacheFactory;
import com.welmerex.gaea.client.base.engine.view.HtmlPageViewAdapter;
import com.welmerex.gaea.client.common.AppAdapter;
import com.welmerex.gaea.client.common.AppManager;
import com.welmerex.gaea.client.common.GalleryAdapter;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.logic.SrvManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.html.activity.DownLoadManagerActivity;
import com.welmerex.gaea.client.html.activity.PopPageActivity;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.manager.ProgressBarManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.UIbase.AlertType;
import com.welmerex.gaea.client.util.ActivityUtil;
import com.welmerex.gaea.client.util.StringUtil;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.gaea.client.view.WidgetItem;

/**
 * The phone desktop: the installed apps as cards with page dots, and a menubar with the app list,
 * the download manager, the setting and register apps, and (under "more") the app switcher.
 */
public class AppDesktop extends Activity {
    /** Id of the app being opened or shown. */
    public static String appid;
    /** The app being opened or shown. */
    public static WidgetItem currentWidgetItem;

    /**
     * Ids looked up among the installed apps by openBuiltIn; the setting and register buttons do
     * nothing when no installed app has them.
     */
    private static final String SETTINGAPPID = "home_gaea_setting@welmerex";
    private static final String REGISTERAPPID = "home_gaea_register@welmerex";

    private HtmlPageViewAdapter pageAdapter;
    private Cache bitmapCache;
    private Cache drawableCache;
    private AppResponder appResponder;
    private GalleryAdapter dotsAdapter;
    private GridView dots;
    /**
     * Fits the dots grid to the app count: one column per app in list 1, at least one so the grid
     * never has zero columns, each 20dp wide. With 3 apps at density 1.5 that is 3 columns and 3 ×
     * 30 = 90 px.
     */
    private final DataSetObserver dotsObserver = new DataSetObserver() {
        public void onChanged() {
            int n = Math.max(AppManager.getInstance().size(1), 1);
            dots.setNumColumns(n);
            dots.getLayoutParams().width = n * (int) (20 * getResources().getDisplayMetrics().density);
            dots.requestLayout();
        }
    };

    /**
     * These four getters are found by name through reflection in EngineUtils, so renaming them or
     * making them non-public makes those lookups return null.
     */
    public AppResponder getAppResponder() {
        return appResponder;
    }

    public void setAppResponder(AppResponder appResponder) {
        this.appResponder = appResponder;
    }

    public Cache getBitmapCache() {
        return bitmapCache;
    }

    public Cache getDrawableCache() {
        return drawableCache;
    }

    public HtmlPageViewAdapter getPageAdapter() {
        return pageAdapter;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        pageAdapter = new HtmlPageViewAdapter(this);
        bitmapCache = CacheFactory.getBitmapCache(50);
        drawableCache = CacheFactory.getDrawableCache(20);
        setAppResponder(new HtmlPageAppResponder());
        // The module under id 0 is taken to be the window manager. When the home window already
        // has an active page, the desktop takes it over (context, appid and adapter page);
        // otherwise the adapter's page stays null and openApp makes a bare page for each app.
        WinManagerModule wm = (WinManagerModule) EventManager.getInstance().getModule((short) 0);
        Window home = wm == null ? null : wm.getHomeWindow();
        if (home != null && home.getActivePage() != null) {
            HtmlPage page = home.getActivePage();
            page.setContext(this);
            appid = page.appid_;
            pageAdapter.setPage(page);
        }
        // Portrait is forced unless the global settings allow landscape.
        if (!Global.getGlobal().supportLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ActivityUtil.setNoTitle(this);
        setContentView(R.layout.main_activity);
        ((TextView) findViewById(R.id.desktop_taskbar_text)).setText(getTitle());

        final Gallery cards = (Gallery) findViewById(R.id.desktop_gallery);
        // Each card's tag is its index in AppManager's list 1; a card whose item is gone does
        // nothing.
        cards.setAdapter(new GalleryAdapter(this, new View.OnClickListener() {
            public void onClick(View v) {
                WidgetItem item = AppManager.getInstance().get((Integer) v.getTag(), 1);
                if (item != null) {
                    openApp(AppDesktop.this, item, pageAdapter.getPage());
                }
            }
        }));
        dots = (GridView) findViewById(R.id.widgetPointIndex);
        dotsAdapter = new GalleryAdapter(this, GalleryAdapter.Point_Index);
        dots.setAdapter(dotsAdapter);
        AppManager.getInstance().addObserver(dotsObserver, this);
        // Called once by hand so the grid is sized before any data change.
        dotsObserver.onChanged();
        cards.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps AppManager.selectIndex in step with the gallery before the dots are
                // redrawn, so the redraw sees the new position.
                AppManager.getInstance().selectIndex = position;
                dotsAdapter.notifyDataSetChanged();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.desktop_application).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAppList();
            }
        });
        findViewById(R.id.desktop_downmanager).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(AppDesktop.this, DownLoadManagerActivity.class));
            }
        });
        findViewById(R.id.desktop_setting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openBuiltIn(SETTINGAPPID);
            }
        });
        findViewById(R.id.desktop_register).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openBuiltIn(REGISTERAPPID);
            }
        });
        // The more menu toggles between shown and gone; choosing its item hides the menu before
        // opening the app switcher.
        final View moreMenu = findViewById(R.id.desktop_menubar_more_menu);
        findViewById(R.id.desktop_more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moreMenu.setVisibility(moreMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.desktop_menubar_more_item).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moreMenu.setVisibility(View.GONE);
                startActivity(new Intent(AppDesktop.this, AppSwitchActivity.class));
            }
        });
        // Paired with removeActivity in onDestroy.
        AppActivityManager.addActivity(this);
        new ProgressBarManager();
    }

    /**
     * Opens the installed app whose id matches, through the desktop's page; nothing happens when
     * no such app is installed.
     */
    private void openBuiltIn(String id) {
        for (WidgetItem w : AppManager.getInstance().getInstalledWidgets()) {
            if (w.id.equals(id)) {
                openApp(this, w, pageAdapter.getPage());
                return;
            }
        }
    }

    /** The app list: installed apps or the server's, through AppAdapter (a row opens AppViewActivity). */
    private void showAppList() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
        dialog.setContentView(R.layout.manage_main);
        final ListView list = (ListView) dialog.findViewById(R.id.widget_list);
        ((TextView) dialog.findViewById(R.id.desktop_taskbar_text)).setText(R.string.listapp);
        dialog.findViewById(R.id.desktop_taskbar_goback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.widgetleft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                list.setAdapter(new AppAdapter(AppDesktop.this, 1));
            }
        });
        dialog.findViewById(R.id.widgetright).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                list.setAdapter(new AppAdapter(AppDesktop.this, 4));
                SrvManager.processSrvMngList(AppDesktop.this, true, null);
            }
        });
        // The dialog opens on list 4 with a fresh server fetch, the same as pressing the right
        // button; the left button shows list 1 without fetching.
        AppManager.getInstance().initServerWidget();
        list.setAdapter(new AppAdapter(this, 4));
        SrvManager.processSrvMngList(this, true, null);
        dialog.show();
    }

    /**
     * Opens app item from activity from, or brings its window back: a running app's pages start
     * again in their activities (BaseActivity, then PopPageActivity for pop pages above it); otherwise
     * its home page opens through page (a bare page when null).
     */
    public static void openApp(Activity from, WidgetItem item, HtmlPage page) {
        // Set before anything else, so it changes even when the app has no home URL and nothing
        // opens.
        currentWidgetItem = item;
        WinManagerModule wm = (WinManagerModule) EventManager.getInstance().getModule((short) 0);
        Window win = wm.findWindow(item.id);
        if (win != null && win.getActivePage() != null) {
            // The window is made active first because PoppageViewAdapter.initView reads its page
            // from the active window when the restarted activities come up.
            wm.activateWindow(win);
            int active = win.getActivePageIndex();
            Context old = win.getActivePage().context;
            // Walks back from the active page over pop pages to the page they sit on. With pages
            // [base, pop, pop] and page 2 active, j stops at 0; if every page down to 0 is a pop
            // page, j ends at -1.
            int j = active;
            while (j >= 0 && win.htmlPages_.get(j).context instanceof PopPageActivity) {
                j--;
            }
            // Restarts pages j through the active one in order: page j in BaseActivity and each
            // later page in PopPageActivity, so j = 0 with active 2 starts Base(0), Pop(1),
            // Pop(2). With j = -1 every page from 0 starts in PopPageActivity. isfirstLoad false
            // keeps the pop adapter from loading images and running scripts again.
            for (int k = Math.max(j, 0); k <= active; k++) {
                Intent it = new Intent(from, k == j ? BaseActivity.class : PopPageActivity.class);
                it.putExtra("pageIndex", k);
                it.putExtra("isfirstLoad", false);
                from.startActivity(it);
            }
            // The activity that showed the active page before is finished, unless it is the
            // caller.
            if (old instanceof Activity && old != from) {
                ((Activity) old).finish();
            }
            return;
        }
        // An app with no open window and an empty home URL opens nothing.
        if (item.homeUrl.length() == 0) {
            return;
        }
        appid = item.id;
        // Without a desktop page, a bare page tagged with the app id opens the link.
        if (page == null) {
            page = new HtmlPage();
            page.appid_ = item.id;
        }
        page.handleLinkOpen(new AttributeLink(item.homeUrl, AttributeLink.TARGET_BLANK, item.id), null, true, from);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter's page is null when the home window had no active page at creation.
        if (pageAdapter.getPage() != null) {
            pageAdapter.getPage().lastLink = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the more menu; with the menu closed, back asks whether to leave, with
        // "script:forceexit" as the confirm action. Returning true keeps the default back handling
        // from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View moreMenu = findViewById(R.id.desktop_menubar_more_menu);
            if (moreMenu.getVisibility() == View.VISIBLE) {
                moreMenu.setVisibility(View.GONE);
            } else {
                Utils.showAlert(AlertType.ALERT_ASK, StringUtil.getResourceString("res_msg_tip", this),
                        StringUtil.getResourceString("exitSysTips", this), "script:forceexit", this, null);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate, so AppManager and AppActivityManager stop
        // holding this activity.
        AppActivityManager.removeActivity(this);
        AppManager.getInstance().removeObservers(this);
        super.onDestroy();
    }
}
