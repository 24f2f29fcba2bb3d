package com.welmerex.gaea.client.os.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** An element of a parsed XML document: tag, attributes in order, text and child elements. */
public class DomElement {

    private String tagName_;
    private LinkedHashMap<String, String> attributes_ = new LinkedHashMap<String, String>();
    private StringBuilder text_ = new StringBuilder();
    private ArrayList<DomElement> children_ = new ArrayList<DomElement>();

    public DomElement(String tagName) {
        tagName_ = tagName;
    }

    public String getTagName() {
        return tagName_;
    }

    /** The attribute's value, "" when absent. */
    public String getAttribute(String name) {
        String v = attributes_.get(name);
        return v != null ? v : "";
    }

    void setAttribute(String name, String value) {
        attributes_.put(name, value);
    }

    /** The element's own text and CDATA, trimmed. */
    public String getText() {
        return text_.toString().trim();
    }

    void appendText(String text) {
        text_.append(text);
    }

    public ArrayList<DomElement> getChildren() {
        return children_;
    }

    void addChild(DomElement child) {
        children_.add(child);
    }

    /** The first direct child with this tag, or null. */
    public DomElement getFirstChild(String tag) {
        for (DomElement c : children_) {
            if (c.tagName_.equals(tag)) {
                return c;
            }
        }
        return null;
    }

    /** Every element below this one with this tag, in document order. */
    public ArrayList<DomElement> getElementsByTagName(String tag) {
        ArrayList<DomElement> list = new ArrayList<DomElement>();
        collect(tag, list);
        return list;
    }

    private void collect(String tag, ArrayList<DomElement> list) {
        for (DomElement c : children_) {
            if (c.tagName_.equals(tag)) {
                list.add(c);
            }
            c.collect(tag, list);
        }
    }

    /** The text of the first direct child with this tag, "" when there is none. */
    public String getChildText(String tag) {
        DomElement c = getFirstChild(tag);
        return c != null ? c.getText() : "";
    }

    /** The element written back as XML. */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(tagName_);
        for (Map.Entry<String, String> a : attributes_.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        String text = getText();
        if (children_.isEmpty() && text.length() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>').append(escape(text));
        for (DomElement c : children_) {
            c.write(sb);
        }
        sb.append("</").append(tagName_).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Drops the tree below this element. */
    public void release() {
        for (DomElement c : children_) {
            c.release();
        }
        children_.clear();
        attributes_.clear();
    }
}
