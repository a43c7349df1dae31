/*
 * Base for the SAX handlers: holds the Context, a finished flag that subclasses set and callers
 * read through isFinished, and helpers that turn parsed text into numbers, booleans, dates or
 * JSON. Most helpers log a parse failure and return 0, false or null instead of throwing.
 */
package com.welvelia.xml;

import android.content.Context;
import android.util.Log;

import com.welvelia.model.DeviceInfo;
import com.welvelia.content.db.DateUtils2;

import java.util.Date;

import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class XmlValueHandler extends DefaultHandler {
	protected boolean finished = false;
	public Context context = null;
	
	protected long lastUpdated;
	protected int retryLimit;

	public XmlValueHandler(Context ctx) {
		context = ctx;
		initDefaults();
	}

	public XmlValueHandler(Context ctx, long timestamp) {
		context = ctx;
		lastUpdated = timestamp;
		initDefaults();
	}

	private void initDefaults() {
		// A non-numeric DeviceInfo.sdkVersion makes every constructor throw NumberFormatException.
		retryLimit = Integer.parseInt(DeviceInfo.sdkVersion);
	}

	public long stringToLong(String s) {
		long nr = 0;

		try {
			// Null or empty input gives 0 without logging; "12a" logs and gives 0.
			if (s != null && s.length() > 0) {
				nr = Long.parseLong(s);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "string2Long exception:"
					+ e.getMessage());
		}
		return nr;
	}

	public String bufferToString(StringBuffer sb) {
		String c = null;
		try {
			// A null buffer throws inside the try, so null is returned.
			c = sb.toString();
		} catch (Exception e) {
			Log.e(getClass().getName(), "sb2String exception:"
					+ e.getMessage());
		}
		return c;
	}

	public boolean isFinished() {
		return finished;
	}

	public int stringToInt(String s) {
		int nr = 0;

		try {
			if (s != null && s.length() > 0) {
				nr = Integer.parseInt(s);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "string2Int exception:"
					+ e.getMessage());
		}
		return nr;
	}

	public long bufferToLong(StringBuffer sb) {
		long nr = 0;

		if (sb != null) {
			nr = stringToLong(sb.toString());
		}

		return nr;
	}

	public int bufferToInt(StringBuffer sb) {
		int nr = 0;

		if (sb != null) {
			nr = stringToInt(sb.toString());
		}

		return nr;
	}

	public boolean stringToBoolean(String s) {
		// Only a value that parses to 1 is true: "true" fails to parse and gives false, and "2"
		// gives false.
		return stringToInt(s) == 1;
	}

	public double stringToDouble(String s) {
		double nr = 0;

		try {
			nr = Double.parseDouble(s);
		} catch (Exception e) {
			Log.e(getClass().getName(), "string2Double exception:"
					+ e.getMessage());
		}
		return nr;
	}

	public boolean bufferToBoolean(StringBuffer sb) {
		int nr = 0;

		// Unlike bufferToInt, a null buffer is not checked and throws NullPointerException; an
		// empty one gives false.
		if (sb.length() > 0) {
			try {
				nr = Integer.parseInt(sb.toString());
			} catch (Exception e) {
				Log.e(getClass().getName(), "sb2Boolean exception:"
						+ e.getMessage());
			}
		}
		return nr == 1;
	}

	public double bufferToDouble(StringBuffer sb) {
		// stringToDouble returns 0.0 for unparseable text, but a null buffer throws here.
		return (stringToDouble(sb.toString()));
	}

	/***
	 * Convert StringBuffer to Date
	 */
	public Date bufferToDate(StringBuffer sb) {
		return DateUtils2.parseIso(sb.toString());
	}

	/***
	 * Convert StringBuffer to JSONObject
	 */
	public JSONObject bufferToJson(StringBuffer sb) {
		JSONObject json = null;
		try {
			// Malformed JSON returns null without logging.
			json = new JSONObject(sb.toString());
		} catch (Exception e) {

		}
		return json;
	}

}
