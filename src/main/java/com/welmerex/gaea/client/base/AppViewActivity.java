/*
 * Shows the details of one app item and one operate button whose action depends on the item's
 * type. onCreate reads the "item", "type" and "updatetype" extras, fetches a WidgetItem from the
 * AppManager singleton, and fills in the logo, texts and ability rows. Install and update clicks
 * call mWidgetManager.addWidget. Uninstall goes through the AppResponder set at the start of
 * onCreate, a MyAppResponder that shows a toast with the result and closes the screen. The
 * observer registration and the AppActivityManager entry made in onCreate are both undone in
 * onDestroy.
 */
package com.welmerex.gaea.client.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerex.gaea.client.base.engine.app.AppResponder;
import com.welmerex.gaea.client.base.engine.app.HtmlPageAppResponder;
import com.welmerex.gaea.client.common.AppManager;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.FileUtil;
import com.welmerex.gaea.client.util.StringUtil;
import com.welmerex.gaea.client.view.WidgetItem;

public class AppViewActivity extends Activity {
    private AppManager mWidgetManager;
    private ImageView appCenterImg;
    private ImageView appOperate;
    private TextView appTextId;
    private TextView appTextVersion;
    private TextView appTextSerVersion;
    private TextView appTextSize;
    private TextView appTextState;
    private TextView appTextInfo;
    private LinearLayout appAbilityNet;
    private LinearLayout appAbilityGps;
    private LinearLayout appAbilityCamera;
    private LinearLayout appAbilityBarCode;
    private LinearLayout appAbilityQrCode;
    private LinearLayout appAbilityReCord;
    private LinearLayout appAbilityMedia;

    /**
     * Registered with AppManager in onCreate and dropped in onDestroy. Both callbacks do nothing.
     */
    private final MyDataSetObserver mObserver = new MyDataSetObserver();

    /**
     * Set to a MyAppResponder at the start of onCreate, before any button exists, so the uninstall
     * click finds it unless the setter replaces it.
     */
    private AppResponder appResponder;


    public AppResponder getAppResponder() {
        return appResponder;
    }

    public void setAppResponder(AppResponder appResponder) {
        this.appResponder = appResponder;
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must come before setupView, whose uninstall listener calls getAppResponder().
        setAppResponder(new MyAppResponder());

        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //是否强制竖屏
        if (!Global.getGlobal().supportLandscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The pad layout needs both dimensions strictly above the limits; 750 by 1200 exactly gets
        // the normal layout.
        if(Global.screenWidth_>750&&Global.screenHeight_>1200){
            setContentView(R.layout.widget_info_pad);
        }else{
            setContentView(R.layout.widget_info);
        }
        //返回按钮
        ImageView deskTopTaskBarGoBack = (ImageView) findViewById(R.id.desktop_taskbar_goback);
        //返回响应时间
        deskTopTaskBarGoBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppViewActivity.this.finish();
            }
        });

        //主页按钮
        ImageView deskTopTaskBarGoHome = (ImageView) findViewById(R.id.desktop_taskbar_gohome);
        //主页响应事件
        deskTopTaskBarGoHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goHome();
            }
        });

        //设置应用名称
        TextView titleText = (TextView) findViewById(R.id.desktop_taskbar_text);
        titleText.setText(getTitle());

        appCenterImg = (ImageView) findViewById(R.id.app_detail_summary_logo);
        appOperate = (ImageView) findViewById(R.id.app_detail_summary_operate);
        appTextId = (TextView) findViewById(R.id.app_detail_summary_id);
        appTextVersion = (TextView) findViewById(R.id.app_detail_summary_version);
        appTextSerVersion = (TextView) findViewById(R.id.app_detail_summary_serversion);
        appTextSize = (TextView) findViewById(R.id.app_detail_summary_size);
        appTextState = (TextView) findViewById(R.id.app_detail_summary_state);
        appTextInfo = (TextView) findViewById(R.id.app_detail_summary_info);
        appAbilityNet = (LinearLayout) findViewById(R.id.app_detail_ability_net_layout);
        appAbilityGps = (LinearLayout) findViewById(R.id.app_detail_ability_gps_layout);
        appAbilityCamera = (LinearLayout) findViewById(R.id.app_detail_ability_camera_layout);
        appAbilityBarCode = (LinearLayout) findViewById(R.id.app_detail_ability_barcode_layout);
        appAbilityQrCode = (LinearLayout) findViewById(R.id.app_detail_ability_qrcode_layout);
        appAbilityReCord = (LinearLayout) findViewById(R.id.app_detail_ability_record_layout);
        appAbilityMedia = (LinearLayout) findViewById(R.id.app_detail_ability_media_layout);

        mWidgetManager = AppManager.getInstance();
        // Paired with removeObservers(this) in onDestroy.
        mWidgetManager.addObserver(mObserver, this);

        // Both extras default to -1. A missing "item" skips setupView entirely and leaves the
        // layout's placeholders in place.
        int position = getIntent().getIntExtra("item", -1);
        int type = getIntent().getIntExtra("type", -1);
        String updateType = getIntent().getStringExtra("updatetype");
        if(updateType == null){
            // A missing "updatetype" is replaced so setupView always receives a non-null string.
            updateType = "";
        }
        //设置基本信息
        if (position != -1) {
            setupView(position, type, updateType);
        }
        //加入管理
        AppActivityManager.addActivity(this);
    }

    /**
     * 根据应用状态来显示相应的图标
     *
     * @param position
     * @param type
     */
    private void setupView(final int position, final int type, String updatetype) {
        // The item is looked up by both position and type, so the same position can mean different
        // items under different types.
        final WidgetItem item = mWidgetManager.get(position, type);

        // The logo is only replaced when a bitmap loads; otherwise the layout's image stays.
        Bitmap tempBit = FileUtil.getNoCacheBitmap(item.centerImg, this);
        if (tempBit != null) {
            appCenterImg.setImageBitmap(tempBit);
        }
        appTextId.setText("应用ID:" + item.id);
        appTextVersion.setText("当前版本:" + item.srvVersion);
        appTextSerVersion.setText("服务器版本:" + item.serverVersion);
        appTextSize.setText("大小:" + item.appSize);
        appTextInfo.setText(item.description);

        // Type 2 shows the R.string.unsetup state, and the button installs the item's
        // serverVersion through addWidget.
        if (type == 2) {
            //未安装
            appTextState.setText("状态:" + getString(R.string.unsetup));
            appOperate.setImageResource(R.drawable.app_setup_click);
            appOperate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWidgetManager.addWidget(item.id, item.serverVersion,
                            AppViewActivity.this);
                }
            });
        } else if (type == 3) {
            // In type 3, the label and icon follow updatetype. Any value other than "update" or
            // "sync" leaves the state text and icon as the layout set them, but the button still
            // calls addWidget.
            if("update".equals(updatetype)){
                appTextState.setText("状态:" + getString(R.string.needupdate));
                appOperate.setImageResource(R.drawable.app_update_click);
            }else if("sync".equals(updatetype)){
                appTextState.setText("状态:" + getString(R.string.needsync));
                appOperate.setImageResource(R.drawable.app_sync_click);
            }
            appOperate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWidgetManager.addWidget(item.id, item.serverVersion, AppViewActivity.this);
                }
            });
        } else if (type == 1) {
            // In type 1, setupStatus 4 picks the localsetuped label and any other status the
            // setuped label. The button uninstalls through the responder, passing true and null.
            if (item.setupStatus == 4) {
                appTextState.setText("状态:" + getString(R.string.localsetuped));
            } else {
                appTextState.setText("状态:" + getString(R.string.setuped));
            }
            appOperate.setImageResource(R.drawable.app_uninstall_click);
            // Any other type, including the default -1, binds no action and sets no state text.
            appOperate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAppResponder().uninstallApp(item.id, item.serverVersion, true, null, AppViewActivity.this);
                }
            });
        }

        //设置基本信息
        if (item.srvVersion.length() == 0) {
            appTextVersion.setVisibility(View.GONE);
        }
        if (item.serverVersion.length() == 0) {
            appTextSerVersion.setVisibility(View.GONE);
        }
        if (item.appSize.length() == 0) {
            appTextSize.setVisibility(View.GONE);
        }
        // 设置应用能力
        if (item.isNetWork) {
            appAbilityNet.setVisibility(View.VISIBLE);
        }
        if (item.isGPS) {
            appAbilityGps.setVisibility(View.VISIBLE);
        }
        if (item.isCamera) {
            appAbilityCamera.setVisibility(View.VISIBLE);
        }
        if (item.isBarcode_) {
            appAbilityBarCode.setVisibility(View.VISIBLE);
        }
        if (item.isQrcode_) {
            appAbilityQrCode.setVisibility(View.VISIBLE);
        }
        if (item.isTape_) {
            appAbilityReCord.setVisibility(View.VISIBLE);
        }
        if (item.isMedia_) {
            appAbilityMedia.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 按返回键时关闭页面
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK closes the screen, and false is returned for every key, so each key is reported as
        // unhandled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                break;
        }
        return false;
    }

    /**
     * 当activity将要被销毁时，释放资源
     */
    protected void onDestroy() {
        //从管理类中移除自身
        AppActivityManager.removeActivity(this);
        // Drops every observer registered under this activity, matching the addObserver call in
        // onCreate.
        mWidgetManager.removeObservers(this);
        super.onDestroy();
    }

    /**
     * Leaves through AppActivityManager rather than only finishing this screen.
     */
    private void goHome() {
        AppActivityManager.goHome();
    }


    /**
     * Each result prompt looks up its message by resource name through StringUtil, shows a short
     * toast and closes the screen. The dialog methods pass this activity to the superclass
     * versions.
     */
    private class MyAppResponder extends HtmlPageAppResponder {
        @Override
        public void installSuccessPrompt(int msg) {
            String RES_MSG_SETUPSUCCESS = StringUtil.getResourceString(
                    "res_msg_setupsuccess", AppViewActivity.this);
            Toast.makeText(AppViewActivity.this, RES_MSG_SETUPSUCCESS,
                    Toast.LENGTH_SHORT).show();
            AppViewActivity.this.finish();
        }

        @Override
        public void installErrorPrompt(int msg) {
            String RES_MSG_SETUPFAIL = StringUtil.getResourceString(
                    "res_msg_setupfail", AppViewActivity.this);
            Toast.makeText(AppViewActivity.this, RES_MSG_SETUPFAIL,
                    Toast.LENGTH_SHORT).show();
            AppViewActivity.this.finish();
        }

        @Override
        public void uninstallSuccessPrompt(int msg) {
            String RES_MSG_REMOVESUCCESS = StringUtil.getResourceString(
                    "res_msg_removesuccess", AppViewActivity.this);
            Toast.makeText(AppViewActivity.this, RES_MSG_REMOVESUCCESS,
                    Toast.LENGTH_SHORT).show();
            AppViewActivity.this.finish();
        }

        @Override
        public void showInstallDialog() {
            super.showInstallDialog(AppViewActivity.this);
        }

        @Override
        public void showUninstallDialog() {
            super.showUninstallDialog(AppViewActivity.this);
        }
    }

    private class MyDataSetObserver extends DataSetObserver {
        public void onChanged() {
        }

        public void onInvalidated() {

        }
    }
}
