/*
 * Wraps a DomElement for scripts. Each accessor returns "", an empty array or null when no element
 * is held, so an empty constructor or an unsupported argument yields an empty but usable object.
 * Child and matched elements are wrapped as new XMLDocument objects created in the top-level
 * scope, so results have the same methods as their parent.
 */
package com.welmerex.gaea.client.html.js;

import com.welmerex.gaea.client.os.xml.DomElement;
import com.welmerex.gaea.client.os.xml.DomParser;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * An XML element for scripts (script class "XMLDocument"): made from a parsed DomElement, or
 * in a script with new XMLDocument(xmlText).
 */
public class JSXMLDocumentValue extends ScriptableObject {

	private static final long serialVersionUID = 5102316627451239870L;
	private DomElement dom_;

	public JSXMLDocumentValue() {
	}

	public JSXMLDocumentValue(DomElement dom) {
		dom_ = dom;
	}

	public void jsConstructor(Object dom) {
		// A Java DomElement passed from script may arrive as a Rhino Wrapper; unwrapping it lets
		// the instanceof check below match.
		if (dom instanceof Wrapper)
			dom = ((Wrapper) dom).unwrap();
		// Any other argument, including none (undefined), leaves dom_ null.
		if (dom instanceof DomElement)
			dom_ = (DomElement) dom;
		else if (dom instanceof String)
			dom_ = DomParser.parseXmlText((String) dom);
	}

	@Override
	public String getClassName() {
		return "XMLDocument";
	}

	private Object wrap(DomElement e) {
		if (e == null)
			return null;
		// newObject gives the result the XMLDocument prototype of the scope; its constructor gets
		// no argument, so dom_ is set directly afterwards.
		JSXMLDocumentValue v = (JSXMLDocumentValue) Context.getCurrentContext().newObject(
				ScriptableObject.getTopLevelScope(this), "XMLDocument");
		v.dom_ = e;
		return v;
	}

	private Scriptable array(ArrayList<DomElement> list) {
		Object[] items = new Object[list.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = wrap(list.get(i));
		return Context.getCurrentContext().newArray(ScriptableObject.getTopLevelScope(this), items);
	}

	public String jsGet_tagName() {
		return dom_ != null ? dom_.getTagName() : "";
	}

	public String jsGet_text() {
		return dom_ != null ? dom_.getText() : "";
	}

	public String jsGet_xml() {
		return dom_ != null ? dom_.toXml() : "";
	}

	public String jsFunction_getAttribute(String name) {
		return dom_ != null ? dom_.getAttribute(name) : "";
	}

	public Object jsGet_childNodes() {
		return array(dom_ != null ? dom_.getChildren() : new ArrayList<DomElement>());
	}

	public Object jsFunction_getElementsByTagName(String tag) {
		return array(dom_ != null ? dom_.getElementsByTagName(tag) : new ArrayList<DomElement>());
	}

	public Object jsFunction_getFirstChild(String tag) {
		// Returns null, not an empty object, when no element is held or no child matches.
		return dom_ != null ? wrap(dom_.getFirstChild(tag)) : null;
	}

	public String jsFunction_getChildText(String tag) {
		return dom_ != null ? dom_.getChildText(tag) : "";
	}
}
