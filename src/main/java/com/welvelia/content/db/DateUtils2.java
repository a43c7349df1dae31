/*
 * Formats and parses timestamps with one shared SimpleDateFormat pattern of date, 'T', seconds and
 * a numeric zone offset, adding a colon to the offset on output and removing it on input.
 */
package com.welvelia.content.db;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils2 {
	private static final String TAG = DateUtils2.class.getSimpleName();
	private static SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	public static String nowIso() {
		return FORMAT.format(new Date());
	}
	
	/**
	 * The Z pattern yields offsets such as +0100. When the character two places from the end is
	 * not a colon, a colon is inserted before the last two digits, giving +01:00.
	 */
	public static String formatIso(Date d) {
		String result = FORMAT.format(d);
		int len = result.length();
		String intTz = result.substring(len - 2, len - 1);
		if (!intTz.contains(":")) {
			result = result.substring(0, len - 2) + ":" + result.substring(len - 2, len);
		}
		return result;
	}
	
	/**
	 * Returns null when the text does not match the pattern. The offset may carry the colon that
	 * formatIso inserts (+01:00).
	 */
	public static Date parseIso(String val) {
		// A trailing offset such as +01:00 is rewritten to +0100 so that it matches the pattern's
		// offset form.
		if (val != null && val.matches(".*[+-]\\d\\d:\\d\\d$")) {
			val = val.substring(0, val.length() - 3) + val.substring(val.length() - 2);
		}
		// Parsing starts at index 0 and returns null when the text doesn't match.
		return FORMAT.parse(val, new ParsePosition(0));
	}
	
	public static long parseMillis(String val) {
		return parseIso(val).getTime();
	}
	
    /**
     * A null input counts as time zero, so the result is then the negative of the current epoch
     * milliseconds.
     */
    public static long millisUntil(String val) {
    	long eventTimeMillis = 0;
    	if (val != null) {
    		eventTimeMillis = parseMillis(val);
    	}
    	return eventTimeMillis - new Date().getTime(); 
    }
}
