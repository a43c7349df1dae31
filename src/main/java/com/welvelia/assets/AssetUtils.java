/*
 * Static helpers for asset names and locations: splitting off file names and extensions, building
 * cache paths and server URLs, finding packaged assets, and streaming a missing file from an
 * AssetStreamSource into the cache. getCachedUri returns null until a source has been set through
 * setExpansionFile. The server base URL is read from SystemSettings on the first getCloudUrl call
 * and then kept.
 */
package com.welvelia.assets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.android.remote.asset.stream.AssetStreamSource;
import com.welvelia.content.db.SystemSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtils 
{
	// Source used to fetch assets missing from the local cache
	protected static AssetStreamSource downloader;

	private static final String TAG = AssetUtils.class.getSimpleName();
	private static String cloudBaseUrl = null;
	
	public static void setExpansionFile (AssetStreamSource d)
	{
		downloader = d;
	}
	
	public static String findEmbeddedAsset (Context context, String assetPath)
	{
		boolean exists = false;
		// Packaged assets are looked up at the asset root by bare file name, so "img/x.png" is
		// checked as "x.png"; that bare name is returned, or null when the asset is missing, empty
		// or cannot be opened.
		String assetFilename = getFileName(assetPath);

		try
		{
			AssetFileDescriptor assetFile = context.getAssets().openFd(assetFilename);
				
			exists = assetFile != null && assetFile.getLength() > 0;
		}
		catch (Exception e) 
		{ 
			/* Asset file not available */
			Log.i(TAG, "failed to access embedded asset:<" + assetFilename + "> Exception Message:<" + e.getMessage() + ">");
		}
		
		return exists ? assetFilename : null;
	}
	
	public static String getFileName(String assetPath)
	{
		String fileName = null;
		
		if (assetPath != null)
		{
			// Example: "a/b/c.png" gives "c.png", "c.png" stays as it is, "a/" gives an empty
			// string and a null path gives null.
			int index = assetPath.lastIndexOf("/");
			
			if (index >= 0)
				fileName = assetPath.substring(index + 1, assetPath.length());
			else
				fileName = assetPath;
		}
		
		return fileName;
	}
	
	public static String getCachedUri (String filename, String assetsFolder)
	{
		String cloudFileUri = null;
		
		if (downloader != null)
		{
			String fileName = buildCachePath(filename, assetsFolder);
			File file = new File(fileName);
			// The remote source is asked only when the cache file is absent, and it is keyed by
			// bare file name; a failed fetch leaves no file, so the result is null.
			if (!file.exists()) 
			{
				try
				{
					/* Asset is not in the local cache, fetch it from the remote source */
					InputStream input = downloader.openStream(getFileName(filename));
					
					if (input != null)
						copyStream(input, file);
				}
				catch (Exception e) { /* ignored, the caller checks whether the file exists */ }
			}
			
			if (file.exists())
				cloudFileUri = file.toURI().toString();
		}

		return cloudFileUri;
	}
	
	/**
	 * Closes both streams only on success; a failure part way deletes the partial file.
	 */
	private static void copyStream (InputStream input, File file) 
	{
		try 
		{
			OutputStream out = new FileOutputStream(file);
			byte buf[]=new byte[1024];
			int len;
			
			while((len = input.read(buf)) > 0)
				out.write(buf, 0, len);
			
			out.close();
			input.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			file.delete();
		}
	}
	public static String getImageCachePath (String assetPath)
	{
		return buildCachePath (assetPath, AssetTypes.Images);
	}

	public static String getCloudUrl (String assetPath, String assetType)
	{
		if (cloudBaseUrl == null)
			cloudBaseUrl = SystemSettings.getStaticContentServerUrl();

		// A name that already starts with "http" is used as the full URL; otherwise path "x.png"
		// with folder "Image" gives base + "/Image/x.png".
		String url = assetPath.startsWith("http") ? assetPath : cloudBaseUrl + "/" + assetType + "/" + assetPath;

		Log.e (TAG, "Asset Cloud URL is:" + url);

		return url;
	}

	public static String getCachedImageUri (String imagePath)
	{
		return getCachedUri (imagePath, AssetTypes.Images);
	}
	
	private static String buildCachePath (String filename, String assetsFolder)
	{
		String cachePath = AssetTypes.getCacheDirectory(assetsFolder) + getFileName(filename);
		
		return cachePath;
	}
	
	public static String getCloudImageUrl (String imagePath)
	{
		return getCloudUrl (imagePath, AssetTypes.getSubfolderName(AssetTypes.Images));
	}
	
	public static String stripExtension (String fileName)
	{
		int index = fileName.lastIndexOf(".");
		
		// index > 0 keeps a leading dot, so ".profile" comes back whole and "a.b.png" gives "a.b".
		return index > 0 ? fileName.substring(0, index) : fileName;
	}

	public static String getExtension (String fileName)
	{
		int index = fileName.lastIndexOf(".");
		
		// When there is no dot after the first character, the whole name is returned rather than
		// an empty string; "a.png" gives ".png".
		return index > 0 ? fileName.substring(index, fileName.length()) : fileName;
	}
}
