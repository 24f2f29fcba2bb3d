/*
 * Parses an inline style once into an ordered map of lowercase property names to trimmed values.
 * The getters read lengths as pixels or as a percentage of a reference, and read colors with
 * Color.parseColor. A missing or unreadable value falls back to 0 or to the caller's default.
 */
package com.welmerex.gaea.client.html.view;

import android.graphics.Color;

import java.util.LinkedHashMap;

/**
 * The properties of a control's inline style attribute ("width:100px;color:#ff0000").
 * Lengths are pixels, or a percentage of the reference size the caller gives.
 */
public class CssTable {

	private final LinkedHashMap<String, String> props_ = new LinkedHashMap<String, String>();

	/**
	 * A null style leaves the table empty.
	 */
	public CssTable(String style) {
		if (style == null)
			return;
		// "Width: 50% ; color:#f00" gives width=50% and color=#f00. A part with no colon, or one
		// starting with a colon, is skipped, and a repeated property keeps its last value. Only
		// names are lowercased, so get and set need lowercase names.
		for (String decl : style.split(";")) {
			int i = decl.indexOf(':');
			if (i > 0)
				props_.put(decl.substring(0, i).trim().toLowerCase(), decl.substring(i + 1).trim());
		}
	}

	public String get(String prop) {
		return props_.get(prop);
	}

	public void set(String prop, String value) {
		if (value == null)
			props_.remove(prop);
		else
			props_.put(prop, value);
	}

	/** Length of a property in pixels; 0 when it is absent or not a length. */
	public int getLength(String prop, int ref) {
		String v = props_.get(prop);
		if (v == null || v.length() == 0)
			return 0;
		try {
			if (v.endsWith("%"))
				return (int) (Float.parseFloat(v.substring(0, v.length() - 1).trim()) * ref / 100);
			if (v.endsWith("px"))
				v = v.substring(0, v.length() - 2);
			return (int) Float.parseFloat(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getStyleWidth(int refWidth) {
		return getLength("width", refWidth);
	}

	public int getStyleHeight(int refHeight) {
		return getLength("height", refHeight);
	}

	public int getFontSize(int def) {
		// A percentage is taken of def, so 150% of 16 gives 24. A missing, zero or unreadable
		// value gives def.
		int size = getLength("font-size", def);
		return size > 0 ? size : def;
	}

	public int getFontColor(int def) {
		return getColor("color", def);
	}

	public int getBgColor(int def) {
		// background-color comes first, then background, then def. A background that is not a
		// color, such as an image, falls through to def.
		return getColor("background-color", getColor("background", def));
	}

	public int getColor(String prop, int def) {
		String v = props_.get(prop);
		if (v == null || v.length() == 0)
			return def;
		try {
			return Color.parseColor(v);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	public boolean isHidden() {
		return "none".equalsIgnoreCase(props_.get("display")) || "hidden".equalsIgnoreCase(props_.get("visibility"));
	}
}
