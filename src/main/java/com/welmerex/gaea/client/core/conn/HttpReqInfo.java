/*
 * Mutable holder for a single request: command code, dialog and app identifiers, form data, extra
 * headers, payload bytes, sending and retry state, and view references tied to the response.
 * ConnectUtil.convertHttpReqEvent fills part of it from an event, and PictureHttpManager reads
 * picUrl, pushidentifier_, command_ and appid_ to build a picture request.
 */
package com.welmerex.gaea.client.core.conn;

import android.content.Context;

import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.core.event.SubmitFormEvent;
import com.welmerex.gaea.client.html.view.View;
import com.welmerex.gaea.client.html.view.image.ImageViewE;
import com.welmerex.gaea.client.os.LinkeHashMap;

import java.util.ArrayList;
import java.util.HashMap;

public class HttpReqInfo {
	public int command_;
	public int dlgid_;
	public int fileTotalSize_;
	public ImageViewE listImageView;
	public Object spData_;
	public ArrayList<String> param_ = new ArrayList<String>();
	public HashMap<String, String> headers = new HashMap<String, String>();
	public String serverVersion_;
	public View refreshImg = null;
	public int index = 0;
	public boolean isWhich = false;
	
	public boolean isSending_ = false;
	public int retrySendNum_ = 0;                                       
	public byte[] pData_;
	public boolean isOpenFile = false;
	public boolean bgconn_ = false;
	public boolean isDefaultLatestClient_ = false;
	public boolean isHomepageUseNet_ = false;
	public boolean isBackGroundPreview_ = false;
	public int preModule;

	public String downloadFilename_ = null;
	
	public Object pEvent_ = null;
	
	public Short transId = 0;

	/**
	 * Empty rather than null by default, so the appid header that PictureHttpManager sets is ""
	 * when no app id was given.
	 */
	public String appid_ = "";
	public String appVersion_ = "";
	public String picUrl = "";
	/**
	 * Each holder starts with its own empty maps; convertHttpReqEvent replaces hashMap_ and
	 * formData_ with the event's maps.
	 */
	public LinkeHashMap hashMap_ = new LinkeHashMap();
	public LinkeHashMap formData_ = new LinkeHashMap();
	public LinkeHashMap specialFormData_ = new LinkeHashMap();
	public int srcModule_ = 0;
	public EventObj msg;
	public ArrayList<String> setList_ = new ArrayList<String>(0);
	public SubmitFormEvent submitFormEvent_ = null;
	// YES:当前请求为预览请求,NO:当前请求不是预览请求
	public boolean isPreview = false;

	public String htmlPageUniqueIdentifier_;
	/**
	 * Defaults to empty because getHttpHeader calls length() on it and adds a pushidentifier
	 * header only when it is not empty.
	 */
	public String pushidentifier_ = "";
	
    public int wParam_ = -1;
    
    public Context context = null;
}
