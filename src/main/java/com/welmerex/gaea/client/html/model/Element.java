package com.welmerex.gaea.client.html.model;

import com.welmerex.gaea.client.html.HtmlPage;

import java.util.ArrayList;

/**
 * One element of a parsed XHTML page: tag, attributes, children and the text directly inside it.
 */
public class Element {

    public String tagName_;
    public int tagType_;
    public AttributeSet attributes = new AttributeSet();
    public ArrayList<Element> children_ = new ArrayList<Element>();
    public String text_ = "";
    public Element parent_;
    /** The page the element belongs to, set before its views are built. */
    public HtmlPage page_;

    public Element(String tagName) {
        tagName_ = tagName.toLowerCase();
        tagType_ = HtmlConst.tagNameToType(tagName_);
    }

    public String getTagName() {
        return tagName_;
    }

    public int getTagType() {
        return tagType_;
    }

    public AttributeSet getAttributes() {
        return attributes;
    }

    public ArrayList<Element> getChildren() {
        return children_;
    }

    public String getText() {
        return text_;
    }

    public Element getParent() {
        return parent_;
    }

    public HtmlPage getPage() {
        return page_;
    }

    public void addChild(Element child) {
        child.parent_ = this;
        children_.add(child);
    }

    /** The first descendant (depth first) of the given tag type, or null. */
    public Element getFirstChild(int tagType) {
        for (Element e : children_) {
            if (e.tagType_ == tagType) {
                return e;
            }
            Element found = e.getFirstChild(tagType);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Sets the owning page on this element and all below it. */
    public void setPage(HtmlPage page) {
        page_ = page;
        for (Element e : children_) {
            e.setPage(page);
        }
    }
}
