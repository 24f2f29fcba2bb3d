/*
 * Turns a form and the named controls inside it into a request. getFields walks the child views
 * depth-first in page order, and getFormData, reset and submit all work on that same list. submit
 * resolves the action through getUrlPath. An http or https action becomes a SubmitFormEvent posted
 * to EventManager; any other action gets the fields appended as a URL query and is opened as this
 * form's link.
 */
package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.net.Uri;

import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.SubmitFormEvent;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.model.HtmlConst;
import com.welmerex.gaea.client.os.LinkeHashMap;

import java.util.ArrayList;

/** form: gathers its named controls and sends them to the action (the gateway for http, else opens the page). */
public class FormView extends BlockView {

	public FormView(Element pElem) {
		super(pElem);
	}

	public String getAction() {
		return attr(232, "");
	}

	public String getMethod() {
		return attr(233, "post");
	}

	/** The named controls of the form, in page order. */
	public ArrayList<View> getFields() {
		ArrayList<View> out = new ArrayList<View>();
		collect(this, out);
		return out;
	}

	/**
	 * Any BlockView except a ListView is descended into, so nested containers add their fields in
	 * order. A ListView is handled like a leaf: it is added only when it has a name. Nameless
	 * views, buttons and unchecked check boxes are left out.
	 */
	private static void collect(BlockView b, ArrayList<View> out) {
		for (View v : b.childViews_) {
			if (v instanceof BlockView && !(v instanceof ListView))
				collect((BlockView) v, out);
			else if (v.name_.length() > 0 && !(v instanceof ButtonView)
					&& !(v instanceof CheckBoxView && !((CheckBoxView) v).isChecked()))
				out.add(v);
		}
	}

	/** name → value of the fields that are sent. */
	public LinkeHashMap getFormData() {
		LinkeHashMap data = new LinkeHashMap();
		for (View v : getFields())
			data.add(v.name_, v.getValue() == null ? "" : v.getValue());
		return data;
	}

	public void reset() {
		for (View v : getFields())
			v.setValue(v.getAttributes().getAttribute_Str("value", ""));
	}

	public void submit(Context context) {
		HtmlPage page = getPage();
		String action = getUrlPath(getAction());
		// A missing page, or an action that resolves to null or an empty string, means nothing is
		// sent.
		if (page == null || action == null || action.length() == 0)
			return;
		if (action.startsWith("http://") || action.startsWith("https://")) {
			SubmitFormEvent ev = new SubmitFormEvent();
			ev.appId_ = page.appid_;
			ev.pushidentifier_ = page.pushidentifier_;
			ev.page_ = page;
			ev.url_ = action;
			ev.method_ = getMethod();
			ev.charset_ = "utf-8";
			ev.enctype_ = getAttributes().getAttribute_Str("enctype", "");
			ev.target_ = AttributeLink.targetFromString(target_);
			ev.formData_.add("url", action);
			// "get" in any case is sent as "1"; every other method, including the default "post",
			// is sent as "2".
			ev.formData_.add("method", "get".equalsIgnoreCase(ev.method_) ? "1" : "2");
			ev.formData_.add("charset", ev.charset_);
			if (ev.enctype_.length() > 0)
				ev.formData_.add("enctype", ev.enctype_);
			for (View v : getFields()) {
				String val = v.getValue() == null ? "" : v.getValue();
				// File inputs go into specialFormData_ rather than formData_. Their names still
				// get the "#" prefix that keeps them apart from the url, method, charset and
				// enctype keys.
				if (v.getTagType() == HtmlConst.TAG_INPUTFILE)
					ev.specialFormData_.add("#" + v.name_, val);
				else
					ev.formData_.add("#" + v.name_, val);
			}
			EventManager.getInstance().postEvent(1, ev, context);
		} else {
			Uri.Builder b = new Uri.Builder();
			LinkeHashMap data = getFormData();
			for (int i = 0; i < data.size(); i++)
				b.appendQueryParameter(data.getKey(i), data.getValue(i));
			String query = b.build().getEncodedQuery();
			// For example, with action "res:a/b.html" and the field q = "x y", the Uri builder
			// encodes the query as "q=x%20y" and the link is "res:a/b.html?q=x%20y". When the
			// action already holds "?", the query is joined with "&" instead. With no fields the
			// encoded query is null and the action opens unchanged.
			openLink(query == null ? action : action + (action.contains("?") ? "&" : "?") + query, target_, context);
		}
	}
}
