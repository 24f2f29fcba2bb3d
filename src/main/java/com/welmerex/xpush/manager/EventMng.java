/*
 * Runs the periodic push poll. A timer event with id 1 calls processPollCheck, which reads the
 * config and checks that polling is enabled, that storage is available and that the poll interval
 * has passed. It then sends one HTTP GET, to the host:port poll path or to the PNS URL, chosen by
 * the server version. The response callback stops BGForPushService, may start BackgroundService,
 * and hands the body to processPollRsp, which decides whether to start a document sync. Event 2001
 * feeds processPollRsp a fixed "newdoc" string, and the shared Ajax.isPollConnetted flag stops a
 * second poll from being sent while one is open.
 */
package com.welmerex.xpush.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welmerex.xpush.BGForPushService;
import com.welmerex.xpush.BackgroundService;
import com.welmerex.xpush.framework.network.Ajax;
import com.welmerex.xpush.valueobj.ConfigInfo;
import com.welmerex.xpush.valueobj.WebResponse;

import java.io.IOException;
import java.util.LinkedHashMap;

public class EventMng extends Module {

	/**
	 * Timeout in milliseconds (60 s) handed to the poll request.
	 */
	private static final int POLL_TIMEOUT = 60 * 1000;
	/**
	 * Public static flag that the poll callback clears when the server answers 404 or 1001;
	 * nothing in this class sets it true.
	 */
	public static boolean isstartpoll=false;
	EventMng() {
	}

	@Override
	public int getModuleId() {
		return Services.MODULE_EVENT;
	}
	
	/**
	 * Timer id 1 matches the only timer id that handleEvent polls on.
	 */
	public void startSync() {
		setTimer(1, null, 2000); 
	}

	/**
	 * Time of the last interval check in ms; it starts at 0, so the first check passes the
	 * interval gate.
	 */
	private long lastCheckTimestamp;
	
	@Override
	public void handleEvent(int srcModule, int eventNo, Object event,
			Context context) {
		switch (eventNo) {
		case EVENT_TIMER:
			Module.TimerEvent evt = (Module.TimerEvent) event;
			if (evt != null && evt.timerId == 1) {
				try {
					// The flag is set only when the poll is sent, and Ajax clears it when the poll
					// ends, so a later timer event polls again.
					if (!Ajax.isPollConnetted) {
						// Serializes poll checks on this instance, so lastCheckTimestamp and the
						// isPollConnetted flag are handled by one check at a time.
						synchronized(this){
							processPollCheck(context);
						}	
					}
				} catch (Exception e) {
					Log.e("EventMng", "process poll check fail " + e);
				}
			}
			break;
		// When the ajax manager is busy, asendDelay is also called with this event number and
		// 5000; the response processing below runs either way.
		case 2001:
			if (Services.ajaxMng.isBusy()) {
				asendDelay(getModuleId(), 2001, null, 5000);
			}
			processPollRsp("newdoc");
			break;
		default:
			Log.e("EventMng", "Unexpected event " + eventNo);
		}
	}
	
	private void processPollCheck(Context context) {
		ConfigInfo configInfo;
		try {
			configInfo = Services.configMng.getConfig(context);
		} catch (Exception e) {
			return;
		}

		if (!configInfo.enablePoll || !Services.envMng.isSdcardAvaible() ) {
			return;
		}

		// check interval
		if (System.currentTimeMillis() - lastCheckTimestamp < configInfo.pollInterval * 60 * 1000) {
			lastCheckTimestamp = System.currentTimeMillis();
			return;
		}
				
		// Without a network the push service is stopped, but execution falls through and the poll
		// is still attempted.
		if (!com.welmerex.gaea.client.util.NetworkUtil.isNetworkAvailable(context.getApplicationContext())){
			com.welmerex.xloc.location.Log.debugMessagePush("xpush============> NetworkAvailable==false");
			Intent ipush = new Intent("android.intent.action.RUN");
			ipush.setClass(context, BGForPushService.class);
			context.stopService(ipush);
		}
		
		// Pending requests are cancelled before the new poll is sent.
		Services.ajaxMng.cancelAll();
		String url = String.format("http://%s:%d/xpush/poll",
				configInfo.serverIp, configInfo.serverPort);
		boolean newpush = false;
		// Only the first character of the version counts: "4.0" gives 4 and selects the PNS URL,
		// while "3.9" gives 3 and keeps the host:port URL; a non-digit first character throws, and
		// handleEvent catches and logs it.
		if(Services.pushServerVersion!=null && Services.pushServerVersion.length()>0){
			int vindex = Integer.parseInt(Services.pushServerVersion.substring(0, 1));
			if(vindex>3){
				newpush=true;
			}
		}
		if(newpush){
			//new PNS rule
			url = Services.pushPNSUrl + "/poll";
		}
			
		LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		Common.setCommonHeader(headers);
		try {
			// Set before the request, so a timer event that arrives while the poll is in flight
			// skips polling; the catch below resets it if sending throws.
			Ajax.isPollConnetted = true;
			Services.ajaxMng.get(url, headers, false, new Callback() {
				@Override
				public void run(int arg1, int arg2, Object param, Context context) {
					WebResponse rsp = (WebResponse) param;
					// Every response, success or not, stops BGForPushService; only 404 and 1001
					// also clear isstartpoll.
					if(rsp.statusCode != 200) {
						if(rsp.statusCode == 404){
							isstartpoll = false;
							
						}else if(rsp.statusCode == 1001)
							isstartpoll = false;
						Intent ipush = new Intent("android.intent.action.RUN");
						ipush.setClass(context, BGForPushService.class);
						context.stopService(ipush);
					} else {
						Intent ipush = new Intent("android.intent.action.RUN");
						ipush.setClass(context, BGForPushService.class);
						context.stopService(ipush);
						
						// An empty 200 body leads to no further action; a non-empty one starts
						// BackgroundService with the osboot action and a wake-lock extra before
						// the body is parsed.
						if(rsp.bodyLength > 0){
							Intent i = new Intent("android.intent.action.RUN");
							i.putExtra("acquireWakeLock","acquireWakeLock");
							i.setClass(context, BackgroundService.class);
							i.setAction("osboot");
							context.startService(i);
		            		//处理接收消息
		   
							com.welmerex.xloc.location.Log.debugMessagePush("xpush---============> pollin---processPollRsp"+ rsp.bodyLength);
							processPollRsp(rsp.body);
		            	}	
					}
				}
			}, POLL_TIMEOUT);
		} catch (IOException e) {
			Ajax.isPollConnetted = false;
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Decides from a poll body whether to call docMng.syncDoc, using the same first-digit version
	 * test as processPollCheck.
	 */
	private void processPollRsp(String rspXml) {
		boolean newpush = false;
		if(Services.pushServerVersion!=null && Services.pushServerVersion.length()>0){
			int vindex = Integer.parseInt(Services.pushServerVersion.substring(0, 1));
			if(vindex>3){
				newpush=true;
				
			}
		}
		if(newpush){
			//new PNS rule
			PollMessageMng pollMessage = new PollMessageMng();
			
			pollMessage.parserResponse(rspXml,Services.isUdppoll);
			String resultcode = pollMessage.resultcode;
            if("0".equals(resultcode)||Services.isUdppoll){
            	// PollMessageMng empties msgid after building its message, so on a normal parse
            	// this test passes and a resultcode of 0 or a UDP poll leads to a sync; the
            	// network check only logs.
            	if(pollMessage.msgid==null||pollMessage.msgid.length()<=0){
            		if(Services.context != null)
            			if (!com.welmerex.gaea.client.util.NetworkUtil.isNetworkAvailable(Services.context.getApplicationContext())){
            				com.welmerex.xloc.location.Log.debugMessagePush("xpush============> NetworkAvailable==false");
            			}
					Services.docMng.syncDoc();
            	}
            }
		}else{
			//old PNS rule
			int docIndex = rspXml.indexOf("newdoc");
			// A match at any position counts, so event 2001's bare "newdoc" syncs too.
			if(docIndex >= 0){
				if(Services.context != null)
        			if (!com.welmerex.gaea.client.util.NetworkUtil.isNetworkAvailable(Services.context.getApplicationContext())){
        				com.welmerex.xloc.location.Log.debugMessagePush("xpush============> NetworkAvailable==false");
        			}
				Services.docMng.syncDoc();
			}
		}
	}
}
