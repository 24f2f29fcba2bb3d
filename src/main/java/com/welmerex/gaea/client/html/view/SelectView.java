/*
 * Shows a select element as a Spinner. Its option children fill two parallel lists, display texts
 * and submitted values, and selected_ indexes both. The Spinner's listener writes the user's
 * choice back to selected_, and when the choice changes it runs the onchange link.
 */
package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.model.HtmlConst;

import java.util.ArrayList;

/** select with its option children: a Spinner; the value is the chosen option's value. */
public class SelectView extends View {

	private final ArrayList<String> texts_ = new ArrayList<String>();
	private final ArrayList<String> values_ = new ArrayList<String>();
	private int selected_;

	public SelectView(Element pElem) {
		super(pElem);
		// Only option children count. An option without a value attribute submits its text, and
		// when several options are marked selected the last one wins.
		for (Element o : pElem.getChildren()) {
			if (o.getTagType() != HtmlConst.TAG_OPTION)
				continue;
			texts_.add(o.getText());
			values_.add(o.getAttributes().getAttribute_Str("value", o.getText()));
			if (o.getAttributes().getAttribute_Bool("selected", false))
				selected_ = values_.size() - 1;
		}
		// A non-empty value attribute that matches an option overrides "selected". For example,
		// with options a and b where b is selected and the value is "a", selected_ ends at 0.
		// Without any of these, the first option is chosen.
		int i = values_.indexOf(value_);
		if (value_.length() > 0 && i >= 0)
			selected_ = i;
	}

	@Override
	public String getValue() {
		// A select with no options gives "" instead of failing on the empty list.
		return selected_ < values_.size() ? values_.get(selected_) : "";
	}

	@Override
	public void setValue(String value) {
		int i = values_.indexOf(value);
		// A value that matches no option is ignored and the current choice stays.
		if (i < 0)
			return;
		selected_ = i;
		if (androidView_ instanceof Spinner)
			((Spinner) androidView_).setSelection(i);
	}

	@Override
	public String getText() {
		return selected_ < texts_.size() ? texts_.get(selected_) : "";
	}

	@Override
	public android.view.View getView(Context context) {
		Spinner sp = new Spinner(context, Spinner.MODE_DROPDOWN);
		ArrayAdapter<String> ad = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, texts_);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(ad);
		sp.setSelection(selected_);
		applyStyle(sp);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
				// The Spinner also reports the position set in getView. This check keeps that
				// report, and a re-pick of the same item, from running onchange.
				if (position == selected_)
					return;
				selected_ = position;
				String onchange = attr(220, "");
				if (onchange.length() > 0)
					openLink(onchange, target_, parent.getContext());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return sp;
	}
}
