/*
 * Map screen built on the Baidu MapActivity that hosts an HTML page through HtmlPageViewAdapter,
 * with an app responder and a touch component tied to that adapter. The application-wide map
 * manager is created on first use with a key read from the page's res:page/reg.key file. It is
 * started in onCreate and onResume and stopped in onPause. Start, stop, key, result and resize
 * events are forwarded to the page or the adapter. The map view is initialised only once gmapView
 * has been set, and a configuration change clears it and rebuilds all views before trying again.
 */
package com.welmerex.gaea.client.html.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.baidu.mapapi.MapActivity;
import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.base.ExmobiApp;
import com.welmerex.gaea.client.base.engine.app.AppResponder;
import com.welmerex.gaea.client.base.engine.app.HtmlPageAppResponder;
import com.welmerex.gaea.client.base.engine.cache.Cache;
import com.welmerex.gaea.client.base.engine.system.SystemEventComponentFactory;
import com.welmerex.gaea.client.base.engine.system.TouchEventComponent;
import com.welmerex.gaea.client.base.engine.view.HtmlPageViewAdapter;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.view.GmapView;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Log;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.gaea.client.view.WidgetItem;

public class GMapActivity extends MapActivity {

	private GmapView gmapView;

	public GmapView getGmapView() {
		return gmapView;
	}

	public void setGmapView(GmapView gmapView) {
		this.gmapView = gmapView;
	}

	private AppResponder appResponder;

	public AppResponder getAppResponder() {
		return appResponder;
	}

	public void setAppResponder(AppResponder appResponder) {
		this.appResponder = appResponder;
	}

	private Cache bitmapCache;

	public Cache getBitmapCache() {
		return bitmapCache;
	}

	public void setBitmapCache(Cache bitmapCache) {
		this.bitmapCache = bitmapCache;
	}

	private Cache drawableCache;

	public Cache getDrawableCache() {
		return drawableCache;
	}

	public void setDrawableCache(Cache drawableCache) {
		this.drawableCache = drawableCache;
	}

	private HtmlPageViewAdapter pageAdapter;

	public HtmlPageViewAdapter getPageAdapter() {
		return pageAdapter;
	}

	public void setPageAdapter(HtmlPageViewAdapter pageAdapter) {
		this.pageAdapter = pageAdapter;
	}

	private TouchEventComponent touchEventComponent;

	public TouchEventComponent getTouchEventComponent() {
		return touchEventComponent;
	}

	public void setTouchEventComponent(TouchEventComponent touchEventComponent) {
		this.touchEventComponent = touchEventComponent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("start to create activity=" + System.currentTimeMillis());
		super.onCreate(savedInstanceState);

		// forbid screen turn
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The adapter must be created and initialised before registerkey, which reads the
		// adapter's page.
		pageAdapter = new HtmlPageViewAdapter(this);
		pageAdapter.initView();

		appResponder = new HtmlPageAppResponder();

		touchEventComponent = SystemEventComponentFactory
				.getHtmlPageTouchEventComponent(pageAdapter);
		ExmobiApp app = (ExmobiApp) this.getApplication();

		 // The map manager lives on the application object, so it is created once and later
		 // activities reuse it.
		 if (app.mBMapMan == null){
		 app.initMapMain(registerkey(app));
		 }
		
		 // A failed key check shows the registration prompt, but the manager is still started
		 // below.
		 if (app.m_bKeyRight == false){
		 app.showRegister();
		
		 }
		 app.mBMapMan.start();
		
		 // Does nothing if no GmapView has been set by this point.
		 initGmapView();
		
		Log.i("end to create activity=" + System.currentTimeMillis());

	}

	public void initGmapView() {
		if (gmapView != null) {
			ExmobiApp app = (ExmobiApp) this.getApplication();
			try {
				// If map initialisation throws, the method returns before gmapView.init, leaving
				// the map view uninitialised.
				super.initMapActivity(app.mBMapMan);
			} catch (Exception e) {
				// 地图初始化失败时直接返回
				return;
			}
			gmapView.init();
			
			gmapView.getMapView().setBuiltInZoomControls(true);
			gmapView.getMapView().setDrawOverlayWhenZooming(true);
		}
	}

	public String registerkey(ExmobiApp app) {
		String key = "";
		HtmlPage page = pageAdapter.getPage();
		// Resolves the page-relative res:page/reg.key path; the file's text becomes the key.
		String fullPath = Utils.getFileFullPath(page.appid_, "res:page/reg.key",
				page.pageLocation_, null);
		key = FileUtil.readTxtFile(fullPath, pageAdapter.getActivity());
		return key;
	}

	@Override
	protected void onStart() {
		super.onStart();

		pageAdapter.getPage().onStart();
	}

	@Override
	protected void onResume() {
		HtmlPage page = pageAdapter.getPage();
		if (page != null) {
			// The page's last link is cleared on every resume.
			page.lastLink=null;
		}

		ExmobiApp app = (ExmobiApp) this.getApplication();
		app.mBMapMan.start();

		super.onResume();

		// With no settings info available, all activities are removed and the process is killed.
		if (Global.getOaSetInfo() == null) {
			AppActivityManager.removeAllActivity();
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
			this.finish();
			
			System.exit(0);
			ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);  
			    am.restartPackage(getPackageName());  
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		pageAdapter.getPage().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pageAdapter.clean();
	}

	@Override
	protected void onPause() {
		ExmobiApp app = (ExmobiApp) this.getApplication();
		// The map manager is stopped before super.onPause, mirroring the start in onResume.
		app.mBMapMan.stop();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super is not called; every result goes to the adapter.
		pageAdapter.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return pageAdapter.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Cleared so that initGmapView below acts only if a new view is set while the views are
		// refreshed.
		gmapView = null;
		{
			HtmlPage page = pageAdapter.getPage();
			if (page != null) {
				page.onResize();
			}
			super.onConfigurationChanged(newConfig);
			pageAdapter.onConfigurationChanged(newConfig);
			pageAdapter.clearViews();
			pageAdapter.refreshAllView();
			initGmapView();
			return;
		}

	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is shown, so false is reported to MapActivity.
		return false;
	}

	/**
	 * Static, so one value is shared by every instance.
	 */
	public static WidgetItem currentWidgetItem;
}
