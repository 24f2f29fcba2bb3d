/*
 * Connects an Android Activity to one HtmlPage. initView picks the page from the active window by
 * the intent's pageIndex, sizes its root BlockView to the screen and inflates one of five window
 * layouts. It then wires the title bar and menu bar buttons, and refreshAllView measures the
 * header, footer and body tags and adds their Android views to matching RelativeLayouts. Region
 * heights live in the AreaHeight slots (0 header, 1 footer, 2 title bar, 3 menu bar, 5 body
 * content), which the body-height formulas and hit tests read back, along with the shared Global
 * screen fields. Key presses, configuration changes and activity results handed to this adapter
 * drive the page's links, the camera, file, decode and photo-picker flows, and Bluetooth printing.
 * clean runs the page's ondestroy and, once setState(CLEAN) has marked the page, releases the
 * page, its caches and its maps.
 */
package com.welmerex.gaea.client.base.engine.view;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.base.AppDesktop;
import com.welmerex.gaea.client.base.R;
import com.welmerex.gaea.client.base.engine.EngineUtils;
import com.welmerex.gaea.client.base.engine.cache.PageBasedCache;
import com.welmerex.gaea.client.bluetooth.BluetoothPrintService;
import com.welmerex.gaea.client.bluetooth.DeviceListActivity;
import com.welmerex.gaea.client.core.conn.HttpReqInfo;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.ExecuteScriptEvent;
import com.welmerex.gaea.client.core.event.Module;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.activity.AlertActivity;
import com.welmerex.gaea.client.html.activity.DialogActivity;
import com.welmerex.gaea.client.html.activity.PopPageActivity;
import com.welmerex.gaea.client.html.customview.SettingImageAdapter;
import com.welmerex.gaea.client.html.js.JSGpsValue;
import com.welmerex.gaea.client.html.js.JSUtil;
import com.welmerex.gaea.client.html.js.JSWindowValue;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.html.model.HtmlConst;
import com.welmerex.gaea.client.html.view.BlockView;
import com.welmerex.gaea.client.html.view.BluetoothScanView;
import com.welmerex.gaea.client.html.view.CameraView;
import com.welmerex.gaea.client.html.view.DecodeView;
import com.welmerex.gaea.client.html.view.InputFileView;
import com.welmerex.gaea.client.html.view.MenuBarView;
import com.welmerex.gaea.client.html.view.bi.CurveChartView;
import com.welmerex.gaea.client.manager.SwitchAppManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.Size;
import com.welmerex.gaea.client.os.UIbase;
import com.welmerex.gaea.client.os.image.ImageInnerLoadTask;
import com.welmerex.gaea.client.os.image.ImageLoadTask;
import com.welmerex.gaea.client.os.image.UserTask;
import com.welmerex.gaea.client.util.DrawableUtil;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.Log;
import com.welmerex.gaea.client.util.ParamStack;
import com.welmerex.gaea.client.util.StringUtil;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.gaea.client.view.WidgetItem;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.mozilla.javascript.Context;

/**
 * HtmlActivity的view桥接器
 */
public class HtmlPageViewAdapter implements ViewAdapter {
    /**
     * 页面需要清理的状态
     */
    public static final short CLEAN = 1;
    /**
     * Teardown marker compared by isState; it starts at 0 and only CLEAN (1) is tested in this
     * class, so clean frees page data only after setState(CLEAN), for example when a later
     * activity marks this adapter during "self" navigation.
     */
    private short state = 0;
    /**
     * At most one network image task is tracked: onImageLoad replaces it only when it is null or
     * FINISHED, and clean drops the reference.
     */
    private ImageLoadTask mImageLoadTask;
    /**
     * Same single-task rule as the network loader, applied in startToLoadInnerImage for images
     * loaded from inside the app.
     */
    private ImageInnerLoadTask mImageInnerLoadTask;
    /**
     * Menu bar click data kept only when buildMenuData returns null; the main-menu button then
     * opens its onclick link instead of the menu dialog.
     */
    private MenuBarView.MainMenuData menubarClick;
    /**
     * Host activity; every findViewById, intent, toast and popup in this class goes through it, so
     * it must be set before initView.
     */
    protected Activity activity;
    /**
     * Page shown by this adapter, taken in initView from the active window's page list by
     * pageIndex, and nulled by clean under CLEAN.
     */
    protected HtmlPage page = null;
    /**
     * Containers for the header, body and footer tag views; initView looks them up after
     * setContentView, refreshAllView fills them and clearViews empties them.
     */
    protected RelativeLayout bodyLayout = null;
    protected RelativeLayout headerLayout = null;
    protected RelativeLayout footerLayout = null;
    /**
     * Found only when the menu bar is shown on a non-grid page, or when a grid page hides it.
     */
    protected LinearLayout menubarLayout = null;
    /**
     * Looked up by id after setContentView in initView and also stored on the page as pageSv; null
     * when the chosen layout has no scroll view.
     */
    private ScrollView scrollView;

    /**
     * 类的说明：HTML页面的Header、Body、Footer高度的信息
     */
    private int[] AreaHeight;

    public HtmlPage getPage() {
        return page;
    }

    public void setPage(HtmlPage page) {
        this.page = page;
    }

    public ArrayList<MenuBarView.MainMenuData> getMenuDatas() {
        return menuDatas;
    }

    public void setMenuDatas(ArrayList<MenuBarView.MainMenuData> menuDatas) {
        this.menuDatas = menuDatas;
    }

    /**
     * Menu entries built from the menu bar tag in refreshAllView; null means the main-menu button
     * falls back to menubarClick. clean clears and nulls it under CLEAN.
     */
    protected ArrayList<MenuBarView.MainMenuData> menuDatas;
    /**
     * Body tag's BlockView, captured when refreshAllView adds it to bodyLayout, and nulled by
     * clean because it points into the released view tree.
     */
    protected BlockView bodyView = null;
    /**
     * Copied from the intent extra "isfirstLoad", which defaults to true; it gates image loading,
     * the inline script, onload and finishing the previous activity on "self" navigation.
     */
    private boolean isFirstLoad = false;


    /**
     * 类的说明：构造函数
     * 
     * @param activity_ Activity类型的对象
     * 
     */
    public HtmlPageViewAdapter(Activity activity_) {
        // Ten slots are allocated while this class uses indices 0 to 5; slots not yet set stay 0,
        // so an unmeasured region adds nothing to height sums.
        super();
        activity = activity_;
        AreaHeight = new int[10];
    }

    /**
     * 方法的说明：获取对应索引的的header、body、Footer高度值
     * 
     * @param areaFlag 索引标识
     * @return 对应索引的的header、body、Footer高度值
     */
    @Override
    public int getAreaHeight(int areaFlag) {
        // Returns the stored slot value, never below 0 because setAreaHeight clamps; an index
        // outside 0 to 9 throws ArrayIndexOutOfBoundsException.
        return AreaHeight[areaFlag];
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public RelativeLayout getBodyLayout() {
        return bodyLayout;
    }

    public void setBodyLayout(RelativeLayout bodyLayout) {
        this.bodyLayout = bodyLayout;
    }

    public RelativeLayout getHeaderLayout() {
        return headerLayout;
    }

    public void setHeaderLayout(RelativeLayout headerLayout) {
        this.headerLayout = headerLayout;
    }

    public RelativeLayout getFooterLayout() {
        return footerLayout;
    }

    public void setFooterLayout(RelativeLayout footerLayout) {
        this.footerLayout = footerLayout;
    }

    public LinearLayout getMenubarLayout() {
        return menubarLayout;
    }

    public void setMenubarLayout(LinearLayout menubarLayout) {
        this.menubarLayout = menubarLayout;
    }
    
    /**
     * 方法的说明：设置对应索引区域的高度
     * 
     * @param areaFlag 索引标识
     * @param height 区域高度，小于0时按0存入
     */
    public void setAreaHeight(int areaFlag, int height) {
        // 1.这里只需要设置输入的高度值，通过函数getAreaHeight获取区域的真实高度
        // 2.Header，Body，footer，menubar都是本Activity的子集，为保证获取区域实际高度准确， 存入的值必须大于等于0
        AreaHeight[areaFlag] = (height < 0 ? 0 : height);
    }

    /**
     * Filled in refreshAllView from attribute ids 530 and 531 of the header, body and footer tags;
     * each holds an empty string when the tag lacks the attribute.
     */
    protected String onl2rscroll_header;
    protected String onr2lscroll_header;
    protected String onl2rscroll_body;
    protected String onr2lscroll_body;
    protected String onl2rscroll_footer;
    protected String onr2lscroll_footer;

    public String getOnl2rscroll_header() {
        return onl2rscroll_header;
    }

    public void setOnl2rscroll_header(String onl2rscroll_header) {
        this.onl2rscroll_header = onl2rscroll_header;
    }

    public String getOnr2lscroll_header() {
        return onr2lscroll_header;
    }

    public void setOnr2lscroll_header(String onr2lscroll_header) {
        this.onr2lscroll_header = onr2lscroll_header;
    }

    public String getOnl2rscroll_body() {
        return onl2rscroll_body;
    }

    public void setOnl2rscroll_body(String onl2rscroll_body) {
        this.onl2rscroll_body = onl2rscroll_body;
    }

    public String getOnr2lscroll_body() {
        return onr2lscroll_body;
    }

    public void setOnr2lscroll_body(String onr2lscroll_body) {
        this.onr2lscroll_body = onr2lscroll_body;
    }

    public String getOnl2rscroll_footer() {
        return onl2rscroll_footer;
    }

    public void setOnl2rscroll_footer(String onl2rscroll_footer) {
        this.onl2rscroll_footer = onl2rscroll_footer;
    }

    public String getOnr2lscroll_footer() {
        return onr2lscroll_footer;
    }

    public void setOnr2lscroll_footer(String onr2lscroll_footer) {
        this.onr2lscroll_footer = onr2lscroll_footer;
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }
    
    public BlockView getBodyView() {
        return bodyView;
    }

    public void setBodyView(BlockView bodyView) {
        this.bodyView = bodyView;
    }
    
    /**
     * 方法的说明 初始化taskbar按钮以及文字
     */
    @Override
    public void setDeskTopTaskBarData() {
        // 1.注册TaskBar各个按钮点击事件，绑定资源ID
        ImageView deskTopTaskBarGoBack = (ImageView) activity
                .findViewById(R.id.desktop_taskbar_goback);
        // This back listener asks before leaving the app; when the title is shown,
        // setBackImageCallBack later sets a different listener on the same view, and the last
        // listener set is the one that runs.
        deskTopTaskBarGoBack.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 询问是否退出系统
                String RES_MSG_TIP = StringUtil.getResourceString ("res_msg_tip", activity);
                String EXITSYSTIPS = StringUtil.getResourceString ("exitSysTips", activity);
                
                // On confirmation the ask alert runs the "script:forceexit" link; both texts come
                // from string resources looked up by name.
                Utils.showAlert (UIbase.AlertType.ALERT_ASK, RES_MSG_TIP, EXITSYSTIPS , "script:forceexit", activity, null);

            }
        });
        // 2.初始化标题名称
        TextView titleText = (TextView) activity.findViewById(R.id.desktop_taskbar_text);
        // Title comes from the global settings, not the page; setTitleAndBar replaces it with
        // page.title_ when that is non-null.
        titleText.setText(Global.getOaSetInfo().title_);
    }


    /**
     * 方法的说明：计算body的可见高度
     * 
     * @param windowHeight 窗口高度
     * @return body的可见高度
     */
    public int getBodyVisibleHeight(int windowHeight) {
        // Subtracts title bar (2), menu bar (3), header (0) and footer (1) from the given height;
        // e.g. 800 - 50 - 50 - 60 - 40 = 600. Slot 4 is not part of this sum.
        return windowHeight - this.getAreaHeight(2)
                - this.getAreaHeight(3)
                - this.getAreaHeight(0)
                - this.getAreaHeight(1);
    }

    /**
     * 方法的说明:设置TitleAndBar信息
     * 
     * @param isInit boolean类型：是否初始化
     */
    @Override
    public void setTitleAndBar(boolean isInit) {
        // With isInit false only slot 2 is zeroed and the view's visibility is left as the layout
        // has it; initView passes false for the two non-grid layouts without a title bar.
        if (isInit) {
            RelativeLayout titleLayout = (RelativeLayout) activity.findViewById(R.id.deskhome_taskbar);
            // A hidden title frees its height: slot 2 becomes 0, so body height calculations hand
            // that space to the body.
            if (page.isTitleShow ==false) {
                this.setAreaHeight(2, 0);
                titleLayout.setVisibility(View.GONE);
            } else {
                TextView titleText = (TextView) activity.findViewById(R.id.desktop_taskbar_text);
                if(page.title_ != null){
                    titleText.setText(page.title_);
                }
                titleLayout.setVisibility(View.VISIBLE);
                // Title bar height is a fixed 50 passed through getAnScreenHeightNum;
                // setTitleAndBar must run before refreshAllView, which subtracts this slot.
                this.setAreaHeight(2, Utils.getAnScreenHeightNum(50));
                // Both button listeners are set only when the title is visible, replacing the exit
                // prompt set by setDeskTopTaskBarData.
                setBackImageCallBack();
                setDeskTopGoHome();
            }
        } else {
            this.setAreaHeight(2, 0);
        }
    }

    /**
     * 方法的说明:在taskbar初始化后，传入goBack的listener
     */
    private void setBackImageCallBack() {
        
        ImageView deskTopTaskBarGoBack = (ImageView) activity.findViewById(R.id.desktop_taskbar_goback);
        deskTopTaskBarGoBack.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Module 0 is cast to WinManagerModule; while the active window's active page has
                // pageLock set, the tap is ignored. The local page here is the window's active
                // page, not this adapter's field.
                Module mod =EventManager.getInstance().getModule((short) 0);
                if(mod != null){
                    Window win = ((WinManagerModule)mod).getActiveWindow ();
                    HtmlPage page = win.getActivePage();
                    if(page.pageLock){
                        return;
                    }
                }
                
                //判断是否有弹出框
                PopupWindow popWindow = ParamStack.popPopUpWindow ();
                if (popWindow != null){
                    popWindow.dismiss();
                }else{
                    // 与安卓返回键关联，点击关闭按钮时触发close事件
                    AttributeLink link = new AttributeLink("script:close", AttributeLink.TARGET_BLANK);
                    // Outside the if block the name page refers to the adapter's field again, so
                    // it is this adapter's page that receives "script:close".
                    page.handleLinkOpen(link, null, false, activity);
                }
            }
        });      
    }

    /**
     * 方法的说明:设置HOME按钮以及进行跳转
     */
    private void setDeskTopGoHome() {
        // On the settings and register app ids the home image becomes a save image, and the click
        // below runs a save script instead of going home.
        ImageView deskTopTaskBarGoHome = (ImageView) activity.findViewById(R.id.desktop_taskbar_gohome);
        //设置页面与注册页面显示保存按钮
        if(page.appid_.equals("home_gaea_setting@welmerex") || page.appid_.equals("home_gaea_register@welmerex")){
        	deskTopTaskBarGoHome.setImageResource(R.drawable.desktop_taskbarsave_click);
        }
        // 3.注册事件
        deskTopTaskBarGoHome.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(page.appid_.equals("home_gaea_setting@welmerex")){ 
            		// pageIndex comes from initView; any value other than 0, including -1, runs
            		// the advanced-settings save on the settings app, while index 0 runs the plain
            		// save.
            		if(pageIndex != 0)
                	{
            			
            			AttributeLink link = new AttributeLink("script:saveadvsetting", AttributeLink.TARGET_BLANK);
            			page.handleLinkOpen(link, null, false, activity);            		
                	}
                	else{
                		AttributeLink link = new AttributeLink("script:savesetting", AttributeLink.TARGET_BLANK);
                		page.handleLinkOpen(link, null, false, activity);
                	}
            	}else if(page.appid_.equals("home_gaea_register@welmerex")){
            		AttributeLink link = new AttributeLink("script:savauserinfo", AttributeLink.TARGET_BLANK);
            		page.handleLinkOpen(link, null, false, activity);
            	}
            	else{
            		// Going home first snapshots the screen for the app switcher and then posts
            		// "script:gohome" as event type 2; open popups are dismissed before the
            		// snapshot is drawn.
            		Utils.dismissPopupWindowS();
            		View view = activity.getWindow().getDecorView();
            		if (!view.isDrawingCacheEnabled()) {
            			view.setDrawingCacheEnabled(true);
            		}

            		// The widget item is popped from ParamStack; when the stack yields null the
            		// desktop's current widget item is used, so the snapshot is saved under that
            		// item's id.
            		WidgetItem menuData = (WidgetItem) ParamStack.popObj();
            		if (menuData == null) { // 生成最后一个页面快照
            			menuData = AppDesktop.currentWidgetItem;
            		}
            		// 切换管理器
            		SwitchAppManager switchAppManager = SwitchAppManager.getInstance();
            		int width = Global.screenWidth_;
            		// Snapshot height is the screen height less the task bar and menu heights,
            		// each passed through getAnScreenHeightNum; e.g. 1280 - 50 - 50 = 1180 if both
            		// convert to 50.
            		int height = Global.screenHeight_ - Utils.getAnScreenHeightNum(Global.getGlobal().taskBarHeight_) - Utils.getAnScreenHeightNum(Global.getGlobal().menuHeight_);
            		Bitmap drawingCache = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            		// 利用bitmap生成画布
            		Canvas cvs = new Canvas();
            		// 把drawingCache画到画布中除去状态栏部分
            		cvs.setBitmap(drawingCache);
            		// Drawing is moved up by getAnScreenHeightNum(26) so the top band of the decor
            		// view falls outside the bitmap.
            		cvs.translate(0, -Utils.getAnScreenHeightNum(26));
            		view.draw(cvs);
            		// The image is saved under menuData.id before the item is added to switch list
            		// 2 and removed from list 1, and the bitmap is recycled only after the save.
            		if (menuData != null && drawingCache != null) {
            			FileUtil.saveSwitchAppImage(drawingCache, menuData.id);
            			// 加载图片之后，再添加中新列表
            			switchAppManager.addNewAppList(2, menuData);
            			// 移除active列表
            			switchAppManager.remove(1, menuData);
            			// 释放
            			drawingCache.recycle();
            		}
            		// The home script is posted even when no snapshot was saved.
            		ExecuteScriptEvent event = new ExecuteScriptEvent();
            		event.script_ = "script:gohome";
            		EventManager.getInstance().postEvent(2, event, activity);
            	}
                
            }
        });
    }

    /**
     * 方法的说明：布局view
     */
    @Override
    public void refreshAllView() {
        // Two passes over the root's children: the first records header, footer and body heights
        // and swipe attributes, the second builds each child's Android view and places it using
        // the heights now known. A null root does nothing.
        BlockView view = (BlockView) page.rootView_;
        if (view != null) {
            ArrayList<com.welmerex.gaea.client.html.view.View> vs = view.childViews_;
            int sz = vs.size();
            com.welmerex.gaea.client.html.view.View vt;
            for (int i = 0; i < sz; i++) {
                vt = vs.get(i);
                // 根据父类标签ID得到所属区域
                if (vt.getTagType() == HtmlConst.TAG_HEADER) {
                    // 设置Header区域高度
                    setAreaHeight(0, ((BlockView) vt).contentSize_.height_);
                    // 部分需求或许会通过css规定header内容的高度，高度赋值API不同，此处重复给高度赋值
                    if(((BlockView) vt).cssTable_.getStyleHeight(0) > 0){//header定高
                        setAreaHeight(0,((BlockView) vt).cssTable_.getStyleHeight(0));
                    
                    }
                    // Attribute ids 530 and 531 fill the left-to-right and right-to-left scroll
                    // fields for this region.
                    onl2rscroll_header = vt.getAttributes().getAttribute_Str(
                            HtmlConst.attrIdToName(530), "");
                    onr2lscroll_header = vt.getAttributes().getAttribute_Str(
                            HtmlConst.attrIdToName(531), "");
                } else if (vt.getTagType() == HtmlConst.TAG_FOOTER) {
                    // Footer follows the header rule: measured height into slot 1, replaced by a
                    // positive CSS height.
                    setAreaHeight(1, ((BlockView) vt).contentSize_.height_);
                    if(((BlockView) vt).cssTable_.getStyleHeight(0) > 0){//footer定高
                        setAreaHeight(1,((BlockView) vt).cssTable_.getStyleHeight(0));
                    }
                    onl2rscroll_footer = vt.getAttributes().getAttribute_Str(
                            HtmlConst.attrIdToName(530), "");
                    onr2lscroll_footer = vt.getAttributes().getAttribute_Str(
                            HtmlConst.attrIdToName(531), "");
                } else if (vt.getTagType() == HtmlConst.TAG_BODY) {
                    // Body content height goes to slot 5, which is not one of the slots summed
                    // into the body height below.
                    setAreaHeight(5, ((BlockView) vt).contentSize_.height_);
                    onl2rscroll_body = vt.getAttributes().getAttribute_Str(
                            HtmlConst.attrIdToName(530), "");
                    onr2lscroll_body = vt.getAttributes().getAttribute_Str(
                            HtmlConst.attrIdToName(531), "");
                }
            }

            // If header and footer together exceed the drawable height, the footer is cut to what
            // is left and slot 5 is zeroed; e.g. screenDrawH 700, header 300 and footer 500 give a
            // footer of 400.
            if (getAreaHeight(0) + getAreaHeight(1) > Global.screenDrawH) {
                setAreaHeight(1, Global.screenDrawH - getAreaHeight(0));
                setAreaHeight(5, 0);
            }
            // Space left for the body: drawable height less title bar, menu bar, header, footer
            // and slot 4; e.g. 1230 - 50 - 50 - 80 - 60 - 0 = 990. Slots 2 and 3 must already be
            // set, which initView does first.
            int bodyheight = Global.screenDrawH - this.getAreaHeight(2)
                    - this.getAreaHeight(3) - this.getAreaHeight(0)
                    - this.getAreaHeight(1) - this.getAreaHeight(4);
            // 渲染各个区域
            for (int i = 0; i < sz; i++) {
                vt = vs.get(i);
                // A menu bar tag yields menu entries; null entries mean its own onclick is kept
                // for the main-menu button.
                if (vt.getTagType() == HtmlConst.TAG_MENUBAR) {
                    menuDatas = ((MenuBarView) vt).buildMenuData();
                    if (menuDatas == null) {
                        menubarClick = ((MenuBarView) vt).onclick;
                    }
                }
                // Each child is asked for its view, but only header, footer and body views are
                // added to a container; other children get layout params and are not attached
                // here.
                View w = vt.getView(activity);
                if (w != null) {
                    ViewGroup.LayoutParams p = vt.getLayoutParam();
                    RelativeLayout.LayoutParams rll = null;
                    // A body directly under the html tag is stretched to bodyheight when its
                    // requested height fits; a taller body falls to the last branch and keeps its
                    // width with fill-parent height.
                    if (vt.getTagType() == HtmlConst.TAG_BODY && vt.pParentView_ != null
                            && vt.pParentView_.getTagType() == HtmlConst.TAG_HTML
                            && p.height <= bodyheight) {
                        // Header and footer get full width and the height stored in their slot, so
                        // a trimmed footer is laid out at the trimmed height.
                        rll = new RelativeLayout.LayoutParams(p.width, bodyheight);
                    } else if (vt.getTagType() == HtmlConst.TAG_HEADER) {
                        rll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                getAreaHeight(0));
                    } else if (vt.getTagType() == HtmlConst.TAG_FOOTER) {
                        rll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                getAreaHeight(1));
                    } else {
                        rll = new RelativeLayout.LayoutParams(p.width, ViewGroup.LayoutParams.FILL_PARENT);
                    }
                    if (vt.getTagType() == HtmlConst.TAG_HEADER){
                        headerLayout.addView(w, rll);
                    } else if (vt.getTagType() == HtmlConst.TAG_FOOTER){
                        footerLayout.addView(w, rll);
                    } else if (vt.getTagType() == HtmlConst.TAG_BODY){
                        bodyView = (BlockView)vt;
                        bodyLayout.addView(w, rll);
                        // WholeBodyH is the larger of the space left and the body's own height;
                        // e.g. bodyheight 600 with p.height 900 gives 900.
                        page.WholeBodyH = bodyheight>=p.height?bodyheight:p.height;
                    }
                }
            }
            
        }
    }

    /**
     * 方法的说明：设置页面的状态
     * @param state_ 页面的状态
     */
    @Override
    public void setState(short state_) {
        // Only CLEAN changes clean's behaviour; any other value leaves page data in place.
        this.state = state_;
    }

    /**
     * 方法的说明：是否是当前状态
     * @param state_ 状态
     * @return 是否是当前状态
     */
    @Override
    public boolean isState(short state_) {
        return this.state == state_;
    }

    /**
     * Index of this page in the active window's page list, read from the intent; -1 when absent,
     * and then initView shows the default layout with no page.
     */
    protected int pageIndex = -1;
    /**
     * 方法的说明：初始内容布局View
     */
    public void initView() {
        // A window feature must be requested before content is set, and this method calls
        // setContentView later, so the order matters.
        activity.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // 获得点击的href的索引值
        pageIndex = activity.getIntent().getIntExtra("pageIndex", -1);

        isFirstLoad = activity.getIntent().getBooleanExtra("isfirstLoad", true);
        // Only a non-negative index loads a page; otherwise the else branch sets windowlayout
        // alone and the later page null checks skip the page work.
        if (pageIndex >= 0) {

            Module mod =EventManager.getInstance().getModule((short) 0);
            if(mod != null){
                Window win = ((WinManagerModule)mod).getActiveWindow();
                // An out-of-range index or a null page returns at once, skipping layout, activity
                // registration and scripts.
                if(pageIndex >= win.getHtmlPages().size())
                    return;
                page = win.getHtmlPages ().get(pageIndex);
                
                if(page == null){
                    return;
                }

                // Pages whose window supports landscape, or whose report view is a curve chart,
                // follow the sensor orientation.
                if ((page.pWindow_ != null && page.pWindow_.supportLand == true)  // 旋转
                        || (page.reportView_ != null && page.reportView_ instanceof CurveChartView)) {// 折线图
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // 自动旋转
                }
                
            	// 键盘弹出时屏幕自动调整位置
        		if(page.keyBoardType.equalsIgnoreCase("adjust")){
        			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        		}

                // 首先判断窗口方向
                Global g = Global.getGlobal();
                // Global width and height are swapped to match the current orientation;
                // screenDrawH is the matching side less the task bar. E.g. 720x1280 with a task
                // bar of 50: portrait gives screenDrawH 1230, landscape 670.
                int min = Math.min(Global.screenWidth_, Global.screenHeight_);
                int max = Math.max(Global.screenWidth_, Global.screenHeight_);
                int mCurrentOrientation = activity.getResources().getConfiguration().orientation;
                if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    g.isLandscape = false;
                    Global.screenDrawH = max - Global.getGlobal().taskBarHeight_;
                    Global.screenWidth_ = min;
                    Global.screenHeight_ = max;
                } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    g.isLandscape = true;
                    Global.screenDrawH = min - Global.getGlobal().taskBarHeight_;
                    Global.screenWidth_ = max;
                    Global.screenHeight_ = min;
                }

                int width = Global.screenWidth_;
                int height = Global.screenHeight_;

                // A curve chart gets a width at least equal to the height; e.g. 720x1280 becomes
                // 1280x1280, while landscape sizes stay unchanged.
                if (page.reportView_ != null && page.reportView_ instanceof CurveChartView) {// 折线图竖向绘制时，为了保持图形填充整个屏幕，width需要变成height的长度
                    if (width <= height) {
                        width = height;
                    }
                }
    
                // Root block is sized to the screen before the layout is chosen and before
                // refreshAllView reads its children's heights.
                BlockView block = ((BlockView) page.rootView_);
                if (block == null) {
                    return;
                }
                block.setVisableSize(new Size(width, height), activity);
                block.setSize(width, height, activity);
                
                // Layout choice, first match wins: grid view, then neither title nor menu bar,
                // then no title, then no menu bar, else the full windowlayout. isInit is false
                // only in the two non-grid layouts without a title.
                int layoutid = R.layout.windowlayout;
                boolean isInit = true;
                if (this.page.isGridView) {
                    layoutid = R.layout.windowlistlayout;
                } else if (this.page.isTitleShow== false && this.page.showMenubar== false) {
                    layoutid = R.layout.windowclearlayout;
                    isInit = false;
                } else if (this.page.isTitleShow == false) {
                    layoutid = R.layout.windowbarlayout;
                    isInit = false;
                } else if (this.page.showMenubar == false) {
                    layoutid = R.layout.windowtasklayout;
                }
                // Content is set before any findViewById below, since the title, menu bar and
                // container ids come from this layout.
                activity.setContentView(layoutid);
                
                // Title and menu slots are set here because refreshAllView subtracts them when
                // computing the body height.
                setTitleAndBar(isInit);
                initMenuBarCallBack ();
                // Images are requested only on first load; with isfirstLoad false in the intent
                // they are not requested again here.
                if (isFirstLoad) {
					ArrayList<HttpReqInfo> imageReqs = page.getImageRequest(page);
					startToLoadImage(imageReqs);
				}
                
                // The page gets this activity as its context; clean later casts page.context back
                // to Activity to test isFinishing.
                page.setContext(activity);
                
                // These lookups need the layout set above; refreshAllView adds the tag views into
                // these three containers.
                bodyLayout = (RelativeLayout) activity.findViewById(R.id.bodylayout);
                headerLayout = (RelativeLayout) activity.findViewById(R.id.myheader);
                footerLayout = (RelativeLayout) activity.findViewById(R.id.myfooter);
                refreshAllView();                 
            }else{
                activity.setContentView(R.layout.windowlayout);
            }
            //如果需要页面滚动的话
                scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
                if (page != null) {
                    page.pageSv = scrollView;
                }
                //如果需要不显示滚动条
                if (page != null && page.isShowScrollBar_ == false && scrollView != null) {
                    scrollView.setVerticalScrollBarEnabled(false);
                }
            
            // 二级页面，且处理来源为指定
            if ("self".equals(activity.getIntent().getStringExtra("target")) && isFirstLoad) {
                // 获得上一页面
                Activity act = ParamStack.pop();
                // 获得模式栈中有没有alertactivity就finish
                ArrayList<Activity> activitys = AppActivityManager.getActivitys();
                if (activitys != null) {
                    // Walks the tracked list from the end, reading it again through
                    // AppActivityManager on each step.
                    for (int actSize = activitys.size() - 1; actSize >= 0; actSize--) {
                        Activity alertAct = AppActivityManager.getActivitys().get(actSize);
                        if (alertAct != null && alertAct instanceof AlertActivity) {
                            alertAct.finish();
                        }
                    }
                }
                // 判断是否是内循环回退机制
                if (act != null && ((act.getClass().getName()).indexOf("AppDesktop") < 0)) {
                    try {
                        // Marking the previous adapter CLEAN makes its clean free page data; if
                        // getPageAdapter throws, the activity is not a page activity and is only
                        // finished.
                        EngineUtils.getPageAdapter(act).setState(CLEAN);
                    } catch (Exception e) {
                        Log.d("是直接进入应用的act不属于基本page");
                    }
                    // Clearing isClearTimer makes the previous activity's clean skip stopJSGps, so
                    // location updates started by scripts carry over; that clean sets the flag
                    // back to true.
                    JSWindowValue.isClearTimer = false;
                    act.finish();
                }
            }

            // Registration happens even when no page was loaded; clean removes the activity again.
            AppActivityManager.addActivity(activity);
            
            if(page != null){
                // The inline page script runs once, on first load. If evaluation throws, a Rhino
                // Context is entered on this thread, the script is evaluated again and the Context
                // is left. page.script is set to null only when the first attempt succeeds.
                if (page.script != null && isFirstLoad == true) {
                    if (page.getJS() != null && page.getJS().getContext() != null) {
                        try {
                            page.getJS().getContext().evaluateString(page.getJS().getGlobalObj(), page.script.toString(), "script", 1,
                                    null);
                            page.script = null;
                        } catch (Exception e) {
                            try {
                                Context.enter();
                                page.getJS().getContext()
                                .evaluateString(page.getJS().getGlobalObj(), page.script.toString(), "script", 1, null);
                            } catch (Exception e1) {
                                Log.e("js______________error");
                                e1.printStackTrace();
                            } finally {
                                Context.exit();
                            }
                            
                        }
                    }
                }
            
                // onload_ runs only on first load and only when not empty; an exception is printed
                // and initView goes on.
                if (!"".equals(page.onload_) && isFirstLoad){
                    try {
                        page.onLoad();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // pageLock is released last, so the lock checks in onKeyDown and the title back
                // button stop blocking only after the script and onload have run.
                page.pageLock = false;
            }
            
       }
        
    }
    
    /**
     * With a visible menu bar on a non-grid page, slot 3 gets a fixed 50 passed through
     * getAnScreenHeightNum and five menu buttons get listeners; otherwise slot 3 is 0 and a grid
     * page also hides the menu bar container. It must run after setContentView.
     */
    public void initMenuBarCallBack () {
        
        if (page.showMenubar == true && page.isGridView == false) {
            menubarLayout = (LinearLayout) activity.findViewById(R.id.menuBar);
            this.setAreaHeight(3, Utils.getAnScreenHeightNum(50));
            
            ImageView baseMenuBarMainMenu = (ImageView)activity.findViewById(R.id.base_viewport_menubar_mainmenu);
            ImageView baseMenuBarGoHome = (ImageView)activity.findViewById(R.id.base_viewportt_menubar_gohome);
            ImageView baseMenuBarLogo = (ImageView)activity.findViewById(R.id.base_viewport_menubar_logo);
            ImageView baseMenuBarSwitchApp = (ImageView)activity.findViewById(R.id.base_viewport_menubar_switchapp);
            ImageView baseMenuBarSetting = (ImageView)activity.findViewById(R.id.base_viewport_menubar_setting);
            baseMenuBarMainMenu.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without built menu data the main-menu button follows the menu bar's onclick
                    // when it is not blank; with data it pushes the entries and the page on
                    // ParamStack and opens DialogActivity.
                    if(menuDatas == null){
                        if (!"".equals(menubarClick.onclick_.trim())) { //先找onclick
                            AttributeLink link = Utils.linkHref(menubarClick.target_, menubarClick.onclick_);
                            if(link != null)
                                page.handleLinkOpen(link, null, false, activity);
                        } 
                    } else 
                    {
                         Utils.dismissPopupWindowS();
                         ParamStack.pushObj(menuDatas);
                         ParamStack.pushPage(page);
                         Intent it = new Intent(activity,
                                 DialogActivity.class);
                         activity.startActivity(it);
                         
                     }
                }
            });
            
            baseMenuBarGoHome.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.dismissPopupWindowS();
                    // Same snapshot steps as the home button in setDeskTopGoHome, but the bitmap
                    // is screenDrawH tall and shifted by screenDrawH - screenHeight_.
                    View view = activity.getWindow().getDecorView();

                    if ( !view.isDrawingCacheEnabled() ){
                        view.setDrawingCacheEnabled(true);
                    }
                
                    WidgetItem menuData = (WidgetItem) ParamStack.popObj();
                    if( menuData == null ) {  //生成最后一个页面快照
                        menuData = AppDesktop.currentWidgetItem;
                    }
                    //切换管理器
                    SwitchAppManager switchAppManager = SwitchAppManager.getInstance();
                    int width = Global.screenWidth_;
                    int height = Global.screenDrawH;
                
                    Bitmap drawingCache = Bitmap.createBitmap (width, height, Bitmap.Config.RGB_565);
                    //利用bitmap生成画布
                    Canvas cvs = new Canvas();  
                    //把drawingCache画到画布中除去状态栏部分
                    cvs.setBitmap(drawingCache);          
                    // E.g. screenHeight_ 1280 and screenDrawH 1230 move drawing up by 50, the task
                    // bar height, leaving that top band out of the bitmap.
                    cvs.translate(0, Global.screenDrawH - Global.screenHeight_);
                    view.draw( cvs ); 
                
                    if ( menuData != null && drawingCache != null ){
                        FileUtil.saveSwitchAppImage( drawingCache, menuData.id );
                        //加载图片之后，再添加中新列表
                        switchAppManager.addNewAppList ( 2, menuData );
                        //移除active列表
                        switchAppManager.remove( 1,  menuData);
                        //释放
                        drawingCache.recycle();
                    }

                    // The home script is posted as event type 2 whether or not the snapshot was
                    // saved.
                    ExecuteScriptEvent event1 = new ExecuteScriptEvent();
                    event1.script_ = "script:gohome";
                    EventManager.getInstance ().postEvent ( 2, event1, activity);
                }
            });
            
            
            // Logo tap only dismisses open popups.
            baseMenuBarLogo.setOnClickListener( new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Utils.dismissPopupWindowS();
                }
            });
            
            baseMenuBarSwitchApp.setOnClickListener( new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                }
            });
            
            baseMenuBarSetting.setOnClickListener( new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Settings popup: a four-column grid in a focusable PopupWindow of full width
                    // and 70 units through getAnScreenWidthNum, shown under the tapped button.
                    GridView gvp = new GridView(activity);
                    gvp.setColumnWidth(Utils.getAnScreenWidthNum(50));
                    gvp.setNumColumns(4);
                    gvp.setGravity(Gravity.CENTER);
                    gvp.setPadding(2, 2, 0, 0);
                    gvp.setBackgroundResource(R.drawable.controlbar_pupup_bg);
                    
                    gvp.setAdapter(new  SettingImageAdapter(activity, gvp));
                    
                    final PopupWindow pop = new PopupWindow(gvp, ViewGroup.LayoutParams.FILL_PARENT, Utils.getAnScreenWidthNum(70), true);
                    // A background drawable is set because on older Android versions a PopupWindow
                    // without one does not dismiss on outside touches or the back key.
                    pop.setBackgroundDrawable(new BitmapDrawable());
                    gvp.setOnItemClickListener(new  AdapterView.OnItemClickListener() {                       
                    @Override
                    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                        pop.dismiss();
                        // Every item tap closes the popup; only position 1 then posts
                        // "script:exit" as event type 2.
                        switch (position) {
                        case 1:
                            // 退出
                            ExecuteScriptEvent event = new ExecuteScriptEvent();
                            event.script_ = "script:exit";
                            EventManager.getInstance ().postEvent ( 2, event, activity);
                            break;

                        default:
                            break;
                        }
                    }  
                });
                    
                pop.showAsDropDown(v, 0, 0);
                }
            });
        } else {                                       
            // Slot 3 is zeroed so body height calculations reserve no menu space.
            this.setAreaHeight(3, 0);
            if(page.isGridView){
                menubarLayout = (LinearLayout) activity.findViewById(R.id.menuBar);
                menubarLayout.setVisibility(View.GONE);
            }
        }
    }
    
    public void startToLoadImage (ArrayList<HttpReqInfo> imageReqs) {
        // A null or empty list starts nothing.
        if (imageReqs != null && imageReqs.size () > 0) {
            onImageLoad (imageReqs);
        }
    }
    
    /**
     * 方法的说明：获取Actionbar与Header的总高度
     * 
     * @return Actionbar与Header的总高度
     */
    public int getTaskAndTitleHeight() {
        // Height above the body's top edge: task bar (screenHeight_ - screenDrawH) plus title bar
        // and header; e.g. 50 + 50 + 80 = 180.
        return Global.screenHeight_ - Global.screenDrawH + this.getAreaHeight(2)
                + this.getAreaHeight(0);
    }

    /**
     * function:加载网络图片
     */
    private void onImageLoad(ArrayList<HttpReqInfo> imageReqs) {
        // A task still running blocks a new one, and this request list is not kept for later.
        if (mImageLoadTask == null || mImageLoadTask.getStatus() == UserTask.Status.FINISHED) {
            Log.i("try to load images");
            mImageLoadTask = new ImageLoadTask();
            mImageLoadTask.execute(imageReqs);
        }
    }

    /**
     * <p>
     * function:加载内部图片
     * </p>
     * 
     * @param imageReqs 加载的请求列表
     */
    public void startToLoadInnerImage(ArrayList<HttpReqInfo> imageReqs) {
        // Same guard as onImageLoad: an empty list or an inner task still running starts nothing.
        if (imageReqs != null && imageReqs.size() > 0) {
            if (mImageInnerLoadTask == null || mImageInnerLoadTask.getStatus() == UserTask.Status.FINISHED) {
                Log.i("try to load Innerimages");
                mImageInnerLoadTask = new ImageInnerLoadTask();
                mImageInnerLoadTask.execute(imageReqs);
            }
        }
    }

    /**
     * 方法的说明：销毁程序
     */
    @Override
    public void clean() {
        // Order: run ondestroy, remove the page from the active window when the activity is
        // finishing under CLEAN, clear caches, unregister the activity, free menu data and page
        // structures under CLEAN, then stop GPS if allowed and drop the image tasks.
        if (page != null) {
            try {
                // ondestroy_ runs whenever it is not empty, even without CLEAN; an exception is
                // printed and teardown continues.
                if (!"".equals(page.ondestroy_)) {

                    page.onDestroy();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Page removal needs all three: a context, that context's activity finishing, and
            // CLEAN; otherwise the page stays in its window.
            if (page.context != null && ((Activity) page.context).isFinishing() && this.isState(CLEAN)) {
                // 自动关闭窗口
                WinManagerModule wmg = (WinManagerModule) EventManager.getInstance()
                        .getModule((short) 0);
                Window activeWin = wmg.getActiveWindow();
                if(activeWin != null ){
                    // 在窗口中删除页面
                    if (activeWin.getHtmlPages().indexOf(page) >= 0)
                        activeWin.removePage(page);
                }
            }
        }

        if (this.isState(CLEAN)) {
            // Only the drawableCache entry is cleared through EngineUtils, then the window's
            // page-based cache drops entries tied to this page's uniqueIdentifier_.
            String[] params = {"drawableCache"};
            EngineUtils.clearAllCache(this, params);
            if (this.page != null && this.page.pWindow_ != null) {
                PageBasedCache cache = this.page.pWindow_.getCache();
                if (cache != null) {
                    cache.cleanCurrentPagedependence(page.uniqueIdentifier_);
                }
            }
        }

        // Unregisters whatever the state, pairing with addActivity in initView.
        AppActivityManager.removeActivity(this.getActivity());

        // Menu entries are cleared before the reference is dropped.
        if (this.menuDatas != null && this.isState(CLEAN)) {
            this.menuDatas.clear();
            this.menuDatas = null;
        }

        // The root view tree is released before the id, name and tag maps are cleared, then the
        // page itself; bodyView is nulled since it points into that tree.
        if (page != null && this.isState(CLEAN)) {
            bodyView = null;
            if (page.rootView_ != null) {
                ((BlockView) page.rootView_).release();
                page.rootView_ = null;
            }

            if (page.idMap_ != null) {
                page.idMap_.clear();
                page.idMap_ = null;
            }

            if (page.nameMap_ != null) {
                page.nameMap_.clear();
                page.nameMap_ = null;
            }

            if (page.tagMap_ != null) {
                page.tagMap_.clear();
                page.tagMap_ = null;
            }

            if (page.pageRect_ != null) {
                page.pageRect_ = null;
            }

            if (page.context != null) {
                page.context = null;
            }
           
            page.release();
           
            page = null;
        }

        // GPS stops only while isClearTimer is true; initView clears that flag before finishing
        // the previous activity on "self" navigation, so only that activity's clean skips it.
        if (JSWindowValue.isClearTimer) {
            // See the note above on isClearTimer; after this the flag is reset so the next clean
            // stops GPS unless initView clears it again.
            stopJSGps();
        }
        JSWindowValue.isClearTimer = true;
        // Task references are dropped without calling cancel.
        mImageLoadTask = null;
        mImageInnerLoadTask = null;
        System.gc();
    }

    /**
     * 函数说明：是否在Header区域
     * 
     * @param position 点的位置
     * @return 是否在Header区域
     */
    public boolean isInHeader(float position) {
        // With the task bar on top its height is taken off the raw y first; the header is then the
        // open band (title, title + header). E.g. title 50 and header 80: y 100 is inside, y 50
        // and y 130 are not.
        if (Global.taskBarTop) {
            position -= Global.screenHeight_ - Global.screenDrawH;
        }
        if (position > this.getAreaHeight(2)
                && position < (this.getAreaHeight(2) + this.getAreaHeight(0))) {
            return true;
        }
        return false;
    }

    /**
     * 函数说明：是否在Footer区域
     * 
     * @param position 点的位置
     * @return 是否在Footer区域
     */
    public boolean isInFooter(float position) {
        if (Global.taskBarTop) {
            position -= Global.screenHeight_ - Global.screenDrawH;
        }
        // Footer band sits just above the menu bar: (screenDrawH - menu - footer, screenDrawH -
        // menu), both ends excluded. E.g. 1230 with menu 50 and footer 60 gives 1120 to 1180.
        if (position > Global.screenDrawH - this.getAreaHeight(3)
                - this.getAreaHeight(1)
                && position < Global.screenDrawH - this.getAreaHeight(3)) {
            return true;
        }
        return false;
    }

    /**
     * 函数说明：是否在Body区域
     * 
     * @param position 点的位置
     * @return 是否在Body区域
     */
    public boolean isInBody(float position) {
        if (Global.taskBarTop) {
            position -= Global.screenHeight_ - Global.screenDrawH;
        }
        // Body is the band between the header's bottom and the footer's top; a point exactly on a
        // boundary belongs to none of the three regions.
        if (position > this.getAreaHeight(2) + this.getAreaHeight(0)
                && position < Global.screenDrawH - getAreaHeight(3)
                        - getAreaHeight(1)) {
            return true;
        }
        return false;
    }

    /**
     * 方法的说明：停止JS定位
     */
    public void stopJSGps() {
        // Stops updates only when a holder exists and GPS is marked open, then clears both; any
        // exception is swallowed so clean can continue.
        try {
            if (JSGpsValue.gpsholder != null && JSGpsValue.openGps) {
                JSGpsValue.gpsholder.stopUpdateLocation();
                JSGpsValue.openGps = false;
                JSGpsValue.gpsholder = null;
            }
        } catch (Exception e) {
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A locked active page consumes every key by returning true before the switch; the page
        // here is the window's active page, not this adapter's field.
        Module mod =EventManager.getInstance().getModule((short) 0);
        if(mod != null){
            Window win = ((WinManagerModule)mod).getActiveWindow ();
            HtmlPage page = win.getActivePage();
            if(page != null&&page.pageLock){
                return true;
            }
        } 
        
            // Menu and back always return true, so the default handling never runs for them; other
            // keys return false.
            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // 如果当前页面声明了自己处理菜单键，则自己处理，否则使用默认处理
                if (this.page.bindMenuKeyView_ != null) {
                    // The bound view's attributes 216 and 219, then link attribute 218, are tried
                    // in that order; the first non-empty one is resolved by getUrlPath and opened
                    // with the target attribute, defaulting to "_blank".
                    String href = this.page.bindMenuKeyView_.getAttributes().getAttribute_Str(HtmlConst.attrIdToName(216),
                            "");
                    String onclick = this.page.bindMenuKeyView_.getAttributes().getAttribute_Str(
                            HtmlConst.attrIdToName(219), "");
                    String target = this.page.bindMenuKeyView_.getAttributes().getAttribute_Str(
                            HtmlConst.attrIdToName(HtmlConst.ATTR_TARGET), "_blank");

                    AttributeLink tmp = this.page.bindMenuKeyView_.getAttributes().getAttribute_Link(218);
                    String lableHref = new String();
                    if (tmp != null && tmp.href_ != null && tmp.href_.length() > 0) {
                        lableHref = tmp.href_;
                    }
                    AttributeLink link = null;
                    if (href.length() > 0) {
                        href = this.page.bindMenuKeyView_.getUrlPath(href);
                        link = Utils.linkHref(target, href);
                        if (null != link) {
                            this.page.handleLinkOpen(link, this.page.bindMenuKeyView_, false, activity);
                        }
                    } else if (onclick.length() > 0) {
                        onclick = this.page.bindMenuKeyView_.getUrlPath(onclick);
                        link = Utils.linkHref(target, onclick);
                        if (null != link) {
                            this.page.handleLinkOpen(link, this.page.bindMenuKeyView_, false, activity);
                        }
                    } else if (lableHref.length() > 0) {
                        lableHref = this.page.bindMenuKeyView_.getUrlPath(lableHref);
                        link = Utils.linkHref(target, lableHref);
                        if (null != link) {
                            this.page.handleLinkOpen(link, this.page.bindMenuKeyView_, false, activity);
                        }
                    }
                    // A bound view consumes the menu key even when none of its attributes is set
                    // or linkHref returns null.
                    return true;
                }else {
                    // Without a bound view the menu key only dismisses open popups.
                    Utils.dismissPopupWindowS();
                }

                return true;
            case KeyEvent.KEYCODE_BACK: {
                // 如果当前页面声明了自己处理回退键，则自己处理，否则使用默认处理
                if (this.page.bindBackKeyView_ != null) {
                    String href = this.page.bindBackKeyView_.getAttributes().getAttribute_Str(
                            HtmlConst.attrIdToName(216), "");
                    String onclick = this.page.bindBackKeyView_.getAttributes().getAttribute_Str(
                            HtmlConst.attrIdToName(219), "");
                    String target = this.page.bindBackKeyView_.getAttributes().getAttribute_Str(
                            HtmlConst.attrIdToName(HtmlConst.ATTR_TARGET), "_blank");

                    AttributeLink tmp = this.page.bindBackKeyView_.getAttributes().getAttribute_Link(
                            218);
                    String lableHref = "";
                    if (tmp != null && tmp.href_ != null && tmp.href_.length() > 0) {
                        lableHref = tmp.href_;
                    }
                    AttributeLink link = null;
                    if (href.length() > 0) {
                        href = this.page.bindBackKeyView_.getUrlPath(href);
                        link = Utils.linkHref(target, href);
                        if (null != link) {
                            this.page.handleLinkOpen(link, this.page.bindBackKeyView_, false, activity);
                        }
                    } else if (onclick.length() > 0) {
                        onclick = this.page.bindBackKeyView_.getUrlPath(onclick);
                        link = Utils.linkHref(target, onclick);
                        if (null != link) {
                            this.page.handleLinkOpen(link, this.page.bindBackKeyView_, false, activity);
                        }
                    } else if (lableHref.length() > 0) {
                        lableHref = this.page.bindBackKeyView_.getUrlPath(lableHref);
                        link = Utils.linkHref(target, lableHref);
                        if (null != link) {
                            this.page.handleLinkOpen(link, this.page.bindBackKeyView_, false, activity);
                        }
                    }
                    return true;
                }

                //判断是否有弹出框
                PopupWindow popWindow = ParamStack.popPopUpWindow ();
                if (popWindow != null){
                    popWindow.dismiss();
                    return true;
                }

                // 与安卓返回键关联，点击关闭按钮时触发close事件
                AttributeLink link = new AttributeLink("script:close", AttributeLink.TARGET_BLANK);
                page.handleLinkOpen(link, null, false, activity);

                return true;
            }
            default:
                break;
            }
        
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Pop-page activities keep the current global screen values; other activities refresh
        // display info and then repeat the orientation swap done in initView.
        if (!(activity instanceof PopPageActivity)) {
            // 首先判断窗口方向
            Global.getGlobal().getDisplayInfo(activity);
            int min = Math.min(Global.screenWidth_, Global.screenHeight_);
            int max = Math.max(Global.screenWidth_, Global.screenHeight_);
            
            int mCurrentOrientation = activity.getResources().getConfiguration().orientation;
            if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                Global.getGlobal().isLandscape = false;
                // E.g. after refresh, 1280x720 with a task bar of 50 turned to portrait gives
                // width 720, height 1280 and screenDrawH 1230.
                Global.screenDrawH = max - Global.getGlobal().taskBarHeight_;
                Global.screenWidth_ = min;
                Global.screenHeight_ = max;
            } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                Global.getGlobal().isLandscape = true;
                Global.screenDrawH = min - Global.getGlobal().taskBarHeight_;
                Global.screenWidth_ = max;
                Global.screenHeight_ = min;
            }
        }
    }

    /**
     *清理view
     */
    public void clearViews() {
        // Re-measures the root at full screen width with height 0 and empties the three
        // containers; refreshAllView only adds views, so emptying them comes before any rebuild.
        BlockView html = (BlockView) page.rootView_;
        html.childViewPreferenceChanged(html); // 计算大小
        html.setVisableSize(new Size(Global.screenWidth_, Global.screenHeight_), this.activity);
        html.setSize(Global.screenWidth_, 0, this.activity);
        headerLayout.removeAllViews();
        footerLayout.removeAllViews();
        bodyLayout.removeAllViews();
    }
 
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every non-OK result returns here except a refused Bluetooth request (2), which the branch below reports.
        if (resultCode != Activity.RESULT_OK && requestCode != 2) {
            // Request codes double as view ids: the code is looked up in bodyLayout, and a
            // cancelled camera view in mode 0 has its pre-inserted media row deleted by matching
            // DATE_TAKEN to Global.currentTimeMillis.
            View v = bodyLayout.findViewById(requestCode);
            // 拍照取消时删除媒体库中预先插入的记录
            if (v != null && v.getTag().equals("camera")) {
                CameraView.MyCameraView mv = (CameraView.MyCameraView) v;
                mv.isButtonclickRelease = true;
                if (mv.getMode() == 0) {
                    ContentResolver cr = activity.getContentResolver();
                    if (cr != null) {
                        cr.delete(Global.photoUri, MediaStore.Images.ImageColumns.DATE_TAKEN + " = " + Global.currentTimeMillis, null);
                    }
                }
            
            } else if (requestCode == 1905 || requestCode == 1907) {
                ContentResolver cr = activity.getContentResolver();
                if (cr != null) {
                    cr.delete(Global.photoUri, MediaStore.Images.ImageColumns.DATE_TAKEN + " = " + Global.currentTimeMillis, null);
                }
            } 
            return;
        }
       
        // Code 1 returns from DeviceListActivity with an address: an RFCOMM socket is requested
        // for the fixed UUID, the page's print service is created if missing and connected, then
        // the content prints when isCtrlP is set, otherwise a toast shows.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras().getString(
                        DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                boolean isCtrlP = data.getExtras().getBoolean("isCtrlP");
                String content = data.getExtras().getString("mycontent");
                // Get the BluetoothDevice object
                BluetoothDevice device = page.mBluetoothAdapter
                        .getRemoteDevice(address);
                UUID uuid = UUID
                        .fromString("00001101-0000-1000-8000-00805f9b34fb");
                try {
                    device.createRfcommSocketToServiceRecord(uuid);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Attempt to connect to the device
                if (page.mChatService == null) {
                    page.mChatService = new BluetoothPrintService(activity,
                            new Handler());
                }
                page.mChatService.connect(device);
                if (isCtrlP) {
                    page.printer(activity, "", content);
                } else {
                    Toast.makeText(activity, R.string.open_bluetooth,
                            Toast.LENGTH_SHORT).show();
                }
            }

        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                page.mChatService = new BluetoothPrintService(activity,
                        new Handler());
                Intent serverIntent = new Intent(activity,
                        DeviceListActivity.class);
                serverIntent.putExtra("isCtrlPrinter", page.isCtrlPrinter);
                serverIntent.putExtra("content", page.printerContent);
                serverIntent.putExtra("type", page.printType);
                activity.startActivityForResult(serverIntent,
                        1);
            } else {
                Toast.makeText(activity, R.string.bt_not_enabled_leaving,
                        Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        } else if (requestCode == 256) {
            // When BluetoothScanService returns with a device to connect
            String address = data.getExtras().getString(
                    DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            // Get the BluetoothDevice object
            BluetoothDevice device = BluetoothScanView.mBluetoothAdapter
                    .getRemoteDevice(address);
            UUID uuid = UUID
                    .fromString("00001101-0000-1000-8000-00805f9b34fb");
            try {
                device.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Attempt to connect to the device
            BluetoothScanView.mChatService.connect(device);
        } else if (requestCode == 512) {
            // Code 512 starts the scan service only when its state is 0, then opens the device
            // list with code 256, which comes back to the branch above.
            if (resultCode == Activity.RESULT_OK) {

                if (BluetoothScanView.mChatService != null) {
                    // Only if the state is STATE_NONE, do we know that we haven't started
                    // already
                    if (BluetoothScanView.mChatService.getState() == 0) {
                        // Start the Bluetooth scan services
                        BluetoothScanView.mChatService.start();
                    }
                }
                // Launch the DeviceListActivity to see devices and do scan
                Intent serverIntent = new Intent(activity,
                        DeviceListActivity.class);
                activity.startActivityForResult(serverIntent,
                        256);
            } 
        } else {
            // Any other code goes to a body view: a "ScannerctrlId" extra other than the -10
            // default replaces the request code as the view id.
            int requestCodestatus = requestCode;
            String filepath="";
            if(data!=null){
                filepath= data.getStringExtra("filename");
                int ScannerctrlId = data.getIntExtra("ScannerctrlId", -10);
                if(ScannerctrlId!=-10)
                    requestCodestatus=ScannerctrlId;
            }
            View v = bodyLayout.findViewById(requestCodestatus);
            if (v != null) {
                // Camera view: mode 0 moves the photo found through Global.photoUri to the view's
                // path; other modes take the "value" extra as the path.
                if (v.getTag().equals("camera")) {
                  
                    String datename = Utils.getFmtDateTime("%d%02d%02d%02d%02d%02d");
                    CameraView.MyCameraView cv = (CameraView.MyCameraView) v;
                    cv.isButtonclickRelease = true;
                    Bundle extras = null;
                    if (data != null) {
                        extras = data.getExtras();
                    }
                    // dstwidth 0 keeps the original size; a positive width scales through
                    // DrawableUtil and falls back to the original photo with a long toast if
                    // scaling fails.
                    int dstwidth = cv.dstwidth;// 自定义的图片大小
                    if (cv.getMode() == 0) { // 摄像头返回回调
                        
                        boolean isSaved = true;
                        
                        try {
                            ContentResolver cr = activity.getContentResolver();
                            // Column 1 of the first row for Global.photoUri is taken as the source
                            // path, and photoUri is cleared once read.
                            Cursor cursor = cr.query(Global.photoUri, null, null, null, null);
                            cursor.moveToFirst();
                            String dpath = "";
                            String pName = "";
                            String photopath = cursor.getString(1); // 1是源文件路径
                            cursor.close();
                            Global.photoUri = null;
                            File pfile = new File(photopath);
                            if (pfile.exists()) {
                                if (dstwidth == 0) { // 无需按照自定义大小缩放图片

                                    // Destination rules, shared by each branch: a temppath
                                    // containing a dot is the full file path; otherwise temppath
                                    // is a directory, created if missing, and the file is
                                    // tempFileName with .jpg added, or "tmp" plus a timestamp and
                                    // ".jpg". E.g. temppath "/a/" and name "x" give "/a//x.jpg",
                                    // collapsed to "/a/x.jpg".
                                    if (cv.temppath.contains(".")) {
                                        dpath = cv.temppath;
                                        pName = dpath.substring(dpath.lastIndexOf("/") + 1);
                                    } else {
                                        File tfile = new File(cv.temppath);
                                        if (!tfile.exists()) {
                                            tfile.mkdirs();
                                        }
                                        if (cv.tempFileName != null && cv.tempFileName.length() > 0) {
                                            pName = cv.tempFileName;
                                            dpath = cv.temppath + "/" + cv.tempFileName;
                                            if (!cv.tempFileName.endsWith(".jpg")) {
                                                pName += ".jpg";
                                                dpath += ".jpg";
                                            }
                                        } else {
                                            pName = datename + ".jpg";
                                            dpath = cv.temppath + "/" + "tmp" + pName;
                                        }
                                        dpath = dpath.replace("//", "/");
                                    }

                                    // The destination is settled only after the rename or copy,
                                    // then recorded on the view and added to the media library
                                    // under pName.
                                    File dfile = new File(dpath);
                                    // A rename across storage volumes fails; the photo is copied
                                    // then, and the original is deleted only once the copy is whole.
                                    if (!pfile.renameTo(dfile)) {
                                        FileUtil.copyFile(photopath, dpath);
                                    }
                                    if (dfile.length() == pfile.length()) {
                                        pfile.delete();
                                    }
                                    cv.setCameraPath(dpath);
                                    FileUtil.saveCameraImageToMediaLibrary(activity, pName, pName, dpath, Global.currentTimeMillis);
                                    return;
                                }

                                if (cv.temppath.contains(".")) {
                                    dpath = cv.temppath;
                                    pName = dpath.substring(dpath.lastIndexOf("/") + 1);
                                } else {
                                    File tfile = new File(cv.temppath);
                                    if (!tfile.exists()) {
                                        tfile.mkdirs();
                                    }
                                    if (cv.tempFileName != null && cv.tempFileName.length() > 0) {
                                        pName = cv.tempFileName;
                                        dpath = cv.temppath + "/" + cv.tempFileName;
                                        if (!cv.tempFileName.endsWith(".jpg")) {
                                            pName += ".jpg";
                                            dpath += ".jpg";
                                        }
                                    } else {
                                        pName = datename + ".jpg";
                                        dpath = cv.temppath + "/" + "tmp" + pName;
                                    }
                                    dpath = dpath.replace("//", "/");
                                }

                                // If scaling fails the destination is rebuilt by the same rules
                                // and the original is moved there; its size is read before the
                                // move because a renamed source file no longer reports its length.
                                if (!DrawableUtil.scaleAndSaveBitmapByWidth(photopath, dstwidth, dpath)) {

                                    if (cv.temppath.contains(".")) {
                                        dpath = cv.temppath;
                                    } else {
                                        File tfile = new File(cv.temppath);
                                        if (!tfile.exists()) {
                                            tfile.mkdirs();
                                        }
                                        if (cv.tempFileName != null && cv.tempFileName.length() > 0) {
                                            String dstpath = cv.temppath + "/" + cv.tempFileName;
                                            if (!cv.tempFileName.endsWith(".jpg")) {
                                                dstpath += ".jpg";
                                            }
                                            dpath = dstpath;
                                        } else {
                                            dpath = cv.temppath + "/" + "tmp" + datename + ".jpg";
                                        }
                                        dpath = dpath.replace("//", "/");
                                    }
                                    File dfile = new File(dpath);
                                    long slength = pfile.length();
                                    if (!pfile.renameTo(dfile)) {
                                        FileUtil.copyFile(photopath, dpath);
                                    }
                                    if (dfile.length() == slength) {
                                        pfile.delete();
                                    }
                                    cv.setCameraPath(dpath);
                                    FileUtil.saveCameraImageToMediaLibrary(activity, pName, pName, dpath, Global.currentTimeMillis);
                                    // The toast shows the original photo's byte size, captured as
                                    // slength before the move.
                                    Toast.makeText(
                                            activity,
                                            "图片缩放失败，已使用原始拍照图片，图片大小为" + slength + ";请进入相机设置选项设置拍照像素后重试!", Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                // On a successful scale the view gets the scaled file and the
                                // source photo is deleted, since dpath holds a separate scaled
                                // copy.
                                cv.setCameraPath(dpath);
                                FileUtil.saveCameraImageToMediaLibrary(activity, pName, pName, dpath, Global.currentTimeMillis);
                                pfile.delete();
                            } else {
                                // A missing source or any exception marks the save failed, which
                                // leads to the thumbnail fallback below.
                                isSaved = false;
                            }
                        } catch (Exception e) {
                            isSaved = false;
                        }

                        // 使用临时变量的方式如果出现异常,再次使用一次默认的方式
                        if (isSaved) {
                            return;
                        }
                        // Fallback writes the Bitmap from the "data" extra, scaled to dstwidth at
                        // quality 85, to a path built by the same rules; the view's path is set
                        // only when that save succeeds.
                        String filename="";
                        if (cv.temppath.contains(".")) {
                            filename = cv.temppath;
                            filename.substring(filename.lastIndexOf("/") + 1);
                        } else {
                            File tfile = new File(cv.temppath);
                            if (!tfile.exists()) {
                                tfile.mkdirs();
                            }
                            String pName = "";
                            if (cv.tempFileName != null && cv.tempFileName.length() > 0) {
                                pName = cv.tempFileName;
                                filename = cv.temppath + "/" + cv.tempFileName;
                                if (!cv.tempFileName.endsWith(".jpg")) {
                                    pName += ".jpg";
                                    filename += ".jpg";
                                }
                            } else {
                                pName = datename + ".jpg";
                                filename = cv.temppath + "/" + "tmp" + pName;
                            }
                            filename = filename.replace("//", "/");
                        }

                        if (extras != null) {
                            Bitmap mBitmap = (Bitmap) extras.get("data");
                            if (mBitmap != null && DrawableUtil.scaleAndSaveBitmap(mBitmap, filename, dstwidth, 0, 85)) {
                                cv.setCameraPath(filename);
                            }
                        }
                    } else {// 返回视频数据
                        // In the other mode the path comes straight from the "value" extra.
                        cv.setCameraPath(extras.getString("value"));

                    }
                } else if (v.getTag().equals("inputfile")) {

                    // File input view takes the "filename" extra, or an empty string when there
                    // was no intent data.
                    InputFileView.FileView fv = (InputFileView.FileView) v;
                    fv.setFilePath(filepath);
                    
                } 
                else if( v.getTag().equals("decode")){
                    // Decode view keeps the text from the last newline on, newline included; e.g.
                    // "abc\n123" gives "\n123". Missing styled text gives an empty number.
                    DecodeView.MyDecodeView dv=(DecodeView.MyDecodeView)v;
                    CharSequence styled=null;
                    if(data!=null){
                        styled=data.getCharSequenceExtra("styled");
                    }
                    String number="";
                    if(styled!=null){
                        number=styled.toString();
                        try{
                            if(number.lastIndexOf("\n")!=-1){
                                number=number.substring(number.lastIndexOf("\n"));
                            }
                    }catch(Exception e){
                        number="";
                    }
                    }
                    dv.setDecodeNumber(number);
                }
            }

            // Camera codes 1905 and 1907 save the photo under Global.cameraSavepath, named by
            // cameraSaveFileName with .jpg added when missing, or "tmp" plus a timestamp; an empty
            // destination file is created before the save.
            if (requestCodestatus == 1905 || requestCodestatus == 1907) {
                // 摄像头的回调
                String dpath = "";
                String pName = "";
                boolean isSuccess_ = false;
                ContentResolver cr = activity.getContentResolver();
                Cursor cursor = cr.query(Global.photoUri, null, null, null, null);
                cursor.moveToFirst();

                String photopath = cursor.getString(1); // 1是源文件路径
                cursor.close();
                Global.photoUri = null;
                File pfile = new File(photopath);
                if (pfile.exists()) {

                    File dfile = new File(Global.cameraSavepath);
                    try {
                        if (!dfile.exists()) {
                            dfile.mkdirs();
                        }
                    }catch (Exception e) {
                    }
                    if (Global.cameraSaveFileName != null && Global.cameraSaveFileName.length() > 0) {
                        pName = Global.cameraSaveFileName;
                        dpath = Global.cameraSavepath + "/" + Global.cameraSaveFileName;
                        if (!dpath.endsWith(".jpg")) {
                            pName += ".jpg";
                            dpath += ".jpg";
                        }
                    } else {
                        pName = "tmp" + Utils.getFmtDateTime("%d%02d%02d%02d%02d%02d") + ".jpg";
                        dpath = Global.cameraSavepath + "/" + pName;
                    }
                    dpath = dpath.replace("//", "/");
                    File dfile1 = new File(dpath);
                    try {
                        if (!dfile1.exists()) {
                            dfile1.createNewFile();
                        }
                    } catch (Exception e) {
                    }
                    // With a non-zero holder width the photo is scaled into dpath and the source
                    // kept; otherwise it is renamed and deleted and success is set. The save path
                    // and name globals are cleared either way, except when scaling throws.
                    if (page.jsCameraWindowHolder != null&&page.jsCameraWindowHolder.dstWidth_!=0) {
                        try {
                             isSuccess_ = DrawableUtil.scaleAndSaveBitmapByWidth(photopath, page.jsCameraWindowHolder.dstWidth_, dpath);
                             Global.cameraSavepath = null;
                             Global.cameraSaveFileName = null;
                        }catch (Exception e) {
                            isSuccess_ = false;
                        }
                    }else{
                        pfile.renameTo(dfile1);
                        pfile.delete();
                        isSuccess_ = true;
                        Global.cameraSavepath = null;
                        Global.cameraSaveFileName = null;
                    }
                }
                // Only 1907 reports back to the camera holder with the success flag and path and
                // then drops it; both codes then add dpath to the media library.
                if (requestCodestatus == 1907) { // 弹出界面onclick
                //摄像头的回调
                    page.jsCameraWindowHolder.afterReturn(isSuccess_,dpath);
                    page.jsCameraWindowHolder = null;
                }
                FileUtil.saveCameraImageToMediaLibrary(activity, pName, pName, dpath, Global.currentTimeMillis);
                
            } 
            else if (requestCodestatus == 1908)
            {
                // Code 1908 hands the "value" extra to the camera holder as a success and drops
                // the holder.
                Bundle extras = data.getExtras();
                String value = extras.getString("value");
                page.jsCameraWindowHolder.afterReturn(true,value);
                page.jsCameraWindowHolder = null;
            }
            else if( requestCodestatus == 1909){ //二维码回调
                // Code 1909 trims the decoded text like the decode view and passes it, with the
                // current time formatted yyyy-MM-dd HH:mm:ss, to the decode holder, then drops the
                // holder; a trimming exception reports failure with an empty number.
                boolean isSucess_=true;

                CharSequence styled=null;
                if(data!=null){
                    styled=data.getCharSequenceExtra("styled");
                }
                
                String number="";
                if(styled!=null){
                    number=styled.toString();
                    try{
                        if(number.lastIndexOf("\n")!=-1){
                            number=number.substring(number.lastIndexOf("\n"));
                        }
                }catch(Exception e){
                    isSucess_=false;
                    number="";
                }
                }

                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                page.jsDecodeHolder.afterReturn(isSucess_,number,sf.format(calendar.getTime()));
                page.jsDecodeHolder = null;               
            }
            else if (requestCodestatus == 1910){
               
                // Code 1910 resolves the picked image's file path through the MediaStore DATA
                // column; when JSUtil.pwidth is positive the image is scaled into data/tmp under
                // the file root, keeping its file name.
                Uri uri = data.getData(); 
                String[] pro = { MediaStore.Images.Media.DATA };  
                ContentResolver cr = activity.getContentResolver();
                Cursor cursor = cr.query(uri, pro,null, null,null);  
                String tempPath="";
                String path = "";
                if(cursor!=null){
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
                    if(cursor.getCount() > 0 && cursor.moveToFirst() ) { 
                        tempPath = cursor.getString(columnIndex); 
                        if(tempPath!=null && tempPath.length() > 0){
                            path=tempPath;
                            if(JSUtil.pwidth > 0){//有缩放
                                String dpath = Global.getFileRootPath()+"data/tmp"
                                        + "/" + tempPath.substring(tempPath.lastIndexOf('/')+1);
                                path = DrawableUtil.saveBitmapByWidth(tempPath,JSUtil.pwidth,dpath);
                            }
                        }
                        // setPhotoPath is called whenever the cursor has a first row, so an empty
                        // path is passed on when that row's path is empty.
                        JSUtil.setPhotoPath(path);
                    }
                    cursor.close();
                }
                
            }
        }
    }
}
