/*
 * Escapes the five XML special characters one by one into entity references, so any string can sit
 * inside an element or a quoted attribute.
 */
package com.welmerex.xpush.framework.util;

public class XmlUtil {
	/** Escapes text for an XML attribute or element; null gives "". */
	public static String toXmlText(String text) {
		if (text == null) {
			return "";
		}
		// Escaping only makes text longer, so the input length is a lower bound for the builder's
		// capacity.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
