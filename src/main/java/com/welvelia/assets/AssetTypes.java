/*
 * Maps an asset type name, matched without regard to case, to three things: its local cache
 * directory from CacheDirs, its folder name on the content server, and the message shown while
 * files of that type load. A name matching none of the seven constants gives null from every
 * method, and a null name throws because equalsIgnoreCase is called on it.
 */
package com.welvelia.assets;

import com.welvelia.utilities.CacheDirs;

public class AssetTypes 
{
	public static final String HtmlPage = "HtmlPage";
	public static final String Images = "Images";
	public static final String Audio = "Audio";
	public static final String Videos = "Videos";
	public static final String Other = "Other";
	public static final String HTTPCache = "HTTPCache";
	public static final String CS2Cache = "CS2Cache";
	
	public static String getCacheDirectory (String assetsFolder)
	{
		String cacheDir = null;
		
		// For example "images" and "Images" both give CacheDirs.imageDir.
		if (assetsFolder.equalsIgnoreCase(HtmlPage))
			cacheDir = CacheDirs.htmlDir;
		
		else if (assetsFolder.equalsIgnoreCase(Images))
			cacheDir = CacheDirs.imageDir;
		
		else if (assetsFolder.equalsIgnoreCase(Audio))
			cacheDir = CacheDirs.audioDir;
		
		else if (assetsFolder.equalsIgnoreCase(Videos))
			cacheDir = CacheDirs.movieDir;
		
		else if (assetsFolder.equalsIgnoreCase(Other))
			cacheDir = CacheDirs.otherDir;
		
		else if (assetsFolder.equalsIgnoreCase(CS2Cache))
			cacheDir = CacheDirs.cs2CacheDir;
		
		else if (assetsFolder.equalsIgnoreCase(HTTPCache))
			cacheDir = CacheDirs.httpCacheDir;
		
		return cacheDir;
	}
	
	public static String getSubfolderName (String assetsFolder)
	{
		String cloudFolder = null;
		
		// Some server folder names differ from the type names: Images maps to "Image", Videos to
		// "Movie", HtmlPage to "Html" and HTTPCache to "HttpCache".
		if (assetsFolder.equalsIgnoreCase(HtmlPage))
			cloudFolder = "Html";
		
		else if (assetsFolder.equalsIgnoreCase(Images))
			cloudFolder = "Image";
		
		else if (assetsFolder.equalsIgnoreCase(Audio))
			cloudFolder = "Audio";
		
		else if (assetsFolder.equalsIgnoreCase(Videos))
			cloudFolder = "Movie";
		
		else if (assetsFolder.equalsIgnoreCase(Other))
			cloudFolder = "Other";
		
		else if (assetsFolder.equalsIgnoreCase(CS2Cache))
			cloudFolder = "CS2Cache";
		
		else if (assetsFolder.equalsIgnoreCase(HTTPCache))
			cloudFolder = "HttpCache";
		
		return cloudFolder;
	}
	
	public static String getLoadingMessage (String assetsFolder)
	{
		String loadingMesage = null;
		
		// Only Images, Audio, Videos and Other have a message; HtmlPage and the two cache types
		// give null.
		if (assetsFolder.equalsIgnoreCase(Images))
			loadingMesage = "Loading Image(s)";
		
		else if (assetsFolder.equalsIgnoreCase(Audio))
			loadingMesage = "Loading Audio File(s)";
		
		else if (assetsFolder.equalsIgnoreCase(Videos))
			loadingMesage = "Loading Movie File(s)";
		
		else if (assetsFolder.equalsIgnoreCase(Other))
			loadingMesage = "Loading Other File(s)";
		
		return loadingMesage;
	}
}
