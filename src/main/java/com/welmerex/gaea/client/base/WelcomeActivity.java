/*
 * Shows a splash screen, installs the app data on a worker thread, and then opens the first screen
 * from a main-thread handler. The worker reports back with message codes. 1000 is sent six seconds
 * after the worker starts and re-applies the splash background. 2000 shows an install-failure
 * dialog that exits. Any other code (the worker sends 100 on success) starts the services and
 * picks the first screen in this order: an app id from the launch extras or held globally, then a
 * user-defined home app read from its config.xml, then the pad or phone desktop. isCopyStart
 * blocks the back key while the data copy runs.
 */
package com.welmerex.gaea.client.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.welmerex.gaea.client.base.engine.app.AppResponder;
import com.welmerex.gaea.client.base.engine.app.HtmlPageAppResponder;
import com.welmerex.gaea.client.base.engine.view.HtmlPageViewAdapter;
import com.welmerex.gaea.client.common.AppManager;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.logic.SrvManager;
import com.welmerex.gaea.client.core.mng.DataBaseManager;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.manager.SwitchAppManager;
import com.welmerex.gaea.client.os.AppConstant;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.xml.DomElement;
import com.welmerex.gaea.client.os.xml.DomParser;
import com.welmerex.gaea.client.util.ActivityUtil;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.gaea.client.view.CustomFrame;
import com.welmerex.gaea.client.view.WidgetItem;
import com.welmerex.xloc.broadcast.LocalService;
import com.welmerex.xloc.location.Log;
import com.welmerex.xloc.model.LocTaskInfo;
import com.welmerex.xpush.BackgroundService;
import com.welmerex.xpush.manager.ConfigMng;
import com.welmerex.xpush.manager.Services;
import com.welmerex.xpush.valueobj.SubscribeInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splash screen: prepares the app data and opens the start App.
 */

public class WelcomeActivity extends Activity{
	
    /**
     * Copied from Global.screenDrawH in onCreate, after getDisplayInfo and the storage check, and
     * handed to AppActivityManager.initAppData by initAppData.
     */
    public static int screenH = 0;
    private CustomFrame cf;
    private AppResponder appResponder;
    private HtmlPage homePage = null;
    private HtmlPageViewAdapter pageAdapter;
    /**
     * Set only from a non-empty "appid" launch extra; when set it takes precedence over Global's
     * specifiedAppid_.
     */
    private String specalAppid;

    public AppResponder getAppResponder() {
        return appResponder;
    }

    public void setAppResponder(AppResponder appResponder) {
        this.appResponder = appResponder;
    }
    
    public HtmlPageViewAdapter getPageAdapter() {
        return pageAdapter;
    }

    public void setPageAdapter(HtmlPageViewAdapter pageAdapter) {
        this.pageAdapter = pageAdapter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is forced unless the global config allows landscape.
        if (!Global.getGlobal().supportLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        AppConstant.init(this);

        ActivityUtil.setNoTitle(this);
        Global.getGlobal().getDisplayInfo(this);

        this.setContentView(R.layout.splashlayout);
        cf = (CustomFrame) findViewById(R.id.splashlayout);
        // Decoded once here and captured by the handler, so message 1000 re-applies the same
        // drawable; null if the asset cannot be read.
        final Drawable loadDrawable = getLoadingDrawable();
        if (loadDrawable != null) {
            cf.setBackgroundDrawable(loadDrawable);
        }

        // Registered before the storage check, so onDestroy's removeActivity finds it even when
        // the storage dialog closes the activity.
        AppActivityManager.addActivity(this);
        String mSdCardPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        // Without readable external storage the app data cannot be installed. The user can only
        // acknowledge the dialog, which ends the process. The return skips creating the handler
        // and the worker thread.
        if (TextUtils.isEmpty(mSdCardPath)
                || !new File(mSdCardPath).canRead()) {
            new AlertDialog.Builder(this).setTitle(R.string.tips)
                    .setMessage(R.string.exit_withoutsd)
                    .setIcon(R.drawable.msgbox_ask)
                    .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        // Finishes the activity, kills this process, calls restartPackage and
                        // exits; the failure dialog for message 2000 does the same.
                        public void onClick(DialogInterface dialog,int which) {
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());

                            ActivityManager am2 = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            am2.restartPackage(getPackageName());
                            
                            System.exit(0);
                        }
                    }).show();
            return;
        }
        screenH = Global.screenDrawH;
        
        
        this.setAppResponder(new HtmlPageAppResponder());       
        
        // Extras are null when the launching intent carries none; an empty appid is treated as
        // absent.
        Bundle params = this.getIntent().getExtras();
        if (params != null) {
            String appid = params.getString("appid");
            if(appid != null && appid.length() > 0){
            	specalAppid = appid;
            }
        }
          

		// Created on the main thread in onCreate, so handleMessage runs on the UI thread even
		// though the worker thread sends the messages.
		mHandler_ = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Falls back to the bundled loadingpng resource when the asset drawable was not
				// decoded.
				if (msg.what == 1000) {
					if (loadDrawable != null) {
						cf.setBackgroundDrawable(loadDrawable);
					} else
						cf.setBackgroundResource(R.drawable.loadingpng);
				} else if (msg.what == 2000) {
					
                    // installing the app data failed: exit
					new AlertDialog.Builder(WelcomeActivity.this).setTitle(
							R.string.tips).setMessage(R.string.install_fail)
							.setIcon(R.drawable.msgbox_ask).setPositiveButton(
									R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
                                            finish();
                                            android.os.Process.killProcess(android.os.Process.myPid());

                                            ActivityManager am2 = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                            am2.restartPackage(getPackageName());

                                            System.exit(0);
										}
									}).show();
				} else {
					// Everything below runs on the UI thread after a successful copy: constants,
					// memory info, installed widgets and services are set up before any start
					// screen is chosen, because startDirectApp reads the installed widget list.
					AppConstant.init(WelcomeActivity.this);

					ActivityUtil.getMemoryInfo(WelcomeActivity.this, true);

					initSysInfo();
					WelcomeActivity.this.init(WelcomeActivity.this);

					// Restore Specified App Info
					String enterappid = null;
					// direct enter App from click on icon
					if (specalAppid != null && specalAppid.length() > 0) {
						// Also stored globally so later code sees the app entered through the
						// launch extra.
						enterappid = specalAppid;
						Global.getGlobal().specifiedAppid_ = specalAppid;
					} else {
						// fall back to the globally specified App
						enterappid = Global.getGlobal().specifiedAppid_;
					}

					if (enterappid != null && enterappid.length() > 0) {
						// Returns false when no installed widget matches the id, and control then
						// falls through to the home-app path.
						if (startDirectApp(WelcomeActivity.this.getIntent()
								.getBooleanExtra("showpushlist", false),
								enterappid)) {
							// succeed to enter specified App
							return;
						}
					}
					// The template home id skips startHomeApp entirely. For any other id a false
					// result (missing, empty or unparsable config.xml) opens the desktop instead;
					// startHomeApp has then already reset the home ids to the template id.
					if (EventObj.HOMEAPPID.equalsIgnoreCase("home_gaea@welmerex")
							|| !startHomeApp(EventObj.HOMEAPPID)) {
						// no User-Defined HomeId or failed to make it home page:
						// start the template home page
						Intent it = null;
						if(Global.getGlobal().isPad_){
                            it = new Intent(WelcomeActivity.this, AppDesktopPad.class);
						}else{
                            it = new Intent(WelcomeActivity.this, AppDesktop.class);
						}
						startActivity(it);
						// Cleared so the global id does not send later code back into the app it
						// names.
						Global.getGlobal().specifiedAppid_="";
						AppActivityManager
								.removeActivity(WelcomeActivity.this);
					}

				}
			}
		};

		// Looper.prepare lets the code called on this thread create Handlers.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();


				AppConstant.init(WelcomeActivity.this);
				initAppData();

                // Queued before the copy and never removed, so it is delivered six seconds after
                // this point whatever the copy's outcome.
                Message temp = new Message();
                temp.what = 1000;
                mHandler_.sendMessageDelayed(temp, 6000);

                // True only while AppActivityManager.initAppData copies the data; onKeyDown
                // ignores back during that window.
                isCopyStart = true;
                boolean res = AppActivityManager.initAppData(WelcomeActivity.this);
                isCopyStart = false;

                AppActivityManager.initWrapper(WelcomeActivity.this);
                // On failure, message 2000 follows after 300 ms. On success, message 100 follows
                // after delayTime_; for example, with delayTime_ 2000 the splash stays for two
                // more seconds before the start screen opens.
                if (!res) {
                    temp = new Message();
                    temp.what = 2000;
                    mHandler_.sendMessageDelayed(temp, 300);
                } else {
                    mHandler_.sendEmptyMessageDelayed(100,
                            Global.getGlobal().delayTime_);
                }

			}
		}).start();

	}
	
	
	
	

    /**
     * Written by the worker thread and read by onKeyDown on the UI thread.
     */
    private boolean isCopyStart = false;

    // press key event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every path returns false, and back is the only key acted on.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!isCopyStart) {// ignore back while the app data is being copied
                    finish();
                    // The push channels decide the cleanup. With no subscribed channels, the push
                    // background service and any process named package plus ":remote" are killed
                    // before this process. If channels are subscribed, they keep running.
                    List<SubscribeInfo> hassub = Services.channelMng.getSubscribedChannels();
                    
                    if(hassub == null || hassub.size() <= 0){
                        
                		ActivityManager activityManager = (ActivityManager) WelcomeActivity.this.getSystemService(ACTIVITY_SERVICE);
                		// Looks at no more than 100 running services.
                		List <ActivityManager.RunningServiceInfo> sv = activityManager.getRunningServices(
                				100);
                		for (int i = 0, sz = sv.size(); i < sz; i++) {
                			ActivityManager.RunningServiceInfo rs = sv.get(i);
                			// ComponentName.toString wraps the name in "ComponentInfo{...}", so a
                			// matching class name is found past index 0 and the greater-than-zero
                			// test passes.
                			if (rs.service.toString().indexOf(
                					"com.welmerex.xpush.BackgroundService") > 0
      	                    || (WelcomeActivity.this.getApplicationInfo().packageName+":remote").equals(rs.process)) {
                				android.os.Process.killProcess(rs.pid);    		
								}
                			}
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    
                    ActivityManager am = (ActivityManager) this
                            .getSystemService(ACTIVITY_SERVICE);
                    am.restartPackage(this.getPackageName());

                    System.exit(0);
                }
                break;

            default:
                return false;
        }

        return false;
    }

    /**
     * Fills the installed-widget lists that startDirectApp searches. It also creates
     * openPageHander on the UI thread, since it is called from the handler.
     */
    private void initSysInfo() {
        AppManager.getInstance().searchInstalledWidget();// init app
        SwitchAppManager.getInstance().searchInstalledWidget();
        Utils.openPageHander = new Handler();
        // Called only to create the database manager instance; the returned value is unused.
        DataBaseManager.getInstance();
    }

    private void initAppData() {
        AppActivityManager.initAppData(this, screenH);
    }

	/**
	 * Points Services at the application context and a new ConfigMng, then stops and kills any
	 * running push service or remote process. After that it starts the push service fresh with
	 * action "osboot". Last, it initialises the location task info and starts the location
	 * service.
	 */
	void init(Context context) {
		Services.context = context.getApplicationContext();
		Services.configMng = new ConfigMng(context);
		Services.initEventHandle();
		
		ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List <ActivityManager.RunningServiceInfo> sv = activityManager.getRunningServices(
				100);
		for (int i = 0, sz = sv.size(); i < sz; i++) {
			ActivityManager.RunningServiceInfo rs = sv.get(i);
			if (rs.service.toString().indexOf(
					"com.welmerex.xpush.BackgroundService") > 0
			|| (WelcomeActivity.this.getApplicationInfo().packageName+":remote").equals(rs.process)) {
				Intent i1 = new Intent("android.intent.action.RUN");
				i1.setClass(WelcomeActivity.this, BackgroundService.class);
				i1.setAction("osboot");				
				context.stopService(i1);
				
        		// Kills the process of each matching service after the stop request.
        		android.os.Process.killProcess(rs.pid);
				
				
				}
					}
		
		Intent i = new Intent("android.intent.action.RUN");
		i.setClass(WelcomeActivity.this, BackgroundService.class);
		i.setAction("osboot");	
		Log.debugMessagePush("startService====BackgroundService");
 		// Started only after the kill loop, so the service that runs is a new instance.
 		context.startService(i);//start BackgroundService
 		
 		// location task info and service
        LocTaskInfo.getGlobal().init(context);
        com.welmerex.gaea.client.util.Log.i(LocTaskInfo.getGlobal().toString());
        startBackService();
 		
	}
	
	/**
	 * Any failure is logged and swallowed, so a location-service error does not stop the start
	 * screen from opening.
	 */
	private void startBackService() {
        try {
            Intent i = new Intent("android.intent.action.RUN");
            i.setClass(WelcomeActivity.this, LocalService.class);
            this.startService(i); 
        } catch (Exception e) {
            com.welmerex.gaea.client.util.Log.e("SettingActivity_startBackService_Exception " + e.getMessage());
        }
        
    }
	
	
	@Override
    protected void onDestroy() {
        // Remove this activity from the list.
        AppActivityManager.removeActivity(this);
        super.onDestroy();
    }

	private Handler mHandler_;

   
    @Override
    protected void onResume() {
        // homePage is non-null only after startDirectApp or startHomeApp has run; clearing
        // lastLink lets the same link be opened again.
        if (homePage != null) {
            homePage.lastLink = null; // reset link
        }
        super.onResume();
    }

    /**
     * Binds the first page of the home window (module 0) to a new adapter, then scans the
     * installed widgets for a case-insensitive id match. Only the first match is opened, and the
     * method returns true. If nothing matches it returns false and opens nothing. For example,
     * "Mail" matches a widget with id "mail".
     */
    private boolean startDirectApp(boolean showpushlist, String enterappid) {
        AttributeLink link;
        // direct enter App from click on icon
        WinManagerModule homeWmg = (WinManagerModule) EventManager.getInstance()
                .getModule((short) 0);
        homePage = homeWmg.getHomeWindow().getFirstPage();
        pageAdapter = new HtmlPageViewAdapter(this);
        pageAdapter.setPage(homePage);
        homePage.setContext(this);

        // Restore Specified App's Info
        ArrayList<WidgetItem> homeWidgets = AppManager.getInstance()
                .getInstalledWidgets(); // list apps from home
        WidgetItem specialWidget = null;
        // The spinner is hidden whether or not a widget matches.
        ProgressBar pb = (ProgressBar) findViewById(R.id.circle);
        pb.setVisibility(View.GONE);

        for (int i = 0; i < homeWidgets.size(); i++) {
            specialWidget = homeWidgets.get(i);
            if (!enterappid.equalsIgnoreCase(specialWidget.id))
                continue;

            AppDesktop.currentWidgetItem = specialWidget;
            link = new AttributeLink(specialWidget.homeUrl,
                    AttributeLink.TARGET_SELF, specialWidget.id);

            // The push-list page replaces the home URL only when the showpushlist extra is true
            // and the URL is non-blank after trimming.
            if (showpushlist && specialWidget.pushlistUrl != null
                    && specialWidget.pushlistUrl.trim().length() > 0) {
                link = new AttributeLink(specialWidget.pushlistUrl,
                        AttributeLink.TARGET_SELF, specialWidget.id);
            }

            // preset home Appid & start Page
            homeWmg.getHomeWindow().appId_ = "home_gaea@welmerex";
            homePage.appid_ = "home_gaea@welmerex";
            EventObj.HOMEAPPID = "home_gaea@welmerex";
            // Flags are set before handleLinkOpen so the page load sees a special app in progress.
            Global.getGlobal().isSpecialAppLoading = true;
            Global.getGlobal().isEnterSpecialAppFailed = false;
            homePage.handleLinkOpen(link, null, true, this);

            return true;
        }
        return false;
    }

    /**
     * Builds "apps/<id>/config.xml", so the id "myhome" gives "apps/myhome/config.xml", and
     * resolves it through getSysFilePath. It returns true only when the file exists, is non-empty
     * and parses to a root, after opening the configured home URL. Otherwise it resets every home
     * id to the template id and returns false.
     */
    private boolean startHomeApp(String userDefinedHomeId) {

        WinManagerModule homeWmg = (WinManagerModule) EventManager.getInstance()
                .getModule((short) 0);
        homePage = homeWmg.getHomeWindow().getFirstPage();
        pageAdapter = new HtmlPageViewAdapter(this);
        pageAdapter.setPage(homePage);
        boolean ishome = false;
        ProgressBar pb = (ProgressBar) findViewById(R.id.circle);
        pb.setVisibility(View.GONE);

        StringBuffer path = new StringBuffer();
        path.append("apps").append("/");
        path.append(userDefinedHomeId).append("/");
        path.append("config.xml");
        String configXmlFilePath = path.toString();
        configXmlFilePath = Utils.getSysFilePath(configXmlFilePath);
        // Null when the file cannot be read, which leaves root null and sends control to the
        // template branch.
        String xml = FileUtil.getFileInputString(configXmlFilePath,null);
        DomElement root = null;
        if(xml != null){
        	root = DomParser.parseXmlText(xml);
        }
        WidgetItem srvInfo = null;
        File f_servicexml = new File(configXmlFilePath);
        // start the user-defined home App from its config.xml
        if (f_servicexml.exists() && f_servicexml.length() > 0 && root != null){
            
            Global.getGlobal().specifiedAppid_ = "";
            homePage.setContext(this);

            // preset home Appid & start Page
            srvInfo = SrvManager.getServiceInfoFromXml(root,false);
            AppDesktop.currentWidgetItem = srvInfo;
            AttributeLink attriLink = new AttributeLink(srvInfo.homeUrl,
                    AttributeLink.TARGET_SELF, EventObj.HOMEAPPID);
            // Marks the link as the user-defined home start, and its app id is the current
            // HOMEAPPID.
            attriLink.isStartUserDefinedHome_ = true;

            homePage.handleLinkOpen(attriLink, null, false, this);

            ishome = true;
        } else {

        // preset home Appid & startpage
        homeWmg.getHomeWindow().appId_ = "home_gaea@welmerex";
        homePage.appid_ = "home_gaea@welmerex";
        EventObj.HOMEAPPID = "home_gaea@welmerex";
        }
        return ishome;
    }

    /**
     * Loads the splash image from assets/sys/waiting.png. Any exception or OutOfMemoryError yields
     * null, and then onCreate keeps the layout's own background; the memory error also triggers a
     * gc.
     */
    private Drawable getLoadingDrawable() {
        InputStream is = null;
        Drawable drawable = null;
        try {
            is = getAssets().open("sys/waiting.png");
            if (is != null) {
                drawable = Drawable.createFromStream(is, "sys/waiting.png");
                is.close();
            }
        } catch (Exception e) {
            drawable = null;
        } catch (OutOfMemoryError error) {
            System.gc();
            drawable = null;
        }

        return drawable;
    }
}
