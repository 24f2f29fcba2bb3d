/*
 * Backs the global "window" object. Each method finds the page through script_ and does nothing,
 * or returns "", once release has cleared it. Timers are Runnables posted on one main-thread
 * Handler shared by all windows and kept in this window's timers_ map under ids from nextTimer_. A
 * Runnable acts only while its id is still in the map, so clearTimeout and release cancel by
 * removing the map entries as well as the handler callbacks.
 */
package com.welmerex.gaea.client.html.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;

import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

/**
 * The page's window for scripts (global window, script class "Window"): alert, open, close
 * and timers. The timers of a page stop when its script is released.
 */
public class JSWindowValue extends ScriptableObject {

	private static final long serialVersionUID = -6301289466712300942L;
	/** When set, closing a page also stops the script GPS (HtmlPageViewAdapter.clean). */
	public static boolean isClearTimer = true;

	/**
	 * Static and bound to the main looper, so every timer runs on the UI thread, whichever thread
	 * set it.
	 */
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());
	JScript script_;
	private final HashMap<Integer, Runnable> timers_ = new HashMap<Integer, Runnable>();
	/**
	 * Ids start at 1 and only grow within one window, so they are not reused until the counter
	 * wraps.
	 */
	private int nextTimer_ = 1;

	public JSWindowValue() {
	}

	@Override
	public String getClassName() {
		return "Window";
	}

	private HtmlPage page() {
		return script_ != null ? script_.page_ : null;
	}

	public String jsGet_objName() {
		return "window";
	}

	public String jsGet_title() {
		return page() != null && page().title_ != null ? page().title_ : "";
	}

	public void jsFunction_alert(String msg) {
		HtmlPage page = page();
		// Skips the dialog when the context is not an Activity or the Activity is finishing, since
		// the dialog needs a live Activity window.
		if (page != null && page.context instanceof Activity && !((Activity) page.context).isFinishing())
			new AlertDialog.Builder(page.context).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}

	/** Opens a page path (relative to this page), http URL or script: command with a target name. */
	public void jsFunction_open(String url, String target) {
		HtmlPage page = page();
		if (page == null || url == null || url.length() == 0)
			return;
		String href = url;
		// A relative path is resolved against the page's root view before the link is built.
		if (page.rootView_ != null)
			href = page.rootView_.getUrlPath(url);
		// Rhino turns an omitted target into the string "undefined"; that becomes "", which
		// targetFromString maps to TARGET_BLANK.
		page.handleLinkOpen(new AttributeLink(href, AttributeLink.targetFromString("undefined".equals(target) ? "" : target)),
				null, false, page.context instanceof Activity ? (Activity) page.context : null);
	}

	public void jsFunction_close() {
		HtmlPage page = page();
		// Closing goes through the same link handler as open, as the "script:close" command.
		if (page != null)
			page.handleLinkOpen(new AttributeLink("script:close", AttributeLink.TARGET_BLANK), null, false,
					page.context instanceof Activity ? (Activity) page.context : null);
	}

	/** setTimeout(function or code, ms [, repeat]): returns the timer id. */
	public static int jsFunction_setTimeout(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Rhino's static varargs form passes the raw arguments, so the first one may be a function
		// or code text.
		return ((JSWindowValue) thisObj).addTimer(args, false);
	}

	public static int jsFunction_setInterval(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		return ((JSWindowValue) thisObj).addTimer(args, true);
	}

	private int addTimer(Object[] args, final boolean repeat) {
		final Object fn = args.length > 0 ? args[0] : null;
		// A missing delay gives 0, and a fractional one is truncated: 12.9 gives 12 ms.
		final long delay = args.length > 1 ? (long) ScriptRuntime.toNumber(args[1]) : 0;
		final int id = nextTimer_++;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// A timer removed by clearTimeout or release, or a window already released, turns
				// a pending run into a no-op.
				if (!timers_.containsKey(id) || script_ == null)
					return;
				// An interval reschedules itself before running the script, at least 10 ms apart;
				// a one-shot timer drops its id first, so clearTimeout called from inside the
				// callback finds nothing.
				if (repeat)
					HANDLER.postDelayed(this, Math.max(delay, 10));
				else
					timers_.remove(id);
				// A non-function value is converted to text and evaluated as script code.
				if (fn instanceof Function)
					script_.callJSFunction((Function) fn, new Object[0]);
				else if (fn != null)
					script_.execute(ScriptRuntime.toString(fn));
			}
		};
		timers_.put(id, r);
		// A negative delay is clamped to 0.
		HANDLER.postDelayed(r, Math.max(delay, 0));
		return id;
	}

	public void jsFunction_clearTimeout(int id) {
		// An unknown or already fired id gives null, and nothing is removed from the handler.
		Runnable r = timers_.remove(id);
		if (r != null)
			HANDLER.removeCallbacks(r);
	}

	public void jsFunction_clearInterval(int id) {
		jsFunction_clearTimeout(id);
	}

	/**
	 * Cancels every pending callback of this window and detaches the script, so a run already
	 * taken from the queue returns early.
	 */
	public void release() {
		for (Runnable r : timers_.values())
			HANDLER.removeCallbacks(r);
		timers_.clear();
		script_ = null;
	}
}
