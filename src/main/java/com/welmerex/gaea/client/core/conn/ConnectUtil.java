/*
 * Builds one process-wide map of default HTTP request headers from device and client values held
 * by Global, and copies the request fields of a GaeaReqEvent into a new HttpReqInfo. The header
 * map is filled by the first call that finds it empty, and later calls return that same map, so
 * the values read at that moment are kept.
 */
package com.welmerex.gaea.client.core.conn;

import com.welmerex.gaea.client.core.event.GaeaReqEvent;
import com.welmerex.gaea.client.os.Global;

import java.util.HashMap;

public class ConnectUtil {
	/**
	 * Shared map handed out by getHeaderHashMap; callers receive this instance itself, not a copy.
	 */
	private static HashMap<String, String> headerhashMap = null;
	static {
		headerhashMap = new HashMap<String, String>();
	}

	public static HashMap<String, String> getHeaderHashMap() {
		// Values are read only while the map is empty, so a later change in Global, such as a new
		// osVersion_, does not reach these headers.
		if (headerhashMap.isEmpty()) {
			String imei = Global.getGlobal().imei_;
			// A null or empty IMEI falls back to a fixed string so the esn header always has a
			// value.
			if (imei == null || imei.length() == 0) {
				imei = "s00000000000004";
			}
			String osVersion = Global.getGlobal().osVersion_;
			String softversion = Global.softVersion_;

			String platFormId = Global.getGlobal().getPhoneModel();
			String clientid = Global.getGlobal().seriesNum_;

			// A screen size that is not positive is reported as 1, so width 0 gives the header
			// value "1".
			String screenwidth = String
					.valueOf(Global.screenWidth_ > 0 ? Global.screenWidth_ : 1);
			String screenheight = String
					.valueOf(Global.screenHeight_ > 0 ? Global.screenHeight_
							: 1);

			{
				headerhashMap.put("Accept-Language", "zh-cn");
				headerhashMap.put("User-Agent", "GAEA-Client");
				headerhashMap.put("Connection", "keep-alive");
				headerhashMap.put("esn", imei);
				headerhashMap.put("os", "android");
				headerhashMap.put("osversion", osVersion);
				headerhashMap.put("platformid", platFormId);
				// A null seriesNum_ still produces a value here, "gaeaclient-android-null",
				// through string concatenation.
				headerhashMap.put("clientid", "gaeaclient-android-"
						+ clientid);
				headerhashMap.put("clientversion", softversion);
				{
					headerhashMap.put("screenwidth", screenwidth);
					headerhashMap.put("screenheight", screenheight);
				}
			}
		}
		return headerhashMap;
	}

	/**
	 * Object fields such as hashMap_, formData_ and pEvent_ are assigned by reference, so the
	 * result shares those objects with the event; fields not copied keep the HttpReqInfo defaults.
	 */
	public static HttpReqInfo convertHttpReqEvent(GaeaReqEvent reqEvent) {
		HttpReqInfo httpReqInfo = new HttpReqInfo();
		httpReqInfo.command_ = reqEvent.command_;
		httpReqInfo.dlgid_ = reqEvent.dlgid_;
		httpReqInfo.appid_ = reqEvent.appId_;
		httpReqInfo.appVersion_ = reqEvent.appVersion_;
		httpReqInfo.pEvent_ = reqEvent.pEvent_;
		httpReqInfo.isHomepageUseNet_ = reqEvent.isHomepageUseNet_;
		httpReqInfo.hashMap_ = reqEvent.hashMap_;
		httpReqInfo.formData_ = reqEvent.formData_;
		httpReqInfo.srcModule_ = reqEvent.srcModule_;
		httpReqInfo.downloadFilename_ = reqEvent.downloadFilename_;
		httpReqInfo.isPreview = reqEvent.isPreview;
		httpReqInfo.isOpenFile = reqEvent.isOpenFile;
		httpReqInfo.htmlPageUniqueIdentifier_ = reqEvent.htmlPageUniqueIdentifier_;
		httpReqInfo.isBackGroundPreview_ = reqEvent.isBackGroundPreview_;
		httpReqInfo.submitFormEvent_ = reqEvent.submitFormEvent_;
		httpReqInfo.pushidentifier_ = reqEvent.pushidentifier_;
		return httpReqInfo;
	}
}
