/*
 * Keeps an element's attributes under lower-cased names in insertion order and reads them back
 * with typed parsers that return the caller's default on absence or bad text. Id-based lookups
 * first translate the id to a name through HtmlConst.
 */
package com.welmerex.gaea.client.html.model;

import java.util.LinkedHashMap;

/**
 * The attributes of an element, by lower-case name.
 */
public class AttributeSet {

    private final LinkedHashMap<String, String> attrs_ = new LinkedHashMap<String, String>();

    public void setAttribute(String name, String value) {
        // Lower-casing on both write and read makes names case-insensitive; setting the same name
        // again replaces the value.
        attrs_.put(name.toLowerCase(), value);
    }

    public String getAttribute(String name) {
        return name == null ? null : attrs_.get(name.toLowerCase());
    }

    public String getAttribute_Str(String name, String def) {
        String v = getAttribute(name);
        return v == null ? def : v;
    }

    public String getAttribute_Str(int attrId, String def) {
        return getAttribute_Str(HtmlConst.attrIdToName(attrId), def);
    }

    /** "true", "yes", "1" and the attribute's own name (checked="checked") are true. */
    public boolean getAttribute_Bool(String name, boolean def) {
        String v = getAttribute(name);
        if (v == null) {
            return def;
        }
        v = v.trim();
        // Matching the attribute's own name makes checked="checked" true; the comparison ignores
        // case.
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1")
                || v.equalsIgnoreCase(name)) {
            return true;
        }
        // Text that is neither true-like nor false-like, such as "maybe", falls back to def.
        if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equals("0")) {
            return false;
        }
        return def;
    }

    public int getAttribute_Int(String name, int def) {
        String v = getAttribute(name);
        if (v == null) {
            return def;
        }
        try {
            v = v.trim();
            // A trailing "px" is dropped, so "12px" and " 12 px" give 12; "12.5" fails to parse
            // and gives def.
            if (v.endsWith("px")) {
                v = v.substring(0, v.length() - 2).trim();
            }
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The attribute with this id as a link, its target taken from the target attribute; null when absent or empty. */
    public AttributeLink getAttribute_Link(int attrId) {
        String href = getAttribute(HtmlConst.attrIdToName(attrId));
        if (href == null || href.trim().length() == 0) {
            return null;
        }
        // The target comes from the same attribute set, and a missing target gives TARGET_BLANK.
        return new AttributeLink(href.trim(),
                AttributeLink.targetFromString(getAttribute(HtmlConst.attrIdToName(HtmlConst.ATTR_TARGET))));
    }
}
