/*
 * Works out where a media record should be fetched from and returns the delivery kind and URL as a
 * KeyValue pair. resolveDownload picks a kind from the record's base URL and its optimizedPath,
 * wifiSuffix and mobileSuffix fields. For http(s) bases it builds a download URL itself; for other
 * bases it picks a quality suffix and hands off to buildVideoUrl. buildVideoUrl fills a server URL
 * template read from the database. Both paths choose the suffix from the static
 * DeviceInfo.serverType, and types 0 and 4 also check Wi-Fi state through the activity.
 */
package com.welvelia.utilities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.RecordData;

public class MediaSourceResolver {
	private static final String tag = MediaSourceResolver.class.getSimpleName();
	private Activity activity = null;
	/**
	 * May be null, in which case resolveDownload returns null.
	 */
	private RecordData mediaInfo = null;

	public MediaSourceResolver(Activity _app, RecordData _mediaInfo) {
		activity = _app;
		mediaInfo = _mediaInfo;
	}

	/**
	 * Returns null only for a null record; when no branch matches (no base URL, or an http(s) base
	 * with only some suffix fields set), key and value stay unset.
	 */
	public KeyValue resolveDownload() {
		KeyValue index = null;
		if (mediaInfo != null) {
			index = new KeyValue();
			// Splits at the last dot: "clip.mov" gives ["clip", "mov"]. A name without a dot makes
			// substring throw StringIndexOutOfBoundsException.
			String[] fileNameParts = new String[] { mediaInfo.fileName.substring(0, mediaInfo.fileName.lastIndexOf(".")),
					mediaInfo.fileName.substring(mediaInfo.fileName.lastIndexOf(".") + 1, mediaInfo.fileName.length()) };

			if (mediaInfo.baseUrl != null && (mediaInfo.baseUrl.startsWith("http://") || mediaInfo.baseUrl.startsWith("https://")) && mediaInfo.optimizedPath == null && mediaInfo.wifiSuffix == null && mediaInfo.mobileSuffix == null) {
				index.key = "NativeDownload";
				index.value = mediaInfo.baseUrl;

			} else if (mediaInfo.baseUrl != null && (mediaInfo.baseUrl.startsWith("http://") || mediaInfo.baseUrl.startsWith("https://")) && mediaInfo.optimizedPath != null && mediaInfo.wifiSuffix != null && mediaInfo.mobileSuffix != null) {
				// No separator is inserted, so the base must end with '/': base "B/", file
				// "clip.mov" and wifiSuffix "hd" give "B/clip_hd.mp4".
				index.key = "OptimizedDownload";
				String originalBaseUrl = mediaInfo.baseUrl;
				// Any extension containing "mov" is replaced, so "mov" and "movx" both become
				// "mp4".
				if (fileNameParts[1].indexOf("mov") != -1)
					fileNameParts[1] = "mp4";// all optimized files has mp4
												// extension.

				if (DeviceInfo.serverType == 0 || DeviceInfo.serverType == 4) {
					ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo wNI = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (cm != null) {
						// Both outcomes of the Wi-Fi test pick wifiSuffix when it is set and
						// mobileSuffix otherwise.
						if (wNI != null && wNI.getState() == NetworkInfo.State.CONNECTED) {
							if (mediaInfo.wifiSuffix != null)
								mediaInfo.baseUrl = mediaInfo.baseUrl + fileNameParts[0] + "_" + mediaInfo.wifiSuffix + "." + fileNameParts[1];
							else
								mediaInfo.baseUrl = mediaInfo.baseUrl + fileNameParts[0] + "_" + mediaInfo.mobileSuffix + "." + fileNameParts[1];
						} else if (mediaInfo.wifiSuffix != null)
							mediaInfo.baseUrl = mediaInfo.baseUrl + fileNameParts[0] + "_" + mediaInfo.wifiSuffix + "." + fileNameParts[1];
						else
							mediaInfo.baseUrl = mediaInfo.baseUrl + fileNameParts[0] + "_" + mediaInfo.mobileSuffix + "." + fileNameParts[1];
					}

				} else if (DeviceInfo.serverType == 1 || DeviceInfo.serverType == 3) {
					if (mediaInfo.wifiSuffix != null)
						mediaInfo.baseUrl = mediaInfo.baseUrl + fileNameParts[0] + "_" + mediaInfo.wifiSuffix + "." + fileNameParts[1];
					else
						mediaInfo.baseUrl = mediaInfo.baseUrl + fileNameParts[0] + "_" + mediaInfo.mobileSuffix + "." + fileNameParts[1];
				} else if (DeviceInfo.serverType == 2) {
					// Only server type 2 prefers the mobile suffix; types other than 0 to 4 append
					// nothing, so the value is the unchanged base URL.
					if (mediaInfo.mobileSuffix != null)
						mediaInfo.baseUrl = mediaInfo.baseUrl + fileNameParts[0] + "_" + mediaInfo.mobileSuffix + "." + fileNameParts[1];
					else
						mediaInfo.baseUrl = mediaInfo.baseUrl + fileNameParts[0] + "_" + mediaInfo.wifiSuffix + "." + fileNameParts[1];
				}
				// baseUrl on the shared record is extended only while the URL is built and is
				// restored afterwards.
				index.value = mediaInfo.baseUrl;
				mediaInfo.baseUrl = originalBaseUrl;
			} else if (mediaInfo.baseUrl != null && !mediaInfo.baseUrl.startsWith("http://") && !mediaInfo.baseUrl.startsWith("https://")) {
				// A base without an http(s) scheme is passed to buildVideoUrl as the media path
				// that replaces %p.
				index.key = "OptimizedStreaming";
				index.value = buildVideoUrl(mediaInfo.baseUrl, mediaInfo.fileName, pickExtension(), mediaInfo.streamToken);
			}
		}
		if (index != null)
			Log.i(tag, "Key:" + index.key + " Value:" + index.value);

		return index;
	}

	/**
	 * Same suffix choice as the download branch. It returns "" for server types outside 0 to 4,
	 * and null when the chosen suffix and its fallback are both null. Because "" is not null,
	 * buildVideoUrl still adds "_" with an empty suffix.
	 */
	private String pickExtension() {
		String quality = "";
		if (DeviceInfo.serverType == 0 || DeviceInfo.serverType == 4) {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wNI = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (cm != null) {
				if (wNI != null && wNI.getState() == NetworkInfo.State.CONNECTED) {
					if (mediaInfo.wifiSuffix != null)
						quality = mediaInfo.wifiSuffix;
					else
						quality = mediaInfo.mobileSuffix;
				} else if (mediaInfo.wifiSuffix != null)
					quality = mediaInfo.wifiSuffix;
				else
					quality = mediaInfo.mobileSuffix;
			} else
				quality = "";
		} else if (DeviceInfo.serverType == 1 || DeviceInfo.serverType == 3) {
			if (mediaInfo.wifiSuffix != null)
				quality = mediaInfo.wifiSuffix;
			else
				quality = mediaInfo.mobileSuffix;
		} else if (DeviceInfo.serverType == 2) {
			if (mediaInfo.mobileSuffix != null)
				quality = mediaInfo.mobileSuffix;
			else
				quality = mediaInfo.wifiSuffix;
		}
		Log.i(tag, "Extension:" + quality);
		return quality;
	}

	public static String buildVideoUrl(String mediaSeverURL, String fileName, String extension) {
		return buildVideoUrl(mediaSeverURL, fileName, extension, null);
	}

	public static String buildVideoUrl(String mediaSeverURL, String fileName, String extension, String streamToken) {
		String videoURL = null;
		// On Android ICS to KitKat the suffix is joined to the base name here, so the later steps
		// skip it; elsewhere those steps add it. Both give "clip_hd".
		boolean isIceCreamSandwichToKitKat = AndroidVersion.isIceCreamSandwichToKitKat();
		String[] fileNameParts = new String[] { fileName.substring(0, fileName.lastIndexOf(".")),
				fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()) };

		if (extension != null && isIceCreamSandwichToKitKat)
			fileNameParts[0] += "_" + extension;

		Log.i(tag, "Filename:" + fileNameParts[0]);
		// Type 3 uses a fixed host. With a suffix the extension is forced to ".mp4" ("clip.mov"
		// and "hd" give ".../clip_hd.mp4"); without one the original ".mov" is kept.
		if (DeviceInfo.serverType == 3) {
			videoURL = "http://media.example/" + mediaSeverURL + "/" + fileNameParts[0] + (extension != null ? (isIceCreamSandwichToKitKat ? "" : "_" + extension) + ".mp4" : "." + fileNameParts[1]);
		} else {
			KeyValue[][] responsePast = TableGateway.queryRows("SELECT MediaOnDemandServerURL FROM XCO_SYSTEM WHERE SystemId = 1");
			String serverURL = null;

			if(responsePast != null && responsePast.length > 0) {
				// Only the first column of the first row is used; with no row the result stays
				// null.
				serverURL = responsePast[0][0].value.toString();
			}
			if (serverURL != null) {
				// Without %e the template is cut at its last dot (which must exist), and that tail
				// becomes the extension. With "h/%p/%f.mp4", path "v", "clip.mov" and "hd", the
				// result is "h/v/clip_hd.mp4".
				if (serverURL.indexOf("%e") == -1) {
					String prefix = serverURL.substring(0, serverURL.lastIndexOf('.'));
					String suffix = serverURL.substring(serverURL.lastIndexOf('.'), serverURL.length());

					// GeneralUtils.replaceAll takes the replacement before the text to find, so
					// this swaps %p for the media path.
					prefix = GeneralUtils.replaceAll(prefix, mediaSeverURL, "%p");
					prefix = GeneralUtils.replaceAll(prefix, fileNameParts[0], "%f");
					if (!isIceCreamSandwichToKitKat && extension != null)
						prefix = prefix + "_" + extension;

					videoURL = prefix + suffix;
					Log.i(tag, "VideoURL1:" + videoURL);
				} else {
					String serverURLInit = serverURL;
					serverURLInit = GeneralUtils.replaceAll(serverURLInit, mediaSeverURL, "%p");
					if (!isIceCreamSandwichToKitKat && extension != null)
						fileNameParts[0] = fileNameParts[0] + "_" + extension;
					serverURLInit = GeneralUtils.replaceAll(serverURLInit, fileNameParts[0], "%f");
					// The suffix is added to the file name before %f is replaced, so with template
					// "x/%f.%e" the result is "x/a_hd.mov".
					serverURLInit = GeneralUtils.replaceAll(serverURLInit, fileNameParts[1], "%e");
					videoURL = serverURLInit;
					Log.i(tag, "VideoURL2:" + videoURL);

				}

			}
		}
		// Null when the server type is not 3 and no template row is found.
		return videoURL;
	}

}
