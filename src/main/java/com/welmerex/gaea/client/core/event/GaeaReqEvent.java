package com.welmerex.gaea.client.core.event;

import com.welmerex.gaea.client.os.LinkeHashMap;

/**
 * A request to the gateway, handed to module 1 (HttpConnectModule). formData_ holds the fields of the
 * request body ("url", "method", "charset", "#field"...), hashMap_ extra keys sent after them.
 */
public class GaeaReqEvent extends EventObj {
    public int command_;
    public String serverVersion_;
    public int wParam_ = -1;
    public Object pData_;
    public String appVersion_ = "";
    public Object pEvent_;
    public boolean isHomepageUseNet_ = false;
    public LinkeHashMap hashMap_ = new LinkeHashMap();
    public LinkeHashMap formData_ = new LinkeHashMap();
    public String downloadFilename_;
    public boolean isPreview = false;
    public boolean isOpenFile = false;
    public String htmlPageUniqueIdentifier_;
    public boolean isBackGroundPreview_ = false;
    public SubmitFormEvent submitFormEvent_;

    public GaeaReqEvent(String appId, int command) {
        appId_ = appId;
        command_ = command;
        pushidentifier_ = "";
    }
}
