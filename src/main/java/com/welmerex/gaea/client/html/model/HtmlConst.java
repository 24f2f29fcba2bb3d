/*
 * Maps tag names to the integer tag types used by Element, and attribute ids to the names
 * AttributeSet stores. The static block fills both maps once from the TAGS and ATTRS tables, so a
 * new tag or attribute needs a constant and a table row. Lookups never throw: an unknown tag gives
 * TAG_UNKNOWN and an unknown attribute id gives "".
 */
package com.welmerex.gaea.client.html.model;

import java.util.HashMap;

/**
 * The tag types and attribute ids of the page language, with their names.
 */
public class HtmlConst {

    /**
     * Returned for any name missing from TAGS, including null.
     */
    public static final int TAG_UNKNOWN = 0;
    public static final int TAG_HTML = 1;
    public static final int TAG_HEAD = 2;
    public static final int TAG_BODY = 3;
    public static final int TAG_TITLE = 4;
    public static final int TAG_SCRIPT = 5;
    public static final int TAG_DIV = 6;
    public static final int TAG_FORM = 7;
    public static final int TAG_A = 8;
    public static final int TAG_BR = 9;
    public static final int TAG_P = 10;
    public static final int TAG_SPAN = 11;
    public static final int TAG_MENUBAR = 12;
    public static final int TAG_TABLE = 13;
    public static final int TAG_TR = 14;
    public static final int TAG_TD = 15;
    public static final int TAG_LISTVIEW = 16;
    public static final int TAG_META = 17;
    public static final int TAG_STYLE = 18;
    public static final int TAG_MENU = 19;
    public static final int TAG_HR = 21;
    public static final int TAG_FONT = 22;
    public static final int TAG_HEADER = 42;
    public static final int TAG_FOOTER = 43;
    public static final int TAG_INPUT = 51;
    public static final int TAG_SELECT = 52;
    public static final int TAG_OPTION = 53;
    public static final int TAG_TEXTAREA = 54;
    public static final int TAG_IMG = 60;
    public static final int TAG_BROWSER = 70;
    public static final int TAG_LABEL = 83;
    public static final int TAG_GMAP = 100;
    public static final int TAG_GPS = 101;
    public static final int TAG_CAMERA = 102;
    public static final int TAG_INPUTFILE = 103;
    public static final int TAG_DECODE = 104;
    public static final int TAG_BLUETOOTHSCAN = 105;
    public static final int TAG_CURVECHART = 106;

    /**
     * The only attribute with a named constant; getAttribute_Link uses it to find a link's target,
     * and it must match the 234 row of ATTRS.
     */
    public static final int ATTR_TARGET = 234;

    /**
     * Rows are name then type, and names must be lower case because tagNameToType lower-cases
     * before the lookup.
     */
    private static final Object[][] TAGS = {
            {"html", TAG_HTML}, {"head", TAG_HEAD}, {"body", TAG_BODY}, {"title", TAG_TITLE},
            {"script", TAG_SCRIPT}, {"div", TAG_DIV}, {"form", TAG_FORM}, {"a", TAG_A}, {"br", TAG_BR},
            {"p", TAG_P}, {"span", TAG_SPAN}, {"menubar", TAG_MENUBAR}, {"table", TAG_TABLE},
            {"tr", TAG_TR}, {"td", TAG_TD}, {"listview", TAG_LISTVIEW}, {"meta", TAG_META},
            {"style", TAG_STYLE}, {"menu", TAG_MENU}, {"hr", TAG_HR}, {"font", TAG_FONT},
            {"header", TAG_HEADER}, {"footer", TAG_FOOTER}, {"input", TAG_INPUT}, {"select", TAG_SELECT},
            {"option", TAG_OPTION}, {"textarea", TAG_TEXTAREA}, {"img", TAG_IMG}, {"browser", TAG_BROWSER},
            {"label", TAG_LABEL}, {"gmap", TAG_GMAP}, {"gps", TAG_GPS}, {"camera", TAG_CAMERA},
            {"inputfile", TAG_INPUTFILE}, {"decode", TAG_DECODE}, {"bluetoothscan", TAG_BLUETOOTHSCAN},
            {"curvechart", TAG_CURVECHART}};

    /**
     * Rows are id then name, the reverse of TAGS; the static block casts in that order, so a
     * swapped row fails with a ClassCastException when the class loads.
     */
    private static final Object[][] ATTRS = {
            {200, "name"}, {201, "value"}, {202, "src"}, {203, "style"}, {204, "type"}, {205, "class"},
            {206, "width"}, {207, "height"}, {208, "checked"}, {209, "readonly"}, {210, "disabled"},
            {211, "size"}, {212, "maxlength"}, {213, "align"}, {214, "valign"}, {215, "color"},
            {216, "href"}, {217, "title"}, {218, "link"}, {219, "onclick"}, {220, "onchange"},
            {221, "onload"}, {222, "ondestroy"}, {223, "onstart"}, {224, "onstop"}, {225, "onlongclick"},
            {226, "bgcolor"}, {227, "selected"}, {228, "id"}, {229, "display"}, {230, "placeholder"},
            {231, "multiple"}, {232, "action"}, {233, "method"}, {234, "target"}, {235, "background"},
            {236, "fontsize"}, {237, "border"}, {238, "onfocus"}, {239, "onblur"}, {240, "bindkey"},
            {241, "onresize"}, {530, "onl2rscroll"}, {531, "onr2lscroll"},
            {552, "issatellite"}, {553, "isline"}, {554, "usesystemcontrol"}};

    /**
     * Built once at class load and only read afterwards.
     */
    private static final HashMap<String, Integer> TAG_TYPES = new HashMap<String, Integer>();
    private static final HashMap<Integer, String> ATTR_NAMES = new HashMap<Integer, String>();

    static {
        for (Object[] t : TAGS) {
            // A name repeated in TAGS would keep the type of its last row.
            TAG_TYPES.put((String) t[0], (Integer) t[1]);
        }
        for (Object[] a : ATTRS) {
            ATTR_NAMES.put((Integer) a[0], (String) a[1]);
        }
    }

    /** The attribute name of an id; an unknown id gives "". */
    public static String attrIdToName(int id) {
        // For example, 234 gives "target" and 999 gives "".
        String name = ATTR_NAMES.get(id);
        return name == null ? "" : name;
    }

    public static int tagNameToType(String tagName) {
        // Case-insensitive: "DIV" and "div" both give TAG_DIV (6).
        Integer type = tagName == null ? null : TAG_TYPES.get(tagName.toLowerCase());
        return type == null ? TAG_UNKNOWN : type;
    }
}
