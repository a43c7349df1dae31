/*
 * Stateless static helpers that turn times and distances into numbers or display text, check and
 * convert strings and lists, copy a bundled asset to a file, and pick a mail app from resolved
 * activities. They share nothing but the log tag, so they can be called in any order.
 */
package com.welvelia.utilities;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class AppUtils {
	private static final String tag = AppUtils.class.getSimpleName();

	/**
	 * Reads the Date's hour, minute and second in the local time zone; 01:02:03 gives 3 + 120 +
	 * 3600 = 3723.
	 */
	public static int toSecondsOfDay(Date date) {
		return date.getSeconds() + (date.getMinutes() * 60) + (date.getHours() * 3600);
	}

	/**
	 * Example: 1000 m is 0.62 and prints as "0.6 mi" (the decimal mark follows the default
	 * locale), while 20000 m is 12.4 and rounds to "12 mi".
	 */
	public static String formatDistance(double distance) {
		Log.i(tag, "Meter away:" + distance);

		String value;
		// Input is meters: 500 m prints as 1650 ft; the 16129.03 m cutoff is where miles reach
		// 10.0 at 6.2 miles per 10 km.
		if (distance <= 500)
			value = (int) (3 * distance * 39.6 / 36) + " ft";
		else if (distance < 16129.032258064515)
			value = String.format("%.1f mi", (float) (distance * 6.2 / 10000));
		else
			value = (int) Math.round(distance * 6.2 / 10000) + " mi";
		return value;
	}

	/**
	 * Text after the last '/', or the whole string when there is none: "a/b/c.mp4" gives "c.mp4",
	 * and a trailing slash gives an empty name.
	 */
	public static String getFileName(String url) {
		String fileName = url;
		int slashIndex = url.lastIndexOf("/");
		if (slashIndex >= 0)
			fileName = url.substring(slashIndex + 1, url.length());
		return fileName;
	}

	public static boolean copyAsset(Context context, String destination, String assetName) {
		Log.i(tag, "Copy " + assetName + " to:" + destination);
		boolean success = false;
		try {
			InputStream inputStream = context.getAssets().open(assetName);
			OutputStream outputStream = new FileOutputStream(destination);
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read reports end of stream; FileOutputStream overwrites
			// any existing destination file.
			while ((len = inputStream.read(buf)) > 0)
				outputStream.write(buf, 0, len);
			outputStream.flush();
			outputStream.close();
			inputStream.close();
			success = true;
		} catch (Exception e) {
			Log.e(tag, "Failed copying asset:" + assetName + ", error:" + e.getMessage());
		}
		// False after any exception, which is logged rather than thrown.
		return success;
	}

	public static boolean isValidEmail(CharSequence email) {
		final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*", Pattern.CASE_INSENSITIVE);
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	public static long[] toLongArray(List<Long> list) {
		if (list == null) {
			return null;
		}
		int i = 0;
		long[] ret = new long[list.size()];
		for (Long e : list) {
			// Null elements become 0, so the array length always equals the list size.
			ret[i++] = e == null ? 0 : e.longValue();
		}
		return ret;
	}

	/**
	 * Each pass scans from index 0 and stops at its first hit, so an earlier pass outranks every
	 * later one and the lowest index wins within a pass; an empty list or no match returns -1.
	 */
	public static int findMailResolverIndex(List<ResolveInfo> info) {
		boolean found = false;
		int index = -1;
		int i;
		// Check default
		for (i = 0; i < info.size(); i++) {
			if (info.get(i).isDefault) {
				index = i;
				found = true;
				break;
			}
		}
		// Check Android email
		if (!found) {
			for (i = 0; i < info.size(); i++) {
				if (info.get(i).activityInfo.name.contains("com.android.email.")) {
					index = i;
					found = true;
					break;
				}
			}
		}
		// Check HTC mail
		if (!found) {
			for (i = 0; i < info.size(); i++) {
				if (info.get(i).activityInfo.name.contains("com.htc.android.mail.")) {
					index = i;
					found = true;
					break;
				}
			}
		}
		// Check any email app
		if (!found) {
			for (i = 0; i < info.size(); i++) {
				if (info.get(i).activityInfo.name.contains(".email.")) {
					index = i;
					found = true;
					break;
				}
			}
		}
		// Check any mail app
		if (!found) {
			for (i = 0; i < info.size(); i++) {
				if (info.get(i).activityInfo.name.contains(".mail.")) {
					index = i;
					found = true;
					break;
				}
			}
		}
		// Check Gmail
		if (!found) {
			for (i = 0; i < info.size(); i++) {
				if (info.get(i).activityInfo.name.contains(".gmail.")) {
					index = i;
					found = true;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Anything Double.parseDouble accepts counts, such as " 1.5 ", "1e3" or "NaN"; a null argument
	 * throws NullPointerException instead of returning false.
	 */
	public static boolean isNumeric(String time) {
		boolean isNumeric = false;
		try {
			Double.parseDouble(time);
			isNumeric = true;
		} catch (NumberFormatException e) {
		}
		return isNumeric;
	}
}
