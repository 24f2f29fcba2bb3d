/*
 * Hosts an HTML page in a pop-up activity through a PoppageViewAdapter, which onCreate builds and
 * initialises before it creates the bitmap and drawable caches and the touch component. Lifecycle
 * callbacks, key presses and activity results go to the adapter or its current page. onStart,
 * onKeyDown, onResume and onStop check that page for null first. On a configuration change the
 * pop-up size is turned to match portrait or landscape. The page is then laid out at that size
 * under a temporarily changed global resolution, and the window is resized to it.
 */
package com.welmerex.gaea.client.html.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.base.engine.cache.Cache;
import com.welmerex.gaea.client.base.engine.cache.CacheFactory;
import com.welmerex.gaea.client.base.engine.system.SystemEventComponentFactory;
import com.welmerex.gaea.client.base.engine.system.TouchEventComponent;
import com.welmerex.gaea.client.base.engine.view.PoppageViewAdapter;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.view.BlockView;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.Size;
import com.welmerex.gaea.client.util.Log;
import com.welmerex.gaea.client.view.WidgetItem;

public class PopPageActivity extends Activity{

    public static WidgetItem currentWidgetItem;

    /**
     * Set in onCreate by CacheFactory.getBitmapCache(50) and replaced with a new cache after each
     * configuration change that reaches the layout step.
     */
    private Cache bitmapCache;
    private Cache drawableCache;
    
    /**
     * Built from the adapter in onCreate and used by dispatchTouchEvent, so touches must not
     * arrive before onCreate has run.
     */
    private TouchEventComponent touchEventComponent;
    
    public Cache getBitmapCache(){
        return bitmapCache;
    }
    public void setBitmapCache(Cache cache){
        this.bitmapCache = cache;
    }
    public Cache getDrawableCache(){
        return drawableCache;
    }
    public void setDrawableCache(Cache cache){
        this.drawableCache = cache;
    }
    
    private PoppageViewAdapter pageAdapter;

    public PoppageViewAdapter getPageAdapter() {
        return pageAdapter;
    }
    public void setPageAdapter(PoppageViewAdapter pageAdapter) {
        this.pageAdapter = pageAdapter;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The adapter is stored before initView because every later call reads it back through
        // getPageAdapter.
        PoppageViewAdapter adapter = new PoppageViewAdapter(this);
        setPageAdapter(adapter);
        getPageAdapter().initView();
        bitmapCache = CacheFactory.getBitmapCache(50);
        drawableCache = CacheFactory.getDrawableCache(20);
        // Built from the same adapter, so touch handling acts on this activity's page.
        touchEventComponent = SystemEventComponentFactory.getPopPageTouchEventComponent(adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		HtmlPage page = this.getPageAdapter().getPage();
		if(page != null){
		    page.onStart();
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // With no page loaded, keys get the default Activity handling; otherwise the adapter's
	    // result is returned without calling super.
	    if(getPageAdapter().getPage() == null){
	        return super.onKeyDown(keyCode, event);
	    }
        return getPageAdapter().onKeyDown(keyCode, event);
        
    }	 

	@Override
	protected void onResume() {
		HtmlPage page = this.getPageAdapter().getPage();
		if(page != null){
		    // Clears the page's lastLink each time the activity comes back to the foreground,
		    // before the settings check below.
		    page.lastLink=null;
		}
        super.onResume();
        // Without OA settings the process is killed and the package restarted.
        if(Global.getOaSetInfo()==null){
            AppActivityManager.removeAllActivity();
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid); 
            finish();
            System.exit(0);
            
            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE); 
            am.restartPackage(this.getPackageName());
        }

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		HtmlPage page = this.getPageAdapter().getPage();
		if(page != null){
		    page.onStop();
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		this.getPageAdapter().clean();
	}
	
	   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the adapter; super is not called.
        this.getPageAdapter().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The component sees every event first; its return value is ignored and the normal
        // dispatch result is returned.
        touchEventComponent.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	    // Read before super and before any change; width_ and height_ of this object are
	    // overwritten below and then used for the page and window size.
	    Size size = pageAdapter.getSize();
		
		super.onConfigurationChanged(newConfig);
		
        // On pads, if event module 0's active window has the app id shown, the change is ignored
        // entirely: display info, layout and caches stay as they were.
        if(Global.getGlobal().isPad_){
            com.welmerex.gaea.client.core.event.Module mod = EventManager.getInstance().getModule((short) 0);
            if (mod != null) {
                Window win = ((WinManagerModule) mod).getActiveWindow();
                if (win.appId_.equals("home_gaea_setting_pad@welmerex")) {
                    return;
                }
            }
        }
        
        Global.getGlobal().getDisplayInfo(this);
        // Without a page there is nothing to lay out at the pop-up size.
        if(this.getPageAdapter().getPage() == null){
            return;
        }
        // Keeps the global screen size so it can be put back once the page has been laid out at
        // the pop-up size.
        int widthBak = Global.screenWidth_;
        int heightBak = Global.screenHeight_;
        Global.getGlobal().changeResolution(true, size.width_,
                size.height_, this);
        
        // Example: if the globals hold 400 by 600, min is 400 and max is 600; landscape then sets
        // both the globals and size to 600 by 400, portrait to 400 by 600.
        int min = Math.min(Global.screenWidth_,
                Global.screenHeight_);
        int max = Math.max(Global.screenWidth_,
                Global.screenHeight_);
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        // An orientation other than portrait or landscape leaves the sizes unchanged.
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("portrait scape ||||||||||||||||||");
            Global.getGlobal().isLandscape = false;
            Global.screenWidth_ = min;
            size.width_ = min;
            Global.screenHeight_ = max;
            size.height_ = max;
        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("landscape scape ------------------");
            Global.getGlobal().isLandscape = true;
            Global.screenWidth_ = max;
            size.width_ = max;
            Global.screenHeight_ = min;
            size.height_ = min;
        }
        
        HtmlPage page = this.getPageAdapter().getPage();
        // The root view is cast to BlockView, so a page reaching this point must have a BlockView
        // root.
        BlockView block = (BlockView)page.rootView_;
        block.setVisableSize(new Size(size.width_, size.height_),this);
        page.rootView_.setSize(size.width_, size.height_, this);
        
        pageAdapter.refreshAllPopView();
        
        // Restores the saved global size after the pop-up views are refreshed at the pop-up size.
        Global.getGlobal().changeResolution(true, widthBak,
                heightBak, this);
        
        bitmapCache=CacheFactory.getBitmapCache(50);
        drawableCache = CacheFactory.getDrawableCache(20);
        
        // The window is sized to the reoriented pop-up size before the page is told to resize.
        this.getWindow().getAttributes().width = size.width_;
        this.getWindow().getAttributes().height= size.height_;
        this.getWindow().setAttributes(this.getWindow().getAttributes());
        page.onResize();
    }
    
}
