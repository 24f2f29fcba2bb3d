/*
 * Check box or radio button whose state is kept in checked_, seeded from the checked attribute.
 * setChecked updates the field and the Android widget. For a checked radio it also unchecks every
 * other CheckBoxView on the page with the same name. The widget's listener calls setChecked on a
 * change and then opens an attribute link if one is set.
 */
package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.welmerex.gaea.client.html.model.Element;

/** input checkbox/radio: sent with its value when checked; checking a radio unchecks the others of its name. */
public class CheckBoxView extends View {

	/**
	 * The state itself, kept apart from the widget so a widget rebuilt by getView starts from it.
	 */
	private boolean checked_;

	public CheckBoxView(Element pElem) {
		super(pElem);
		checked_ = getAttributes().getAttribute_Bool("checked", false);
	}

	public boolean isChecked() {
		return checked_;
	}

	public void setChecked(boolean checked) {
		checked_ = checked;
		// The widget is changed only when it differs, because changing it fires the listener,
		// which calls back into setChecked.
		if (androidView_ instanceof CompoundButton && ((CompoundButton) androidView_).isChecked() != checked)
			((CompoundButton) androidView_).setChecked(checked);
		if (checked && "radio".equalsIgnoreCase(type_) && getPage() != null) {
			// The nested setChecked(false) calls skip this branch, so unchecking stops after one
			// level.
			for (View v : getPage().getViewsByName(name_))
				if (v != this && v instanceof CheckBoxView)
					((CheckBoxView) v).setChecked(false);
		}
	}

	@Override
	public String getText() {
		return pElement_.getText();
	}

	@Override
	public android.view.View getView(Context context) {
		CompoundButton b = "radio".equalsIgnoreCase(type_) ? new RadioButton(context) : new CheckBox(context);
		b.setText(pElement_.getText());
		b.setChecked(checked_);
		applyStyle(b);
		b.setOnCheckedChangeListener((btn, isChecked) -> {
			// When setChecked itself changed the widget, checked_ already matches, so the state is
			// not set again. The link still opens.
			if (isChecked != checked_)
				setChecked(isChecked);
			String onclick = attr(219, "");
			if (onclick.length() > 0)
				openLink(onclick, target_, btn.getContext());
		});
		return b;
	}
}
