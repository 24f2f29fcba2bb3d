/*
 * Turns XML text into a DomElement tree. parseXmlText trims the text and drops a leading byte
 * order mark, then parse runs the platform's DOM builder and hands its root element to convert,
 * which copies the tag, the attributes, the text and the child elements recursively. Every parse
 * failure ends as null rather than an exception. getFileInputString reads a whole file as UTF-8,
 * so its result can go straight into parseXmlText.
 */
package com.welmerex.gaea.client.os.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/** Parses XML text into a DomElement tree. */
public class DomParser {

    /** The root element of xml, or null when xml is empty or not well-formed. */
    public static DomElement parseXmlText(String xml) {
        if (xml == null) {
            return null;
        }
        xml = xml.trim();
        // trim does not remove the byte order mark, so it is stripped here, after trimming, so
        // that it never reaches the parser as a character ahead of the markup.
        if (xml.startsWith("\uFEFF")) {
            xml = xml.substring(1);
        }
        if (xml.length() == 0) {
            return null;
        }
        return parse(new InputSource(new StringReader(xml)));
    }

    private static DomElement parse(InputSource src) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Coalescing merges CDATA sections into the surrounding text nodes, so convert mostly
            // sees plain text nodes.
            f.setCoalescing(true);
            DocumentBuilder b = f.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors instead of printing them,
            // while a fatal error still throws, is caught below and gives null.
            b.setErrorHandler(new DefaultHandler());
            Document doc = b.parse(src);
            Element root = doc.getDocumentElement();
            return root != null ? convert(root) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static DomElement convert(Element e) {
        DomElement d = new DomElement(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            d.setAttribute(a.getNodeName(), a.getNodeValue());
        }
        // Children are visited in document order: element children recurse, text and CDATA are
        // appended to this element's text, and comments or processing instructions fall to default
        // and are dropped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    d.addChild(convert((Element) n));
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    d.appendText(n.getNodeValue());
                    break;
                default:
                    break;
            }
        }
        return d;
    }

    /** The whole file at path as UTF-8 text, null when it cannot be read. */
    public static String getFileInputString(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
    }
}
