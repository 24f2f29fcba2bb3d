package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.model.HtmlConst;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.Size;

import java.util.ArrayList;

/**
 * A control holding others (html, body, header, footer, and the base of div, form and list):
 * its children are laid out one below the other, or side by side for a table row.
 */
public class BlockView extends View {

	public ArrayList<View> childViews_ = new ArrayList<View>();
	/** Size of the laid-out content; the height is measured for the page areas. */
	public Size contentSize_ = new Size(-1, -1);

	public BlockView(Element pElem) {
		super(pElem);
	}

	public void addChild(View child) {
		childViews_.add(child);
		child.setParent(this);
	}

	protected boolean isHorizontal() {
		return getTagType() == HtmlConst.TAG_TR || "horizontal".equalsIgnoreCase(cssTable_.get("orientation"))
				|| "inline".equalsIgnoreCase(cssTable_.get("display"));
	}

	@Override
	protected int defaultWidth() {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public android.view.View getView(Context context) {
		LinearLayout layout = new LinearLayout(context);
		getView(context, layout);
		return layout;
	}

	/** Builds the children's Android views into the given layout (a list row uses this). */
	public android.view.View getView(Context context, LinearLayout layout) {
		layout.setOrientation(isHorizontal() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		layout.setGravity(gravity(0));
		int pad = cssTable_.getLength("padding", Global.screenWidth_);
		if (pad > 0)
			layout.setPadding(pad, pad, pad, pad);
		applyStyle(layout);
		if (pElement_.getText().length() > 0) {
			android.widget.TextView tv = new android.widget.TextView(context);
			tv.setText(pElement_.getText());
			tv.setTextColor(cssTable_.getFontColor(com.welmerex.gaea.client.os.UIbase.COLOR_Black));
			tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, cssTable_.getFontSize(com.welmerex.gaea.client.os.Font.FONT_NORMAL));
			layout.addView(tv);
		}
		for (View child : childViews_) {
			android.view.View w = child.getView(context);
			if (w == null)
				continue;
			if (w.getParent() != null)
				((ViewGroup) w.getParent()).removeView(w);
			child.getPreferredSpan(0, context);
			child.getPreferredSpan(1, context);
			ViewGroup.LayoutParams p = child.getLayoutParam();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(p.width, p.height);
			if (isHorizontal() && p.width == ViewGroup.LayoutParams.MATCH_PARENT) {
				lp.width = 0;
				lp.weight = 1;
			}
			int a = child.getAlignment(0, -1);
			if (a >= 0 && !isHorizontal())
				lp.gravity = a == 1 ? android.view.Gravity.CENTER_HORIZONTAL : a == 2 ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT;
			int margin = child.cssTable_.getLength("margin", Global.screenWidth_);
			if (margin > 0)
				lp.setMargins(margin, margin, margin, margin);
			layout.addView(w, lp);
		}
		if (pParentView_ instanceof ListView)
			forgetViews(this);
		return layout;
	}

	/**
	 * A list's row template builds one row after another: its controls keep no Android view, so
	 * setting the template's text for the next row leaves the rows built before alone.
	 */
	private static void forgetViews(View v) {
		v.androidView_ = null;
		if (v instanceof BlockView)
			for (View c : ((BlockView) v).childViews_)
				forgetViews(c);
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParam() {
		super.getLayoutParam();
		if (cssTable_.getStyleHeight(Global.screenDrawH) <= 0 && contentSize_.height_ > 0 && isArea())
			layoutParams_.height = contentSize_.height_;
		return layoutParams_;
	}

	/** Header, footer and body are the page areas whose height the page adapter reads. */
	protected boolean isArea() {
		int t = getTagType();
		return t == HtmlConst.TAG_BODY || t == HtmlConst.TAG_HEADER || t == HtmlConst.TAG_FOOTER;
	}

	/** The visible area; the content lays itself out in setSize, so nothing is kept. */
	public void setVisableSize(Size visable, Context context) {
	}

	/**
	 * Sets the size and lays the content out: the root passes the width to its areas, and an
	 * area measures its content height at that width.
	 */
	@Override
	public void setSize(int width, int height, Context context) {
		super.setSize(width, height, context);
		contentSize_.width_ = width;
		if (getTagType() == HtmlConst.TAG_HTML) {
			int h = 0;
			for (View child : childViews_) {
				if (child instanceof BlockView) {
					child.setSize(width, -1, context);
					h += Math.max(((BlockView) child).contentSize_.height_, 0);
				}
			}
			contentSize_.height_ = h;
		} else if (isArea() && context != null) {
			android.view.View v = getView(context);
			int w = width > 0 ? width : Global.screenWidth_;
			v.measure(android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
					android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
			contentSize_.height_ = v.getMeasuredHeight();
		}
	}

	/** A child changed its size: the content size is worked out again on the next setSize. */
	public void childViewPreferenceChanged(View child) {
		contentSize_.height_ = -1;
	}

	@Override
	public void preferenceChanged(View child, int width, int height) {
		childViewPreferenceChanged(child);
		super.preferenceChanged(this, width, height);
	}

	public View findChildViewById(String id) {
		for (View child : childViews_) {
			if (id.equals(child.id_))
				return child;
			if (child instanceof BlockView) {
				View v = ((BlockView) child).findChildViewById(id);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	@Override
	public void release() {
		for (View child : childViews_)
			child.release();
		childViews_.clear();
		super.release();
	}
}
