/*
 * Keeps the running Application in the static mApp and owns one lazily created map manager.
 * initMapMain either stores the key or marks it as wrong and shows a toast. A wrong key destroys
 * any existing manager before a new one is created. MyGeneralListener reports errors through mApp.
 */
package com.welmerex.gaea.client.base;

import android.app.Application;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

public class ExmobiApp extends Application {

    // 组件应用类
    public static ExmobiApp mApp;
    // 百度地图类
    public BMapManager mBMapMan = null;
    // 百度MapAPI的key值
    private String mStrKey = "";
    // Key是否合法
    public boolean m_bKeyRight = true;


    /**
     * 加载百度地图
     */
    public void initMapMain(String key) {
        // A null or empty key leaves mStrKey as it was, shows the toast and clears m_bKeyRight.
        if (key != null && !"".equals(key)) {
            mStrKey = key;
        } else {
            showRegister();
            m_bKeyRight = false;
        }
        // Nothing sets m_bKeyRight back to true, so once it is false every call destroys the
        // manager and the null check below creates a new one.
        if (!m_bKeyRight) {
            destroyMapMain();
        }
        if (mBMapMan == null) {
            mBMapMan = new BMapManager(this);
            mBMapMan.init(mStrKey, new MyGeneralListener());
        }
    }

    public void showRegister() {

        Toast.makeText(mApp.getApplicationContext(), "请使用正确的授权Key！",
                Toast.LENGTH_LONG).show();
    }

    /**
     * 销毁MapAPI
     */
    public void destroyMapMain() {
        if (mBMapMan != null) {

            mBMapMan.destroy();
            mBMapMan = null;
        }
    }

    /**
     * 初始化app
     */

    public void onCreate() {
        // showRegister and MyGeneralListener read mApp, so they need onCreate to have run first.
        mApp = this;
        super.onCreate();


    }

    /**
     * 退出时调用
     */
    public void onTerminate() {
        destroyMapMain();
        super.onTerminate();
    }


    public static class MyGeneralListener implements MKGeneralListener {

        @Override
        public void onGetNetworkState(int iError) {
            Toast.makeText(ExmobiApp.mApp.getApplicationContext(), "您的网络出错啦！",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onGetPermissionState(int iError) {
            // Only code 300 marks the key as wrong; every other code is ignored.
            if (iError == 300) {
                // 授权Key错误
                ExmobiApp.mApp.showRegister();
                ExmobiApp.mApp.m_bKeyRight = false;
            }
        }
    }
}
