/*
 * Hosts one HTML page in an Android activity by passing lifecycle, key, touch and configuration
 * events to an HtmlPageViewAdapter. onCreate must run first: it builds the two caches, the app
 * responder and the adapter, then the touch component from that adapter, so every later callback
 * expects pageAdapter to be set. The adapter's page can still be null, which is why most hooks
 * check it before forwarding. Other code reads or replaces the caches and the responder through
 * the getters and setters.
 */
package com.welmerex.gaea.client.html.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.welmerex.gaea.client.base.engine.app.AppResponder;
import com.welmerex.gaea.client.base.engine.app.HtmlPageAppResponder;
import com.welmerex.gaea.client.base.engine.cache.Cache;
import com.welmerex.gaea.client.base.engine.cache.CacheFactory;
import com.welmerex.gaea.client.base.engine.system.SystemEventComponentFactory;
import com.welmerex.gaea.client.base.engine.system.TouchEventComponent;
import com.welmerex.gaea.client.base.engine.view.HtmlPageViewAdapter;
import com.welmerex.gaea.client.html.HtmlPage;

/**
 * Shows a page of the active window (extras "pageIndex", "isfirstLoad", "target") through an
 * HtmlPageViewAdapter: title bar, header, body, footer and menubar.
 */
public class BaseActivity extends Activity {

    private HtmlPageViewAdapter pageAdapter;
    private AppResponder appResponder;
    private Cache bitmapCache;
    private Cache drawableCache;
    private TouchEventComponent touchEventComponent;

    public HtmlPageViewAdapter getPageAdapter() {
        return pageAdapter;
    }

    public void setPageAdapter(HtmlPageViewAdapter pageAdapter) {
        this.pageAdapter = pageAdapter;
    }

    public AppResponder getAppResponder() {
        return appResponder;
    }

    public void setAppResponder(AppResponder appResponder) {
        this.appResponder = appResponder;
    }

    public Cache getBitmapCache() {
        return bitmapCache;
    }

    public void setBitmapCache(Cache cache) {
        this.bitmapCache = cache;
    }

    public Cache getDrawableCache() {
        return drawableCache;
    }

    public void setDrawableCache(Cache cache) {
        this.drawableCache = cache;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bitmapCache = CacheFactory.getBitmapCache(50);
        drawableCache = CacheFactory.getDrawableCache(20);
        appResponder = new HtmlPageAppResponder();
        pageAdapter = new HtmlPageViewAdapter(this);
        // The touch component is created from this adapter only after initView has run;
        // dispatchTouchEvent skips the component while it is null.
        pageAdapter.initView();
        touchEventComponent = SystemEventComponentFactory.getHtmlPageTouchEventComponent(pageAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting and stopping reach the page only when the adapter holds one.
        HtmlPage page = pageAdapter.getPage();
        if (page != null) {
            page.onStart();
        }
    }

    @Override
    protected void onResume() {
        HtmlPage page = pageAdapter.getPage();
        if (page != null) {
            // lastLink is cleared before super.onResume, so each time the activity returns to the
            // front the page has no remembered link.
            page.lastLink = null;
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        HtmlPage page = pageAdapter.getPage();
        if (page != null) {
            page.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, and the adapter is cleaned whether or not it holds a page.
        pageAdapter.clean();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of activities started from the page, such as request 1907 from the script
        // camera, are handled by the adapter.
        pageAdapter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the adapter only when a page is loaded; if there is no page or the adapter
        // returns false, the default Activity handling applies.
        if (pageAdapter.getPage() != null && pageAdapter.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchEventComponent != null) {
            // The component's return value is ignored and super.dispatchTouchEvent always runs, so
            // the normal views still get every touch.
            touchEventComponent.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HtmlPage page = pageAdapter.getPage();
        if (page == null) {
            return;
        }
        // The page resizes first; then the adapter takes the new configuration, drops its views
        // and rebuilds them all at the new size. Without a page nothing is rebuilt.
        page.onResize();
        pageAdapter.onConfigurationChanged(newConfig);
        pageAdapter.clearViews();
        pageAdapter.refreshAllView();
    }
}
