/*
 * Runs the app switcher screen: a gallery of open apps with an "index/total" counter, a popup grid
 * for opening another app, and taskbar buttons to go back or close the other apps. onCreate picks
 * a layout by screen height and reads counts from the SwitchAppManager singleton. It then calls
 * initAdapter before activatebutton and buttonresponse, because both of those attach listeners to
 * views that initAdapter looks up. Picking an app from the grid or the gallery writes
 * AppDesktop.appid and AppDesktop.currentWidgetItem. Gallery clicks, the return button and the
 * back key then reopen page activities through the WinManagerModule window list.
 */
package com.welmerex.gaea.client.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmerex.gaea.client.common.MenuAdapter;
import com.welmerex.gaea.client.common.SwitchAppAdapter;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.activity.BaseActivity;
import com.welmerex.gaea.client.html.activity.PopPageActivity;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.manager.SwitchAppManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.view.CustomGallery;
import com.welmerex.gaea.client.view.GridViewPopupMenu;
import com.welmerex.gaea.client.view.WidgetItem;

import java.util.ArrayList;

public class AppSwitchActivity extends Activity {
	private CustomGallery galleryIndex;
	private ImageView swtichMenuBarCreateApp;
	private ImageView swtichMenuBarCloseOtherApp;
	private ImageView swtichTaskBarReturn;
	/**
	 * Starts at mWidgetsManager.getCount(1) and drops by one on each grid pick.
	 */
	private int indexCreate;
	/**
	 * Zero-based position of the gallery item last reported by onItemSelected; the counter shows
	 * it plus one.
	 */
	public int indexClose = 0;
	public TextView appIndexTv;
	/**
	 * The gallery as last reported by onItemSelected; the close-others dialog takes its adapter
	 * from here, so it is only set once the gallery has reported a selection.
	 */
	public AdapterView<?> adapterView;
	public SwitchAppManager mWidgetsManager;
	public HtmlPage page;
	// 捕获添加,返回,关闭其他和home按键的布局
	LinearLayout mMenubar = null;
	/**
	 * Overlay shown together with gvp; the create button, a tap on the cover and the back key all
	 * test or set its visibility to decide whether the popup menu is open.
	 */
	RelativeLayout winCover = null;
	GridViewPopupMenu gvp;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// 去除标题栏
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		if (!Global.getGlobal().supportLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Screens under 400 pixels tall get the compact layout.
		if (Global.screenHeight_ < 400) {
            setContentView(R.layout.main_switchapp_low);
        } else {
            setContentView(R.layout.main_switchapp);
		}
		mWidgetsManager = SwitchAppManager.getInstance();
		// 设置应用名称
		TextView titleText = (TextView) findViewById(R.id.desktop_taskbar_text);
		titleText.setText(getTitle());
		appIndexTv = (TextView) findViewById(R.id.app_index);
		int galleryApp = mWidgetsManager.getCount(2);

		// Before any selection indexClose is still 0, so with 3 apps this reads "0/3"; once the
		// gallery reports position 0 it becomes "1/3".
		appIndexTv.setText(indexClose + "/" + galleryApp);
		
		// indexClose is always 0 at this point, so the counter is hidden exactly when getCount(2)
		// is 0.
		if (indexClose == 0 && galleryApp == 0) {
			//没有应用时隐藏titlebar中的index页签
			appIndexTv.setVisibility(View.GONE);
		}else{
			appIndexTv.setVisibility(View.VISIBLE);
		}
		indexCreate = mWidgetsManager.getCount(1);
		// A fresh HtmlPage used only to open the home URL of an app picked from the grid.
		page = new HtmlPage();
		//加入管理
		AppActivityManager.addSwActivity(this);
		initAdapter();
		activatebutton();
		buttonresponse();
	}

	// 设置swtich视图
	public void initAdapter() {
		// 捕获底部创建应用，关闭其它和返回按钮
		swtichMenuBarCreateApp = (ImageView) findViewById(R.id.switchapp_menubar_createapp);
		swtichMenuBarCloseOtherApp = (ImageView) findViewById(R.id.switchapp_menubar_closeother);
		swtichTaskBarReturn = (ImageView) findViewById(R.id.desktop_taskbar_goback);

		galleryIndex = (CustomGallery) findViewById(R.id.sWidgetIndex);
		galleryIndex.setAdapter(new SwitchAppAdapter(this));
		winCover = (RelativeLayout) findViewById(R.id.win_cover);
		gvp = (GridViewPopupMenu) findViewById(R.id.gvp);
		gvp.setAdapter(new MenuAdapter(this));
	}

	// 设置按钮激活事件
	public void activatebutton() {
		mWidgetsManager.comparsionList();
		// 捕获menubar弹出创建框下栅格按钮的点击操作
		gvp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				WidgetItem menuData = mWidgetsManager.getItem(position, 1);
				// Hides the popup before acting, then records the choice in AppDesktop's static
				// fields.
				winCover.setVisibility(View.GONE);
				gvp.setVisibility(View.GONE);
				indexCreate--;
				AppDesktop.appid = menuData.id;
				AppDesktop.currentWidgetItem = menuData;
				// 获取主页的URL
				String homeUrl = menuData.homeUrl;
				page.appid_ = menuData.id;
				// With no home URL nothing is opened, but the choice stays recorded and the
				// buttons are re-bound.
				if (homeUrl != null) {
					// Opens as a blank-target link tagged with the app id, with this activity as
					// the context.
					AttributeLink link = new AttributeLink(homeUrl,
							AttributeLink.TARGET_BLANK, menuData.id);
					// 打开home页
					page.handleLinkOpen(link, null, true, AppSwitchActivity.this);
				}
				buttonresponse();
			}

		});

		galleryIndex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> av, View view,
			                           int position, long id) {

				// The counter shows the one-based position over the current total, so position 2
				// of 5 apps shows "3/5".
				adapterView = av;
				indexClose = position;
				appIndexTv.setText((indexClose + 1) + "/" + mWidgetsManager.getCount(2));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		galleryIndex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				WidgetItem menuData = mWidgetsManager.getItem(position, 2);
				AppDesktop.appid = menuData.id;
				AppDesktop.currentWidgetItem = menuData;
				// WinManager
				WinManagerModule wmg = (WinManagerModule) EventManager
						.getInstance().getModule((short) 0);
				ArrayList<Window> windows = wmg.getWindows();
				// Linear search for the first window whose appId_ matches the picked id, ignoring
				// case; the break stops after that first match.
				for (int i = 0; i < windows.size(); i++) {
					Window win = windows.get(i);
					if (win.appId_.equalsIgnoreCase(menuData.id)) {
						HtmlPage page = win.getActivePage();
						// 将该窗口移到列表末尾
						windows.add(windows.remove(i));
						Context ct = page.context;
						// The kind of the page's context decides what is relaunched, and the old
						// context is finished in both branches. A context of any other kind only
						// gets the reorder.
						if (ct instanceof BaseActivity) {
							Intent it = new Intent(ct, BaseActivity.class);
							it.putExtra("pageIndex", win.getActivePageIndex());
							it.putExtra("isfirstLoad", false);
							ct.startActivity(it);
							((Activity) ct).finish();
						} else if (ct instanceof PopPageActivity) {
							// 调到BaseActivity和PopPageActivity的activity
							if ((win.getActivePageIndex() - 1) >= 0) {

								Intent it = new Intent(ct, BaseActivity.class);
								it.putExtra("pageIndex",
										win.getActivePageIndex() - 1);
								it.putExtra("isfirstLoad", false);
								ct.startActivity(it);
							}

							Intent it = new Intent(ct, PopPageActivity.class);
							it.putExtra("pageIndex", win.getActivePageIndex());
							it.putExtra("isfirstLoad", false);
							ct.startActivity(it);
							((Activity) ct).finish();
						}
						break;
					}
				}
			}
		});
	}

	// 设置按钮响应事件
	public void buttonresponse() {
		swtichMenuBarCreateApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the cover and grid together; the grid requests focus so it takes key
				// input while open.
				if (winCover.getVisibility() == View.GONE) {
					winCover.setVisibility(View.VISIBLE);
					gvp.setVisibility(View.VISIBLE);
					gvp.requestFocus();

				} else {
					winCover.setVisibility(View.GONE);
					gvp.setVisibility(View.GONE);
				}
			}
		});
		winCover.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the cover closes the popup; the back key reaches this same listener
				// through performClick.
				v.setVisibility(View.GONE);
				gvp.setVisibility(View.GONE);
			}
		});
		swtichMenuBarCloseOtherApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				// 第一步：判断是否可以Close other，多于一个应用时可调用
				int galleryApp = mWidgetsManager.getCount(2);
				// The dialog only appears with more than one app; with zero or one, the button
				// does nothing.
				if (galleryApp > 1) {
					// 第二步：判断有无其它应用弹出对话框
					Dialog dialog = new AlertDialog.Builder(
							AppSwitchActivity.this)
							.setTitle(R.string.dialogtitle)
							.setMessage(R.string.dialogmessage)
							.setPositiveButton(R.string.ok_button,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// 可关闭其它应用
											SwitchAppAdapter sWidgetsAdpater = (SwitchAppAdapter) adapterView
													.getAdapter();
											// Acts on the SwitchAppAdapter that initAdapter set on
											// the gallery, reached through the recorded
											// adapterView.
											sWidgetsAdpater.closeOther(AppSwitchActivity.this);
										}
									})
							.setNegativeButton(R.string.cancel_button,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create();

					dialog.show();
				}
			}
		});
		swtichTaskBarReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no current item recorded, there is nothing to resume, so the switcher just
				// closes.
				if (AppDesktop.currentWidgetItem == null) {
					AppSwitchActivity.this.finish();
				} else {
					WinManagerModule wmg = (WinManagerModule) EventManager
							.getInstance().getModule((short) 0);
					Window win = wmg.getActiveWindow();
					// For the home app, AppDesktop is started only when no home activity is
					// registered or its class name lacks "AppDesktop"; the switcher then finishes.
					if(win.appId_.equals(EventObj.HOMEAPPID)){
						//如果是桌面应用则检查桌面是否存在
						if(AppActivityManager.getHomeActivity() == null ||
								AppActivityManager.getHomeActivity().getClass().getName().indexOf("AppDesktop") < 0){
							Intent it = new Intent(AppSwitchActivity.this,AppDesktop.class);
							AppSwitchActivity.this.startActivity(it);
						}
						AppSwitchActivity.this.finish();
					}else{
						// For any other app, BaseActivity is relaunched at the active page index
						// from that page's context, which is then finished. This switcher itself
						// is not finished here, and when the context is null nothing happens.
						HtmlPage page = win.getActivePage();
						Context ct = page.context;
						Intent it = new Intent(AppSwitchActivity.this, BaseActivity.class);
						it.putExtra("pageIndex", win.getActivePageIndex());
						it.putExtra("isfirstLoad", false);
						if(ct != null){
							ct.startActivity(it);
							((Activity) ct).finish();
						}
					}
				}
			}
		});

	}

	/**
	 * Shares the return button's logic for BACK; MENU falls through to false, HOME is consumed,
	 * and every other key reports false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			// 如果menubar处于显示状态，则点击隐藏menubar
			if (winCover.getVisibility() != View.GONE) {
				winCover.performClick();
			} else {// 如果menubar处于隐藏状态，则返回当前应用
				if (AppDesktop.currentWidgetItem == null) {
					AppSwitchActivity.this.finish();
				} else {
					// 第一步，获取当前活动窗口
					WinManagerModule wmg = (WinManagerModule) EventManager
							.getInstance().getModule((short) 0);
					Window win = wmg.getActiveWindow();
					if(win.appId_.equals(EventObj.HOMEAPPID)){
						//如果是桌面应用则检查桌面是否存在
						if(AppActivityManager.getHomeActivity() == null ||
								AppActivityManager.getHomeActivity().getClass().getName().indexOf("AppDesktop") < 0){
							Intent it = new Intent(AppSwitchActivity.this,AppDesktop.class);
							AppSwitchActivity.this.startActivity(it);
						}
						AppSwitchActivity.this.finish();
						// After leaving for the desktop or an app page, the key is reported as
						// unhandled.
						return false;
					}else{
						HtmlPage page = win.getActivePage();
						Context ct = page.context;
						Intent it = new Intent(AppSwitchActivity.this, BaseActivity.class);
						it.putExtra("pageIndex", win.getActivePageIndex());
						it.putExtra("isfirstLoad", false);
						if(ct != null){
							ct.startActivity(it);
							((Activity) ct).finish();
						}
						return false;
					}
				}
			}
			// Reached when the popup was closed here or when no current item existed.
			return true;
		case KeyEvent.KEYCODE_HOME:
			return true;
		}
		return false;
	}

}
