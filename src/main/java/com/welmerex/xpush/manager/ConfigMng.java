/*
 * Holds one ConfigInfo built from the global device and settings state and refreshes its server
 * address whenever it is read. The constructor initialises or reloads the globals and fills in the
 * IMSI, ESN and user name once. The getConfig variants then overwrite the server IP and port, and
 * with a Context also the ESN and MSISDN, before returning the same shared object.
 */
package com.welmerex.xpush.manager;

import android.content.Context;

import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.xloc.location.Log;
import com.welmerex.xpush.valueobj.ConfigInfo;

import java.io.IOException;

public class ConfigMng extends Module {
    private ConfigInfo configInfo;

    /**
     * With a null context, configInfo stays null, so every later getConfig call throws
     * IOException.
     */
    public ConfigMng(Context context) {

        if (context != null) {
            Global.getGlobal().checkAndCreateFiles();
            if (Global.isInited) {
                Global.getGlobal().reLoad(context);
            } else {
                Global.getGlobal().init(context, 0, true);
            }
            configInfo = new ConfigInfo();
            configInfo.serverIp = Global.getOaSetInfo().ip_;
            // 8001 is the fallback port handed to parseToInt along with the stored port text.
            configInfo.serverPort = Utils.parseToInt(Global.getOaSetInfo().port_, 8001);

            configInfo.finishSetup = true;
            String imsi = Global.getGlobal().loadIMSI(context);
            if ((imsi == null || imsi.length() == 0) && Global.getGlobal().phoneModel_.toLowerCase().contains("sdk")) {
                imsi = "100000000000004";
            }
            Log.i("ConfigMng.imsi==" + imsi);
            configInfo.enablePoll = true;
            String msisDn = Global.getOaSetInfo().userPhoneNum_;
            if ((msisDn == null || msisDn.length() == 0) && Global.getGlobal().phoneModel_.toLowerCase().contains("sdk")) {
                msisDn = "13000000004";
            }
            Log.i("ConfigMng.msisDn==" + msisDn);
            configInfo.imsi = imsi;
            String imei = Global.getGlobal().loadESN(context);
            // Unlike the IMSI, a blank IMEI gets the fixed value on any device, not only on an
            // emulator.
            if ((imei == null || imei.length() == 0)) {
                imei = "s00000000000004";
            }
            Log.i("ConfigMng.imei==" + imei);
            configInfo.esn = imei;
            if (configInfo.username == null || configInfo.username.length() == 0) {
                configInfo.username = Global.getOaSetInfo().userName_;
            }
        }
    }

    @Override
    public int getModuleId() {
        return Services.MODULE_CONFIG;
    }

    /**
     * Reloads the globals first, then overwrites esn with the raw IMEI, so the fixed fallback set
     * by the constructor can be replaced here by a blank value.
     */
    public ConfigInfo getConfig(Context context) throws IOException
    {
        if (configInfo == null) {
            throw new IOException("Config info not exist");
        }
        Global.getGlobal();
        if (Global.isInited) {
            Global.getGlobal().reLoad(context);
        } else {
            Global.getGlobal().init(context, 0, true);
        }

        configInfo.serverIp = Global.getOaSetInfo().ip_;
        configInfo.serverPort = Utils.parseToInt(Global.getOaSetInfo().port_, 8001);
        configInfo.esn = Global.getGlobal().imei_;
        configInfo.msisdn = Global.getGlobal().phoneNum_;
        return configInfo;
    }

    /**
     * Does not reload the globals, so it picks up the IP and port only as they currently stand in
     * memory.
     */
    public ConfigInfo getConfig() throws IOException
    {
        if (configInfo == null) {
            throw new IOException("Config info not exist");
        }

        configInfo.serverIp = Global.getOaSetInfo().ip_;
        configInfo.serverPort = Utils.parseToInt(Global.getOaSetInfo().port_, 8001);
        Log.debugMessagePush("xpush============> configInfo.serverIp==="
                + Global.getOaSetInfo().ip_);
        return configInfo;
    }
}
