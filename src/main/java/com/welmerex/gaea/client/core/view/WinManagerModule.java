/*
 * Keeps the list of app windows, ordered so that the last entry is the active window, and turns
 * open-page requests into pages shown in activities. handleEvent takes an OpenPageEvent and either
 * parses inline XHTML into a page or passes a link to the source page's openLocalPage. Pages that
 * reach openPage go into a chosen or new window, which moves to the end of the list, and
 * startPageActivity then launches the activity. The constructor creates the home window with a
 * blank first page, and closeWindow never removes it.
 */
package com.welmerex.gaea.client.core.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.base.AppDesktop;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.event.Module;
import com.welmerex.gaea.client.core.event.OpenPageEvent;
import com.welmerex.gaea.client.html.AlertPage;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.activity.AlertActivity;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.html.activity.PopPageActivity;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Log;
import com.welmerex.gaea.client.util.ParamStack;

import java.util.ArrayList;

/**
 * Module 0: the windows (one per running app, the home window first; the last is active) and the
 * opening of pages into them.
 */
public class WinManagerModule extends Module {

    /**
     * List position, not creation order, decides the active window, because activateWindow moves a
     * window to the end.
     */
    private final ArrayList<Window> windows_ = new ArrayList<Window>();
    private final Window homeWindow_;

    public WinManagerModule() {
        // The home window takes the HOMEAPPID value current at construction; openPage can rename
        // it later when a user-defined home starts.
        homeWindow_ = new Window(EventObj.HOMEAPPID);
        HtmlPage home = new HtmlPage();
        home.appid_ = EventObj.HOMEAPPID;
        homeWindow_.addPage(home);
        windows_.add(homeWindow_);
    }

    public ArrayList<Window> getWindows() {
        return windows_;
    }

    public int getWindowsCount() {
        return windows_.size();
    }

    public Window getHomeWindow() {
        return homeWindow_;
    }

    public Window getActiveWindow() {
        return windows_.isEmpty() ? null : windows_.get(windows_.size() - 1);
    }

    public Window findWindow(String appid) {
        for (Window w : windows_) {
            // Matching ignores case, so appids that differ only in case share one window; a window
            // with a null appid never matches.
            if (w.appId_ != null && w.appId_.equalsIgnoreCase(appid)) {
                return w;
            }
        }
        return null;
    }

    /** Makes the window the active one (the last of the list). */
    public void activateWindow(Window win) {
        if (win != null) {
            // Removing and then adding moves an existing window to the end; a window not yet in
            // the list is simply appended.
            windows_.remove(win);
            windows_.add(win);
        }
    }

    /** Drops an app's window; the home window stays. */
    public void closeWindow(Window win) {
        // Asking to close the home window, or null, does nothing, so the list keeps at least the
        // home window through this method.
        if (win == null || win == homeWindow_) {
            return;
        }
        windows_.remove(win);
        FileUtil.deletSwichAppData(win);
    }

    @Override
    public void handleEvent(EventObj event, Context context) {
        if (event instanceof OpenPageEvent) {
            OpenPageEvent ev = (OpenPageEvent) event;
            // ev.appId takes precedence over ev.appId_ when both are set.
            String appid = ev.appId != null ? ev.appId : ev.appId_;
            // A new-window request starts from a fresh page of the target app instead of the
            // active page, and so does an active window with no pages.
            HtmlPage src = ev.isNewWindow_ ? null : getActiveWindow().getActivePage();
            if (src == null) {
                src = new HtmlPage();
                src.appid_ = appid;
            }
            src.pushidentifier_ = ev.pushidentifier_;
            // isNewWindow_ forces the new-window target; otherwise the event's own target is used.
            AttributeLink link = new AttributeLink(ev.xhtml_, (short) (ev.isNewWindow_
                    ? AttributeLink.TARGET_NEWWINDOW : ev.target_), appid);
            // A null xhtml becomes an empty string, so the check below is safe and such an event
            // goes to openLocalPage.
            String xhtml = ev.xhtml_ == null ? "" : ev.xhtml_.trim();
            // When the event's context is not an Activity, the top activity is used instead.
            Activity act = context instanceof Activity ? (Activity) context : AppActivityManager.getTopActivity();
            // Content starting with "<" is treated as markup to parse now; anything else is a link
            // to resolve, such as res:, sys:, a relative path or a URL.
            if (xhtml.startsWith("<")) {
                HtmlPage page = src.createPage(xhtml, null, link, appid);
                // createPage has already shown its format-error toast when it returns null, so
                // nothing opens for broken markup.
                if (page != null) {
                    page.pageType_ = ev.winType_;
                    openPage(page, link, src, act);
                }
            } else {
                src.openLocalPage(link, act, ev.winType_);
            }
        }
    }

    /**
     * Opens a page's XHTML (from a server answer) as a new page of srcPage's app.
     */
    public void openPageContent(String xhtml, AttributeLink link, HtmlPage srcPage, Activity act) {
        if (srcPage == null) {
            // Without a source page, the active window's active page supplies the appid and the
            // context for the new page.
            srcPage = getActiveWindow().getActivePage();
        }
        // An appid on the link overrides the source page's app.
        String appid = link.appid_ != null ? link.appid_ : srcPage.appid_;
        HtmlPage page = srcPage.createPage(xhtml, null, link, appid);
        if (page != null) {
            openPage(page, link, srcPage, act);
        }
    }

    /**
     * Puts a loaded page into its window (a new one when it belongs to another app or the link
     * asks for one) and starts the activity that shows it.
     */
    public void openPage(HtmlPage page, AttributeLink link, HtmlPage srcPage, Activity from) {
        Window win;
        // Starting a user-defined home reuses the home window and renames both the window and
        // HOMEAPPID to the page's app, so later pages of that app find the home window.
        if (link.isStartUserDefinedHome_) {
            win = homeWindow_;
            win.appId_ = page.appid_;
            EventObj.HOMEAPPID = page.appid_;
        } else if (link.target_ == AttributeLink.TARGET_NEWWINDOW || srcPage == null || srcPage.pWindow_ == null
                || !page.appid_.equalsIgnoreCase(srcPage.pWindow_.appId_)) {
            // A separate window is used when the link asks for one, when the source has no window,
            // or when the page's app differs from the source window's app, compared ignoring case.
            // An existing window of that app is reused, so each appid keeps one window. Example: a
            // page of app "b" opened from a page in window "a" goes to window "b", which is
            // created if it is missing.
            win = findWindow(page.appid_);
            if (win == null) {
                win = new Window(page.appid_);
                windows_.add(win);
            }
        } else {
            // Same app and no new-window target: the page is pushed onto the source page's own
            // window.
            win = srcPage.pWindow_;
        }
        activateWindow(win);
        AppDesktop.appid = page.appid_;
        // Landscape support only accumulates: once any page of the window allows it, the window
        // keeps allowing it.
        win.supportLand = win.supportLand || page.supportLand_;
        // addPage sets page.pWindow_ and appends the page, so the index looked up in
        // startPageActivity finds it.
        win.addPage(page);
        startPageActivity(win, page, link.target_, from);
    }

    /** Starts the activity of a page of the window with the extras "pageIndex" and "isfirstLoad". */
    public void startPageActivity(Window win, HtmlPage page, short target, Activity from) {
        // The activity class is chosen in this order: alert (by page class or target), pop target,
        // the page's own initActivityClass, then BaseActivity.
        Class<?> cls = BaseActivity.class;
        if (page instanceof AlertPage || target == AttributeLink.TARGET_ALERT) {
            cls = AlertActivity.class;
        } else if (target == AttributeLink.TARGET_POP) {
            cls = PopPageActivity.class;
        } else if (page.initActivityClass != null) {
            cls = page.initActivityClass;
        }
        Context ctx = from != null ? from : AppActivityManager.getTopActivity();
        if (ctx == null) {
            Log.e("no activity to open page " + page.pageLocation_);
            return;
        }
        Intent it = new Intent(ctx, cls);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context.
        if (!(ctx instanceof Activity)) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The started activity finds its page by this index in the window's list; after openPage
        // it is the last index.
        it.putExtra("pageIndex", win.getHtmlPages().indexOf(page));
        it.putExtra("isfirstLoad", true);
        // For the self target, the opening activity is pushed onto ParamStack along with the
        // "self" extra; without a from activity neither happens.
        if (target == AttributeLink.TARGET_SELF && from != null) {
            it.putExtra("target", "self");
            ParamStack.push(from);
        }
        ctx.startActivity(it);
    }
}
