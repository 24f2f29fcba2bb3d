/*
 * Collects owner, host and four request endpoints from scripts. show() joins the non-empty values
 * into one '|'-separated string of "name:value" pairs. It then starts an external calendar
 * activity with that string as the "calendarData" extra and returns whether the start succeeded.
 */
package com.welmerex.gaea.client.html.js;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welmerex.gaea.client.util.Utils;

import org.mozilla.javascript.ScriptableObject;

public class JSCalendarObject extends ScriptableObject{

	private static final long serialVersionUID = -5942655649670978426L;
	/**
	 * Every setting starts empty, and show() leaves out empty settings.
	 */
	private String ownerId = "";
	private String privacy_ = "";
	private String ownerType = "";
	private String ip_ = "";
	private String port_ = "";
	private String service_ = "";
	private String eventAddAddress = "";
	private String eventAddMethod = "";
	private String eventDelAddress = "";
	private String eventDelMethod = "";
	private String eventPutAddress = "";
	private String eventPutMethod = "";
	private String eventSearchAddress = "";
	private String eventSearchMethod = "";

	private static final String CALENDARPACKAGE = "com.exmobi.calendar";
	private static final String CALENDARMAINACT = "com.exmobi.calendar.CalendarWelcomeActivity";

	public void jsFunction_setOwner(String id, String type, String privacy){
		ownerId = id;
		ownerType = type;
		privacy_ = privacy;
	}
	
	public void jsFunction_setHost(String domain, String port, String service){
		ip_ = domain;
		port_ = port;
		service_ = service;
	}
	
	/**
	 * Type 1 sets add, 2 delete, 3 put and 4 search; any other type is ignored.
	 */
	public void jsFunction_setRequest(int type, String address, String method){
		switch (type) {
		case 1:
			eventAddAddress = address;
			eventAddMethod = method;
			break;
		case 2:
			eventDelAddress = address;
			eventDelMethod = method;
			break;
		case 3:
			eventPutAddress = address;
			eventPutMethod = method;
			break;
		case 4:
			eventSearchAddress = address;
			eventSearchMethod = method;
			break;
		default:
			break;
		}
	}
	
	public boolean jsFunction_show(){
		Context context = Utils.getPageButAlertPage().context;
		
		String params = "";
		boolean showOK = false;
		// Only the owner id is added without a leading '|', so when it is empty the string starts
		// with '|'; owner "u1" and port "80" give "calendarOwnerId:u1|calendarSynPort:80".
		if(ownerId.length()>0){
			params = "calendarOwnerId:" + ownerId;
		}
		if(privacy_.length()>0){
			params = params + "|calendarPrivacy:" + privacy_;
		}
		if(ownerType.length()>0){
			params = params + "|calendarOwnerType:" + ownerType;
		}
		if(ip_.length()>0){
			params = params + "|calendarSynIp:" + ip_;
		}
		if(port_.length()>0){
			params = params + "|calendarSynPort:" + port_;
		}
		if(service_.length()>0){
			params = params + "|calendarSynService:" + service_;
		}
		// An endpoint is added only when both address and method are set, joined by '$', e.g.
		// "calendarAddEvent:/add$post".
		if(eventAddAddress.length()>0 && eventAddMethod.length()>0){
			params = params + "|calendarAddEvent:" + eventAddAddress + "$" + eventAddMethod;
		}
		if(eventDelAddress.length()>0 && eventDelMethod.length()>0){
			params = params + "|calendarDelEvent:" + eventDelAddress + "$" + eventDelMethod;
		}
		if(eventPutAddress.length()>0 && eventPutMethod.length()>0){
			params = params + "|calendarPutEvent:" + eventPutAddress + "$" + eventPutMethod;
		}
		if(eventSearchAddress.length()>0 && eventSearchMethod.length()>0){
			params = params + "|calendarSearchEvent:" + eventSearchAddress + "$" + eventSearchMethod;
		}
			
		Intent it = new Intent();
		ComponentName comp = new ComponentName(CALENDARPACKAGE, CALENDARMAINACT);
        it.setComponent(comp);	
        it.setAction(Intent.ACTION_VIEW);
        it.putExtra("calendarData", params);
		// Any failure to start the activity, such as an ActivityNotFoundException when the
		// calendar is not installed, is swallowed and show() returns false.
		try {
			context.startActivity(it);
			showOK = true;
		} catch (Exception e) {

		}	
		return showOK;
	}
	
	public String getClassName(){
		return "CalendarObject";
	}

}
