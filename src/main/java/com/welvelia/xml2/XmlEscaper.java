/*
 * Replaces the five XML special characters with entities, one character at a time. For example,
 * a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;, and null comes back as null.
 */
package com.welvelia.xml2;

/**
 * Escapes text placed inside the XML elements of the posted messages.
 */
public class XmlEscaper {

	public static String escape(String text) {
		if (text == null) return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
