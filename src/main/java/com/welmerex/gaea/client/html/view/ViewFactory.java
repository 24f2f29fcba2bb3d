/*
 * Turns an element tree into a tree of controls: createView asks newView for the control of each
 * element, attaches it to its parent and registers it with the page, then recurses into the
 * children only when the new control is a BlockView. findById later searches such a tree from a
 * root control.
 */
package com.welmerex.gaea.client.html.view;

import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.Element;

/** Builds the control tree of a page from its elements (tag → control class). */
public class ViewFactory {

	/**
	 * The control of e and, for containers, of all its children; null for elements without one
	 * (head, script, style, meta, title, option).
	 */
	public static View createView(Element e, HtmlPage page, View parent) {
		// An element already tied to a page keeps that page.
		if (e.page_ == null)
			e.page_ = page;
		View v = newView(e);
		// An element with no control ends its branch here, so its children get no controls either;
		// nothing under head is built.
		if (v == null)
			return null;
		// A BlockView parent adopts the child through addChild; any other parent, including null
		// for the root, is only recorded as the child's parent.
		if (parent instanceof BlockView)
			((BlockView) parent).addChild(v);
		else
			v.setParent(parent);
		if (page != null)
			page.registerView(v);
		// Children of a control that is not a BlockView stay plain elements and get no controls.
		if (v instanceof BlockView) {
			for (Element c : e.getChildren())
				createView(c, page, v);
		}
		return v;
	}

	/** The control class of a tag. */
	public static View newView(Element e) {
		switch (e.getTagName()) {
		case "head": case "script": case "style": case "meta": case "title": case "option":
			return null;
		case "html": case "body": case "header": case "footer":
			return new BlockView(e);
		case "form":
			return new FormView(e);
		case "listview":
			return new ListView(e);
		case "menubar":
			return new MenuBarView(e);
		case "input":
			// A missing type counts as "text", and lower-casing makes "SUBMIT" a button too; any
			// unknown type becomes a text input.
			String type = e.getAttributes().getAttribute_Str("type", "text").toLowerCase();
			switch (type) {
			case "button": case "submit": case "reset":
				return new ButtonView(e);
			case "checkbox": case "radio":
				return new CheckBoxView(e);
			case "hidden":
				return new View(e);
			default:
				return new TextInputView(e);
			}
		case "button":
			return new ButtonView(e);
		case "textarea":
			return new TextInputView(e);
		case "select":
			return new SelectView(e);
		case "img":
			return new ImgView(e);
		case "label": case "a": case "font": case "b":
			return new LabelView(e);
		case "browser":
			return new BrowserView(e);
		case "gmap":
			return new GmapView(e);
		case "gps":
			return new GpsView(e);
		case "camera": return new CameraView(e);
		case "inputfile": return new InputFileView(e);
		case "decode": return new DecodeView(e);
		case "bluetoothscan": return new BluetoothScanView(e);
		case "curvechart": return new com.welmerex.gaea.client.html.view.bi.CurveChartView(e);
		case "br": case "hr":
			return new View(e);
		default:
			// For any other tag, an element with children becomes a DivView; a childless one with
			// text, e.g. a span holding "Hi", becomes a LabelView, and an empty one a DivView.
			if (!e.getChildren().isEmpty())
				return new DivView(e);
			return e.getText().length() > 0 ? new LabelView(e) : new DivView(e);
		}
	}

	/**
	 * Checks the root's own id first, then asks findChildViewById only when the root is a
	 * BlockView; a leaf root with another id gives null.
	 */
	public static View findById(View root, String id) {
		if (root == null || id == null)
			return null;
		if (id.equals(root.id_))
			return root;
		return root instanceof BlockView ? ((BlockView) root).findChildViewById(id) : null;
	}
}
