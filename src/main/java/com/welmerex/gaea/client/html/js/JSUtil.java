package com.welmerex.gaea.client.html.js;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.welmerex.gaea.client.html.HtmlPage;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script helpers (global util, script class "Util"). util.pickPhoto(width, fn) lets the user
 * pick a picture from the gallery (request 1910); the page adapter hands the path back through
 * setPhotoPath, scaled to width when width > 0, and fn(path) is called. util.print(text) prints.
 */
public class JSUtil extends ScriptableObject {

	private static final long serialVersionUID = 7341189270023841152L;
	public static int pwidth;
	private static Function photoCallback_;
	private static JScript photoScript_;
	JScript script_;

	public JSUtil() {
	}

	@Override
	public String getClassName() {
		return "Util";
	}

	public String jsGet_objName() {
		return "util";
	}

	public void jsFunction_pickPhoto(int width, Object callback) {
		HtmlPage page = script_ != null ? script_.page_ : null;
		if (page == null || !(page.context instanceof Activity))
			return;
		pwidth = width;
		photoCallback_ = callback instanceof Function ? (Function) callback : null;
		photoScript_ = script_;
		Intent it = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		((Activity) page.context).startActivityForResult(it, 1910);
	}

	/** util.print(text): prints the text on the Bluetooth printer (HtmlPage.printer). */
	public void jsFunction_print(String content) {
		HtmlPage page = script_ != null ? script_.page_ : null;
		if (page != null && page.context instanceof Activity)
			page.printer((Activity) page.context, "", content);
	}

	/** The picked photo's path (null when none) goes to the script's callback. */
	public static void setPhotoPath(String path) {
		Function fn = photoCallback_;
		JScript js = photoScript_;
		photoCallback_ = null;
		photoScript_ = null;
		if (fn != null && js != null)
			js.callJSFunction(fn, new Object[] {path});
	}

	public void release() {
		if (photoScript_ == script_) {
			photoCallback_ = null;
			photoScript_ = null;
		}
		script_ = null;
	}
}
