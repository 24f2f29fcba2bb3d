package com.welmerex.gaea.client.html.view;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.html.model.AttributeSet;
import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.model.HtmlConst;
import com.welmerex.gaea.client.os.Font;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.Size;
import com.welmerex.gaea.client.os.UIbase;

/**
 * Base of every page control: the model of one element of a page. getView builds its Android
 * view; the state (value, text) lives here so the Android view can be built again.
 */
public class View {

	public Element pElement_;
	public String name_ = "";
	public String value_ = "";
	public String type_ = "";
	public String id_ = "";
	public String target_ = "";
	public Size size = new Size(-1, -1);
	public boolean isFocus_;
	public int viewId;
	public CssTable cssTable_;
	public View pParentView_;
	public ViewGroup.LayoutParams layoutParams_ = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	/** The Android view the last getView built, null before. */
	public android.view.View androidView_;

	public View(Element pElem) {
		pElement_ = pElem;
		AttributeSet attrs = pElem.getAttributes();
		id_ = attrs.getAttribute_Str(HtmlConst.attrIdToName(228), "");
		name_ = attrs.getAttribute_Str(HtmlConst.attrIdToName(200), "");
		value_ = attrs.getAttribute_Str(HtmlConst.attrIdToName(201), "");
		type_ = attrs.getAttribute_Str(HtmlConst.attrIdToName(204), "");
		target_ = attrs.getAttribute_Str(HtmlConst.attrIdToName(HtmlConst.ATTR_TARGET), "");
		cssTable_ = new CssTable(attrs.getAttribute_Str(HtmlConst.attrIdToName(203), ""));
		// request codes the page adapter's onActivityResult reads as its own are not used as ids
		do
			viewId = android.view.View.generateViewId();
		while (viewId <= 2 || viewId == 256 || viewId == 512 || (viewId >= 1905 && viewId <= 1910));
	}

	public Element getElement() {
		return pElement_;
	}

	public AttributeSet getAttributes() {
		return pElement_.getAttributes();
	}

	/** An attribute by its HtmlConst id, def when absent. */
	public String attr(int attrId, String def) {
		return pElement_.getAttributes().getAttribute_Str(HtmlConst.attrIdToName(attrId), def);
	}

	public int getTagType() {
		return pElement_.getTagType();
	}

	public String getTagName() {
		return pElement_.getTagName();
	}

	public HtmlPage getPage() {
		return pElement_.getPage();
	}

	public void setParent(View parent) {
		pParentView_ = parent;
	}

	public View getParent() {
		return pParentView_;
	}

	public int getViewId() {
		return viewId;
	}

	/** Builds the Android view of the control (its id is viewId); null for controls without one. */
	public android.view.View getView(Context context) {
		return null;
	}

	public ViewGroup.LayoutParams getLayoutParam() {
		int w = getPreferredSpan(0, null);
		int h = getPreferredSpan(1, null);
		layoutParams_.width = w > 0 ? w : defaultWidth();
		layoutParams_.height = h > 0 ? h : ViewGroup.LayoutParams.WRAP_CONTENT;
		return layoutParams_;
	}

	protected int defaultWidth() {
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	/** Axis 0 is the width, 1 the height: the style's length, else the size set on the control. */
	public int getPreferredSpan(int axis, Context context) {
		int v = axis == 0 ? cssTable_.getStyleWidth(Global.screenWidth_) : cssTable_.getStyleHeight(Global.screenDrawH);
		if (v > 0)
			return v;
		return axis == 0 ? size.width_ : size.height_;
	}

	/** 0 = left/top, 1 = center, 2 = right/bottom, from align/valign or text-align; else defaultAlign. */
	public int getAlignment(int axis, int defaultAlign) {
		String a = attr(axis == 0 ? 213 : 214, "");
		if (a.length() == 0 && axis == 0 && cssTable_.get("text-align") != null)
			a = cssTable_.get("text-align");
		if ("center".equalsIgnoreCase(a) || "middle".equalsIgnoreCase(a))
			return 1;
		if ("right".equalsIgnoreCase(a) || "bottom".equalsIgnoreCase(a))
			return 2;
		if ("left".equalsIgnoreCase(a) || "top".equalsIgnoreCase(a))
			return 0;
		return defaultAlign;
	}

	protected int gravity() {
		return gravity(1);
	}

	/** The gravity of the align/valign attributes; defaultV is the vertical one when valign is not set. */
	protected int gravity(int defaultV) {
		int h = getAlignment(0, 0), v = getAlignment(1, defaultV);
		return (h == 1 ? Gravity.CENTER_HORIZONTAL : h == 2 ? Gravity.RIGHT : Gravity.LEFT)
				| (v == 0 ? Gravity.TOP : v == 2 ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
	}

	/** A child's size changed: the parent lays itself out again. */
	public void preferenceChanged(View child, int width, int height) {
		if (pParentView_ != null)
			pParentView_.preferenceChanged(this, width, height);
	}

	public void setSize(int width, int height, Context context) {
		size.width_ = width;
		size.height_ = height;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		if (androidView_ != null)
			androidView_.setPadding(left, top, right, bottom);
	}

	public String getValue() {
		return value_;
	}

	public void setValue(String value) {
		value_ = value == null ? "" : value;
	}

	/** The text a script reads and writes as innerHTML. */
	public String getText() {
		return pElement_.getText();
	}

	public void setText(String text) {
		pElement_.text_ = text == null ? "" : text;
	}

	public boolean isHidden() {
		return cssTable_.isHidden();
	}

	public void setHidden(boolean hidden) {
		cssTable_.set("display", hidden ? "none" : null);
		if (androidView_ != null)
			androidView_.setVisibility(hidden ? android.view.View.GONE : android.view.View.VISIBLE);
	}

	/**
	 * A path as a link target: paths with a scheme (res:, sys:, http:, script: ...) or absolute
	 * paths stay as they are; a relative one is resolved against the folder of the page.
	 */
	public String getUrlPath(String path) {
		if (path == null)
			return null;
		path = path.trim().replace('\\', '/');
		if (path.length() == 0 || path.startsWith("/") || path.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")
				|| HtmlPage.JS_CALL.matcher(path).matches())
			return path;
		HtmlPage page = getPage();
		String base = page != null && page.pageLocation_ != null ? page.pageLocation_ : "res:";
		int slash = base.lastIndexOf('/');
		if (slash >= 0)
			base = base.substring(0, slash + 1);
		else
			base = base.substring(0, base.indexOf(':') + 1);
		String prefix = "";
		int colon = base.indexOf(':');
		if (colon > 0 && !base.startsWith("/")) {
			prefix = base.substring(0, colon + 1);
			base = base.substring(colon + 1);
		}
		java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
		for (String p : (base + path).split("/")) {
			if (p.equals("..")) {
				if (!parts.isEmpty() && !parts.get(parts.size() - 1).isEmpty())
					parts.remove(parts.size() - 1);
			} else if (!p.equals(".")) {
				parts.add(p);
			}
		}
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0)
				sb.append('/');
			sb.append(parts.get(i));
		}
		return sb.toString();
	}

	/** The file of a res:, sys:, relative or absolute path (res: is the page's app folder). */
	public String getLocalPath(String path) {
		String p = getUrlPath(path);
		if (p == null || p.startsWith("/"))
			return p;
		HtmlPage page = getPage();
		if (p.startsWith("res:"))
			return Global.getFileRootPath() + "apps/" + (page != null ? page.appid_ : "") + "/" + p.substring(4);
		if (p.startsWith("sys:"))
			return Global.getFileRootPath() + p.substring(4);
		if (p.startsWith("file://"))
			return p.substring(7);
		return p;
	}

	/** Opens href (a page, script:, http: ...) as this control's link with the given target. */
	public void openLink(String href, String target, Context context) {
		HtmlPage page = getPage();
		if (page == null || href == null || href.trim().length() == 0)
			return;
		AttributeLink link = new AttributeLink(getUrlPath(href), AttributeLink.targetFromString(target));
		page.handleLinkOpen(link, this, false, context instanceof Activity ? (Activity) context : null);
	}

	/** Applies the common style (colours, visibility, font) to a built Android view. */
	protected void applyStyle(android.view.View v) {
		v.setId(viewId);
		int bg = cssTable_.getBgColor(0);
		if (bg != 0)
			v.setBackgroundColor(bg);
		if (isHidden())
			v.setVisibility(android.view.View.GONE);
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setTextColor(cssTable_.getFontColor(tv instanceof android.widget.Button || tv instanceof android.widget.EditText
					? tv.getCurrentTextColor() : UIbase.COLOR_Black));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, cssTable_.getFontSize(Font.FONT_NORMAL));
			if ("bold".equalsIgnoreCase(cssTable_.get("font-weight")))
				tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
		}
		androidView_ = v;
	}

	public void release() {
		androidView_ = null;
	}
}
