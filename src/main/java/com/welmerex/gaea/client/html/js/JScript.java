/*
 * Builds one Rhino scope per page and ties it to the page's views. The constructor defines the
 * script classes, installs document, window, util, cache and push, adds global alert and timer
 * functions, then binds each control whose id is a valid identifier. wrap caches one script object
 * per View, so the global binding, document lookups and arrays return the same object.
 * callJSFunction and execute share run, which enters a Context when needed and turns Rhino errors
 * into a logged null. release detaches the controls, the window, util and cache.
 */
package com.welmerex.gaea.client.html.js;

import android.os.Looper;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.view.BrowserView;
import com.welmerex.gaea.client.html.view.GmapView;
import com.welmerex.gaea.client.html.view.GpsView;
import com.welmerex.gaea.client.html.view.View;
import com.welmerex.gaea.client.html.view.ViewFactory;
import com.welmerex.gaea.client.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script engine of one page (Rhino, interpreted): its global scope holds the script
 * classes, document, window, cache and util, and every control with an id under that id.
 */
public class JScript {

	/** The Context entered on the main thread by the first page. */
	public static Context js_context_;
	/**
	 * Top-level scope from initStandardObjects; every script object is created against it.
	 */
	public Scriptable glob_;
	public HtmlPage page_;
	/**
	 * Filled lazily by wrap and emptied by release.
	 */
	private final HashMap<View, JSCtrlValue> ctrls_ = new HashMap<View, JSCtrlValue>();
	private JSWindowValue window_;
	private JSUtil util_;
	private JSCacheValue cache_;

	public JScript(HtmlPage page) {
		page_ = page;
		// Reuses the thread's entered Context, so pages built on the main thread share it.
		Context cx = enter();
		glob_ = cx.initStandardObjects();
		// Each class must be defined before the newObject calls below, which look constructors up
		// by class name.
		try {
			ScriptableObject.defineClass(glob_, JSCtrlValue.class, false, true);
			ScriptableObject.defineClass(glob_, JSBrowserValue.class, false, true);
			ScriptableObject.defineClass(glob_, JSCacheValue.class, false, true);
			ScriptableObject.defineClass(glob_, JSCalendarObject.class, false, true);
			ScriptableObject.defineClass(glob_, JSAjaxValue.class, false, true);
			ScriptableObject.defineClass(glob_, JSXMLDocumentValue.class, false, true);
			ScriptableObject.defineClass(glob_, JSWindowValue.class, false, true);
			ScriptableObject.defineClass(glob_, JSUtil.class, false, true);
			ScriptableObject.defineClass(glob_, Document.class, false, true);
			ScriptableObject.defineClass(glob_, JSGmapInfo.class, false, true);
			ScriptableObject.defineClass(glob_, JSGmapValue.class, false, true);
			ScriptableObject.defineClass(glob_, JSGpsValue.class, false, true);
			ScriptableObject.defineClass(glob_, JSCameraWindowValue.class, false, true);
			ScriptableObject.defineClass(glob_, JSDecodeValue.class, false, true);
			// push is set up here rather than in the list above because define also creates the
			// global instance bound to this page.
			JSPushValue.define(glob_, page);
		} catch (Exception e) {
			// Any failure while defining classes aborts page creation with an unchecked exception.
			throw new IllegalStateException("script classes", e);
		}
		Document doc = (Document) cx.newObject(glob_, "Document");
		doc.script_ = this;
		window_ = (JSWindowValue) cx.newObject(glob_, "Window");
		window_.script_ = this;
		util_ = (JSUtil) cx.newObject(glob_, "Util");
		util_.script_ = this;
		cache_ = (JSCacheValue) cx.newObject(glob_, "JSCacheValue");
		cache_.setValue(page);
		ScriptableObject.putProperty(glob_, "document", doc);
		ScriptableObject.putProperty(glob_, "window", window_);
		ScriptableObject.putProperty(glob_, "util", util_);
		ScriptableObject.putProperty(glob_, "cache", cache_);
		// Global forwarders let page scripts call alert and the timer functions without the
		// "window." prefix; only two arguments are passed on.
		cx.evaluateString(glob_, "function alert(m){window.alert(m);}"
				+ "function setTimeout(f,t){return window.setTimeout(f,t);}"
				+ "function clearTimeout(i){window.clearTimeout(i);}"
				+ "function setInterval(f,t){return window.setInterval(f,t);}"
				+ "function clearInterval(i){window.clearInterval(i);}", "init", 1, null);
		// Controls are bound last, so an id equal to a name defined above, such as "window" or
		// "alert", is skipped by the hasProperty check.
		if (page != null && page.rootView_ != null)
			defineControls(page.rootView_);
	}

	private void defineControls(View v) {
		// Only identifier-shaped ids are bound: "btn_ok" is added, "order-no" is not. The first
		// view met with a given id keeps the name.
		if (v.id_.matches("[A-Za-z_$][A-Za-z0-9_$]*") && !ScriptableObject.hasProperty(glob_, v.id_))
			ScriptableObject.putProperty(glob_, v.id_, wrap(v));
		// Recurses only into BlockView children, depth first in child order.
		if (v instanceof com.welmerex.gaea.client.html.view.BlockView)
			for (View c : ((com.welmerex.gaea.client.html.view.BlockView) v).childViews_)
				defineControls(c);
	}

	/** The current thread's Context, entered (interpreted mode, ES6) when it has none. */
	private static Context enter() {
		Context cx = Context.getCurrentContext();
		if (cx != null)
			return cx;
		cx = Context.enter();
		// Level -1 selects interpreted mode, needed on Android because generated JVM bytecode
		// cannot be loaded there.
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_ES6);
		// Records only the first Context entered on the main thread.
		if (js_context_ == null && Looper.myLooper() == Looper.getMainLooper())
			js_context_ = cx;
		return cx;
	}

	public Context getContext() {
		return enter();
	}

	public Scriptable getGlobalObj() {
		return glob_;
	}

	/** The script object of a control (the same object each time). */
	public JSCtrlValue wrap(View v) {
		if (v == null)
			return null;
		JSCtrlValue c = ctrls_.get(v);
		if (c == null) {
			// Chooses the script class by view type; any other view gets the base "Ctrl" class.
			String cls = v instanceof BrowserView ? "JSBrowserValue" : v instanceof GmapView ? "JSGmapValue"
					: v instanceof GpsView ? "JSGpsValue" : "Ctrl";
			c = (JSCtrlValue) enter().newObject(glob_, cls);
			c.setView(v);
			if (c instanceof JSBrowserValue && page_ != null && page_.context != null)
				((JSBrowserValue) c).setHtmlpage(page_);
			ctrls_.put(v, c);
		}
		return c;
	}

	/** Calls a script function with the global scope as this; a script error is logged and gives null. */
	public Object callJSFunction(Function fn, Object[] args) {
		// glob_ serves as both scope and this, so a callback's this is the global object.
		return run(cx -> fn.call(cx, glob_, glob_, args));
	}

	/** Runs script text (a "javascript:" prefix is dropped); a script error is logged and gives null. */
	public Object execute(String code) {
		if (code == null || code.trim().length() == 0 || glob_ == null)
			return null;
		code = code.trim();
		// 11 is the length of "javascript:".
		String src = code.startsWith("javascript:") ? code.substring(11) : code;
		return run(cx -> cx.evaluateString(glob_, src, "page", 1, null));
	}

	/** Runs body in the entered Context; a script error is logged and gives null. A Context entered here off the main thread is left again. */
	private Object run(java.util.function.Function<Context, Object> body) {
		// Notes whether this call had to enter a Context, so only that entry is undone.
		boolean entered = Context.getCurrentContext() == null;
		Context cx = enter();
		try {
			return body.apply(cx);
		} catch (RhinoException e) {
			Log.e("script error: " + e.getMessage());
			return null;
		} finally {
			// A Context entered here is kept on the main thread for later calls and exited on
			// other threads. Only RhinoException is caught; other runtime exceptions propagate.
			if (entered && Looper.myLooper() != Looper.getMainLooper())
				Context.exit();
		}
	}

	public void release() {
		// Controls are released first, then the window cancels its timers and util drops a photo
		// callback it owns.
		for (JSCtrlValue c : ctrls_.values())
			c.release();
		ctrls_.clear();
		if (window_ != null)
			window_.release();
		if (util_ != null)
			util_.release();
		if (cache_ != null)
			cache_.release();
		// With page_ null, Document and the window methods see no page and return empty results.
		page_ = null;
	}

	/** The page's document for scripts: finds controls by id, name and tag. */
	public static class Document extends ScriptableObject {

		private static final long serialVersionUID = -1786304513570011275L;
		JScript script_;

		public Document() {
		}

		@Override
		public String getClassName() {
			return "Document";
		}

		private HtmlPage page() {
			return script_ != null ? script_.page_ : null;
		}

		public Object jsFunction_getElementById(String id) {
			// Searches from the root view; a missing id gives null rather than an undefined value.
			View v = page() == null ? null : ViewFactory.findById(page().rootView_, id);
			return v == null ? null : script_.wrap(v);
		}

		private Scriptable array(ArrayList<View> views) {
			Object[] items = new Object[views.size()];
			for (int i = 0; i < items.length; i++)
				items[i] = script_.wrap(views.get(i));
			// Arrays are created in the page's global scope.
			return enter().newArray(script_.glob_, items);
		}

		public Object jsFunction_getElementsByTagName(String tag) {
			return array(page() == null ? new ArrayList<View>() : page().getElmentsByTagName(tag));
		}

		public Object jsFunction_getElementsByName(String name) {
			return array(page() == null ? new ArrayList<View>() : page().getViewsByName(name));
		}

		public String jsGet_title() {
			return page() != null && page().title_ != null ? page().title_ : "";
		}
	}
}
