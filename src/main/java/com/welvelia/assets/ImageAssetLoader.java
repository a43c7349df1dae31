/*
 * AssetLoader for images, with batch helpers. getFiles resolves a list of names one at a time
 * through getFileOrDownload, and copyImageList feeds it a comma-separated list. copyPageImages
 * reads the image names stored for an HTML page from the database, fetches them into the image
 * cache and copies each one into a destination folder.
 */
package com.welvelia.assets;

import android.content.Context;
import android.util.Log;

import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.FileUtils;
import com.welvelia.utilities.KeyValue;

import java.io.File;
import java.util.ArrayList;

public class ImageAssetLoader extends AssetLoader {
	private static final String TAG = ImageAssetLoader.class.getSimpleName();

	public ImageAssetLoader(Context context) {
		super(context, AssetTypes.Images);
	}

	public ImageAssetLoader(Context context, String fileName) {
		super(context, AssetTypes.Images, fileName);
	}

	public ArrayList<String> getFiles(ArrayList<String> filenames, boolean cachedOnly) {
		if (filenames == null)
			return null;
		else {
			ArrayList<String> assetFiles = null;
			for (String currentFile : filenames) {
				// The list is created on the first name, so an empty input list gives null, not an
				// empty list.
				if (assetFiles == null)
					assetFiles = new ArrayList<String>(10);
				// Check for cached file
				String foundPath = getFileOrDownload(currentFile, cachedOnly, null, null);

				// In cachedOnly mode one missing file makes the whole result null; otherwise
				// missing files are simply left out.
				if (foundPath == null && cachedOnly)
					return null;

				if (foundPath != null)
					assetFiles.add(foundPath);
			}
			return assetFiles;
		}
	}

	/**
	 * Fetches a page's comma-separated image list into the image cache.
	 */
	public void copyImageList(String imageList) {
		ArrayList<String> names = new ArrayList<String>();
		for (String name : imageList.split(",")) {
			// Blank and padded entries are trimmed, so "a.png, ,b.png" gives "a.png" and "b.png".
			if (name.trim().length() > 0) names.add(name.trim());
		}
		getFiles(names, false);
	}

	public boolean copyPageImages(long htmlID, String dstFolderPath) {
		KeyValue[][] rows = TableGateway.queryRows("select ImageFN from CM_HTMLPAGE_CM_IMAGE where HTMLPageID =" + htmlID + " AND ImageFN is not NULL");
		ArrayList<String> imageFiles = new ArrayList<String>();

		if (rows != null && rows.length > 0) {
			for (int i = 0; i < rows.length; i++) {
				imageFiles.add(rows[i][0].value.toString());
			}

			if (imageFiles.size() > 0) {
				getFiles(imageFiles, false);

				for (int i = 0; i < imageFiles.size(); i++) {
					String fileName = AssetUtils.getFileName(imageFiles.get(i));
					File newImageFile = new File(dstFolderPath + "/" + fileName);

					// Files already in the destination are left alone, and an image still missing
					// from the cache after getFiles is skipped without a log entry.
					if (!newImageFile.exists()) {
						File imageFile = new File(CacheDirs.imageDir + fileName);

						if (imageFile.exists()) {
							try {
								FileUtils.copyFile(imageFile, newImageFile);
							} catch (Exception e) {
								Log.e(TAG, "Failed to copy:" + CacheDirs.imageDir + fileName + ", Exception:" + e.getMessage());
							}
						}
					}

				}
			}
		}
		return false;
	}
}
