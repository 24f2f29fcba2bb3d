/*
 * Shows an element's text in a TextView, as plain text or, when setHtml is set, as parsed HTML.
 * The text lives in text_, so setText and setValue update it and push it into the built view. The
 * link is looked up once per build. When one is found, a click opens it, and a tags also get
 * underlined.
 */
package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.widget.TextView;

import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.model.HtmlConst;

/** label, a and text-only elements: a TextView; a link (href, onclick or link attribute) opens on click. */
public class LabelView extends View {

	/** The text is HTML (innerHTML) rather than plain text. */
	public boolean setHtml;
	private String text_;

	public LabelView(Element pElem) {
		super(pElem);
		text_ = pElem.getText();
		// Any element other than label whose text is empty shows its value attribute instead.
		if (text_.length() == 0 && getTagType() != HtmlConst.TAG_LABEL)
			text_ = value_;
	}

	@Override
	public String getText() {
		return text_;
	}

	@Override
	public void setText(String text) {
		text_ = text == null ? "" : text;
		if (androidView_ instanceof TextView)
			((TextView) androidView_).setText(setHtml ? Html.fromHtml(text_) : text_);
	}

	@Override
	public String getValue() {
		return text_;
	}

	@Override
	public void setValue(String value) {
		// A value is always plain text, so HTML mode is switched off before the text is set.
		setHtml = false;
		setText(value);
	}

	private String link() {
		// The link comes from the first non-empty of two string attributes, then from the href of
		// a link attribute. When none is found the result is "" and the view does not take clicks.
		String href = attr(216, "");
		if (href.length() == 0)
			href = attr(219, "");
		if (href.length() == 0) {
			AttributeLink l = getAttributes().getAttribute_Link(218);
			if (l != null && l.href_ != null)
				href = l.href_;
		}
		return href;
	}

	@Override
	public android.view.View getView(Context context) {
		TextView tv = new TextView(context);
		tv.setText(setHtml ? Html.fromHtml(text_) : text_);
		tv.setGravity(gravity());
		applyStyle(tv);
		final String href = link();
		if (href.length() > 0) {
			if (getTagType() == HtmlConst.TAG_A)
				tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tv.setOnClickListener(v -> openLink(href, target_, v.getContext()));
		}
		return tv;
	}
}
