/*
 * Turns an XHTML string into an Element tree and returns its root. stripProlog first removes a
 * leading byte-order mark, the XML declaration and the DOCTYPE. parse then gives the rest to the
 * platform pull parser, with the named entities in ENTITIES defined, and walks its events while
 * keeping the innermost open element as a cursor. A start tag attaches a new element under the
 * cursor, and text is appended to the cursor's text. An end tag trims that text, except for
 * script, and moves the cursor back to the parent.
 */
package com.welmerex.gaea.client.html.parser;

import android.util.Xml;

import com.welmerex.gaea.client.html.model.Element;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Parses an XHTML page into the element model. Malformed XML throws.
 */
public class XhtmlParser {

    /**
     * Each pair is an entity name and its replacement text. They are registered after the input is
     * set, so references such as &nbsp; parse without a DOCTYPE that declares them.
     */
    private static final String[][] ENTITIES = {
            {"nbsp", "\u00a0"}, {"copy", "\u00a9"}, {"reg", "\u00ae"}, {"middot", "\u00b7"},
            {"laquo", "\u00ab"}, {"raquo", "\u00bb"}, {"yen", "\u00a5"}, {"times", "\u00d7"},
            {"hellip", "\u2026"}, {"mdash", "\u2014"}, {"ldquo", "\u201c"}, {"rdquo", "\u201d"}};

    /** Returns the root element (normally tag html). */
    public static Element parse(String xhtml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, getName returns each tag exactly as written, including any prefix.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // Entities can only be defined while the parser does not process a DOCTYPE itself.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        // The prolog is removed before the parser sees the input.
        parser.setInput(new StringReader(stripProlog(xhtml)));
        for (String[] e : ENTITIES) {
            parser.defineEntityReplacementText(e[0], e[1]);
        }
        // root keeps the first element. current is the innermost open element: it is null before
        // the first start tag, and it becomes the root's parent_ once the root closes.
        Element root = null;
        Element current = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // Every attribute is copied as written, so <p class="x"> gives an element "p" with
                // class=x.
                Element el = new Element(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    el.attributes.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                // With no open element, this start tag is the outermost one and becomes the root.
                if (current == null) {
                    root = el;
                } else {
                    current.addChild(el);
                }
                current = el;
            } else if (event == XmlPullParser.END_TAG) {
                // Text is trimmed only once, when the element closes, after all its pieces are
                // joined. Text around a child is joined too: <p> Hi <b>x</b> there </p> gives p
                // the text "Hi  there". Script text keeps its whitespace.
                if (current.tagType_ != com.welmerex.gaea.client.html.model.HtmlConst.TAG_SCRIPT) {
                    current.text_ = current.text_.trim();
                }
                current = current.parent_;
            } else if (event == XmlPullParser.TEXT && current != null) {
                current.text_ += parser.getText();
            }
            event = parser.next();
        }
        // Reached when no start tag was seen at all.
        if (root == null) {
            throw new Exception("empty page");
        }
        return root;
    }

    /** Drops the XML declaration and DOCTYPE, which carry nothing the page needs. */
    private static String stripProlog(String xhtml) {
        // Leading and trailing whitespace goes first, so a declaration after a blank line is still
        // found.
        String s = xhtml.trim();
        if (s.startsWith("\ufeff")) {
            s = s.substring(1);
        }
        // Cuts through the first "?>", so '<?xml version="1.0"?> <html>' becomes "<html>".
        if (s.startsWith("<?xml")) {
            s = s.substring(s.indexOf("?>") + 2).trim();
        }
        // Matches the first nine characters regardless of case, so "<!doctype html>" is removed
        // too. The cut is at the first '>'.
        if (s.regionMatches(true, 0, "<!DOCTYPE", 0, 9)) {
            s = s.substring(s.indexOf('>') + 1).trim();
        }
        return s;
    }
}
