/*
 * Resolves a drawable for an embedded resource id, preferring in order a downloaded image found by
 * key, then a cached include file whose name matches the resource name, and finally the packaged
 * resource. A single shared instance holds the include-file list, loaded on first use. It also
 * remembers the last result, so a repeat request with the same id and key returns the same
 * drawable object.
 */
package com.welvelia.assets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.welvelia.model.DownloadItem;
import com.welvelia.content.db.IncludeFileQueries;

import java.util.Vector;

public class DrawableLoader {
	private static final String TAG = DrawableLoader.class.getSimpleName();
	private static DrawableLoader instance;
	Vector<DownloadItem> entries = null;
	String lastPath;
	int lastResId = -1;
	String lastKey = null;
	Drawable cachedDrawable = null;

	private DrawableLoader() {
	}

	public static Drawable loadDrawable(Context context, String resName,
			int resId, String key) {
		return getInstance().resolveDrawable(context, resName, resId, key);
	}

	public static DrawableLoader getInstance() {
		if (instance == null) {
			instance = new DrawableLoader();
		}
		return instance;
	}

	/**
	 * Compares with the last key while allowing nulls: two nulls match, and a null never matches a
	 * non-null key.
	 */
	private boolean isSameKey(String newKey) {
		if (newKey == null && lastKey == null) {
			return true;
		} else if (newKey == null && lastKey != null) {
			return false;
		} else if (newKey != null && lastKey == null) {
			return false;
		}
		return newKey.equals(lastKey);
	}

	public static void reset() {
		DrawableLoader.instance = null;
	}

	public static void clearCache() {
		DrawableLoader.getInstance().resetState();
	}

	/**
	 * Sets lastResId to 0 and drops the list, so the next resolve call loads the entries again.
	 */
	private void resetState() {
		entries = null;
		lastResId = 0;
		if (cachedDrawable != null) {
		};
		cachedDrawable = null;
	}

	public Drawable resolveDrawable(Context context, String resName,
			int resId, String key) {
		if (entries == null) {
			loadEntries();
		}
		
		Drawable d = null;
		
		if((lastResId == resId) && (cachedDrawable != null) && (isSameKey(key))) {
			return cachedDrawable;
		}
		
		// Look up the downloaded image for the key first.
		if (key != null) {
			ImageAssetLoader imageLoader = new ImageAssetLoader(context);
			String path = imageLoader.getCachedPath(key);
			
			if (path != null) {
				d = Drawable.createFromPath(path);
				lastResId = resId;
				cachedDrawable = d;
				lastKey = key;
				return d;
			}
		};

		// With no name given, the entry name of resId is used; if that lookup throws, resName
		// stays null and the method returns null without changing the remembered result.
		if (resName == null) {
			try {
				resName = context.getResources().getResourceEntryName(
						resId);
			} catch (Exception e) {
				Log.e(TAG, "Resource not found:" + resId);
			}
		}
		Log.i(TAG, "Embedded resource file name:" + resName);
		if (resName != null) {
			// If we know the name
			// Does it make sense to assume extension?
			String extension = resName.substring(
					resName.lastIndexOf(".") + 1, resName.length());

			if (!(extension != null && (extension
					.equalsIgnoreCase("jpg") || extension
					.equalsIgnoreCase("png")))) {
				resName = resName + ".png";
			}
			// Now lookup the cached first
			boolean cached = false;
			DownloadItem item = null;
			String path = null;
			if (entries != null) {
				// Matching ignores case and stops at the first entry whose file name equals the
				// adjusted name.
				for (DownloadItem iFile : entries) {
					// Comparing without case
					item = iFile; // Save item in case we want to display later
					if (iFile.fileName.equalsIgnoreCase(resName)) {
						cached = true;
						break;
					}
				}
				if (cached) {
					OtherAssetLoader oaLoader = new OtherAssetLoader(context);
					path = oaLoader.getCachedPath(item.path);
					lastPath = item.path;
				}
			} 
			Log.i(TAG, "Path:" + path);
			// If no entry matched or the loader gave no path, the packaged resource is used;
			// lastKey is set to null so this result is reused only for a later call without a key.
			if (cached && path != null) {
				// Try to use what we have
				d = Drawable.createFromPath(path);
			} else {
				d = context.getResources().getDrawable(resId);
			}
			lastResId = resId;
			cachedDrawable = d;
			lastKey = null;
		}
		
		return d;
	}

	public void loadEntries() {
		entries = IncludeFileQueries.getEmbeddedImageIncludeFiles(0L);
	}

}
