/*
 * Holds the push client's global state and module registry in static fields and routes Android
 * Handler messages to modules. initEventHandle must run first, since delay and every send go
 * through eventHandler. A message's arg1 picks the target in modules, arg2 is the source and what
 * is the event number, while what 1001 runs a DelayEvent callback instead.
 */
package com.welmerex.xpush.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welmerex.xpush.valueobj.PushProgressInfo;
import com.welmerex.xpush.valueobj.WebResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Services {
	
	/**
	 * These ids are indexes into modules and match the array order below.
	 */
	public static final int MODULE_CONFIG = 0;
	public static final int MODULE_EVENT = 1;
	public static final int MODULE_AJAX = 2; 
	
	public static Context context;
	public static String pushPNSUrl = "";
	public static String pushServerVersion;
	public  static boolean pushSubscribed = false;
	public static boolean isUdppoll = false;
	public  static boolean isBackgroundService = true;
	/**
	 * Static fields initialise in textual order and context has no initializer, so the ConfigMng
	 * constructor receives null here.
	 */
	public static ConfigMng configMng = new ConfigMng(context);
	public static  ChannelMng channelMng = new ChannelMng();
	public static DocMng docMng = new DocMng();
	public static EventMng eventMng = new EventMng();
	public static AjaxMng ajaxMng = new AjaxMng();
	public static EnvMng envMng = new EnvMng();
	public static DocShow docShow = new DocShow();
	public static HashMap<String, Object> sessionData = new HashMap<String, Object>();
	
	
	public static boolean needConneted = true;
	
	/**
	 * Declared after the manager fields, so the array holds the created instances rather than
	 * nulls.
	 */
	public static Module[] modules = {
	  configMng, eventMng,
	  ajaxMng,
	};
	
	public static List<PushProgressInfo> progressinfolist = new ArrayList<PushProgressInfo>(); 
	
	public static Handler eventHandler;

	/**
	 * Runs the callback on the handler thread after delay ms; the message's arg1 is 0, so the
	 * modules-length check lets it through.
	 */
	public static void delay(int delay, Callback callback, int arg1, int arg2, Object param) {
		Message msg = new Message();
		msg.what = 1001;
		msg.arg1 = 0; // dummy
		msg.arg2 = 0; // dummy;
		
		Module.DelayEvent event = new Module.DelayEvent();
		event.callback = callback;
		event.arg1 = arg1;
		event.arg2 = arg2;
		event.param = param;
		msg.obj = event;
		
		eventHandler.sendMessageDelayed(msg, delay);
	}
	
	public static void initEventHandle() {
		if (eventHandler == null) {
		  // The no-argument Handler binds to the looper of the thread that calls this method.
		  eventHandler = new Handler() {
			  @Override
		      public void handleMessage(Message msg) {
				int dstModule = msg.arg1;
				if(msg.obj instanceof Module.DelayEvent){
					Module.DelayEvent event = (Module.DelayEvent) msg.obj;
					if(event.param instanceof WebResponse){
						WebResponse rsp = (WebResponse) event.param;
						rsp.body.indexOf("doc");
					}
				}
		        // Messages naming an index past the end of modules are dropped silently.
		        if (dstModule < modules.length) {
		          if (msg.what == 1001) {
		           	Module.DelayEvent event = (Module.DelayEvent) msg.obj;
		           	try {
		           		// Exceptions from callbacks and modules are logged, so one failure does
		           		// not stop later messages.
		           		event.callback.run(event.arg1, event.arg2, event.param, context);
	              } catch (Exception e) {
	                Log.e("Services", "delay callback fail", e);
	              }
		          } else {
		            try {
		              modules[dstModule].handleEvent(msg.arg2, msg.what, msg.obj, context);
		            } catch (Exception e) {
		              Log.e("xpush", "Services ----module process event fail", e);
		            }
		          }
		        }
		      }
		  };
		}
	}
}
