/*
 * Runs the tablet desktop: onCreate binds the home window's active page to an HtmlPageViewAdapter,
 * inflates the layout, looks up the views, then wires the app grid, the sliding drawer and the
 * nine drawer panels before applying the current orientation. The drawer shows one panel at a
 * time; PANELMENUSTATE records which, and a panel click hides the old panel through
 * setPanelMenuOtherClickEffect before recording the new one with setSelectStates. String
 * sub-states pick the inner layout a panel shows when reopened. In portrait the drawer is toggled
 * by its handle; in landscape it stays open and only its width changes.
 */
package com.welmerex.gaea.client.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;

import com.welmerex.gaea.client.base.engine.app.AppResponder;
import com.welmerex.gaea.client.base.engine.app.HtmlPageAppResponder;
import com.welmerex.gaea.client.base.engine.cache.Cache;
import com.welmerex.gaea.client.base.engine.cache.CacheFactory;
import com.welmerex.gaea.client.base.engine.view.HtmlPageViewAdapter;
import com.welmerex.gaea.client.common.AppAdapterPad;
import com.welmerex.gaea.client.common.AppManager;
import com.welmerex.gaea.client.common.DeskTopGridAdapterPad;
import com.welmerex.gaea.client.common.DownLoadedAdapterPad;
import com.welmerex.gaea.client.common.DownLoadingAdapterPad;
import com.welmerex.gaea.client.common.HappViewPad;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.Module;
import com.welmerex.gaea.client.core.logic.SrvManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.html.activity.PopPageActivity;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.manager.DownLoadInfoManager;
import com.welmerex.gaea.client.manager.ProgressBarManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.SettingInfo;
import com.welmerex.gaea.client.os.UIbase.AlertType;
import com.welmerex.gaea.client.util.ActivityUtil;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.LunarCalendar;
import com.welmerex.gaea.client.util.StringUtil;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.gaea.client.view.WidgetItem;

import java.util.ArrayList;

/**
 * Every listener created in the setup methods closes over this instance, so all of them read and
 * write the same state fields below; the public static update fields, by contrast, are shared
 * across instances.
 */
public class AppDesktopPad extends Activity {
    /**
     * Installed as an HtmlPageAppResponder in onCreate and read back through getAppResponder when
     * an installed or offline app is uninstalled from the app info panel.
     */
    private AppResponder appResponder;
    /**
     * Created in onCreate with a capacity argument of 50 and exposed only through its getter and
     * setter in this class.
     */
    private Cache bitmapCache;
    /**
     * Created in onCreate with a capacity argument of 20; like the bitmap cache it is only handed
     * out through its accessor here.
     */
    private Cache drawableCache;
    /**
     * Holds the home window's active page; the script links for settings, update, cache clearing
     * and app launching are all opened through pageAdapter.getPage().
     */
    private HtmlPageViewAdapter pageAdapter;
    /**
     * X coordinate of the last ACTION_DOWN on the drawer content; paired with downX2 to tell a
     * horizontal swipe from a tap.
     */
    private int downX1;
    /**
     * X coordinate of the matching ACTION_UP; a difference of more than 100 pixels either way
     * counts as a swipe.
     */
    private int downX2;
    /**
     * The one SlidingDrawer that hosts every panel; in portrait it is opened and closed, in
     * landscape it is kept open and resized.
     */
    private SlidingDrawer mDialerDrawer;
    /**
     * Kept from initDeskTopViewDataForPad so landscape open and close can write a new width
     * straight into the drawer's own layout params object.
     */
    private ViewGroup.LayoutParams mDialerDrawerLayoutParams;
    /**
     * The drawer's handle; code calls performClick on it to toggle the drawer in portrait instead
     * of calling open or close.
     */
    private Button drawerHandler;
    /**
     * A separate image that opens the drawer through the handle in portrait; changeToHorizontal
     * hides it since landscape uses swipes and panel clicks.
     */
    private ImageView drawerImage;

    /**
     * Overlay shown while the drawer is open; a click on it closes the drawer in the current
     * orientation.
     */
    private RelativeLayout winPadCover;
    private RelativeLayout drawerPadLayout;
    private RelativeLayout deskTopVisualizeLayout;
    private LinearLayout deskTopInfosLayout;
    private LinearLayout deskTopInfoCalendarLayout;
    private RelativeLayout deskTopGridAndMenubarLayout;
    private HorizontalScrollView deskTopHscrollLayout;
    private LinearLayout deskTopLinearLayout;
    private TextView deskTopInfoCalendarDate;
    private TextView deskTopInfoCalendarWeek;
    private TextView deskTopInfoCalendarYearMonth;
    private TextView deskTopInfoCalendarLunar;
    private ImageView deskTopMenuRefreshPad;
    private ImageView deskTopMenuSettingPad;

    private ImageView panelAppManager;
    private ImageView panelDownLoadManager;
    private ImageView panelUserRegister;
    private ImageView panelPushMessege;
    private ImageView panelSwitchApp;
    private ImageView panelClientUpdate;
    private ImageView panelHelp;
    private ImageView panelAbout;
    private ImageView panelSetting;
    private ImageView panelAppManagerLocal;
    private ImageView panelAppManagerNet;
    private ImageView panelDownLoadManagerDowning;
    private ImageView panelDownLoadManagerDowned;
    private ImageView panelPushMessegeReading;
    private ImageView panelPushMessegeReaded;
    private ImageView panelSwitchAppOpen;
    private ImageView panelSwitchAppCloseOther;
    /**
     * Public and static; each new instance overwrites it in initDeskTopViewDataForPad, and leaving
     * the update panel resets its text to "loading...".
     */
    public static TextView clientUpdateServiceVersion;
    private ImageView panelClientUpdateOption;

    private LinearLayout appListPadLayout;
    private ListView appListPad;
    private LinearLayout appInfoPadLayout;
    private ImageView appInfoBack;
    private LinearLayout downLoadManagerPadLayout;
    private ImageView panelDownLoadManagerEdit;
    private ListView downLoadingListPad;
    private ListView downLoadedListPad;
    private LinearLayout userRegisterPadLayout;
    private LinearLayout pushMessagePadLayout;
    private LinearLayout appSwitchPadLayout;
    private LinearLayout clientUpdatePadLayout;
    private LinearLayout helpPadLayout;
    private LinearLayout aboutPadLayout;
    private LinearLayout settingPadLayout;
    private TextView clientDensityPad;
    private TextView clientVersionPad;
    private TextView clientEsnPad;
    private TextView clientImsiPad;
    private TextView clientUpdateLocalVersion;
    private ImageView userRegisterSave;
    private EditText userRegisterPhone;
    private EditText userRegisterName;
    private EditText userRegisterEc;
    private GridView appDeskTopGridViewPad;
    /**
     * Reset to 0 together with clientPadUpdateForce and clientPadUpdateMsg each time the update
     * panel is opened, just before the update script link runs.
     */
    public static int clientPadUpdateRet = 0;

    private ImageView appInfoInstallPad;
    private ImageView appInfoUninstallPad;
    /**
     * Cleared to false whenever the update panel is entered, so a result from an earlier check
     * does not carry over.
     */
    public static boolean clientPadUpdateForce = false;
    /**
     * Emptied whenever the update panel is entered, alongside the other two static update fields.
     */
    public static String clientPadUpdateMsg = "";

    public AppResponder getAppResponder() {
        return appResponder;
    }

    /**
     * onCreate installs the responder before any panel is wired, so the uninstall buttons built
     * later in goAppInfo always find one unless this setter is called again with null.
     */
    public void setAppResponder(AppResponder appResponder) {
        this.appResponder = appResponder;
    }

    public Cache getBitmapCache() {
        return bitmapCache;
    }

    public void setBitmapCache(Cache bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    public Cache getDrawableCache() {
        return drawableCache;
    }

    public void setDrawableCache(Cache drawableCache) {
        this.drawableCache = drawableCache;
    }

    public HtmlPageViewAdapter getPageAdapter() {
        return pageAdapter;
    }

    public void setPageAdapter(HtmlPageViewAdapter pageAdapter) {
        this.pageAdapter = pageAdapter;
    }

    /**
     * The steps run in a fixed order: the adapter and caches, then the home page binding, then the
     * layout, then view lookup, then listener wiring, calendar and orientation; each later step
     * reads fields filled by the earlier ones.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Created before the home page lookup so pageAdapter.setPage can receive the page found
        // below.
        pageAdapter = new HtmlPageViewAdapter(this);
        bitmapCache = CacheFactory.getBitmapCache(50);
        drawableCache = CacheFactory.getDrawableCache(20);
        setAppResponder(new HtmlPageAppResponder());
        // Module id 0 is cast to WinManagerModule; when that module or its home window is missing,
        // no page is set on pageAdapter and AppDesktop.appid is left as it was.
        Module mod = EventManager.getInstance().getModule((short) 0);
        if (mod != null) {
            Window win = ((WinManagerModule) mod).getHomeWindow();
            if (win != null) {
                // Marks the home window as allowed to show in landscape, matching this activity's
                // own landscape layout.
                win.supportLand = true;
                HtmlPage page = win.getActivePage();
                // Rebinds the home page to this activity so links it opens later use this activity
                // as their context.
                page.setContext(this);

                // Copies the home page's app id into the shared AppDesktop.appid before any panel
                // action can read it.
                AppDesktop.appid = page.appid_;
                pageAdapter.setPage(page);
            }
        }
        // Done before setContentView, so the title setting is applied before the layout is
        // installed.
        ActivityUtil.setNoTitle(this);
        setContentView(R.layout.main_activity_pad);
        // Without saved settings the user is sent to WelcomeActivity in a new task; onCreate still
        // continues and builds the desktop.
        if (Global.getOaSetInfo() == null) {
            ActivityUtil.DirectToNewTaskActivity(this, WelcomeActivity.class);
        }
        // Must run before every set* call below, because each of them attaches listeners to views
        // that only this method looks up.
        initDeskTopViewDataForPad();
        setDeskTopAppViewForPad();
        setDeskTopSlidingDrawerForPad();

        // The nine panel setup calls only attach listeners; their order does not matter, but all
        // need the views and state fields set above.
        setDeskTopAppManagerForPad();
        setDeskTopDownLoadManagerForPad();
        setDeskTopUserRegisterForPad();
        setDeskTopPushMessageForPad();
        setDeskTopAppSwitchForPad();
        setDeskTopClientUpdateForPad();
        setDeskTopHelpForPad();
        setDeskTopAboutForPad();
        setDeskTopSettingForPad();

        // Fills the four calendar text views once at start; the refresh button calls
        // initDesktopCalendar again later.
        initDesktopCalendar();

        // Portrait and landscape each swap in their own resources and sizes; any other orientation
        // value keeps the layout's defaults and the portrait resource ids set during view lookup.
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT)
            changeToVertical();
        else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            changeToHorizontal();
        // Registers this activity with AppActivityManager as soon as setup has finished.
        AppActivityManager.addActivity(this);

        new ProgressBarManager();
    }

    /**
     * Sets up the portrait app grid and the landscape horizontal row; both show the same apps and
     * share the DESKTOPGRIDVIEWEDITSTATE flag for delete-icon edit mode.
     */
    private void setDeskTopAppViewForPad() {
        // APP VIEWS on DESKTOP
        DeskTopGridAdapterPad gridDatas = new DeskTopGridAdapterPad(this);
        // The adapter is rebuilt from scratch whenever the refresh button is pressed.
        appDeskTopGridViewPad.setAdapter(gridDatas);
        appDeskTopGridViewPad
                .setOnItemClickListener(new GridView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The grid has one cell more than mWidgetManager.size(1); the cell at
                        // index equal to that count is not an app. With 5 apps, positions 0 to 4
                        // launch apps and position 5 opens the app manager's net list.
                        int appSize = mWidgetManager.size(1);
                        if (position == appSize) {
                            // Edit mode is cleared first so the drawer does not open over grid
                            // cells still showing delete icons.
                            resetDeskTopGridViewState();
                            openSlidingDrawerByState(PANELAPPMANAGER,
                                    PANELAPPMANAGERLISTNET, "");
                            // Set after the open request so onDrawerOpened, which checks this
                            // flag, shows the cover once the drawer has opened.
                            isDrawerOpen = true;
                        } else {
                            // The clicked item becomes AppDesktop.currentWidgetItem, which
                            // startToLoginApp reads to find or create the app's window.
                            DeskTopGridAdapterPad gridAdapter = (DeskTopGridAdapterPad) parent.getAdapter();
                            AppDesktop.currentWidgetItem = (WidgetItem) gridAdapter.getItem(position);
                            startToLoginApp();
                        }
                    }
                });

        appDeskTopGridViewPad
                .setOnItemLongClickListener(new GridView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long rowId) {
                        // A long press on an app cell toggles edit mode for the whole grid; a long
                        // press on the trailing extra cell changes nothing.
                        boolean result = false;
                        int appItemSize = mWidgetManager.size(1);
                        // Only on-screen cells exist as child views, so delete icons are toggled
                        // for visible cells and the manager's item status covers the rest.
                        int visibleAppSize = appDeskTopGridViewPad.getChildCount();
                        if (position != appItemSize) {
                            View appItemView;
                            ImageView appItemDel;
                            TextView appVersion;
                            for (int i = 0; i < visibleAppSize; i++) {
                                appItemView = appDeskTopGridViewPad.getChildAt(i);
                                appItemDel = (ImageView) appItemView
                                        .findViewById(R.id.desktop_grid_item_del_pad);
                                appVersion = (android.widget.TextView) appItemView
                                        .findViewById(R.id.desktop_grid_item_version_pad);
                                // Cells whose version text is exactly one space are skipped, so
                                // their delete icon stays as it is.
                                if (!appVersion.getText().equals(" ")) {
                                    if (!DESKTOPGRIDVIEWEDITSTATE) {
                                        appItemDel.setVisibility(View.VISIBLE);
                                    } else {
                                        appItemDel.setVisibility(View.GONE);
                                    }
                                }

                            }
                            // Entering edit mode marks every installed item status true; leaving
                            // it marks them all false, so cells built later by the adapter can
                            // match the visible state.
                            if (!DESKTOPGRIDVIEWEDITSTATE) {
                                for (int i = 0; i < appItemSize; i++)
                                    mWidgetManager.setInstalledItemStatus(i,
                                            true);// setup==true
                            } else {
                                for (int i = 0; i < appItemSize; i++)
                                    mWidgetManager.setInstalledItemStatus(i,
                                            false);
                            }

                            // Flipped only after both loops, because the loops above decide
                            // show-or-hide from the old value.
                            DESKTOPGRIDVIEWEDITSTATE = (!DESKTOPGRIDVIEWEDITSTATE ? true
                                    : false);
                            // True consumes the long press; for the trailing cell result stays
                            // false and the long press is left unconsumed.
                            result = true;
                        }
                        return result;
                    }
                });

        // Lay out initViews on DeskTop View
        initLandAppViews();
        // The observer rebuilds the landscape row whenever the manager reports a change; onDestroy
        // removes every observer registered with this activity.
        mWidgetManager.addObserver(landAppsObserver, this);

    }

    /**
     * Wires the drawer's open and close callbacks, the portrait open image and swipe gestures on
     * the drawer content.
     */
    private void setDeskTopSlidingDrawerForPad() {
        // Clears grid edit mode and toggles the drawer through its handle, then sets the flag so
        // onDrawerOpened will show the cover.
        drawerImage.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDeskTopGridViewState();
                drawerHandler.performClick();
                isDrawerOpen = true;
            }
        });

        // The cover appears only when isDrawerOpen was already set by the code that asked for the
        // open; the current panel's data is refreshed on every open.
        mDialerDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                if (isDrawerOpen) {
                    winPadCover.setVisibility(View.VISIBLE);
                }
                performWhenDrawerOpen();
            }
        });

        // Closing by any route (handle, swipe, cover or back key) hides the cover and clears the
        // flag here in portrait.
        mDialerDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                winPadCover.setVisibility(View.GONE);
                isDrawerOpen = false;
            }
        });

        drawerPadLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // Detects horizontal swipes on the drawer content by comparing the x of ACTION_DOWN and
        // ACTION_UP; moves in between are ignored.
        drawerPadLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX1 = (int) event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        downX2 = (int) event.getX();
                        int mCurrentOrientation = getResources()
                                .getConfiguration().orientation;
                        // A rightward swipe of more than 100 pixels closes the drawer: in portrait
                        // through the handle and only when open, in landscape by narrowing it.
                        // Down at 300 and up at 450 gives 150, so it closes.
                        if (downX2 - downX1 > 100) {

                            if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                if (isDrawerOpen) {
                                    drawerHandler.performClick();
                                    return true;
                                }
                            } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                closeDrawerAtLand();
                                return true;
                            }
                        } else if (downX1 - downX2 > 100) {
                            if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                openDrawerAtLand();
                                return true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returning false for every event not acted on lets taps on the panel's buttons
                // still reach them.
                return false;
            }
        });
    }

    /**
     * Wires the settings panel, its switch between normal and advanced views, both save buttons,
     * cache clearing and the push-style radio buttons.
     */
    private void setDeskTopSettingForPad() {
        panelSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the panel that is already selected does nothing, so its fields are not
                // reloaded over what the user typed.
                if (PANELMENUSTATE != PANELSETTING) {
                    panelSetting.setImageResource(PANELSETTINGRESOURCES);// state
                    setPanelMenuOtherClickEffect();
                    setSelectStates(PANELSETTING);
                    // PANELSETTINGSTATE decides which sub-view is loaded and shown; it survives
                    // switching to other panels and back.
                    if (PANELSETTINGSTATE.equals(PANELSETTINGNORMAL)) {
                        initPanelSetting();
                        settingPadLayout.setVisibility(View.VISIBLE);
                    } else if (PANELSETTINGSTATE.equals(PANELSETTINGADV)) {
                        initPanelAdvSetting();
                        advSettingPadLayout.setVisibility(View.VISIBLE);
                    }

                    // In landscape a panel click also widens the drawer when it is narrow; in
                    // portrait the panel changes but the drawer is not opened.
                    int mCurrentOrientation = getResources()
                            .getConfiguration().orientation;
                    if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (!isDrawerOpen) {
                            openDrawerAtLand();
                        }
                    }
                }
            }
        });

        // The "more" image and its surrounding row do the same thing: reload the advanced fields
        // from settings and switch to that view.
        settingMoreImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initPanelAdvSetting();
                settingPadLayout.setVisibility(View.GONE);
                advSettingPadLayout.setVisibility(View.VISIBLE);
                PANELSETTINGSTATE = PANELSETTINGADV;
            }
        });
        settingMoreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initPanelAdvSetting();
                settingPadLayout.setVisibility(View.GONE);
                advSettingPadLayout.setVisibility(View.VISIBLE);
                PANELSETTINGSTATE = PANELSETTINGADV;
            }
        });
        panelSettingSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                savePanelSetting();
            }
        });
        panelAdvSettingSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                savePanelAdvSetting();
            }
        });
        // Cache clearing is delegated to the home page as the script link "script:doclearcache"
        // opened in a blank target.
        panelAdvSettingCachClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AttributeLink link = new AttributeLink(
                        "script:doclearcache", AttributeLink.TARGET_BLANK);
                pageAdapter.getPage().handleLinkOpen(link, null, true,AppDesktopPad.this);
            }
        });
        // Checking ring unchecks shake; that setChecked(false) re-enters the shake listener with
        // isChecked false, which does nothing, so the two listeners cannot loop.
        panelAdvSettingPushRing.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    panelAdvSettingPushShake.setChecked(false);
                }
            }
        });
        panelAdvSettingPushShake.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    panelAdvSettingPushRing.setChecked(false);
                }
            }
        });
        // Opens the system wireless settings screen through the platform's
        // ACTION_WIRELESS_SETTINGS intent.
        panelAdvSettingNet.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            }
        });
        // Returns to the normal settings view without reloading its fields and records the normal
        // sub-state.
        panelAdvSettingBack.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingPadLayout.setVisibility(View.VISIBLE);
                advSettingPadLayout.setVisibility(View.GONE);
                PANELSETTINGSTATE = PANELSETTINGNORMAL;
            }
        });

    }

    /**
     * The about panel only toggles visibility; its texts are filled once during view lookup from
     * Global.
     */
    private void setDeskTopAboutForPad() {
        // ABOUT
        panelAbout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PANELMENUSTATE != PANELABOUT) {
                    panelAbout.setImageResource(PANELABOUTRESOURCES);// state
                    aboutPadLayout.setVisibility(View.VISIBLE);
                    setPanelMenuOtherClickEffect();
                    setSelectStates(PANELABOUT);
                    int mCurrentOrientation = getResources()
                            .getConfiguration().orientation;
                    if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (!isDrawerOpen) {
                            openDrawerAtLand();
                        }
                    }
                }
            }
        });

    }

    /**
     * Same pattern as the other simple panels: select the icon, show the layout, hide the previous
     * panel, record the state, and widen the drawer in landscape.
     */
    private void setDeskTopHelpForPad() {
        // HELP
        panelHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PANELMENUSTATE != PANELHELP) {
                    panelHelp.setImageResource(PANELHELPRESOURCES);// state
                    helpPadLayout.setVisibility(View.VISIBLE);
                    setPanelMenuOtherClickEffect();
                    setSelectStates(PANELHELP);
                    int mCurrentOrientation = getResources()
                            .getConfiguration().orientation;
                    if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (!isDrawerOpen) {
                            openDrawerAtLand();
                        }
                    }
                }
            }
        });

    }

    /**
     * Entering the update panel clears the static update results and asks the home page to run the
     * update check script.
     */
    private void setDeskTopClientUpdateForPad() {
        // CLIENT UPDATE
        panelClientUpdate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PANELMENUSTATE != PANELCLIENTUPDATE) {
                    panelClientUpdate
                            .setImageResource(PANELCLIENTUPDATERESOURCES);// state
                    clientUpdatePadLayout.setVisibility(View.VISIBLE);
                    setPanelMenuOtherClickEffect();
                    setSelectStates(PANELCLIENTUPDATE);

                    // Cleared before the script starts so values from an earlier check are not
                    // mistaken for the new result.
                    clientPadUpdateRet = 0;
                    clientPadUpdateForce = false;
                    clientPadUpdateMsg = "";

                    // The check runs as the script link "script:gogaeaupdate" through the home
                    // page with this activity as context.
                    AttributeLink link = new AttributeLink(
                            "script:gogaeaupdate",
                            AttributeLink.TARGET_BLANK);
                    pageAdapter.getPage().handleLinkOpen(link, null, true, AppDesktopPad.this);

                    int mCurrentOrientation = getResources()
                            .getConfiguration().orientation;
                    if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (!isDrawerOpen) {
                            openDrawerAtLand();
                        }
                    }
                }
            }
        });

        // The option button starts the pad client update through its own script link, independent
        // of whether a check has finished.
        panelClientUpdateOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AttributeLink link = new AttributeLink(
                        "script:dopadupdateclient", AttributeLink.TARGET_BLANK);
                pageAdapter.getPage().handleLinkOpen(link, null, true, AppDesktopPad.this);
            }
        });
    }

    /**
     * The app switch panel only changes visibility when selected.
     */
    private void setDeskTopAppSwitchForPad() {
        // APP SWITCH
        panelSwitchApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PANELMENUSTATE != PANELSWITCHAPP) {
                    panelSwitchApp.setImageResource(PANELSWITCHAPPRESOURCES);// state
                    appSwitchPadLayout.setVisibility(View.VISIBLE);
                    setPanelMenuOtherClickEffect();
                    setSelectStates(PANELSWITCHAPP);
                    int mCurrentOrientation = getResources()
                            .getConfiguration().orientation;
                    if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (!isDrawerOpen) {
                            openDrawerAtLand();
                        }
                    }
                }
            }
        });

        panelSwitchAppOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        panelSwitchAppCloseOther.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The push panel only changes visibility; its reading and read buttons below just swap their
     * own images.
     */
    private void setDeskTopPushMessageForPad() {
        // PUSH
        panelPushMessege.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PANELMENUSTATE != PANELPUSHMESSEGE) {
                    panelPushMessege
                            .setImageResource(PANELPUSHMESSEGERESOURCES);// state
                    pushMessagePadLayout.setVisibility(View.VISIBLE);
                    setPanelMenuOtherClickEffect();
                    setSelectStates(PANELPUSHMESSEGE);
                    int mCurrentOrientation = getResources()
                            .getConfiguration().orientation;
                    if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (!isDrawerOpen) {
                            openDrawerAtLand();
                        }
                    }
                }
            }
        });

        // Marks the reading tab as selected by swapping images; no list or state field changes.
        panelPushMessegeReading.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                panelPushMessegeReading
                        .setImageResource(R.drawable.push_reading_s_pad);
                panelPushMessegeReaded
                        .setImageResource(R.drawable.push_readed_pad);
            }
        });

        panelPushMessegeReaded.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                panelPushMessegeReading
                        .setImageResource(R.drawable.push_reading_pad);
                panelPushMessegeReaded
                        .setImageResource(R.drawable.push_readed_s_pad);
            }
        });


    }

    /**
     * Wires the registration panel, which loads phone, name and ec from the shared SettingInfo and
     * saves them back after validation.
     */
    private void setDeskTopUserRegisterForPad() {
        // USER REGISTER
        panelUserRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PANELMENUSTATE != PANELUSERREGISTER) {
                    panelUserRegister
                            .setImageResource(PANELUSERREGISTERRESOURCES);// state
                    userRegisterPadLayout.setVisibility(View.VISIBLE);
                    setPanelMenuOtherClickEffect();
                    setSelectStates(PANELUSERREGISTER);
                    // Fields are reloaded from settings each time the panel is entered, discarding
                    // unsaved edits made before switching away.
                    initPanelUserRegister();
                    int mCurrentOrientation = getResources()
                            .getConfiguration().orientation;
                    if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (!isDrawerOpen) {
                            openDrawerAtLand();
                        }
                    }
                }
            }
        });

        // Checks run in order: phone length over 20, Utils.base64Encode(username) length over 40,
        // ec length over 64, then forbidden characters in phone, name and ec; the first failure
        // shows an error alert and stops. A 21-character phone number is rejected, 20 is accepted.
        userRegisterSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String phonenum = userRegisterPhone.getText().toString();
                String username = userRegisterName.getText().toString();
                String ec = userRegisterEc.getText().toString();
                // Any character from this set in any of the three fields blocks the save with a
                // field-specific error.
                String specialchars = "~!@#$%^&*(),.|\";:'{}[]";
                if (phonenum == null || phonenum.length() < 0) {
                    phonenum = "";
                } else {
                    if (phonenum.length() > 20) {
                        Utils.showAlert(AlertType.ALERT_ERROR,StringUtil.getResourceString("res_msg_error", AppDesktopPad.this),
                                        StringUtil.getResourceString("res_msg_phonenumtoolong", AppDesktopPad.this),"", AppDesktopPad.this,null);
                        return;
                    }
                }
                if (username == null || username.length() < 0) {
                    username = "";
                } else {
                    if (Utils.base64Encode(username).length() > 40) {
                        Utils.showAlert(AlertType.ALERT_ERROR,  StringUtil.getResourceString("res_msg_error", AppDesktopPad.this),
                                        StringUtil.getResourceString("res_msg_useridtoolong", AppDesktopPad.this),"", AppDesktopPad.this,null);
                        return;
                    }
                }
                if (ec == null || ec.length() < 0) {
                    ec = "";
                } else {
                    if (ec.length() > 64) {
                        Utils.showAlert(AlertType.ALERT_ERROR,  StringUtil.getResourceString("res_msg_error",AppDesktopPad.this),
                                        StringUtil.getResourceString("res_msg_incidtoolong", AppDesktopPad.this), "", AppDesktopPad.this,null);
                        return;
                    }
                }
                if (Utils.isContainSpecialCharacter(phonenum, specialchars)) {
                    Utils.showAlert(AlertType.ALERT_ERROR,  StringUtil.getResourceString("res_msg_error", AppDesktopPad.this),
                            StringUtil.getResourceString("res_msg_phonenumspecialchar", AppDesktopPad.this), "", AppDesktopPad.this,null);
                } else if (Utils.isContainSpecialCharacter(username,specialchars)) {
                    Utils.showAlert(AlertType.ALERT_ERROR, StringUtil.getResourceString("res_msg_error",AppDesktopPad.this),
                            StringUtil.getResourceString("res_msg_namespecialchar", AppDesktopPad.this),"", AppDesktopPad.this,null);
                } else if (Utils.isContainSpecialCharacter(ec, specialchars)) {
                    Utils.showAlert(AlertType.ALERT_ERROR,  StringUtil.getResourceString("res_msg_error",AppDesktopPad.this),
                            StringUtil.getResourceString("res_msg_ecspecialchar", AppDesktopPad.this), "", AppDesktopPad.this,null);
                } else {
                    // The change is sent with the old stored values still in oaset, and only when
                    // at least one field differs; the new values are written afterwards.
                    SettingInfo oaset = Global.getOaSetInfo();
                    if (!phonenum.equals(oaset.userPhoneNum_)		// 修改某一个，都通知服务一次用户信息
                            || !username.equals(oaset.userName_) || !ec.equals(oaset.ec_)){
                        Utils.doSendChangeSingle(oaset,false,AppDesktopPad.this);
                    }
                    oaset.userPhoneNum_ = phonenum;
                    oaset.userName_ = username;
                    oaset.ec_ = ec;
                    // Values are written to the shared SettingInfo object first, then persisted,
                    // then the success alert is shown.
                    oaset.saveSetting();
                    String RES_MSG_TIP = StringUtil.getResourceString("res_msg_tip", AppDesktopPad.this);
                    String RES_MSG_SETSUCCESS = StringUtil.getResourceString("res_msg_setsuccess", AppDesktopPad.this);
                    Utils.showAlert(AlertType.ALERT_INFO,  RES_MSG_TIP,RES_MSG_SETSUCCESS,"", AppDesktopPad.this,null);
                }

            }
        });
    }

    /**
     * Wires the download manager panel, its downloading and downloaded tabs and the edit button
     * that toggles per-row edit icons.
     */
    private void setDeskTopDownLoadManagerForPad() {
        // DOWNLOAD MANAGER
        panelDownLoadManager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PANELMENUSTATE != PANELDOWNLOADMANAGER) {
                    panelDownLoadManager
                            .setImageResource(PANELDOWNLOADMANAGERRESOURCES);// state
                    downLoadManagerPadLayout.setVisibility(View.VISIBLE);

                    // PANELDOWNLOADMANAGERSTATE picks which list is rebuilt and shown; it starts
                    // as the downloaded tab.
                    if (PANELDOWNLOADMANAGERSTATE
                            .equals(PANELDOWNLOADMANAGERDOWNING)) {
                        panelDownLoadManagerDowning
                                .setImageResource(R.drawable.downloading_s_pad);
                        panelDownLoadManagerDowned
                                .setImageResource(R.drawable.downloaded_pad);

                        // The adapter is cleared before a new one is set so the list is rebuilt
                        // from fresh data each time the panel is entered.
                        downLoadingListPad.setAdapter(null);
                        downLoadingListPad
                                .setAdapter(new DownLoadingAdapterPad(
                                        AppDesktopPad.this));
                        downLoadingListPad.setVisibility(View.VISIBLE);
                        downLoadedListPad.setVisibility(View.GONE);
                        // Edit is disabled on the downloading tab and enabled on the downloaded
                        // tab.
                        panelDownLoadManagerEdit.setEnabled(false);
                    } else if (PANELDOWNLOADMANAGERSTATE
                            .equals(PANELDOWNLOADMANAGERDOWNED)) {
                        panelDownLoadManagerDowning
                                .setImageResource(R.drawable.downloading_pad);
                        panelDownLoadManagerDowned
                                .setImageResource(R.drawable.downloaded_s_pad);

                        downLoadedListPad.setAdapter(null);
                        downLoadedListPad.setAdapter(new DownLoadedAdapterPad(AppDesktopPad.this));
                        downLoadingListPad.setVisibility(View.GONE);
                        downLoadedListPad.setVisibility(View.VISIBLE);
                        panelDownLoadManagerEdit.setEnabled(true);
                    }
                    setPanelMenuOtherClickEffect();
                    setSelectStates(PANELDOWNLOADMANAGER);
                    int mCurrentOrientation = getResources()
                            .getConfiguration().orientation;
                    if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (!isDrawerOpen) {
                            openDrawerAtLand();
                        }
                    }
                }
            }
        });
        // Switching to the tab already shown does nothing; otherwise the list is rebuilt, images
        // swapped and the state recorded.
        panelDownLoadManagerDowning.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PANELDOWNLOADMANAGERSTATE
                        .equals(PANELDOWNLOADMANAGERDOWNING)) {
                    panelDownLoadManagerDowning
                            .setImageResource(R.drawable.downloading_s_pad);
                    panelDownLoadManagerDowned
                            .setImageResource(R.drawable.downloaded_pad);
                    downLoadingListPad.setAdapter(null);
                    downLoadingListPad
                            .setAdapter(new DownLoadingAdapterPad(
                                    AppDesktopPad.this));
                    downLoadingListPad.setVisibility(View.VISIBLE);
                    downLoadedListPad.setVisibility(View.GONE);
                    PANELDOWNLOADMANAGERSTATE = PANELDOWNLOADMANAGERDOWNING;
                    panelDownLoadManagerEdit.setEnabled(false);
                }
            }
        });
        panelDownLoadManagerDowned.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PANELDOWNLOADMANAGERSTATE
                        .equals(PANELDOWNLOADMANAGERDOWNED)) {
                    panelDownLoadManagerDowning
                            .setImageResource(R.drawable.downloading_pad);
                    panelDownLoadManagerDowned
                            .setImageResource(R.drawable.downloaded_s_pad);
                    downLoadedListPad.setAdapter(null);
                    downLoadedListPad.setAdapter(new DownLoadedAdapterPad(AppDesktopPad.this));
                    downLoadedListPad.setVisibility(View.VISIBLE);
                    downLoadingListPad.setVisibility(View.GONE);
                    PANELDOWNLOADMANAGERSTATE = PANELDOWNLOADMANAGERDOWNED;
                    panelDownLoadManagerEdit.setEnabled(true);
                }
            }
        });

        // Toggles row edit mode for the shown tab. From NONE, each visible row's edit icon is
        // shown; from EDIT, edit and delete icons are hidden, downloading rows show their option
        // icon, and each row's adapter status is reset to NONE.
        panelDownLoadManagerEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int itemSize;
                View itemView;
                ImageView downLoadedItemEdit;
                ImageView downLoadedItemDelete;
                ImageView downLoadingItemEdit;
                ImageView downLoadingItemDelete;
                ImageView downloadingOption;
                if (PANELDOWNLOADMANAGERSTATE
                        .equals(PANELDOWNLOADMANAGERDOWNED)) {
                    // Only rows currently laid out are changed; rows scrolled off screen are left
                    // to the adapter's own item status.
                    itemSize = downLoadedListPad.getChildCount();
                    for (int i = 0; i < itemSize; i++) {
                        itemView = downLoadedListPad.getChildAt(i);
                        downLoadedItemEdit = (ImageView) itemView
                                .findViewById(R.id.downloaded_item_edit);
                        downLoadedItemDelete = (ImageView) itemView
                                .findViewById(R.id.downloaded_item_delete);
                        if (PANELDOWNLOADMANAGERINFOSTATE == PANELDOWNLOADMANAGERINFONONE) {
                            downLoadedItemEdit.setVisibility(View.VISIBLE);
                        } else if (PANELDOWNLOADMANAGERINFOSTATE == PANELDOWNLOADMANAGERINFOEDIT) {
                            downLoadedItemEdit
                                    .setImageResource(R.drawable.download_edit_h);
                            downLoadedItemEdit.setVisibility(View.GONE);
                            downLoadedItemDelete.setVisibility(View.GONE);
                            ((DownLoadedAdapterPad) downLoadedListPad
                                    .getAdapter()).setItemStatus(i,
                                    PANELDOWNLOADMANAGERINFONONE);
                        }
                    }
                } else if (PANELDOWNLOADMANAGERSTATE
                        .equals(PANELDOWNLOADMANAGERDOWNING)) {
                    itemSize = downLoadingListPad.getChildCount();
                    for (int i = 0; i < itemSize; i++) {
                        itemView = downLoadingListPad.getChildAt(i);
                        downLoadingItemEdit = (ImageView) itemView
                                .findViewById(R.id.downloading_item_edit);
                        downLoadingItemDelete = (ImageView) itemView
                                .findViewById(R.id.downloading_item_delete);
                        downloadingOption = (ImageView) itemView
                                .findViewById(R.id.downloading_item_option);
                        if (PANELDOWNLOADMANAGERINFOSTATE == PANELDOWNLOADMANAGERINFONONE) {
                            downLoadingItemEdit.setVisibility(View.VISIBLE);
                        } else if (PANELDOWNLOADMANAGERINFOSTATE == PANELDOWNLOADMANAGERINFOEDIT) {
                            downLoadingItemEdit
                                    .setImageResource(R.drawable.download_edit_h);
                            downLoadingItemEdit.setVisibility(View.GONE);
                            downLoadingItemDelete.setVisibility(View.GONE);
                            downloadingOption.setVisibility(View.VISIBLE);
                            ((DownLoadingAdapterPad) downLoadingListPad
                                    .getAdapter()).setItemStatus(i,
                                    PANELDOWNLOADMANAGERINFONONE);
                        }
                    }
                }
                // The mode flips after the row loop, which relied on the old value; while editing,
                // both tab buttons are disabled so the list cannot change under the edit.
                if (PANELDOWNLOADMANAGERINFOSTATE == PANELDOWNLOADMANAGERINFONONE) {
                    panelDownLoadManagerEdit
                            .setImageResource(R.drawable.download_finish_pad_click);
                    PANELDOWNLOADMANAGERINFOSTATE = PANELDOWNLOADMANAGERINFOEDIT;
                    panelDownLoadManagerDowning.setEnabled(false);
                    panelDownLoadManagerDowned.setEnabled(false);
                } else if (PANELDOWNLOADMANAGERINFOSTATE == PANELDOWNLOADMANAGERINFOEDIT) {
                    panelDownLoadManagerEdit
                            .setImageResource(R.drawable.download_edit_pad_click);
                    PANELDOWNLOADMANAGERINFOSTATE = PANELDOWNLOADMANAGERINFONONE;
                    panelDownLoadManagerDowning.setEnabled(true);
                    panelDownLoadManagerDowned.setEnabled(true);
                }
            }
        });
    }

    /**
     * Wires the app manager panel, its local and net list buttons and the back button of the app
     * info view.
     */
    private void setDeskTopAppManagerForPad() {
        // APP MANAGER
        panelAppManager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PANELMENUSTATE != PANELAPPMANAGER) {
                    panelAppManager
                            .setImageResource(PANELAPPMANAGERRESOURCES);// state

                    // PANELAPPMANAGERSTATE decides whether the list or the info view shows when
                    // the panel is reselected; goAppInfo and closeAppInfo keep it in step.
                    if (PANELAPPMANAGERSTATE.equals(PANELAPPMANAGERLIST))
                        appListPadLayout.setVisibility(View.VISIBLE);
                    else if (PANELAPPMANAGERSTATE.equals(PANELAPPMANAGERINFO))
                        appInfoPadLayout.setVisibility(View.VISIBLE);
                    setPanelMenuOtherClickEffect();
                    setSelectStates(PANELAPPMANAGER);

                    int mCurrentOrientation = getResources()
                            .getConfiguration().orientation;
                    if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (!isDrawerOpen) {
                            openDrawerAtLand();
                        }
                    }
                }
            }
        });

        // Local and net differ only in the integer passed to AppAdapterPad, the images swapped and
        // the list state recorded; both refresh server widgets first and call SrvManager
        // afterwards.
        panelAppManagerLocal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                panelAppManagerLocal
                        .setImageResource(R.drawable.app_local_s_pad);
                panelAppManagerNet.setImageResource(R.drawable.app_net_pad);

                mWidgetManager.initServerWidget();
                // Clearing the adapter before setting a new one makes the list drop its old rows.
                appListPad.setAdapter(null);
                appListPad.setAdapter(new AppAdapterPad(AppDesktopPad.this,
                        1));
                SrvManager.processSrvMngList(AppDesktopPad.this, true, null);
                PANELAPPMANAGERLISTSTATE = PANELAPPMANAGERLISTLOCAL;
            }
        });

        panelAppManagerNet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                panelAppManagerLocal.setImageResource(R.drawable.app_local_pad);
                panelAppManagerNet.setImageResource(R.drawable.app_net_s_pad);

                mWidgetManager.initServerWidget();
                appListPad.setAdapter(null);
                appListPad.setAdapter(new AppAdapterPad(AppDesktopPad.this,
                        4));
                SrvManager.processSrvMngList(AppDesktopPad.this, true, null);
                PANELAPPMANAGERLISTSTATE = PANELAPPMANAGERLISTNET;
            }
        });

        appInfoBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAppInfo();
            }
        });

    }

    /**
     * Sub-state strings are compared with equals; only these values are acted on, so any other
     * string leaves the matching panel showing nothing new.
     */
    private static final String PANELAPPMANAGERLIST = "panelappmanagerlist";
    private static final String PANELAPPMANAGERINFO = "panelappmanagerinfo";
    private static final String PANELDOWNLOADMANAGERDOWNING = "paneldownloadmanagerdowning";
    private static final String PANELDOWNLOADMANAGERDOWNED = "paneldownloadmanagerdowned";
    private static final String PANELSETTINGNORMAL = "panelsettingnormal";
    private static final String PANELSETTINGADV = "panelsettingadv";
    /**
     * Panel ids 0 to 8 stored in PANELMENUSTATE and used as switch cases; public so callers of
     * openSlidingDrawerByState can name a panel.
     */
    public static final int PANELAPPMANAGER = 0;
    public static final int PANELDOWNLOADMANAGER = 1;
    public static final int PANELUSERREGISTER = 2;
    public static final int PANELPUSHMESSEGE = 3;
    public static final int PANELSWITCHAPP = 4;
    public static final int PANELCLIENTUPDATE = 5;
    public static final int PANELHELP = 6;
    public static final int PANELABOUT = 7;
    public static final int PANELSETTING = 8;
    /**
     * Public list states accepted by openSlidingDrawerByState; the grid's trailing cell passes the
     * net one.
     */
    public static final String PANELAPPMANAGERLISTLOCAL = "panelappmanagerlistlocal";
    public static final String PANELAPPMANAGERLISTNET = "panelappmanagerlistnet";
    /**
     * Row edit mode of the download lists: NONE shows plain rows, EDIT shows per-row controls and
     * locks the tabs.
     */
    private static final int PANELDOWNLOADMANAGERINFONONE = 0;
    private static final int PANELDOWNLOADMANAGERINFOEDIT = 1;
    private EditText panelSettingIp;
    private EditText panelSettingPort;
    private EditText panelSettingSslPort;
    private CheckBox panelUseHttps;
    private ImageView panelSettingSave;
    private EditText panelAdvSettingCach;
    private EditText panelAdvSettingProxyIp;
    private EditText panelAdvSettingProxyPort;
    private Button panelAdvSettingCachClear;
    private RadioButton panelAdvSettingPushShake;
    private RadioButton panelAdvSettingPushRing;
    private CheckBox panelAdvSettingProxy;
    private ImageView panelAdvSettingSave;
    private ImageView panelAdvSettingNet;
    private ImageView panelAdvSettingBack;
    private ImageView settingMoreImg;
    private RelativeLayout settingMoreLayout;
    private LinearLayout advSettingPadLayout;

    /**
     * Pairs of drawable ids for each menu icon, plain and selected (trailing S); portrait and
     * landscape each assign their own set, and resetPanelMenuImage reapplies them.
     */
    private int PANELAPPMANAGERRESOURCE;
    private int PANELAPPMANAGERRESOURCES;
    private int PANELDOWNLOADMANAGERRESOURCE;
    private int PANELDOWNLOADMANAGERRESOURCES;
    private int PANELUSERREGISTERRESOURCE;
    private int PANELUSERREGISTERRESOURCES;
    private int PANELPUSHMESSEGERESOURCE;
    private int PANELPUSHMESSEGERESOURCES;
    private int PANELSWITCHAPPRESOURCE;
    private int PANELSWITCHAPPRESOURCES;
    private int PANELCLIENTUPDATERESOURCE;
    private int PANELCLIENTUPDATERESOURCES;
    private int PANELHELPRESOURCE;
    private int PANELHELPRESOURCES;
    private int PANELABOUTRESOURCE;
    private int PANELABOUTRESOURCES;
    private int PANELSETTINGRESOURCE;
    private int PANELSETTINGRESOURCES;
    /**
     * Id of the visible panel; setPanelMenuOtherClickEffect reads it to hide that panel, so it
     * must change only after that call.
     */
    private int PANELMENUSTATE;
    private String PANELAPPMANAGERSTATE;
    private String PANELAPPMANAGERLISTSTATE;
    private String PANELDOWNLOADMANAGERSTATE;
    private int PANELDOWNLOADMANAGERINFOSTATE;
    private String PANELSETTINGSTATE;
    /**
     * Shared by the portrait grid and the landscape row; toggled by long press and
     * setLandAppViewsEdit, cleared by the two reset methods.
     */
    private boolean DESKTOPGRIDVIEWEDITSTATE;
    /**
     * True while the drawer is shown open; in landscape the drawer stays open and this flag tracks
     * the wide state instead.
     */
    private boolean isDrawerOpen;
    private AppManager mWidgetManager;

    /**
     * Looks up every view used by the class, fills the about and update texts, sets portrait icon
     * ids and initial sub-states, and wires the cover and menubar buttons; it must run once before
     * any listener setup.
     */
    private void initDeskTopViewDataForPad() {
        winPadCover = (RelativeLayout) findViewById(R.id.win_cover);
        deskTopVisualizeLayout = (RelativeLayout) findViewById(R.id.desktop_pad_visualize);
        deskTopInfosLayout = (LinearLayout) findViewById(R.id.desktop_pad_infos);
        deskTopInfoCalendarLayout = (LinearLayout) findViewById(R.id.desktop_pad_infos_calendar);
        deskTopGridAndMenubarLayout = (RelativeLayout) findViewById(R.id.desktop_pad_apps);
        deskTopHscrollLayout = (HorizontalScrollView) findViewById(R.id.desktop_gallery_pad_hscroll);
        deskTopLinearLayout = (LinearLayout) findViewById(R.id.desktop_gallery_pad_linear);

        deskTopInfoCalendarDate = (TextView) findViewById(R.id.desktop_pad_infos_calendar_date);
        deskTopInfoCalendarWeek = (TextView) findViewById(R.id.desktop_pad_infos_calendar_week);
        deskTopInfoCalendarYearMonth = (TextView) findViewById(R.id.desktop_pad_infos_calendar_month);
        deskTopInfoCalendarLunar = (TextView) findViewById(R.id.desktop_pad_infos_calendar_lunar);

        mDialerDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawerpad);
        // The drawer's own params object is kept so later width writes change the live drawer
        // layout.
        mDialerDrawerLayoutParams = mDialerDrawer.getLayoutParams();

        drawerHandler = (Button) findViewById(R.id.handlepad);
        drawerImage = (ImageView) findViewById(R.id.handle_img_pad);

        drawerPadLayout = (RelativeLayout) findViewById(R.id.contentpad);
        panelAppManager = (ImageView) findViewById(R.id.content_menu_appmanage);
        panelDownLoadManager = (ImageView) findViewById(R.id.content_menu_downloadmanage);
        panelUserRegister = (ImageView) findViewById(R.id.content_menu_register);
        panelPushMessege = (ImageView) findViewById(R.id.content_menu_push);
        panelSwitchApp = (ImageView) findViewById(R.id.content_menu_switchapp);
        panelClientUpdate = (ImageView) findViewById(R.id.content_menu_update);
        panelHelp = (ImageView) findViewById(R.id.content_menu_help);
        panelAbout = (ImageView) findViewById(R.id.content_menu_about);
        panelSetting = (ImageView) findViewById(R.id.content_menu_seting);
        panelAppManagerLocal = (ImageView) findViewById(R.id.content_app_local);
        panelAppManagerNet = (ImageView) findViewById(R.id.content_app_net);
        panelDownLoadManagerDowning = (ImageView) findViewById(R.id.content_download_downloading);
        panelDownLoadManagerDowned = (ImageView) findViewById(R.id.content_download_downloaded);
        panelPushMessegeReading = (ImageView) findViewById(R.id.content_pushmessage_reading);
        panelPushMessegeReaded = (ImageView) findViewById(R.id.content_pushmessage_readed);
        panelSwitchAppOpen = (ImageView) findViewById(R.id.content_appswitch_openapp);
        panelSwitchAppCloseOther = (ImageView) findViewById(R.id.content_appswitch_closeother);
        panelClientUpdateOption = (ImageView) findViewById(R.id.content_update_option);

        deskTopMenuRefreshPad = (ImageView) findViewById(R.id.desktop_menubar_pad_refresh);
        deskTopMenuSettingPad = (ImageView) findViewById(R.id.desktop_menubar_pad_setting);

        appListPadLayout = (LinearLayout) findViewById(R.id.content_app_list);
        appListPad = (ListView) findViewById(R.id.content_app_list_item);
        appInfoPadLayout = (LinearLayout) findViewById(R.id.content_app_info);
        panelDownLoadManagerEdit = (ImageView) findViewById(R.id.content_download_edit);
        downLoadManagerPadLayout = (LinearLayout) findViewById(R.id.content_download);
        downLoadingListPad = (ListView) findViewById(R.id.content_downloading_list);
        downLoadedListPad = (ListView) findViewById(R.id.content_downloaded_list);
        userRegisterPadLayout = (LinearLayout) findViewById(R.id.content_register);
        pushMessagePadLayout = (LinearLayout) findViewById(R.id.content_pushmessage);
        appSwitchPadLayout = (LinearLayout) findViewById(R.id.content_appswitch);
        clientUpdatePadLayout = (LinearLayout) findViewById(R.id.content_update);
        helpPadLayout = (LinearLayout) findViewById(R.id.content_help);
        aboutPadLayout = (LinearLayout) findViewById(R.id.content_about);
        clientDensityPad = (TextView) findViewById(R.id.content_about_density);
        clientVersionPad = (TextView) findViewById(R.id.content_about_version);
        clientEsnPad = (TextView) findViewById(R.id.content_about_esn);
        clientImsiPad = (TextView) findViewById(R.id.content_about_imsi);

        // Shown as width*height from Global, for example "800*1280".
        clientDensityPad.setText(Global.screenWidth_ + "*" + Global.screenHeight_);
        clientVersionPad.setText(Global.getGlobal().getSoftwareVersion());
        // A null IMEI or IMSI is shown as empty text.
        clientEsnPad.setText(Global.getGlobal().imei_ != null ? Global
                .getGlobal().imei_ : "");
        clientImsiPad.setText(Global.getGlobal().imsi_ != null ? Global
                .getGlobal().imsi_ : "");

        clientUpdateLocalVersion = (TextView) findViewById(R.id.content_update_current);
        clientUpdateLocalVersion.setText(Global.getGlobal()
                .getSoftwareVersion());

        clientUpdateServiceVersion = (TextView) findViewById(R.id.content_update_new);

        userRegisterSave = (ImageView) findViewById(R.id.content_register_save);
        userRegisterPhone = (EditText) findViewById(R.id.content_register_phone);
        userRegisterName = (EditText) findViewById(R.id.content_register_username);
        userRegisterEc = (EditText) findViewById(R.id.content_register_ec);
        appDeskTopGridViewPad = (GridView) findViewById(R.id.desktop_grid_pad);
        appInfoBack = (ImageView) findViewById(R.id.content_app_info_back);

        appInfoCenterImgPad = (ImageView) findViewById(R.id.app_detail_summary_logo_pad);
        appInfoIdPad = (TextView) findViewById(R.id.app_detail_summary_appid_pad);
        appInfoVersionPad = (TextView) findViewById(R.id.app_detail_summary_appversion_pad);
        appInfoSerVersionPad = (TextView) findViewById(R.id.app_detail_summary_serversion_pad);
        appInfoSizePad = (TextView) findViewById(R.id.app_detail_summary_appsize_pad);
        appInfoStatusPad = (TextView) findViewById(R.id.app_detail_summary_status_pad);
        appInfoDescribePad = (TextView) findViewById(R.id.app_detail_summary_appdescribe_pad);
        appInfoInstallPad = (ImageView) findViewById(R.id.content_app_info_install);
        appInfoUninstallPad = (ImageView) findViewById(R.id.content_app_info_delete);
        appInfoAbilityNetPad = (LinearLayout) findViewById(R.id.app_detail_ability_net_layout_pad);
        appInfoAbilityGpsPad = (LinearLayout) findViewById(R.id.app_detail_ability_gps_layout_pad);
        appInfoAbilityCameraPad = (LinearLayout) findViewById(R.id.app_detail_ability_camera_layout_pad);
        appInfoAbilityBarCodePad = (LinearLayout) findViewById(R.id.app_detail_ability_barcode_layout_pad);
        appInfoAbilityQrCodePad = (LinearLayout) findViewById(R.id.app_detail_ability_qrcode_layout_pad);
        appInfoAbilityReCordPad = (LinearLayout) findViewById(R.id.app_detail_ability_record_layout_pad);
        appInfoAbilityMediaPad = (LinearLayout) findViewById(R.id.app_detail_ability_media_layout_pad);

        settingPadLayout = (LinearLayout) findViewById(R.id.content_setting_normal);
        panelSettingIp = (EditText) findViewById(R.id.content_setting_normal_ip);
        panelSettingPort = (EditText) findViewById(R.id.content_setting_noraml_port);
        panelSettingSslPort = (EditText) findViewById(R.id.content_setting_normal_sslport);
        panelUseHttps = (CheckBox) findViewById(R.id.content_setting_normal_usessl);
        panelSettingSave = (ImageView) findViewById(R.id.content_setting_normal_save);

        settingMoreLayout = (RelativeLayout) findViewById(R.id.content_setting_normal_more_layout);
        settingMoreImg = (ImageView) findViewById(R.id.content_setting_normal_more);
        advSettingPadLayout = (LinearLayout)findViewById(R.id.content_setting_adv);
        panelAdvSettingCach = (EditText) findViewById(R.id.content_setting_adv_cach);
        panelAdvSettingProxyIp = (EditText) findViewById(R.id.content_setting_adv_proxyip);
        panelAdvSettingProxyPort = (EditText) findViewById(R.id.content_setting_adv_proxyport);
        panelAdvSettingCachClear = (Button)	findViewById(R.id.content_setting_adv_clear);
        panelAdvSettingPushShake = (RadioButton)findViewById(R.id.content_setting_adv_push_shake);
        panelAdvSettingPushRing = (RadioButton) findViewById(R.id.content_setting_adv_push_ring);
        panelAdvSettingProxy = (CheckBox) findViewById(R.id.content_setting_adv_proxy);
        panelAdvSettingSave = (ImageView) findViewById(R.id.content_setting_adv_save);
        panelAdvSettingNet = (ImageView) findViewById(R.id.content_setting_adv_net);
        panelAdvSettingBack = (ImageView) findViewById(R.id.content_setting_adv_back);

        // Portrait icon ids are set here by default; changeToHorizontal replaces them when the
        // device is in landscape.
        PANELAPPMANAGERRESOURCE = R.drawable.control_panel_applist;
        PANELAPPMANAGERRESOURCES = R.drawable.control_panel_applist_selected;
        PANELDOWNLOADMANAGERRESOURCE = R.drawable.control_panel_download;
        PANELDOWNLOADMANAGERRESOURCES = R.drawable.control_panel_download_selected;
        PANELUSERREGISTERRESOURCE = R.drawable.control_panel_register;
        PANELUSERREGISTERRESOURCES = R.drawable.control_panel_register_selected;
        PANELPUSHMESSEGERESOURCE = R.drawable.control_panel_push;
        PANELPUSHMESSEGERESOURCES = R.drawable.control_panel_push_selected;
        PANELSWITCHAPPRESOURCE = R.drawable.control_panel_appswitch;
        PANELSWITCHAPPRESOURCES = R.drawable.control_panel_appswitch_selected;
        PANELCLIENTUPDATERESOURCE = R.drawable.control_panel_update;
        PANELCLIENTUPDATERESOURCES = R.drawable.control_panel_update_selected;
        PANELHELPRESOURCE = R.drawable.control_panel_help;
        PANELHELPRESOURCES = R.drawable.control_panel_help_selected;
        PANELABOUTRESOURCE = R.drawable.control_panel_about;
        PANELABOUTRESOURCES = R.drawable.control_panel_about_selected;
        PANELSETTINGRESOURCE = R.drawable.control_panel_setting;
        PANELSETTINGRESOURCES = R.drawable.control_panel_setting_selected;

        // Start state: app manager panel with its local list, downloaded tab, normal settings, no
        // edit mode and a closed drawer.
        PANELMENUSTATE = PANELAPPMANAGER;
        PANELAPPMANAGERSTATE = PANELAPPMANAGERLIST;
        PANELAPPMANAGERLISTSTATE = PANELAPPMANAGERLISTLOCAL;
        PANELDOWNLOADMANAGERSTATE = PANELDOWNLOADMANAGERDOWNED;
        PANELSETTINGSTATE = PANELSETTINGNORMAL;
        DESKTOPGRIDVIEWEDITSTATE = false;
        isDrawerOpen = false;

        mWidgetManager = AppManager.getInstance();
        // Gives the download info manager this activity as its context; onDestroy removes this
        // activity's observers from it.
        DownLoadInfoManager.getInstance().setContext(this);

        // A click on the cover closes the drawer: narrowing it in landscape, or toggling the
        // handle in portrait if it is open.
        winPadCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mCurrentOrientation = getResources()
                        .getConfiguration().orientation;
                if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    closeDrawerAtLand();
                } else if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (isDrawerOpen) {
                        drawerHandler.performClick();
                    }
                }
            }
        });

        // Refresh clears edit mode, detaches the grid adapter, then posts the new adapter to
        // Utils.openPageHander so the empty grid is laid out first; the calendar is redrawn too.
        deskTopMenuRefreshPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDeskTopGridViewState();
                final DeskTopGridAdapterPad gridDatas = new DeskTopGridAdapterPad(
                        AppDesktopPad.this);
                // APP VIEWS on DESKTOP
                appDeskTopGridViewPad.setAdapter(null);   // 先应设置 null 才刷新界面

                Utils.openPageHander.post(new Runnable() {

                    @Override
                    public void run() {
                        appDeskTopGridViewPad.setAdapter(gridDatas);
                    }

                });



                initDesktopCalendar();
            }
        });

        // The menubar settings button clears edit mode and opens the "script:gopadsetting" link
        // through the home page.
        deskTopMenuSettingPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDeskTopGridViewState();
                AttributeLink link = new AttributeLink(
                        "script:gopadsetting", AttributeLink.TARGET_BLANK);
                pageAdapter.getPage().handleLinkOpen(link, null, true, AppDesktopPad.this);
            }
        });


    }

    /**
     * 横屏下显示app
     */

    private LinearLayout.LayoutParams appLandParam = new LinearLayout.LayoutParams(
            240, 200);

    /** Rebuilds the landscape row when the manager's lists change; the manager holds it weakly. */
    private final DataSetObserver landAppsObserver = new DataSetObserver() {
        // Every change notification rebuilds the whole landscape row rather than updating single
        // views.
        @Override
        public void onChanged() {
            initLandAppViews();
        }
    };

    /**
     * Rebuilds the landscape row with one view per app plus one trailing view. With 3 apps, views
     * 0 to 3 are added; the reset and edit methods skip that last child. Called at setup, on
     * observer changes and in onResume.
     */
    public void initLandAppViews() {
        int appSize = mWidgetManager.size(1) + 1;

        // Removing all views first keeps repeated calls from stacking duplicate rows.
        deskTopLinearLayout.removeAllViews();
        // One params object with fixed 240 by 200 size is reused for every child view; its margins
        // are set each time before the views are added.
        appLandParam.setMargins(10, 0, 10, 0);
        for (int i = 0; i < appSize; i++) {
            HappViewPad hAppView = new HappViewPad(this);
            // The current edit flag is passed so rebuilt views match the mode shown on the grid.
            View appView = hAppView.getView(i, null, DESKTOPGRIDVIEWEDITSTATE);
            deskTopLinearLayout.addView(appView, appLandParam);
        }
    }

    /**
     * Copies the server ip, port, SSL port and HTTPS flag from the shared SettingInfo into the
     * normal settings fields.
     */
    private void initPanelSetting() {
        SettingInfo info = Global.getOaSetInfo();
        panelSettingIp.setText(info.ip_);
        panelSettingPort.setText(info.port_);
        panelSettingSslPort.setText(info.sslPort_);
        if (info.useHttps_)
            panelUseHttps.setChecked(true);
        else
            panelUseHttps.setChecked(false);
    }

    /**
     * Loads push style, cache days and proxy values into the advanced view; a push style other
     * than "0" or "1" leaves both radio buttons as they were.
     */
    private void initPanelAdvSetting(){
        SettingInfo info = Global.getOaSetInfo();
        if(info.xpushNotificationStyle_.equals("0")){
            panelAdvSettingPushRing.setChecked(false);
            panelAdvSettingPushShake.setChecked(true);
        } else if(info.xpushNotificationStyle_.equals("1")){
            panelAdvSettingPushRing.setChecked(true);
            panelAdvSettingPushShake.setChecked(false);
        }

        // Unparseable cache days fall back to 3, and negative ones are forced to 3. Whole values
        // show without a fraction: 2.0 shows "2", 2.5 shows "2.5".
        float days = Utils.parseToFloat(info.saveCacheDays_, 3f);
        if (days < 0f) {
            days = 3;
        }
        int days_ = (int) days;
        if (days == days_) {
            panelAdvSettingCach.setText(String.valueOf(days_));
        } else {
            panelAdvSettingCach.setText(String.valueOf(days));
        }
        if (info.proxyenable)
            panelAdvSettingProxy.setChecked(true);
        else
            panelAdvSettingProxy.setChecked(false);

        panelAdvSettingProxyIp.setText(info.proxyip);
        panelAdvSettingProxyPort.setText(Utils.parseToString(Integer.valueOf(info.proxyport), -1, "80"));
    }

    /**
     * Reads five calendar texts with indices 0 to 4; the third and fourth are shown in one view
     * with the fourth first.
     */
    private void initDesktopCalendar() {
        String calendarDate = LunarCalendar.getCalendar(0);
        String calendarWeek = LunarCalendar.getCalendar(1);
        String calendarMonth = LunarCalendar.getCalendar(2);
        String calendarYear = LunarCalendar.getCalendar(3);
        String calendarLunar = LunarCalendar.getCalendar(4);
        deskTopInfoCalendarDate.setText(calendarDate);
        deskTopInfoCalendarWeek.setText(calendarWeek);
        deskTopInfoCalendarYearMonth
                .setText(calendarYear + calendarMonth);
        deskTopInfoCalendarLunar.setText(calendarLunar);
    }

    /**
     * Saves server ip, port, SSL port and HTTPS flag. All three text fields empty gives an error
     * alert and nothing is saved; otherwise values are applied to SettingInfo and Global,
     * persisted, and a result alert is chosen.
     */
    private void savePanelSetting() {
        String ip = panelSettingIp.getText().toString().trim();
        String port = panelSettingPort.getText().toString().trim();
        String sslport = panelSettingSslPort.getText().toString().trim();
        boolean useHttps = panelUseHttps.isChecked();
        if (ip.length() == 0 && port.length() == 0 && sslport.length() == 0) {
            String RES_MSG_TIP = StringUtil.getResourceString(
                    "res_msg_tip", this);
            String RES_MSG_MSGISEMPTY = StringUtil.getResourceString(
                    "res_msg_msgisempty", this);
            Utils.showAlert(AlertType.ALERT_ERROR, RES_MSG_TIP,
                    RES_MSG_MSGISEMPTY, "",this,null);

        } else {
            if (ip == null || ip.length() <= 0) {
                ip = "";
            }
            if (port == null || port.length() <= 0) {
                port = "";
            }
            if (sslport == null || sslport.length() <= 0) {
                sslport = "";
            }

            // 本次保存成功与否返回提示，更换服务器提示用户关闭所有开启的应用
            int SUCCESS = 0;
            int CLOSEALLAPP = 1;
            int type = SUCCESS;

            SettingInfo oaset = Global.getOaSetInfo();
            // A change is only reported when ip and port were already stored; then any difference
            // in ip, port or SSL port sends the change and picks the close-all-apps message. On
            // first setup with an empty stored ip, type stays SUCCESS.
            if (oaset.ip_.length() > 0 && oaset.port_.length() > 0) {
                if (!oaset.ip_.equals(ip) || !oaset.port_.equals(port) || !oaset.sslPort_.equals(sslport)) {
                    type = CLOSEALLAPP;
                    Utils.doSendChangeSingle(oaset, true, this);
                }
            }

            // The in-memory SettingInfo and Global are updated before saveSetting, so they hold
            // the new values even when persisting fails.
            oaset.ip_ = ip;
            oaset.port_ = port;
            oaset.sslPort_ = sslport;
            oaset.useHttps_ = useHttps;

            Global.updateSetInfo(ip, port, sslport, oaset.useHttps_);
            String RES_MSG_TIP = StringUtil.getResourceString("res_msg_tip", this);
            String RES_MSG_SET = StringUtil.getResourceString("res_msg_setsuccess", this);
            // On success, a non-empty specifiedAppid_ wins and shows a restart message whose link
            // is "script:reloadapp.setreload"; otherwise the plain or close-all-apps message is
            // shown. On failure a save-failed message is shown.
            if(oaset.saveSetting()){
                if (Global.getGlobal().specifiedAppid_.length() > 0) {
                    RES_MSG_SET = StringUtil.getResourceString("res_msg_setsuccessandrestartapp", this);
                    Utils.showAlert(AlertType.ALERT_INFO, RES_MSG_TIP, RES_MSG_SET,
                            "script:reloadapp.setreload",this,null);
                } else {
                    if (type == SUCCESS) {
                        Utils.showAlert(AlertType.ALERT_INFO, RES_MSG_TIP, RES_MSG_SET, "",this,null);
                    } else if (type == CLOSEALLAPP) {
                        RES_MSG_SET = StringUtil.getResourceString("res_msg_changesetsuccess", this);
                        Utils.showAlert(AlertType.ALERT_INFO, RES_MSG_TIP, RES_MSG_SET, "",this,null);
                    }
                }
            }else {
                RES_MSG_SET = StringUtil.getResourceString("res_msg_savesetupfail", this);
                Utils.showAlert(AlertType.ALERT_INFO, RES_MSG_TIP, RES_MSG_SET, "",this,null);
            }
        }
    }

    /**
     * Saves push style, cache days and proxy settings. Ring wins if both radio buttons are
     * checked, since it is tested last; the style is written to SettingInfo before the cache days
     * are checked.
     */
    private void savePanelAdvSetting(){
        String xpushNotificationStyle="1";
        String savecacheDays = panelAdvSettingCach.getText().toString().trim();
        String proxyip = panelAdvSettingProxyIp.getText().toString().trim();
        String proxyport = panelAdvSettingProxyPort.getText().toString().trim();
        boolean proxyenable = panelAdvSettingProxy.isChecked();
        if (panelAdvSettingPushShake.isChecked())
            xpushNotificationStyle = "0";
        if (panelAdvSettingPushRing.isChecked())
            xpushNotificationStyle = "1";
        if (savecacheDays != null)
            savecacheDays = savecacheDays.trim();
        if (proxyip != null)
            proxyip = proxyip.trim();
        else
            proxyip = "";
        if (proxyport != null)
            proxyport = proxyport.trim();
        else
            proxyport = "";

        SettingInfo oaset = Global.getOaSetInfo();
        oaset.xpushNotificationStyle_ = xpushNotificationStyle;
        String RES_MSG_TIP;
        String RES_MSG_SET;
        // Cache days must be non-empty and pass Utils.isNumber; only then are proxy values stored
        // and settings persisted. An unparseable proxy port is stored as 80.
        if(savecacheDays != null && savecacheDays.length() > 0 && Utils.isNumber(savecacheDays)){
            oaset.saveCacheDays_ = savecacheDays;
            oaset.proxyenable = proxyenable;
            oaset.proxyip = proxyip;
            oaset.proxyport = Utils.parseToInt(proxyport, 80);
            RES_MSG_TIP = StringUtil.getResourceString(
                    "res_msg_tip", AppDesktopPad.this);
            RES_MSG_SET = StringUtil.getResourceString(
                    "res_msg_setsuccess", AppDesktopPad.this);
            if(oaset.saveSetting()){
                Utils.showAlert(AlertType.ALERT_INFO, RES_MSG_TIP, RES_MSG_SET, "",AppDesktopPad.this,null);
            }else{
                RES_MSG_SET = StringUtil.getResourceString("res_msg_savesetupfail", AppDesktopPad.this);
                Utils.showAlert(AlertType.ALERT_INFO, RES_MSG_TIP, RES_MSG_SET, "",AppDesktopPad.this,null);
            }
        }else{
            RES_MSG_TIP = StringUtil.getResourceString("res_msg_tip", AppDesktopPad.this);
            RES_MSG_SET = StringUtil.getResourceString("res_msg_savecachfail", AppDesktopPad.this);
            Utils.showAlert(AlertType.ALERT_INFO, RES_MSG_TIP, RES_MSG_SET, "",AppDesktopPad.this,null);

            // On invalid cache days the in-memory value is reset to "3" after the alert, and
            // nothing is persisted.
            oaset.saveCacheDays_ = "3";//离线缓存天数默认设置为3天
        }

    }

    /**
     * Public so other code can read or set the selected panel; setting it skips the hiding done by
     * setPanelMenuOtherClickEffect.
     */
    public void setSelectStates(int state) {
        this.PANELMENUSTATE = state;
    }
    public int getSelectStates() {
        return this.PANELMENUSTATE;
    }

    /**
     * 初始化个人信息
     */
    private void initPanelUserRegister() {
        // When no phone number is stored and the phone model contains "sdk" in any case, a fixed
        // number is shown instead; all three values pass through Utils.escapexml before display.
        String msisDn = Global.getOaSetInfo().userPhoneNum_;
        if ((msisDn == null || msisDn.length() == 0)
                && Global.getGlobal().phoneModel_.toLowerCase().contains("sdk")) {
            msisDn = "13000000004";
        }

        userRegisterPhone.setText(Utils.escapexml(msisDn));
        userRegisterName.setText(Utils.escapexml(Global.getOaSetInfo().userName_));
        userRegisterEc.setText(Utils.escapexml(Global.getOaSetInfo().ec_));
    }

    private TextView appInfoIdPad;
    private TextView appInfoVersionPad;
    private TextView appInfoSerVersionPad;
    private TextView appInfoSizePad;
    private TextView appInfoStatusPad;
    private TextView appInfoDescribePad;
    private ImageView appInfoCenterImgPad;

    private LinearLayout appInfoAbilityNetPad;
    private LinearLayout appInfoAbilityGpsPad;
    private LinearLayout appInfoAbilityCameraPad;
    private LinearLayout appInfoAbilityBarCodePad;
    private LinearLayout appInfoAbilityQrCodePad;
    private LinearLayout appInfoAbilityReCordPad;
    private LinearLayout appInfoAbilityMediaPad;

    /**
     * 打开APP详细信息
     *
     * @param appItem
     */
    public void goAppInfo(final WidgetItem appItem) {
        // The logo is only replaced when a bitmap loads; otherwise the previous app's logo stays
        // in the view.
        Bitmap tempBit = FileUtil.getNoCacheBitmap(appItem.centerImg , this);
        if (tempBit != null){
            appInfoCenterImgPad.setImageBitmap(tempBit);
        }
        appInfoIdPad.setText(appItem.id);
        appInfoVersionPad.setText(appItem.srvVersion);
        appInfoSerVersionPad.setText(appItem.serverVersion);
        appInfoSizePad.setText(appItem.appSize);
        appInfoDescribePad.setText(appItem.description);
        // An empty description is shown as a single space.
        if (appItem.description.length() == 0)
            appInfoDescribePad.setText(" ");
        // Statuses 1, 2 and 5 show the install button with different images, all calling
        // addWidget; 4 and 3 hide it and offer uninstall through the responder. Every action
        // closes the info view. Other status values leave both buttons as the previous app set
        // them.
        if (appItem.setupStatus == 1) {
            appInfoStatusPad.setText(getString(R.string.unsetup)); // 未安装
            appInfoInstallPad
                    .setImageResource(R.drawable.app_item_setup_pad_click);
            appInfoInstallPad.setVisibility(View.VISIBLE);
            appInfoUninstallPad.setVisibility(View.GONE);
            appInfoInstallPad.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWidgetManager.addWidget(appItem.id, appItem.serverVersion,
                            AppDesktopPad.this);
                    closeAppInfo();
                }
            });
        } else if (appItem.setupStatus == 2) { // 需要升级
            appInfoStatusPad.setText(getString(R.string.needupdate)); // 需要升级
            appInfoInstallPad
                    .setImageResource(R.drawable.app_item_update_pad_click);
            appInfoInstallPad.setVisibility(View.VISIBLE);
            appInfoUninstallPad.setVisibility(View.VISIBLE);
            appInfoInstallPad.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWidgetManager.addWidget(appItem.id, appItem.serverVersion,
                            AppDesktopPad.this);
                    closeAppInfo();
                }
            });
        } else if (appItem.setupStatus == 5) {
            appInfoStatusPad.setText(getString(R.string.cansync));
            appInfoInstallPad
                    .setImageResource(R.drawable.app_item_syn_pad_click);
            appInfoInstallPad.setVisibility(View.VISIBLE);
            appInfoUninstallPad.setVisibility(View.VISIBLE);
            appInfoInstallPad.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWidgetManager.addWidget(appItem.id, appItem.serverVersion,
                            AppDesktopPad.this);
                    closeAppInfo();
                }
            });
        } else if (appItem.setupStatus == 4) {
            appInfoStatusPad.setText(getString(R.string.offline)); // 离线包
            appInfoInstallPad.setVisibility(View.GONE);
            appInfoUninstallPad.setVisibility(View.VISIBLE);
            appInfoUninstallPad.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAppResponder().uninstallApp(appItem.id,
                            appItem.serverVersion, true, null, AppDesktopPad.this);
                    closeAppInfo();
                }
            });
        } else if (appItem.setupStatus == 3) {
            appInfoStatusPad.setText(getString(R.string.setuped));
            appInfoInstallPad.setVisibility(View.GONE);
            appInfoUninstallPad.setVisibility(View.VISIBLE);
            appInfoUninstallPad.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAppResponder().uninstallApp(appItem.id,
                            appItem.serverVersion, true, null, AppDesktopPad.this);
                    closeAppInfo();
                }
            });
        }

        // 设置能力
        LinearLayout appInfoAbilityPad = null;
        // Each true capability flag shows its row; the last one shown in the order net, GPS,
        // camera, barcode, QR code, record, media is remembered. With GPS and camera both true,
        // the camera row is the remembered one.
        if (appItem.isNetWork) {
            appInfoAbilityNetPad.setVisibility(View.VISIBLE);
            appInfoAbilityPad = appInfoAbilityNetPad;
        }
        if (appItem.isGPS) {
            appInfoAbilityGpsPad.setVisibility(View.VISIBLE);
            appInfoAbilityPad = appInfoAbilityGpsPad;
        }
        if (appItem.isCamera) {
            appInfoAbilityCameraPad.setVisibility(View.VISIBLE);
            appInfoAbilityPad = appInfoAbilityCameraPad;
        }
        if (appItem.isBarcode_) {
            appInfoAbilityBarCodePad.setVisibility(View.VISIBLE);
            appInfoAbilityPad = appInfoAbilityBarCodePad;
        }
        if (appItem.isQrcode_) {
            appInfoAbilityQrCodePad.setVisibility(View.VISIBLE);
            appInfoAbilityPad = appInfoAbilityQrCodePad;
        }
        if (appItem.isTape_) {
            appInfoAbilityReCordPad.setVisibility(View.VISIBLE);
            appInfoAbilityPad = appInfoAbilityReCordPad;
        }
        if (appItem.isMedia_) {
            appInfoAbilityMediaPad.setVisibility(View.VISIBLE);
            appInfoAbilityPad = appInfoAbilityMediaPad;
        }
        // If the remembered row has exactly four children its fourth child is hidden; closeAppInfo
        // shows it again.
        if (appInfoAbilityPad != null
                && appInfoAbilityPad.getChildCount() == 4)
            appInfoAbilityPad.getChildAt(3).setVisibility(View.GONE);

        // Switches the app manager to the info view and records it so reselecting the panel shows
        // the info view.
        appListPadLayout.setVisibility(View.GONE);
        appInfoPadLayout.setVisibility(View.VISIBLE);
        PANELAPPMANAGERSTATE = PANELAPPMANAGERINFO;
    }

    /**
     * Returns to the list view and hides every capability row again, re-showing the fourth child
     * of each; this relies on each row having at least four children.
     */
    private void closeAppInfo() {
        appListPadLayout.setVisibility(View.VISIBLE);
        appInfoPadLayout.setVisibility(View.GONE);
        PANELAPPMANAGERSTATE = PANELAPPMANAGERLIST;

        // 恢复APP Info前的状态
        appInfoAbilityNetPad.setVisibility(View.GONE);
        appInfoAbilityNetPad.getChildAt(3).setVisibility(View.VISIBLE);
        appInfoAbilityGpsPad.setVisibility(View.GONE);
        appInfoAbilityGpsPad.getChildAt(3).setVisibility(View.VISIBLE);
        appInfoAbilityCameraPad.setVisibility(View.GONE);
        appInfoAbilityCameraPad.getChildAt(3).setVisibility(View.VISIBLE);
        appInfoAbilityBarCodePad.setVisibility(View.GONE);
        appInfoAbilityBarCodePad.getChildAt(3).setVisibility(View.VISIBLE);
        appInfoAbilityQrCodePad.setVisibility(View.GONE);
        appInfoAbilityQrCodePad.getChildAt(3).setVisibility(View.VISIBLE);
        appInfoAbilityReCordPad.setVisibility(View.GONE);
        appInfoAbilityReCordPad.getChildAt(3).setVisibility(View.VISIBLE);
        appInfoAbilityMediaPad.setVisibility(View.GONE);
        appInfoAbilityMediaPad.getChildAt(3).setVisibility(View.VISIBLE);

    }

    /**
     * 取消DESKTOP的APP的编辑状态
     */
    private void resetDeskTopGridViewState() {
        // Only acts in edit mode: hides delete icons on visible grid cells, marks every installed
        // item status false and leaves edit mode.
        if (DESKTOPGRIDVIEWEDITSTATE) {
            int appItemSize = mWidgetManager.size(1);
            int visibleAppSize = appDeskTopGridViewPad.getChildCount();
            View appItemView;
            ImageView appItemDel;
            for (int i = 0; i < visibleAppSize; i++) {
                appItemView = appDeskTopGridViewPad.getChildAt(i);
                appItemDel = (ImageView) appItemView
                        .findViewById(R.id.desktop_grid_item_del_pad);
                appItemDel.setVisibility(View.GONE);
            }

            for (int i = 0; i < appItemSize; i++) {
                mWidgetManager.setInstalledItemStatus(i, false);
            }
            DESKTOPGRIDVIEWEDITSTATE = false;
        }
    }

    /**
     * 取消happView的state
     */
    public void resetDeskTopHappViewState() {
        // Hides delete icons on all landscape row views except the last, then leaves edit mode;
        // unlike the grid reset it does not touch the manager's item status.
        if (DESKTOPGRIDVIEWEDITSTATE) {
            int appItemSize = deskTopLinearLayout.getChildCount();
            ImageView appItemDel;
            for (int i = 0; i < appItemSize - 1; i++) {
                appItemDel = (ImageView) deskTopLinearLayout.getChildAt(i)
                        .findViewById(R.id.desktop_gallery_item_del_pad);
                appItemDel.setVisibility(View.GONE);
            }

            DESKTOPGRIDVIEWEDITSTATE = false;
        }
    }

    /**
     * Sets every menu icon to its plain image, then the selected panel's icon to its selected
     * image; called after the orientation swaps the resource ids.
     */
    private void resetPanelMenuImage() {
        panelAppManager.setImageResource(PANELAPPMANAGERRESOURCE);
        panelDownLoadManager
                .setImageResource(PANELDOWNLOADMANAGERRESOURCE);
        panelUserRegister.setImageResource(PANELUSERREGISTERRESOURCE);
        panelPushMessege.setImageResource(PANELPUSHMESSEGERESOURCE);
        panelSwitchApp.setImageResource(PANELSWITCHAPPRESOURCE);
        panelClientUpdate.setImageResource(PANELCLIENTUPDATERESOURCE);
        panelHelp.setImageResource(PANELHELPRESOURCE);
        panelAbout.setImageResource(PANELABOUTRESOURCE);
        panelSetting.setImageResource(PANELSETTINGRESOURCE);
        switch (PANELMENUSTATE) {
            case PANELAPPMANAGER:// state
                panelAppManager.setImageResource(PANELAPPMANAGERRESOURCES);
                break;
            case PANELDOWNLOADMANAGER:// state
                panelDownLoadManager
                        .setImageResource(PANELDOWNLOADMANAGERRESOURCES);
                break;
            case PANELUSERREGISTER:// state
                panelUserRegister
                        .setImageResource(PANELUSERREGISTERRESOURCES);
                break;
            case PANELPUSHMESSEGE:// state
                panelPushMessege.setImageResource(PANELPUSHMESSEGERESOURCES);
                break;
            case PANELSWITCHAPP:// state
                panelSwitchApp.setImageResource(PANELSWITCHAPPRESOURCES);
                break;
            case PANELCLIENTUPDATE:// state
                panelClientUpdate
                        .setImageResource(PANELCLIENTUPDATERESOURCES);
                break;
            case PANELHELP:// state
                panelHelp.setImageResource(PANELHELPRESOURCES);
                break;
            case PANELABOUT:// state
                panelAbout.setImageResource(PANELABOUTRESOURCES);
                break;
            case PANELSETTING:// state
                panelSetting.setImageResource(PANELSETTINGRESOURCES);
                break;
            default:
                break;
        }
    }

    /**
     * 切换到竖屏
     */
    private void changeToVertical() {
        PANELAPPMANAGERRESOURCE = R.drawable.control_panel_applist;
        PANELAPPMANAGERRESOURCES = R.drawable.control_panel_applist_selected;
        PANELDOWNLOADMANAGERRESOURCE = R.drawable.control_panel_download;
        PANELDOWNLOADMANAGERRESOURCES = R.drawable.control_panel_download_selected;
        PANELUSERREGISTERRESOURCE = R.drawable.control_panel_register;
        PANELUSERREGISTERRESOURCES = R.drawable.control_panel_register_selected;
        PANELPUSHMESSEGERESOURCE = R.drawable.control_panel_push;
        PANELPUSHMESSEGERESOURCES = R.drawable.control_panel_push_selected;
        PANELSWITCHAPPRESOURCE = R.drawable.control_panel_appswitch;
        PANELSWITCHAPPRESOURCES = R.drawable.control_panel_appswitch_selected;
        PANELCLIENTUPDATERESOURCE = R.drawable.control_panel_update;
        PANELCLIENTUPDATERESOURCES = R.drawable.control_panel_update_selected;
        PANELHELPRESOURCE = R.drawable.control_panel_help;
        PANELHELPRESOURCES = R.drawable.control_panel_help_selected;
        PANELABOUTRESOURCE = R.drawable.control_panel_about;
        PANELABOUTRESOURCES = R.drawable.control_panel_about_selected;
        PANELSETTINGRESOURCE = R.drawable.control_panel_setting;
        PANELSETTINGRESOURCES = R.drawable.control_panel_setting_selected;

        resetPanelMenuImage();
        // Only the landscape row's edit mode is reset when turning to portrait.
        if (DESKTOPGRIDVIEWEDITSTATE)
            resetDeskTopHappViewState();

        drawerPadLayout
                .setBackgroundResource(R.drawable.slidingdrawer_bg_pad);
        deskTopVisualizeLayout
                .setBackgroundResource(R.drawable.center_desktopview_pad_visualize);
        deskTopInfosLayout
                .setBackgroundResource(R.drawable.center_desktopview_pad_infos);
        deskTopInfoCalendarDate.setTextSize(118.0f);
        ((LinearLayout.LayoutParams) deskTopInfoCalendarLayout
                .getLayoutParams()).setMargins(20, -10, 0, 0);
        drawerImage.setVisibility(View.VISIBLE);
        deskTopGridAndMenubarLayout.setVisibility(View.VISIBLE);
        deskTopHscrollLayout.setVisibility(View.GONE);

        mDialerDrawerLayoutParams.width = 550;

        if (this.isDrawerOpen)
            mDialerDrawer.open();
        else
            mDialerDrawer.close();

    }

    /**
     * 横屏该变image
     */
    private void changeToHorizontal() {
        // Applies the landscape set: landscape icons and backgrounds, an 80 text size and a -52
        // top margin for the date, the open image and grid hidden, and the horizontal row shown.
        PANELAPPMANAGERRESOURCE = R.drawable.control_panel_land_applist;
        PANELAPPMANAGERRESOURCES = R.drawable.control_panel_land_applist_selected;
        PANELDOWNLOADMANAGERRESOURCE = R.drawable.control_panel_land_download;
        PANELDOWNLOADMANAGERRESOURCES = R.drawable.control_panel_land_download_selected;
        PANELUSERREGISTERRESOURCE = R.drawable.control_panel_land_register;
        PANELUSERREGISTERRESOURCES = R.drawable.control_panel_land_register_selected;
        PANELPUSHMESSEGERESOURCE = R.drawable.control_panel_land_push;
        PANELPUSHMESSEGERESOURCES = R.drawable.control_panel_land_push_selected;
        PANELSWITCHAPPRESOURCE = R.drawable.control_panel_land_appswitch;
        PANELSWITCHAPPRESOURCES = R.drawable.control_panel_land_appswitch_selected;
        PANELCLIENTUPDATERESOURCE = R.drawable.control_panel_land_update;
        PANELCLIENTUPDATERESOURCES = R.drawable.control_panel_land_update_selected;
        PANELHELPRESOURCE = R.drawable.control_panel_land_help;
        PANELHELPRESOURCES = R.drawable.control_panel_land_help_selected;
        PANELABOUTRESOURCE = R.drawable.control_panel_land_about;
        PANELABOUTRESOURCES = R.drawable.control_panel_land_about_selected;
        PANELSETTINGRESOURCE = R.drawable.control_panel_land_setting;
        PANELSETTINGRESOURCES = R.drawable.control_panel_land_setting_selected;

        resetPanelMenuImage();
        // Only the portrait grid's edit mode is reset when turning to landscape.
        if (DESKTOPGRIDVIEWEDITSTATE)
            resetDeskTopGridViewState();

        drawerPadLayout
                .setBackgroundResource(R.drawable.slidingdrawer_bg_pad_land);
        deskTopVisualizeLayout
                .setBackgroundResource(R.drawable.center_desktopview_pad_land_visualize);
        deskTopInfosLayout
                .setBackgroundResource(R.drawable.center_desktopview_pad_land_infos);
        deskTopInfoCalendarDate.setTextSize(80.0f);
        ((LinearLayout.LayoutParams) deskTopInfoCalendarLayout
                .getLayoutParams()).setMargins(20, -52, 0, 0);
        drawerImage.setVisibility(View.GONE);
        deskTopGridAndMenubarLayout.setVisibility(View.GONE);
        deskTopHscrollLayout.setVisibility(View.VISIBLE);

        // In landscape the drawer is opened in both cases; its width shows the state, 800 when
        // open and 323 when closed.
        if (this.isDrawerOpen)
            mDialerDrawerLayoutParams.width = 800;
        else {
            mDialerDrawerLayoutParams.width = 323;
        }
        mDialerDrawer.open();

    }

    /**
     * 打开 删除App的叉号
     */
    public void setLandAppViewsEdit() {
        // Toggles delete icons on all landscape row views but the last, then flips the shared edit
        // flag; public, and uses the same flag as the portrait grid.
        int appItemSize = deskTopLinearLayout.getChildCount();
        ImageView appItemDel;
        for (int i = 0; i < appItemSize - 1; i++) {
            appItemDel = (ImageView) deskTopLinearLayout.getChildAt(i)
                    .findViewById(R.id.desktop_gallery_item_del_pad);

            if (!DESKTOPGRIDVIEWEDITSTATE) {
                appItemDel.setVisibility(View.VISIBLE);
            } else {
                appItemDel.setVisibility(View.GONE);
            }
        }

        // Flipped after the loop because the loop chooses show or hide from the old value.
        DESKTOPGRIDVIEWEDITSTATE = (!DESKTOPGRIDVIEWEDITSTATE ? true : false);
    }

    /**
     * 清除之前点击菜单的效果
     */
    private void setPanelMenuOtherClickEffect() {
        // Undoes the panel named by PANELMENUSTATE: plain icon and hidden layout. It must run
        // before setSelectStates changes the state, or the wrong panel would be hidden.
        switch (PANELMENUSTATE) {
            case PANELAPPMANAGER:// state
                panelAppManager.setImageResource(PANELAPPMANAGERRESOURCE);
                if (PANELAPPMANAGERSTATE.equals(PANELAPPMANAGERLIST))
                    appListPadLayout.setVisibility(View.GONE);
                else
                    appInfoPadLayout.setVisibility(View.GONE);
                break;
            case PANELDOWNLOADMANAGER:// state
                panelDownLoadManager
                        .setImageResource(PANELDOWNLOADMANAGERRESOURCE);
                downLoadManagerPadLayout.setVisibility(View.GONE);
                break;
            case PANELUSERREGISTER:// state
                panelUserRegister.setImageResource(PANELUSERREGISTERRESOURCE);
                userRegisterPadLayout.setVisibility(View.GONE);
                break;
            case PANELPUSHMESSEGE:// state
                panelPushMessege.setImageResource(PANELPUSHMESSEGERESOURCE);
                pushMessagePadLayout.setVisibility(View.GONE);
                break;
            case PANELSWITCHAPP:// state
                panelSwitchApp.setImageResource(PANELSWITCHAPPRESOURCE);
                appSwitchPadLayout.setVisibility(View.GONE);
                break;
            case PANELCLIENTUPDATE:// state
                panelClientUpdate
                        .setImageResource(PANELCLIENTUPDATERESOURCE);
                // Leaving the update panel resets the server version text to "loading..." for the
                // next visit.
                clientUpdateServiceVersion.setText("loading...");
                clientUpdatePadLayout.setVisibility(View.GONE);
                break;
            case PANELHELP:// state
                panelHelp.setImageResource(PANELHELPRESOURCE);
                helpPadLayout.setVisibility(View.GONE);
                break;
            case PANELABOUT:// state
                panelAbout.setImageResource(PANELABOUTRESOURCE);
                aboutPadLayout.setVisibility(View.GONE);
                break;
            case PANELSETTING:// state
                panelSetting.setImageResource(PANELSETTINGRESOURCE);
                if (PANELSETTINGSTATE.equals(PANELSETTINGNORMAL))
                    settingPadLayout.setVisibility(View.GONE);
                else if (PANELSETTINGSTATE.equals(PANELSETTINGADV)){
                    advSettingPadLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the data of the panel that is selected: app list adapter and service list, the shown
     * download list, registration fields, or the normal or advanced settings. Other panels need no
     * reload.
     */
    private void performWhenDrawerOpen() {
        switch (PANELMENUSTATE) {
            case PANELAPPMANAGER:
                if (PANELAPPMANAGERSTATE.equals(PANELAPPMANAGERLIST)) {
                    mWidgetManager.initServerWidget();
                    appListPad.setAdapter(null);
                    if (PANELAPPMANAGERLISTSTATE
                            .equals(PANELAPPMANAGERLISTLOCAL))
                        appListPad.setAdapter(new AppAdapterPad(
                                AppDesktopPad.this, 1));
                    else if (PANELAPPMANAGERLISTSTATE
                            .equals(PANELAPPMANAGERLISTNET))
                        appListPad.setAdapter(new AppAdapterPad(
                                AppDesktopPad.this, 4));
                    // The service list call comes after the new adapter is set.
                    SrvManager.processSrvMngList(AppDesktopPad.this, true, null);
                }
                break;
            case PANELDOWNLOADMANAGER:
                if (PANELDOWNLOADMANAGERSTATE
                        .equals((PANELDOWNLOADMANAGERDOWNING))) {
                    downLoadingListPad.setAdapter(null);
                    downLoadingListPad
                            .setAdapter(new DownLoadingAdapterPad(
                                    AppDesktopPad.this));
                    panelDownLoadManagerEdit.setEnabled(false);
                } else if (PANELDOWNLOADMANAGERSTATE
                        .equals(PANELDOWNLOADMANAGERDOWNED)) {
                    downLoadedListPad.setAdapter(null);
                    downLoadedListPad.setAdapter(new DownLoadedAdapterPad(AppDesktopPad.this));
                    panelDownLoadManagerEdit.setEnabled(true);
                }
                break;
            case PANELUSERREGISTER:
                initPanelUserRegister();
                break;
            case PANELSETTING:
                if (PANELSETTINGSTATE.equals(PANELSETTINGNORMAL))
                    initPanelSetting();
                else if (PANELSETTINGSTATE.equals(PANELSETTINGADV))
                    initPanelAdvSetting();
                break;
            default:
                break;
        }
    }

    /**
     * 打开滑动窗
     *
     * @param pMenuState
     * @param pAppManagerListState
     * @param pDownloadManagerState
     */
    public void openSlidingDrawerByState(int pMenuState,
                                         String pAppManagerListState, String pDownloadManagerState) {
        // Shows the requested panel with the given sub-state, then hides the old one if it
        // differs, then opens the drawer in the current orientation. The settings case only
        // selects its icon.
        switch (pMenuState) {
            case PANELAPPMANAGER:// state
                panelAppManager.setImageResource(PANELAPPMANAGERRESOURCES);
                appListPadLayout.setVisibility(View.VISIBLE);
                PANELAPPMANAGERLISTSTATE = pAppManagerListState;
                // Picks the local or net image pair; any other string leaves both images unchanged
                // but is still stored as the list state.
                if (pAppManagerListState.equals(PANELAPPMANAGERLISTLOCAL)) {
                    panelAppManagerLocal
                            .setImageResource(R.drawable.app_local_s_pad);
                    panelAppManagerNet
                            .setImageResource(R.drawable.app_net_pad);
                } else if (pAppManagerListState
                        .equals(PANELAPPMANAGERLISTNET)) {
                    panelAppManagerLocal
                            .setImageResource(R.drawable.app_local_pad);
                    panelAppManagerNet
                            .setImageResource(R.drawable.app_net_s_pad);
                }
                // An open app info view is closed first so the list requested here is what shows.
                if (PANELAPPMANAGERSTATE.equals(PANELAPPMANAGERINFO))
                    closeAppInfo(); // 先恢复APP Info的状态
                break;
            case PANELDOWNLOADMANAGER:// state
                panelDownLoadManager
                        .setImageResource(PANELDOWNLOADMANAGERRESOURCES);
                downLoadManagerPadLayout.setVisibility(View.VISIBLE);
                PANELDOWNLOADMANAGERSTATE = pDownloadManagerState;
                if (pDownloadManagerState.equals(PANELDOWNLOADMANAGERDOWNING)) {
                    panelDownLoadManagerDowning
                            .setImageResource(R.drawable.downloading_s_pad);
                    panelDownLoadManagerDowned
                            .setImageResource(R.drawable.downloaded_pad);
                    downLoadingListPad.setVisibility(View.VISIBLE);
                    downLoadedListPad.setVisibility(View.GONE);
                    panelDownLoadManagerEdit.setEnabled(false);
                } else if (pDownloadManagerState
                        .equals(PANELDOWNLOADMANAGERDOWNED)) {
                    panelDownLoadManagerDowning
                            .setImageResource(R.drawable.downloading_pad);
                    panelDownLoadManagerDowned
                            .setImageResource(R.drawable.downloaded_s_pad);
                    downLoadingListPad.setVisibility(View.GONE);
                    downLoadedListPad.setVisibility(View.VISIBLE);
                    panelDownLoadManagerEdit.setEnabled(true);
                }
                break;
            case PANELUSERREGISTER:// state
                panelUserRegister.setImageResource(PANELUSERREGISTERRESOURCES);
                userRegisterPadLayout.setVisibility(View.VISIBLE);
                break;
            case PANELPUSHMESSEGE:// state
                panelPushMessege.setImageResource(PANELPUSHMESSEGERESOURCES);
                pushMessagePadLayout.setVisibility(View.VISIBLE);
                break;
            case PANELSWITCHAPP:// state
                panelSwitchApp.setImageResource(PANELSWITCHAPPRESOURCES);
                appSwitchPadLayout.setVisibility(View.VISIBLE);
                break;
            case PANELCLIENTUPDATE:// state
                panelClientUpdate
                        .setImageResource(PANELCLIENTUPDATERESOURCES);
                clientUpdatePadLayout.setVisibility(View.VISIBLE);
                break;
            case PANELHELP:// state
                panelHelp.setImageResource(PANELHELPRESOURCES);
                helpPadLayout.setVisibility(View.VISIBLE);
                break;
            case PANELABOUT:// state
                panelAbout.setImageResource(PANELABOUTRESOURCES);
                aboutPadLayout.setVisibility(View.VISIBLE);
                break;
            case PANELSETTING:// state
                panelSetting.setImageResource(PANELSETTINGRESOURCES);
                break;
            default:
                break;
        }
        // The old panel is hidden only after the new one is shown; when the same panel is
        // requested again nothing is hidden.
        if (PANELMENUSTATE != pMenuState) {
            setPanelMenuOtherClickEffect();
            setSelectStates(pMenuState);
        }
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        // In portrait the handle is clicked only if the drawer is closed, since a click on an open
        // drawer would close it; in landscape the drawer is widened.
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!mDialerDrawer.isOpened())
                drawerHandler.performClick();
        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            openDrawerAtLand();
    }

    /**
     * Widens the drawer to 800, shows the cover and refreshes the panel; the SlidingDrawer is not
     * toggled here, so onDrawerOpened does not do that refresh.
     */
    private void openDrawerAtLand() {
        mDialerDrawerLayoutParams.width = 800;
        winPadCover.setVisibility(View.VISIBLE);
        performWhenDrawerOpen();
        isDrawerOpen = true;
    }

    /**
     * Narrows the drawer to 323 and hides the cover; the drawer itself stays open.
     */
    private void closeDrawerAtLand() {
        mDialerDrawerLayoutParams.width = 323;
        winPadCover.setVisibility(View.GONE);
        isDrawerOpen = false;
    }

    /**
     * Launches AppDesktop.currentWidgetItem: finds its window by app id ignoring case, and either
     * opens its home URL through the home page or brings its page stack back to the front.
     */
    public void startToLoginApp() {
        WinManagerModule wmg = (WinManagerModule) EventManager
                .getInstance().getModule((short) 0);
        ArrayList<Window> windows = wmg.getWindows();
        int i = 0;
        for (; i < windows.size(); i++) {
            Window win = windows.get(i);
            if (win.appId_
                    .equalsIgnoreCase(AppDesktop.currentWidgetItem.id)) {
                break;
            }
        }
        if (i < windows.size()) {// 该应用已有窗口
            Window win = windows.get(i);

            // A window without an active page is treated like a new app: its home URL is opened as
            // a blank-target link carrying the app id.
            if (win.getActivePage() == null) { // 页面未激活
                AppDesktop.appid = AppDesktop.currentWidgetItem.id;
                AttributeLink link = new AttributeLink(
                        AppDesktop.currentWidgetItem.homeUrl,
                        AttributeLink.TARGET_BLANK,
                        AppDesktop.currentWidgetItem.id);
                HtmlPage page = pageAdapter.getPage();
                page.handleLinkOpen(link, null, true, this);
            } else {

                HtmlPage page = win.getActivePage();
                // The found window is moved to the end of the window list.
                windows.add(windows.remove(i));
                Intent it = null;
                Context ct = page.context;
                // If the active page lives in a BaseActivity, that page index is relaunched in a
                // new BaseActivity and the old activity is finished.
                if (ct instanceof BaseActivity) {
                    it = new Intent(ct, BaseActivity.class);
                    it.putExtra("pageIndex", win.getActivePageIndex());
                    it.putExtra("isfirstLoad", false);
                    ct.startActivity(it);
                    ((Activity) ct).finish();
                } else if (ct instanceof PopPageActivity) {
                    // For a PopPageActivity, search back for the nearest page not shown in one,
                    // restart it as a BaseActivity, then restart each later page up to the active
                    // one as a PopPageActivity. With pages 0 base, 1 pop and 2 pop active, j is 0
                    // and pages 1 and 2 are relaunched.
                    int j = win.getActivePageIndex() - 1;
                    while(j >= 0) {
                        if(!(win.htmlPages_.get(j).context instanceof PopPageActivity)) {
                            ct = win.htmlPages_.get(j).context;
                            it = new Intent(ct, BaseActivity.class);
                            it.putExtra("pageIndex", j);
                            it.putExtra("isfirstLoad", false);
                            ct.startActivity(it);
                            break;
                        } else {
                            j--;
                        }
                    }
                    for(int k = j + 1; k <= win.getActivePageIndex(); k ++) {
                        it = new Intent(ct, PopPageActivity.class);
                        it.putExtra("pageIndex", k);
                        it.putExtra("isfirstLoad", false);
                        ct.startActivity(it);
                    }
                    ((Activity) ct).finish();
                }
            }
        } else {
            // With no window for the app, an empty home URL stops the launch.
            if(AppDesktop.currentWidgetItem == null
                    || "".equals(AppDesktop.currentWidgetItem.homeUrl)){
                return;
            }

            HtmlPage page = pageAdapter.getPage();
            // A new window is only started when the home page exists.
            if (page != null) {
                AppDesktop.appid = AppDesktop.currentWidgetItem.id;
                AttributeLink link = new AttributeLink(
                        AppDesktop.currentWidgetItem.homeUrl,
                        AttributeLink.TARGET_BLANK,
                        AppDesktop.currentWidgetItem.id);
                page.handleLinkOpen(link, null, true, this);
            }
        }
    }

    @Override
    public void onDestroy() {
        mWidgetManager.removeObservers(this);
        DownLoadInfoManager.getInstance().removeObservers(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Clears the home page's lastLink and rebuilds the landscape row so apps changed elsewhere
        // appear on return.
        super.onResume();
        HtmlPage page = pageAdapter.getPage();
        if (page != null) {
            page.lastLink = null;
        }
        initLandAppViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT)
            changeToVertical();
        else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            changeToHorizontal();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && KeyEvent.KEYCODE_BACK == keyCode)
        {
            consumed = true;
            int mCurrentOrientation = getResources().getConfiguration().orientation;
            if (isDrawerOpen){
                if(mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE){
                    closeDrawerAtLand();
                }else if(mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT){
                    drawerHandler.performClick();
                }
            }else {
                Utils.showAlertNoCallBack(AlertType.ALERT_ASK, StringUtil.getResourceString("res_msg_tip", this),
                        StringUtil.getResourceString("exitSysTips", this), "script:forceexit", AppDesktopPad.this);
            }
        }
        return consumed;
    }

}
