package com.welmerex.gaea.client.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/** An element of a parsed XML reply, found by tag name at any depth below it. */
public class XmlNode {

    /** The element; the document's root after loadXml, null while nothing was loaded. */
    public Element root_;

    public XmlNode() {
    }

    public XmlNode(Element element) {
        root_ = element;
    }

    public boolean loadXml(String xml) {
        if (xml == null) {
            return false;
        }
        xml = xml.trim();
        if (xml.startsWith("\uFEFF")) {
            xml = xml.substring(1);
        }
        if (xml.length() == 0) {
            return false;
        }
        return load(new InputSource(new StringReader(xml)));
    }

    public boolean loadXml(byte[] xml) {
        if (xml == null || xml.length == 0) {
            return false;
        }
        InputStream in = new ByteArrayInputStream(xml);
        return load(new InputSource(in));
    }

    private boolean load(InputSource src) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setCoalescing(false);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler());
            Document doc = b.parse(src);
            root_ = doc.getDocumentElement();
            return root_ != null;
        } catch (Exception e) {
            root_ = null;
            return false;
        }
    }

    /** The first element named tag below this one (any depth), or null. */
    public XmlNode selectSingleNode(String tag) {
        if (root_ == null) {
            return null;
        }
        NodeList list = root_.getElementsByTagName(tag);
        return list.getLength() > 0 ? new XmlNode((Element) list.item(0)) : null;
    }

    /** The text of the first element named tag below this one, "" when there is none. */
    public String selectSingleNodeText(String tag) {
        XmlNode n = selectSingleNode(tag);
        return n != null ? n.getText() : "";
    }

    /** Every element named tag below this one (any depth), in document order; never null. */
    public XmlNodeList selectChildNodes(String tag) {
        XmlNodeList result = new XmlNodeList();
        if (root_ != null) {
            NodeList list = root_.getElementsByTagName(tag);
            for (int i = 0; i < list.getLength(); i++) {
                result.add(new XmlNode((Element) list.item(i)));
            }
        }
        return result;
    }

    /** The attribute's value, "" when absent. */
    public String getAttribute(String name) {
        return root_ != null ? root_.getAttribute(name) : "";
    }

    /** The element's text, CDATA included. */
    public String getText() {
        if (root_ == null) {
            return "";
        }
        String t = root_.getTextContent();
        return t != null ? t : "";
    }

    /** The CDATA sections directly inside the element, or its text when it has none. */
    public String getCDATA() {
        if (root_ == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (Node n = root_.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
                found = true;
            }
        }
        return found ? sb.toString() : getText();
    }

    /** The element's direct child nodes (elements, text, CDATA). */
    public NodeList getChildNodeList() {
        return root_.getChildNodes();
    }
}
