/*
 * Button control built anew by each getView. A click goes to click, which opens the first
 * non-blank of two attribute values with target_. Only when both are blank does it submit or reset
 * the nearest FormView ancestor, for submit and reset types. A long click opens a third attribute
 * value with longtarget_.
 */
package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.widget.Button;

import com.welmerex.gaea.client.html.model.Element;

/**
 * input type button/submit/reset: a click opens onclick (or href); submit sends its form,
 * reset clears it; a long click opens onlongclick.
 */
public class ButtonView extends View {

	/**
	 * Taken from the longtarget attribute, falling back to target_.
	 */
	public String longtarget_;

	public ButtonView(Element pElem) {
		super(pElem);
		longtarget_ = getAttributes().getAttribute_Str("longtarget", target_);
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		if (androidView_ instanceof Button)
			((Button) androidView_).setText(value_);
	}

	@Override
	public String getText() {
		return value_;
	}

	@Override
	public void setText(String text) {
		setValue(text);
	}

	public FormView getForm() {
		// Walks up the parents and returns null when no FormView ancestor exists.
		View p = pParentView_;
		while (p != null && !(p instanceof FormView))
			p = p.pParentView_;
		return (FormView) p;
	}

	public void click(Context context) {
		// The outer attribute wins and the inner one is its default. A whitespace-only value
		// counts as none.
		String onclick = attr(219, attr(216, ""));
		if (onclick.trim().length() > 0) {
			openLink(onclick, target_, context);
		} else if ("submit".equalsIgnoreCase(type_) && getForm() != null) {
			getForm().submit(context);
		} else if ("reset".equalsIgnoreCase(type_) && getForm() != null) {
			getForm().reset();
		}
	}

	@Override
	public android.view.View getView(Context context) {
		Button b = new Button(context);
		// An empty value falls back to the element's text, so the label can come from the element
		// body.
		b.setText(value_.length() > 0 ? value_ : pElement_.getText());
		b.setAllCaps(false);
		applyStyle(b);
		b.setEnabled(!getAttributes().getAttribute_Bool("disabled", false));
		b.setOnClickListener(v -> click(v.getContext()));
		final String onlong = attr(225, "");
		// Attached only for a non-blank value, so otherwise a long press keeps the button's
		// default behaviour.
		if (onlong.trim().length() > 0)
			b.setOnLongClickListener(v -> {
				openLink(onlong, longtarget_, v.getContext());
				return true;
			});
		return b;
	}
}
