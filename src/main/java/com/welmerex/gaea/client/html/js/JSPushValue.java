/*
 * Exposes the push-channel service as the global "push". define creates the instance and binds it
 * to the page, and each call is forwarded to the one WizardSubscribePage built in setValue.
 * channels reads the wizard's fetched list when present, falls back to the channel manager, and
 * marks which ids appear among the subscribed ones. subscribe resolves ids to ChannelInfo objects
 * through the manager, while unsubscribe passes the ids on as given. A callback argument that is
 * not a script function becomes null before it reaches the wizard.
 */
package com.welmerex.gaea.client.html.js;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.xpush.manager.Services;
import com.welmerex.xpush.ui.WizardSubscribePage;
import com.welmerex.xpush.valueobj.ChannelInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The page's "push" object: lists the push channels, subscribes, unsubscribes and registers
 * through WizardSubscribePage, which calls the given function back when the server has answered.
 * <pre>
 * push.init(function(){ var list = push.channels; });   // fetch the channel list
 * push.subscribe(["c1","c2"], fn); push.unsubscribe(["c1"], fn); push.register("UDP", fn);
 * </pre>
 * channels: array of {id, name, logo (file path), subscribed, params: [{key, name, ...}]}.
 */
public class JSPushValue extends JSCtrlValue {

	private static final long serialVersionUID = 4183526915370221643L;
	private WizardSubscribePage wizard;

	/** Defines the class and the global "push" of the page's scope. */
	public static void define(Scriptable scope, HtmlPage page) throws Exception {
		// Must run before newObject below, which finds the constructor by the class name "Push".
		ScriptableObject.defineClass(scope, JSPushValue.class, false, true);
		// newObject runs the empty jsConstructor, so the page and the wizard are attached
		// afterwards by setValue.
		JSPushValue push = (JSPushValue) Context.getCurrentContext().newObject(scope, "Push");
		push.setValue(page);
		ScriptableObject.putProperty(scope, "push", push);
	}

	public void jsConstructor() {
	}

	public void setValue(HtmlPage window) {
		window_ = window;
		// Uses the global application context when the page has none, so the wizard still gets a
		// context.
		wizard = new WizardSubscribePage(window.context != null ? window.context : Global.getContext());
	}

	@Override
	public String getClassName() {
		return "Push";
	}

	public void jsFunction_init(Object callback) {
		wizard.init(function(callback), true);
	}

	public Object jsGet_channels() {
		// Prefers the list fetched by init; before any init it reads the manager's list.
		List<ChannelInfo> list = wizard.channelinfos != null ? wizard.channelinfos : Services.channelMng.getChannelInfos();
		List<String> subscribed = new ArrayList<String>();
		// Collects the subscribed ids once, so each channel below is checked with contains; a
		// channel counts as subscribed when its id equals some SubscribeInfo.channelId.
		for (com.welmerex.xpush.valueobj.SubscribeInfo s : Services.channelMng.getSubscribedChannels()) {
			subscribed.add(s.channelId);
		}
		Context cx = Context.getCurrentContext();
		Scriptable scope = ScriptableObject.getTopLevelScope(this);
		Object[] items = new Object[list.size()];
		for (int i = 0; i < items.length; i++) {
			ChannelInfo c = list.get(i);
			Scriptable o = cx.newObject(scope);
			ScriptableObject.putProperty(o, "id", c.id);
			ScriptableObject.putProperty(o, "name", c.name);
			// No separator is added, so the root path must supply it: logofile "a.png" gives the
			// root followed by "xpush/channels/a.png".
			ScriptableObject.putProperty(o, "logo", Global.getFileRootPath() + "xpush/channels/" + c.logofile);
			ScriptableObject.putProperty(o, "subscribed", subscribed.contains(c.id));
			Object[] params = new Object[c.params.size()];
			for (int j = 0; j < params.length; j++) {
				Scriptable p = cx.newObject(scope);
				// Each params map becomes a plain script object with one string property per key.
				for (Map.Entry<String, String> e : c.params.get(j).entrySet()) {
					ScriptableObject.putProperty(p, e.getKey(), e.getValue());
				}
				params[j] = p;
			}
			ScriptableObject.putProperty(o, "params", cx.newArray(scope, params));
			items[i] = o;
		}
		// Built afresh on each read, so two reads of push.channels give distinct arrays.
		return cx.newArray(scope, items);
	}

	public void jsFunction_subscribe(Object ids, Object callback) {
		List<String> wanted = ids(ids);
		List<ChannelInfo> channels = new ArrayList<ChannelInfo>();
		// Only ids matching a channel in the manager's list are sent; unknown ids are dropped
		// without notice.
		for (ChannelInfo c : Services.channelMng.getChannelInfos()) {
			if (wanted.contains(c.id)) {
				channels.add(c);
			}
		}
		wizard.jstoSubscribes(window_.context, channels, function(callback), true);
	}

	public void jsFunction_unsubscribe(Object ids, Object callback) {
		// Unlike subscribe, the ids go to the wizard unchecked against the channel list.
		wizard.jstoUnSubscribes(window_.context, ids(ids), function(callback), true);
	}

	public void jsFunction_register(String type, Object callback) {
		wizard.jstoRegister(window_.context, type, null, function(callback), true);
	}

	private static Function function(Object o) {
		return o instanceof Function ? (Function) o : null;
	}

	private static List<String> ids(Object ids) {
		List<String> list = new ArrayList<String>();
		// A script array gives each element converted with Context.toString, untrimmed. Any other
		// value is split on commas, trimmed, with empty parts dropped, so "c1, c2,," gives [c1,
		// c2]. null and undefined give an empty list.
		if (ids instanceof NativeArray) {
			NativeArray a = (NativeArray) ids;
			for (int i = 0; i < a.getLength(); i++) {
				list.add(Context.toString(a.get(i, a)));
			}
		} else if (ids != null && !Context.getUndefinedValue().equals(ids)) {
			for (String id : Context.toString(ids).split(",")) {
				if (id.trim().length() > 0) {
					list.add(id.trim());
				}
			}
		}
		return list;
	}
}
