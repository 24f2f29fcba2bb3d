/*
 * Wraps a map widget as a page element that shows marker points, an info bubble and city search
 * results. Markers are kept as GmapInfo entries through add, remove and removeAll, and refresh
 * turns the shown ones into map points, picks an overlay and moves the map to a centre. getView
 * creates or reuses the MapView and registers this element with its GMapActivity; init must run
 * after that and before showPop or hidePop, because it builds the bubble, the search service and
 * the click listener. pointList and shownList are rebuilt together with matching indexes, so an
 * overlay's tap index selects both the map point and its GmapInfo.
 */
package com.welmerex.gaea.client.html.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.PoiOverlay;
import com.baidu.mapapi.Projection;
import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.base.ExmobiApp;
import com.welmerex.gaea.client.html.activity.GMapActivity;
import com.welmerex.gaea.client.html.js.JSGmapInfo;
import com.welmerex.gaea.client.html.js.JScript;
import com.welmerex.gaea.client.html.model.AttributeSet;
import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.model.HtmlConst;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.Size;
import com.welmerex.gaea.client.os.UIbase;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.xloc.location.Log;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Function;

/**
 * 地图组件
 */
public class GmapView extends View {
    // 是否显示卫星图
    private boolean issatellite; 
    // 是否显示路线
    private boolean isline; 
    // 是否使用系统控制器
    private boolean usesystemcontrol; 
    // 地图的经度
    private double centerlongitude = -1; 
    // 地图的纬度
    private double centerlatitude = -1; 
    // 文本字体颜色
    private int fontColor = UIbase.COLOR_Black; 
    // 气泡的父容器
    private LinearLayout popView; 
    // 气泡的点击监听器
    private PopClickLisntener popClickLisntener; 
    // 地图组件
    private MapView mapView; 
    // 地图marker
    private Drawable marker; 
    // 地图覆盖物列表
    private List<GmapInfo> gmapInfoList = new ArrayList<GmapInfo>(); 
    // 地图覆盖物列表
    private ArrayList<MKPoiInfo> pointList = new ArrayList<MKPoiInfo>(); 
    // the marker of each pointList entry
    private ArrayList<GmapInfo> shownList = new ArrayList<GmapInfo>();
    // 搜索服务
    private MKSearch seach; 
    // 搜索结果列表
    private List<GmapInfo> searchResult = new ArrayList<GmapInfo>(); 

    // 标识是否需要自定义覆盖物
    private boolean isCustom;
    // 标识回调函数    
    private Function callback;

    public GmapView(Element pElem) {
        super(pElem);
        // Width and height stay -1 until getPreferredSpan fills them in.
        size = new Size(-1, -1);
        setPropertiesFromAttributes();

    }

    public void init() {
        // Requires the page context to be a GMapActivity, and mapView must already exist from
        // getView because it is used here without a null check.
        GMapActivity activity = (GMapActivity) getPage().context;
        // 初始化气泡对象
        popView = (LinearLayout) activity.getLayoutInflater().inflate(
                R.layout.gmap_popview, null);
        // 添加气泡包含容器
        mapView.addView(popView, new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null,
                MapView.LayoutParams.TOP_LEFT));
        // 初始化气泡为不可见
        popView.setVisibility(android.view.View.GONE);
        // The search object is created before serachInit binds it to the app's map manager and
        // listener, so search must not be called before init.
        seach = new MKSearch();
        // 初始化搜索服务
        serachInit((ExmobiApp) activity.getApplication());
        // 初始气泡点击事件监听
        popClickLisntener = new PopClickLisntener();

    }

    public void preferenceChanged(View child, int width, int height) {
        super.preferenceChanged(child, width, height);
    }

    /**
     * 初始化搜索服务
     * @param app
     */
    private void serachInit(ExmobiApp app) {
        // Search results come back asynchronously through this listener, not from poiSearchInCity;
        // only onGetPoiResult acts on them.
        seach.init(app.mBMapMan, new MKSearchListener() {
            @Override
            public void onGetPoiResult(MKPoiResult resList, int type, int error) {
                // 地图搜索结果回调函数
                searchResult.clear();
                // 正常返回结果的时候，此处可以获得很多相关信息
                if (error == 0 && resList != null) {
                    // searchResult is cleared first on every result, so after an error or an empty
                    // result it stays empty and the script callback is not invoked.
                    if (resList.getCurrentNumPois() > 0) {
                        // 遍历所有地址
                        for (int i = 0; i < resList.getCurrentNumPois(); i++) {
                            GmapInfo info = new GmapInfo();
                            MKPoiInfo res = resList.getPoi(i);
                            // Points arrive as integer microdegrees; for example, 39915000 / 1e6
                            // gives 39.915.
                            info.latitude = res.pt.getLatitudeE6() / 1e6;
                            info.longitude = res.pt.getLongitudeE6() / 1e6;
                            info.storeName = res.name;
                            info.description = res.address;
                            searchResult.add(info);
                        }
                        // The callback gets no arguments; the script reads the hits through
                        // getSearchResult.
                        getPage().js_.callJSFunction(callback, new Object[] {});
                    } else if (resList.getCityListNum() > 0) {

                    }
                }
            }

            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult res,
                    int error) {
            }

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult res,
                    int error) {

            }

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult res,
                    int error) {

            }

            @Override
            public void onGetAddrResult(MKAddrInfo res, int error) {

            }
        });
    }

    public boolean isIssatellite() {
        return issatellite;
    }

    public void setIssatellite(boolean issatellite) {
        this.issatellite = issatellite;
    }

    public boolean isIsline() {
        return isline;
    }

    public void setIsline(boolean isline) {
        this.isline = isline;
    }

    public boolean isUsesystemcontrol() {
        return usesystemcontrol;
    }

    public void setUsesystemcontrol(boolean usesystemcontrol) {
        this.usesystemcontrol = usesystemcontrol;
    }

    public double getCenterlongitude() {
        return centerlongitude;
    }

    public void setCenterlongitude(double centerlongitude) {
        this.centerlongitude = centerlongitude;
    }

    public double getCenterlatitude() {
        return centerlatitude;
    }

    public void setCenterlatitude(double centerlatitude) {
        this.centerlatitude = centerlatitude;
    }

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public Function getCallback() {
        return callback;
    }

    public void setCallback(Function callback) {
        this.callback = callback;
    }

    public List<GmapInfo> getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(List<GmapInfo> searchResult) {
        this.searchResult = searchResult;
    }

    private void setPropertiesFromAttributes() {
        getPage().isGridView = true;
        AttributeSet attrs = this.getAttributes();
        if (attrs != null) {
            // Each attribute name is looked up by its numeric id through HtmlConst; a missing
            // string attribute becomes "" and a missing flag becomes false.
            id_ = attrs.getAttribute_Str(HtmlConst.attrIdToName(228), "");
            name_ = attrs
                    .getAttribute_Str(HtmlConst.attrIdToName(200), "");
            issatellite = attrs
                    .getAttribute_Bool(HtmlConst.attrIdToName(552),
                            false);
            isline = attrs.getAttribute_Bool(
                    HtmlConst.attrIdToName(553), false);
            usesystemcontrol = attrs
                    .getAttribute_Bool(
                            HtmlConst.attrIdToName(554),
                            false);

        }

    }

    public List<GmapInfo> getGmapInfoList() {
        return gmapInfoList;
    }

    /**
     * 添加标记点信息
     * @param gmapInfo
     */
    public void add(GmapInfo gmapInfo) {
        // Adding or removing markers does not redraw the map; the change appears only on the next
        // refresh.
        gmapInfoList.add(gmapInfo);
    }

    /***
     * 根据索引号移除标记点
     * @param index
     */
    public void remove(int index) {
        // An index outside the list throws IndexOutOfBoundsException from the list.
        gmapInfoList.remove(index);

    }

    /**
     * 移除所有标记点
     */
    public void removeAll() {
        gmapInfoList.clear();
    }

    /**
     * 直接调用map服务一键搜索
     * @param city
     * @param text
     */
    public void search(String city, String text) {
        // 在指定区域搜索
        seach.poiSearchInCity(city, text);
        isCustom = false;

    }

    /**
     * 设置中心点
     * @param latitude
     * @param longitude
     */
    public void setGmapCenter(double latitude, double longitude) {
        // Only stores the centre; toCenter applies it during the next refresh.
        this.centerlatitude = latitude;
        this.centerlongitude = longitude;
    }

    private void toCenter() {
        GeoPoint center = null;
        // A user centre is used only when both values are non-negative; the -1 defaults mean
        // unset. For example, setGmapCenter(31.2, 121.5) gives GeoPoint(31200000, 121500000).
        // Otherwise the first shown point is the centre, and with neither the map stays where it
        // is.
        if (centerlongitude >= 0 && centerlatitude >= 0) {
            // 如果有用户设置的经纬度，则按该经纬度为中心点
            center = new GeoPoint((int) (centerlatitude * 1E6),
                    (int) (centerlongitude * 1E6));
        } else if (pointList.size() > 0 && pointList.get(0) != null) {
            // 如果没有用户设置的经纬度，用第一个MKPoiInfo的经纬度为中心点
            MKPoiInfo p = pointList.get(0);
            center = p.pt;
        }

        if (center != null) {
            mapView.invalidate();
            // Failures from the map controller are logged and not passed on, so refresh still
            // completes.
            try {
                if (mapView.getController() != null)
                    mapView.getController().animateTo(center);
            } catch (Exception e) {
                Log.e("gmap", e);
            }

        }
    }

    /**
     * 刷新视图
     */
    public void refresh() {
        GMapActivity activity = (GMapActivity) getPage().context;
        android.view.View v = activity.getWindow().peekDecorView();
        // The keyboard is hidden only when the decor view is attached to a window, since
        // hideSoftInputFromWindow needs its token.
        if (v != null && v.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // A page's onload runs before GMapActivity calls init(), so there may be no bubble yet.
        if (popView != null)
            popView.setVisibility(android.view.View.GONE);
        // Must run before the overlay is built, because it sets isCustom and the pointList that
        // both overlays read.
        refreshMKmapInfoList();
        Overlay overlay = null;
        // The custom overlay is chosen when at least one shown marker's image loaded; otherwise
        // the standard POI overlay gets pointList directly.
        if (isCustom) {
            overlay = new CustomOverlay();
        } else {
            overlay = new MyOverlay(activity, mapView);
            MyOverlay myOverLay = (MyOverlay) overlay;
            myOverLay.setData(pointList);
        }
        // Clearing first keeps exactly one marker overlay on the map after each refresh.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(overlay);
        toCenter();
    }

    public int getPreferredSpan(int axis, Context contex) {
        int retValue = 0;
        // Axis 0 is width, taken from CSS or else the full screen width; axis 1 is height, taken
        // from CSS or else half the drawable screen height. For example, 800 gives 400. Any other
        // axis returns 0.
        switch (axis) {
        case 0:
            // 宽度
            int _width = cssTable_.getStyleWidth(Global.screenWidth_);
            if (_width > 0) {
                size.width_ = _width;
            } else {
                size.width_ = Global.screenWidth_;
            }
            retValue = size.width_;
            break;
        case 1:
            // 高度
            int _height = cssTable_.getStyleHeight(0);
            if (_height > 0) {
                size.height_ = _height;
            } else {
                size.height_ = Global.screenDrawH / 2;
            }
            retValue = size.height_;
            break;
        }
        return retValue;
    }

    public int getAlignment(int axis, int defaultAlign) {
        return super.getAlignment(axis, 0);
    }

    public void setParent(View parent) {
        super.setParent(parent);
        // Tells the page which activity class to open for this element.
        getPage().initActivityClass = GMapActivity.class;
    }

    public android.view.View getView(Context context) {
        MapView view = null;
        fontColor = cssTable_.getFontColor(fontColor);
        // Only the first GmapView to reach a GMapActivity gets the map. A reused MapView is
        // detached from its old parent so it can be added again. Another GmapView on the same
        // activity, or a context that is not a GMapActivity, gets null.
        if (context instanceof GMapActivity) {
            GMapActivity activity = (GMapActivity) context;
            if (activity.getGmapView() == null) {
                activity.setGmapView(this);
                if (mapView == null) {
                    mapView = new MapView(context);
                } else if (mapView.getParent() != null) {
                    ((ViewGroup) mapView.getParent()).removeView(mapView);
                }
                view = mapView;
            } else {
                if (this == activity.getGmapView()) {
                    view = activity.getGmapView().getMapView();
                }
            }

        }

        return view;
    }

    public ViewGroup.LayoutParams getLayoutParam() {
        // Uses the size that getPreferredSpan computed, so it must be called after both axes have
        // been measured.
        layoutParams_.width = size.width_;
        layoutParams_.height = size.height_;
        return layoutParams_;
    }

    /**
     * 刷新地图坐标数据
     */
    private void refreshMKmapInfoList() {
        // Both lists are rebuilt with matching indexes, and isCustom is worked out again from
        // scratch on every refresh.
        pointList = new ArrayList<MKPoiInfo>(gmapInfoList.size());
        shownList = new ArrayList<GmapInfo>(gmapInfoList.size());
        isCustom = false;
        for (GmapInfo info : gmapInfoList) {
            // 判断是否开启
            if (info.isshow && info.latitude >= 0 && info.longitude >= 0) {
                MKPoiInfo mkInfo = new MKPoiInfo();
                // 构造坐标点
                mkInfo.pt = new GeoPoint((int) (info.latitude * 1E6),
                        (int) (info.longitude * 1E6));
                mkInfo.name = info.storeName;
                // 判断是否为自定义组件
                if (info.getImgPath() != null) {
                    // The image path is resolved through getUrlPath before it is loaded; if
                    // loading fails, bitmap is null and the marker adds no custom image.
                    info.bitmap = FileUtil.getBitmap(
                            getUrlPath(info.getImgPath()), getPage().context);
                    if (info.bitmap != null) {
                        // 不为空则说明要使用自定义组件
                        if (!isCustom) {
                            // 只以第一条数据为标准
                            isCustom = true;
                            marker = new BitmapDrawable(info.bitmap);
                        }

                    }
                }
                pointList.add(mkInfo);
                shownList.add(info);
            }

        }

    }

    /**
     * 定位 气泡设置数据 显示
     */
    public void showPop(int i) {
        // i indexes pointList and shownList alike, as handed over by an overlay's onTap.
        GeoPoint pt = pointList.get(i).pt;
        ViewGroup.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, pt,
                MapView.LayoutParams.BOTTOM_CENTER);
        // The bubble is anchored at the point's bottom centre and lifted by 50 px. In custom mode
        // it is lifted by the marker image's height instead, so it sits above the drawn image.
        int paddingBottom = 50;
        if (isCustom && shownList.get(i).bitmap != null) {
            paddingBottom = shownList.get(i).bitmap.getHeight();
        }
        popView.setPadding(0, 0, 0, paddingBottom);
        mapView.updateViewLayout(popView, lp);
        // 显示文字
        TextView show = (TextView) popView.findViewById(R.id.pop_text);
        show.setText(pointList.get(i).name);
        show.setTextColor(fontColor);
        // A bubble is clickable only when its marker has a script callback; otherwise the listener
        // is removed so an earlier marker's callback cannot fire.
        if (shownList.get(i).callback != null) {
            popClickLisntener.setChoice(shownList.get(i));
            popView.setOnClickListener(popClickLisntener);
            popView.setClickable(true);
        } else {
            popView.setOnClickListener(null);
            popView.setClickable(false);
        }

        popView.setVisibility(android.view.View.VISIBLE);
    }

    /**
     * 隐藏气泡
     */
    public void hidePop() {
        popView.setVisibility(android.view.View.GONE);
    }

    /**
     * 气泡的点击监听器
     * 
     */
    private class PopClickLisntener implements android.view.View.OnClickListener {
        /** 被点击的点 */
        private GmapInfo choice;

        public GmapInfo getChoice() {
            return choice;
        }

        public void setChoice(GmapInfo choice) {
            this.choice = choice;
        }

        /**
         * A single listener instance is shared, so choice always holds the marker from the latest
         * showPop. A script-side GmapInfo is created, filled from that marker and passed to its
         * callback.
         */
        @Override
        public void onClick(android.view.View v) {
            JSGmapInfo jsInfo;
                jsInfo = (JSGmapInfo) JScript.js_context_.newObject(getPage().js_.glob_,
                        "GmapInfo", new Object[] {});
            jsInfo.setGmapInfo(choice);
            getPage().js_.callJSFunction(choice.callback, new Object[] { jsInfo });

        }
    }

    /**
     * 自定义覆盖物
     * 
     */
    private class CustomOverlay extends ItemizedOverlay {

        public CustomOverlay() {
            // boundCenterBottom anchors the marker's bottom centre on the point. populate must run
            // here, since it builds the items by calling createItem for each index below size().
            super(boundCenterBottom(marker));
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            MKPoiInfo p = pointList.get(i);
            return new OverlayItem(p.pt, p.name, "");
        }

        @Override
        protected boolean onTap(int i) {
            showPop(i);
            return true; // 处理完点击事件返回true
        }

        @Override
        public boolean onTap(GeoPoint point, MapView mapView) {
            // The bubble is hidden before the default tap handling, so a tap away from any marker
            // leaves no bubble showing.
            hidePop();
            return super.onTap(point, mapView);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            Projection projection = mapView.getProjection();
            Bitmap bitmap;
            // super.draw is not called, so only each marker's own bitmap is drawn. When lines are
            // on, each point after the first is joined to the one before it. A bitmap is centred
            // horizontally with its bottom on the point: for example, 40x60 at (200,300) is drawn
            // from (180,240).
            for (int i = size() - 1; i >= 0; i--) {
                MKPoiInfo p = pointList.get(i);
                Point point = projection.toPixels(p.pt, null);
                Paint paintText = new Paint();
                // 如果启用路线连线功能
                if (i != 0 && isline) {
                    paintText.setColor(Color.GREEN);
                    paintText.setAlpha(190);
                    paintText.setStrokeWidth(5);
                    GeoPoint center1 = pointList.get(i - 1).pt;
                    Point next = projection.toPixels(center1, null);
                    canvas.drawLine(point.x, point.y, next.x, next.y, paintText);
                }
                paintText.setAlpha(0xff);
                bitmap = shownList.get(i).bitmap;
                // 画渲染点
                if (bitmap != null)
                    canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2,
                            point.y - bitmap.getHeight(), paintText);
            }
            super.boundCenterBottom(marker);
        }

        @Override
        public int size() {
            return pointList.size();
        }
    }

    private class MyOverlay extends PoiOverlay {

        public MyOverlay(Activity activity, MapView mapView) {
            super(activity, mapView);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // The POI overlay draws its own markers first; when lines are on, each item after the
            // first is then joined to the previous item by a gray line.
            super.draw(canvas, mapView, shadow);
            if (isline) {
                Projection projection = mapView.getProjection();
                Paint paintText = new Paint();
                paintText.setColor(Color.DKGRAY);
                paintText.setAlpha(125);
                paintText.setStrokeWidth(5);
                for (int i = size() - 1; i >= 0; i--) {
                    OverlayItem overLayItem = getItem(i);
                    Point point = projection.toPixels(overLayItem.getPoint(),
                            null);
                    if (i != 0) {
                        OverlayItem SecoverLayItem = getItem(i - 1);
                        Point next = projection.toPixels(
                                SecoverLayItem.getPoint(), null);
                        canvas.drawLine(point.x, point.y, next.x, next.y,
                                paintText);
                    }
                }

            }

        }

        @Override
        protected boolean onTap(int i) {
            showPop(i);
            return true;
        }

        @Override
        public boolean onTap(GeoPoint point, MapView mapView) {
            hidePop();
            return super.onTap(point, mapView);
        }

    }

    /**
     * Latitude and longitude default to -1, which refresh treats as unset and skips. The
     * no-argument constructor makes a marker shown, and imgPath selects a custom image.
     */
    public static class GmapInfo {
        /** 是否需要显示 */
        public boolean isshow;
        /** 显示的标题 */
        public String storeName;
        /** 一句话描述 */
        public String description;
        /** 经度 */
        public double longitude = -1;
        /** 纬度 */
        public double latitude = -1;
        /** 路径 */
        private String imgPath;
        /** 图片 */
        public Bitmap bitmap;
        /** 点击调用js函数 */
        public Function callback;

        public GmapInfo() {
            isshow = true;
        }

        /**
         * Takes longitude before latitude.
         */
        public GmapInfo(String myStoreName, double plongitude,
                double platitude, String myDesc, boolean vis) {
            storeName = myStoreName;
            /** 经度 */
            longitude = plongitude;
            /** 纬度 */
            latitude = platitude;
            // 一句话描述
            description = myDesc;
            isshow = vis;

        }

        public void setImgPath(String imgPath) {
            this.imgPath = imgPath;
        }

        public String getImgPath() {
            return imgPath;
        }

    }
}
