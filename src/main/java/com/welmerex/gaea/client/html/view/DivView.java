package com.welmerex.gaea.client.html.view;

import android.content.Context;

import com.welmerex.gaea.client.html.model.Element;

/** div, p, table, tr, td and other plain containers; a click opens its href/onclick. */
public class DivView extends BlockView {

	public DivView(Element pElem) {
		super(pElem);
	}

	@Override
	public android.view.View getView(Context context) {
		android.view.View v = super.getView(context);
		final String href = attr(216, attr(219, ""));
		if (href.length() > 0)
			v.setOnClickListener(w -> openLink(href, target_, w.getContext()));
		return v;
	}
}
