package com.welmerex.gaea.client.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.SubmitFormEvent;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.UIbase;
import com.welmerex.gaea.client.util.Utils;
import com.welmerex.gaea.client.util.xml.XmlNode;
import com.welmerex.xpush.framework.network.Ajax;
import com.welmerex.xpush.framework.util.IOUtil;
import com.welmerex.xpush.framework.util.XmlUtil;
import com.welmerex.xpush.framework.util.ZipUtil;
import com.welmerex.xpush.manager.Callback;
import com.welmerex.xpush.manager.ChannelMng;
import com.welmerex.xpush.manager.Common;
import com.welmerex.xpush.manager.EventMng;
import com.welmerex.xpush.manager.Module;
import com.welmerex.xpush.manager.Services;
import com.welmerex.xpush.ui.WizardSubscribePage;
import com.welmerex.xpush.valueobj.ChannelInfo;
import com.welmerex.xpush.valueobj.ConfigInfo;
import com.welmerex.xpush.valueobj.ResultMsg;
import com.welmerex.xpush.valueobj.WebResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Function;

/**
 * The client side of the push-server protocol (push version 4 and above): the push parameters,
 * the channel list and subscriptions (kept by the gateway under /xpush/, with the apps linked to
 * them), and the opening of a pushed form through the gateway.
 */
public class ExMobiMessageManager {

	private static final int TIMEOUT = 30000;

	/**
	 * Asks the gateway (GET /xpush/pushparams) for the push server's version and URL and whether
	 * this device is subscribed, and keeps them in the preferences named after the package and in
	 * Services. Nothing changes when the gateway cannot be reached. Blocks; call it off the main thread.
	 */
	public void getPushParams(Context context) {
		String url = gatewayUrl("pushparams");
		if (url == null) {
			return;
		}
		LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		Common.setCommonHeader(headers);
		WebResponse rsp = new Ajax().doGet(url, headers, false, 0);
		XmlNode node = new XmlNode();
		if (rsp.statusCode != 200 || rsp.body == null || !node.loadXml(rsp.body)) {
			return;
		}
		Services.pushServerVersion = node.selectSingleNodeText("version");
		Services.pushPNSUrl = node.selectSingleNodeText("pnsurl");
		Services.pushSubscribed = "true".equals(node.selectSingleNodeText("subscribed"));
		context.getSharedPreferences(context.getPackageName(), 0).edit()
				.putString("pushServerVersion", Services.pushServerVersion)
				.putString("pushPNSUrl", Services.pushPNSUrl)
				.putBoolean("pushSubscribed", Services.pushSubscribed).commit();
	}

	/**
	 * Fetches the app's channel package (POST /xpush/getchannels, a zip of list.xml and logos),
	 * unpacks it to xpush/channels/ and stores the channels and the server's subscribed flags.
	 * Blocks; returns null when the list cannot be had. The caller calls the script back.
	 */
	public List<ChannelInfo> getChannelList(WizardSubscribePage page, Context context, Function callback,
			boolean showProgress, String appid) {
		String url = gatewayUrl("getchannels");
		if (url == null) {
			return null;
		}
		LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		Common.setCommonHeader(headers);
		headers.put("appid", appid);
		WebResponse rsp = new Ajax().doPost(url, headers, null, true);
		if (rsp.statusCode != 200 || rsp.bodyFilepath == null) {
			return null;
		}
		List<ChannelInfo> channels;
		try {
			File folder = new File(Global.getFileRootPath() + "xpush/channels");
			IOUtil.deleteFolder(folder);
			folder.mkdirs();
			ZipUtil.unZipFile(new File(rsp.bodyFilepath), folder.getPath());
			channels = ChannelMng.parseChannelInfos(
					IOUtil.readTextFile(folder.getPath() + "/list.xml").getBytes("UTF-8"));
		} catch (Exception e) {
			android.util.Log.e("xpush", "channel package", e);
			return null;
		}
		Services.channelMng.updateChannelInfo(channels);
		Services.channelMng.unsubscribeAll();
		for (ChannelInfo c : channels) {
			if ("true".equals(c.subscribe)) {
				Services.channelMng.setSubscribed(c.id, null);
			}
		}
		page.isGetChannelling = false;
		return channels;
	}

	/**
	 * Subscribes the app to the channels (POST /xpush/subscribe), then registers the device with
	 * the push server; with a null list it unsubscribes the channels linked to the app (POST
	 * /xpush/unsubscribe) and stops polling when none stays subscribed. Answers on the main
	 * Looper: the script callback, or an alert when there is none, then closes the progress bar.
	 */
	public void Subscribe(final List<ChannelInfo> channels, final Context context, final Function callback,
			final boolean showProgress, final String appid, final WizardSubscribePage page) {
		final List<String> ids = new ArrayList<String>();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (channels != null) {
			sb.append("<subscribe><channels>");
			for (ChannelInfo c : channels) {
				ids.add(c.id);
				sb.append("<channel>").append(XmlUtil.toXmlText(c.id)).append("</channel>");
			}
			sb.append("</channels><params>");
			for (ChannelInfo c : channels) {
				for (Map<String, String> p : c.params) {
					sb.append("<param key=\"").append(XmlUtil.toXmlText(p.get("key")))
							.append("\" value=\"").append(XmlUtil.toXmlText(p.get("name"))).append("\" />");
				}
			}
			sb.append("</params></subscribe>");
		} else {
			List<String[]> linked = Services.channelMng.isAppToChannel(appid);
			sb.append("<unsubscribe><channels>");
			for (int i = 0; linked != null && i < linked.size(); i++) {
				ids.add(linked.get(i)[0]);
				sb.append("<channel>").append(XmlUtil.toXmlText(linked.get(i)[0])).append("</channel>");
			}
			sb.append("</channels></unsubscribe>");
		}
		String url = gatewayUrl(channels != null ? "subscribe" : "unsubscribe");
		if (url == null || ids.isEmpty()) {
			finish(callback, showProgress, context);
			return;
		}
		LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		Common.setCommonHeader(headers);
		headers.put("appid", appid);
		Services.ajaxMng.post(url, headers, sb.toString(), false, new Callback() {
			public void run(int arg1, int arg2, Object param, Context ctx) {
				WebResponse rsp = (WebResponse) param;
				ResultMsg result = rsp.statusCode == 200 ? Common.parseResultMsg(rsp.body) : null;
				String msg;
				if (result != null && result.resultCode == 0) {
					if (channels != null) {
						page.isSubscribeing = false;
						for (ChannelInfo c : channels) {
							Services.channelMng.setSubscribed(c.id, c.params);
							Services.channelMng.addAppToChannel(appid, c.id);
						}
						setSubscribed(context, true);
						page.jstoRegister(context, "UDP", null, null, false);
						msg = "订阅频道成功!";
					} else {
						page.isUnSubscribeing = false;
						int left = 0;
						for (String id : ids) {
							left = Services.channelMng.unsubscribe(id);
							Services.channelMng.deleteAppToChannel(id);
						}
						if (left <= 0) {
							setSubscribed(context, false);
							EventMng.isstartpoll = false;
							Services.isUdppoll = false;
							if (Services.eventHandler != null) {
								Services.eventHandler.removeMessages(Module.EVENT_TIMER);
							}
						}
						msg = "取消订阅成功!";
					}
				} else if (result != null && result.msg.length() > 0) {
					msg = result.msg;
				} else {
					msg = channels != null ? "订阅频道失败!" : "取消订阅失败，请稍后再试";
				}
				if (callback == null && rsp.statusCode != 1002 && AppActivityManager.getTopActivity() != null) {
					Utils.showAlert(UIbase.AlertType.ALERT_INFO, "提示", msg, "", AppActivityManager.getTopActivity(), null);
				}
				finish(callback, showProgress, context);
			}
		}, TIMEOUT);
	}

	/**
	 * Sends a pushed form to the gateway (module 1); its answer opens as a page of the form's app
	 * on the top activity.
	 */
	public void handleHttpReqEvent(SubmitFormEvent event, Context context, String title, Object unused,
			String docType, long docId, String updated, String channelId) {
		Activity top = AppActivityManager.getTopActivity();
		EventManager.getInstance().postEvent(1, event, top != null ? top : context);
	}

	private void setSubscribed(Context context, boolean subscribed) {
		Services.pushSubscribed = subscribed;
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
		settings.edit().putBoolean("pushSubscribed", subscribed).commit();
	}

	private void finish(Function callback, boolean showProgress, Context context) {
		if (callback != null && AppActivityManager.getTopActivity() != null) {
			HtmlPage page = Utils.getPageButAlertPage();
			callback.call(page.js_.getContext(), page.js_.glob_, page.js_.glob_, new Object[]{});
		}
		if (showProgress) {
			Utils.updatedProgressBar(5, 0, 0, AppActivityManager.getTopActivity() != null
					? AppActivityManager.getTopActivity() : context);
		}
	}

	private static String gatewayUrl(String path) {
		ConfigInfo config;
		try {
			config = Services.configMng.getConfig();
		} catch (Exception e) {
			return null;
		}
		return String.format("http://%s:%d/xpush/%s", config.serverIp, config.serverPort, path);
	}
}
