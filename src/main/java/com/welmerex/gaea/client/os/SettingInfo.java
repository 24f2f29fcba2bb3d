package com.welmerex.gaea.client.os;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's saved settings: the gateway server, the proxy, the user's registration, push and
 * cache options. Kept in the SharedPreferences file "gaea_setting", shared with the push process.
 */
public class SettingInfo {

    private static final String PREFS = "gaea_setting";

    public String ip_ = "";
    public String port_ = "";
    public String sslPort_ = "";
    public boolean useHttps_ = false;

    public boolean proxyenable = false;
    public String proxyip = "";
    public int proxyport = 80;

    public String userPhoneNum_ = "";
    public String userName_ = "";
    public String ec_ = "";

    /** "0" vibrates, "1" rings when a push message arrives. */
    public String xpushNotificationStyle_ = "0";
    /** Seconds between two push polls. */
    public int pushFrequency_ = 120;
    /** Days the page cache is kept, as text. */
    public String saveCacheDays_ = "3";
    public String title_ = "";

    private final Context context_;

    public SettingInfo(Context context) {
        context_ = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            CharSequence label = context_.getApplicationInfo().loadLabel(context_.getPackageManager());
            title_ = label != null ? label.toString() : "";
        } catch (Exception e) {
            title_ = "";
        }
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs() {
        return context_.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }

    /** Reads the saved values; a value never saved keeps its default. */
    public void load() {
        SharedPreferences sp = prefs();
        ip_ = sp.getString("ip", ip_);
        port_ = sp.getString("port", port_);
        sslPort_ = sp.getString("sslport", sslPort_);
        useHttps_ = sp.getBoolean("https", useHttps_);
        proxyenable = sp.getBoolean("proxyenable", proxyenable);
        proxyip = sp.getString("proxyip", proxyip);
        proxyport = sp.getInt("proxyport", proxyport);
        userPhoneNum_ = sp.getString("userphone", userPhoneNum_);
        userName_ = sp.getString("username", userName_);
        ec_ = sp.getString("ec", ec_);
        xpushNotificationStyle_ = sp.getString("pushstyle", xpushNotificationStyle_);
        pushFrequency_ = sp.getInt("pushfrequency", pushFrequency_);
        saveCacheDays_ = sp.getString("cachedays", saveCacheDays_);
        title_ = sp.getString("title", title_);
    }

    /** Writes every value; true when the file was written. */
    public boolean saveSetting() {
        return prefs().edit()
                .putString("ip", ip_ != null ? ip_ : "")
                .putString("port", port_ != null ? port_ : "")
                .putString("sslport", sslPort_ != null ? sslPort_ : "")
                .putBoolean("https", useHttps_)
                .putBoolean("proxyenable", proxyenable)
                .putString("proxyip", proxyip != null ? proxyip : "")
                .putInt("proxyport", proxyport)
                .putString("userphone", userPhoneNum_ != null ? userPhoneNum_ : "")
                .putString("username", userName_ != null ? userName_ : "")
                .putString("ec", ec_ != null ? ec_ : "")
                .putString("pushstyle", xpushNotificationStyle_ != null ? xpushNotificationStyle_ : "0")
                .putInt("pushfrequency", pushFrequency_)
                .putString("cachedays", saveCacheDays_ != null ? saveCacheDays_ : "3")
                .putString("title", title_ != null ? title_ : "")
                .commit();
    }
}
