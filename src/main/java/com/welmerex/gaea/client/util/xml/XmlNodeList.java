/*
 * Filled through the package-private add by XmlNode.selectChildNodes, in document order; callers
 * read it back by count and get.
 */
package com.welmerex.gaea.client.util.xml;

import java.util.ArrayList;

/** Elements found by XmlNode.selectChildNodes. */
public class XmlNodeList {

    private final ArrayList<XmlNode> nodes_ = new ArrayList<XmlNode>();

    void add(XmlNode node) {
        nodes_.add(node);
    }

    public int count() {
        return nodes_.size();
    }

    public XmlNode get(int index) {
        return nodes_.get(index);
    }
}
