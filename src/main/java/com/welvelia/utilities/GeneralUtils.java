package com.welvelia.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * Utility for screen parameters, service listing and string manipulation<br>
 * and compression methods.
 */
public class GeneralUtils {
	private static final String tag = GeneralUtils.class.getSimpleName();

	private static double toRadians(double deg) {
		return (deg * Math.PI / 180.0d);
	}

	private static double toDegrees(double rad) {
		return (rad * 180.0d / Math.PI);
	}

	/**
	 * Returns the distance from one lat/long location to another.
	 * 
	 * @param lat1
	 *            First location's latitude
	 * @param lon1
	 *            First location's longitude
	 * @param lat2
	 *            Second location's latitude
	 * @param lon2
	 *            Second location's longitude
	 * @param unit
	 *            'K' for kilometers, 'N' for nautical miles, 'M' for meters,
	 *            anything else for miles
	 * @return The distance in what's specified by unit
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double theta = lon1 - lon2;
		// Spherical law of cosines; the result is in degrees of arc and turned to statute miles
		// via 60 nautical miles per degree times 1.1515.
		double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta));

		// Rounding can push the cosine just outside [-1, 1], so it is clamped before acos.
		dist = Math.acos(Math.max(-1.0d, Math.min(1.0d, dist)));
		dist = toDegrees(dist) * 60 * 1.1515;
		if (unit == 'K' || unit == 'k') {
			dist = dist * 1.609344;
		} else if (unit == 'N' || unit == 'n') {
			dist = dist * 0.8684;
		} else if (unit == 'M' || unit == 'm') {
			dist = dist * 1609.344;
		}
		return (dist);
	}

	public static float scaleValue(float size, float defaultWidth, int device) {
		// Scales size by device/defaultWidth, but returns the full device size once size reaches
		// defaultWidth.
		return (size < defaultWidth ? device / defaultWidth * size : device);
	}

	public static int getScreenWidth(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}

	/**
	 * Replaces every occurrence of find in content with replace.
	 * 
	 * @param content
	 *            - the text to search
	 * @param replace
	 *            - the replacement
	 * @param find
	 *            - the text to replace
	 * @return - the resulting string
	 */
	public static String replaceAll(String content, String replace, String find) {

		// The argument order is content, replace, find, unlike String.replace.
		String[] buffer = split(content, find);
		return join(buffer, replace);
	}

	/**
	 * Joins the specified strings with the given token. Returns a string that
	 * is a concatenation of the content segments separated by the token.
	 * 
	 * @param content
	 *            - the content to be joined
	 * @param token
	 *            - the separator
	 * @return - a joined string
	 */
	public static String join(String[] content, String token) {
		String joinedValue = "";

		// A null or empty array yields "", while a single element is returned without any token.
		if (content != null && content.length > 0) {
			for (int i = 0; i < content.length - 1; i++)
				joinedValue += content[i] + token;
			joinedValue += content[content.length - 1];
		}
		return joinedValue;
	}

	public static void logRunningServices(Activity activity, boolean isXCOOnly) {

		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			if (isXCOOnly) {
				if (service.service.getClassName().startsWith("com.welvelia."))
					Log.i(tag, "Running service:" + service.service.getClassName());
			} else
				Log.i(tag, "Running service:" + service.service.getClassName());

	}

	/**
	 * Compresses the given <code>byte[]</code> data using GZIP compression
	 * algorithm.
	 * 
	 * @param data
	 *            - uncompressed data
	 * @return - compressed data, <code>null</code> if compression process fails
	 */
	public static byte[] compress(byte[] data) {
		ByteArrayOutputStream os = null;
		GZIPOutputStream zos = null;
		try {
			os = new ByteArrayOutputStream();
			zos = new GZIPOutputStream(os, Deflater.BEST_COMPRESSION);
			zos.write(data);
			zos.close();
			// The stream must be closed before reading the bytes so the GZIP trailer is written.
			return os.toByteArray();
		} catch (IOException iox) {
			Log.e(tag, "Error While Compressing data: " + iox.toString());
			return null;
		}
	}

	/**
	 * An empty separator makes indexOf return 0 forever, so the loop never ends.
	 */
	public static String[] split(String original, String separator) {
		Vector<String> nodes = new Vector<String>();

		// Parse nodes into vector
		int index = original.indexOf(separator);
		// Adjacent or edge separators produce empty entries, e.g. splitting ",a," by "," gives "",
		// "a", "".
		while (index >= 0) {
			nodes.addElement(original.substring(0, index));
			original = original.substring(index + separator.length());
			index = original.indexOf(separator);
		}

		// Get the last node
		nodes.addElement(original);

		// Create split string array
		String[] result = new String[nodes.size()];
		if (nodes.size() > 0) {
			for (int loop = 0; loop < nodes.size(); loop++) {
				result[loop] = nodes.elementAt(loop);
			}
		}
		nodes.removeAllElements();
		return result;
	}
}
