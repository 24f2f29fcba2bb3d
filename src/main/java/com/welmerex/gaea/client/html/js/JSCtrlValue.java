/*
 * Wraps one page View for scripts. Rhino exposes each jsGet_, jsSet_ and jsFunction_ member as a
 * property or method, and most of them forward to view_. Property accessors check view_ first, so
 * before setView or after release reads return "", false, 0 or -1 and writes do nothing. The list
 * methods instead throw a script TypeError when the control is not a ListView. window_ keeps the
 * page of the last view that had one.
 */
package com.welmerex.gaea.client.html.js;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.view.CheckBoxView;
import com.welmerex.gaea.client.html.view.ImgView;
import com.welmerex.gaea.client.html.view.LabelView;
import com.welmerex.gaea.client.html.view.ListView;
import com.welmerex.gaea.client.html.view.View;

import org.json.JSONException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script object of a page control (script class "Ctrl", got from document.getElementById):
 * reads and changes the control's value, text, image, check state and list rows.
 */
public class JSCtrlValue extends ScriptableObject {

	private static final long serialVersionUID = 2094783214730981345L;
	protected View view_;
	protected HtmlPage window_;

	public JSCtrlValue() {
	}

	@Override
	public String getClassName() {
		return "Ctrl";
	}

	public void setView(View view) {
		view_ = view;
		// window_ keeps the previous page when the new view is null or has no page.
		if (view != null && view.getPage() != null)
			window_ = view.getPage();
	}

	public HtmlPage getWindow() {
		return window_;
	}

	public String jsGet_objName() {
		return view_ != null ? view_.getTagName() : "";
	}

	public String jsGet_id() {
		return view_ != null ? view_.id_ : "";
	}

	public String jsGet_name() {
		return view_ != null ? view_.name_ : "";
	}

	public String jsGet_type() {
		return view_ != null ? view_.type_ : "";
	}

	public String jsGet_value() {
		return view_ != null ? view_.getValue() : "";
	}

	public void jsSet_value(String value) {
		if (view_ != null)
			view_.setValue(value);
	}

	public String jsGet_innerHTML() {
		return view_ != null ? view_.getText() : "";
	}

	public void jsSet_innerHTML(String html) {
		// innerHTML turns on the label's HTML flag before setting the text, and text turns it off,
		// so the same string can show as markup or as plain text.
		if (view_ instanceof LabelView)
			((LabelView) view_).setHtml = true;
		if (view_ != null)
			view_.setText(html);
	}

	public String jsGet_text() {
		return view_ != null ? view_.getText() : "";
	}

	public void jsSet_text(String text) {
		if (view_ instanceof LabelView)
			((LabelView) view_).setHtml = false;
		if (view_ != null)
			view_.setText(text);
	}

	public String jsGet_src() {
		return view_ instanceof ImgView ? ((ImgView) view_).getImageSrc() : "";
	}

	public void jsSet_src(String src) {
		if (view_ instanceof ImgView)
			((ImgView) view_).setImageSrc(src);
	}

	public boolean jsGet_checked() {
		return view_ instanceof CheckBoxView && ((CheckBoxView) view_).isChecked();
	}

	public void jsSet_checked(boolean checked) {
		if (view_ instanceof CheckBoxView)
			((CheckBoxView) view_).setChecked(checked);
	}

	public boolean jsGet_visible() {
		return view_ != null && !view_.isHidden();
	}

	public void jsSet_visible(boolean visible) {
		if (view_ != null)
			view_.setHidden(!visible);
	}

	public Object jsGet_style() {
		return view_ != null ? view_.getAttributes().getAttribute_Str("style", "") : "";
	}

	public void jsFunction_setStyle(String prop, String value) {
		if (view_ == null)
			return;
		// display and visibility only toggle the hidden state: "none" or "hidden" hides, and any
		// other value, such as "block", shows. Other properties are stored under their lowercased
		// names.
		if ("display".equalsIgnoreCase(prop) || "visibility".equalsIgnoreCase(prop))
			view_.setHidden("none".equalsIgnoreCase(value) || "hidden".equalsIgnoreCase(value));
		else
			view_.cssTable_.set(prop.toLowerCase(), value);
	}

	/**
	 * Script objects and arrays become JSON text; any other value, such as a JSON string, goes
	 * through toString unchanged.
	 */
	private static String json(Context cx, Scriptable thisObj, Object arg) {
		if (arg instanceof Scriptable)
			return (String) NativeJSON.stringify(cx, ScriptableObject.getTopLevelScope(thisObj), arg, null, null);
		return ScriptRuntime.toString(arg);
	}

	private ListView list() {
		if (!(view_ instanceof ListView))
			throw ScriptRuntime.typeError("not a listview: " + jsGet_id());
		return (ListView) view_;
	}

	/** list.setItems(rows): rows is an array of row objects, or its JSON text. */
	public static void jsFunction_setItems(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws JSONException {
		((JSCtrlValue) thisObj).list().setItems(json(cx, thisObj, args.length > 0 ? args[0] : "[]"));
	}

	/** list.addItem(row [, position]): adds a row (object or JSON text), at the end by default. */
	public static void jsFunction_addItem(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws JSONException {
		// A non-numeric position such as "x" becomes NaN, and the cast turns it into 0.
		int pos = args.length > 1 ? (int) ScriptRuntime.toNumber(args[1]) : -1;
		((JSCtrlValue) thisObj).list().addItem(json(cx, thisObj, args[0]), pos);
	}

	public void jsFunction_removeItem(int position) {
		list().removeItem(position);
	}

	public void jsFunction_clear() {
		// A list drops its rows; any other control gets an empty value.
		if (view_ instanceof ListView)
			((ListView) view_).clear();
		else if (view_ != null)
			view_.setValue("");
	}

	public int jsGet_lastClickIndex() {
		// -1 for controls that are not lists.
		return view_ instanceof ListView ? ((ListView) view_).getLastClickIndex() : -1;
	}

	public int jsGet_length() {
		// The row count comes from the list's data manager; it is 0 for other controls.
		return view_ instanceof ListView ? ((ListView) view_).dataManager_.size() : 0;
	}

	public void release() {
		// After release, property reads return empty values and list methods throw, because view_
		// is null.
		view_ = null;
		window_ = null;
	}
}
