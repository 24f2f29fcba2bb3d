/*
 * Edits the value of a text input or textarea in an EditText. value_ holds the text while no view
 * exists, and is read back from the EditText whenever one does. That lets getValue, form
 * submission and a rebuilt view all see what the user typed. getText and setText go through the
 * value.
 */
package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.model.HtmlConst;

/** input text/password/number and textarea: an EditText whose text is the value. */
public class TextInputView extends View {

	public TextInputView(Element pElem) {
		super(pElem);
		// A textarea with no value attribute starts from its element text.
		if (getTagType() == HtmlConst.TAG_TEXTAREA && value_.length() == 0)
			value_ = pElem.getText();
	}

	@Override
	public String getValue() {
		if (androidView_ instanceof EditText)
			value_ = ((EditText) androidView_).getText().toString();
		return value_;
	}

	@Override
	public void setValue(String value) {
		// super turns null into "", so the EditText always gets a string.
		super.setValue(value);
		if (androidView_ instanceof EditText)
			((EditText) androidView_).setText(value_);
	}

	@Override
	public String getText() {
		return getValue();
	}

	@Override
	public void setText(String text) {
		setValue(text);
	}

	@Override
	protected int defaultWidth() {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public android.view.View getView(Context context) {
		// The text typed into the previous EditText is saved before it is replaced; otherwise a
		// rebuild would lose it.
		if (androidView_ instanceof EditText)
			value_ = ((EditText) androidView_).getText().toString();
		EditText et = new EditText(context);
		boolean area = getTagType() == HtmlConst.TAG_TEXTAREA;
		// type_ is checked before the tag, so a textarea typed password or number gets that input
		// type. It still takes the minimum rows below, which default to 3.
		if ("password".equalsIgnoreCase(type_))
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		else if ("number".equalsIgnoreCase(type_))
			et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		else if (area)
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		else
			et.setSingleLine(true);
		if (area)
			et.setMinLines(getAttributes().getAttribute_Int("rows", 3));
		et.setHint(attr(230, ""));
		et.setText(value_);
		// A maxlength of 0 or below, or no maxlength at all, leaves the length unlimited.
		int max = getAttributes().getAttribute_Int("maxlength", 0);
		if (max > 0)
			et.setFilters(new android.text.InputFilter[] {new android.text.InputFilter.LengthFilter(max)});
		// readonly or disabled disables the whole EditText, which then cannot take focus.
		et.setEnabled(!getAttributes().getAttribute_Bool("readonly", false)
				&& !getAttributes().getAttribute_Bool("disabled", false));
		applyStyle(et);
		return et;
	}
}
