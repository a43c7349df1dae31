/*
 * Keeps a shared, lazily created in-memory list of recent log lines, each prefixed with an
 * HH:mm:ss time, and also sends every line to the Android log. info and error differ only in the
 * Android log level; both go through appendToLog.
 */
package com.welvelia.beacon;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class BeaconLog {

	private static Vector<String> recentLog;
	/**
	 * Uses the service's simple name as the tag, so these lines appear under the same tag as
	 * XCOBeaconService's direct Log calls.
	 */
	private static final String logTag = XCOBeaconService.class
			.getSimpleName();
	private static SimpleDateFormat timeFormat;

	static public Vector<String> getRecentLog() {
		if (recentLog == null)
			recentLog = new Vector<String>();

		return recentLog;
	}

	static public void info(String text) {
		appendToLog(text);
		Log.i(logTag, text);
	}

	static public void error(String text) {
		appendToLog(text);
		Log.e(logTag, text);
	}

	@SuppressLint("SimpleDateFormat")
	static private void appendToLog(String text) {
		if (recentLog == null)
			recentLog = new Vector<String>();
		
		if (timeFormat == null)
			timeFormat = new SimpleDateFormat("HH:mm:ss");
		
		// Trimming runs before the add, so the list peaks at 41 entries: a list of 41 is cut to
		// 40, then one line is appended.
		while (recentLog.size() > 40)
			recentLog.remove(0);
		
		 StringBuffer timeBuffer = timeFormat.format(new Date(),
                 new StringBuffer(), new FieldPosition(0));
		 String timeAndText = timeBuffer.toString() + " " + text;
		 
		recentLog.add(timeAndText);

	}

}
