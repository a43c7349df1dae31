package com.welvelia.utilities;

import android.content.Context;

import java.io.File;

public class CacheDirs {

	public static String
		captureDir,
		filesRoot,
		cacheRoot,
		dbDir,
		imageDir,
		audioDir,
		movieDir,
		otherDir,
		htmlDir,
		tempDir,
		tempPhotosDir,
		logDir,
		cs2CacheDir,
		httpCacheDir;

	private static int parsingCacheCounter = 0;
	private static final String TAG = CacheDirs.class.getSimpleName();

	public static String nextParsingCachePath() {
		// The counter lives only in memory, so names repeat after a restart and may overwrite
		// older files.
		return logDir + "parsingCache" + parsingCacheCounter++ + ".xml";
	}

	public static String htmlPageFolder(long oid) {
		return prepareFolder("htmlPage", oid);
	}

	// returns folder path; creates the folder if needed, otherwise deletes the files in it
	private static String prepareFolder(String name, long oid) {

		String folder = tempDir + name + "_" + oid + "/";
		File fileFolder = new File(folder);

		// Only plain files are deleted here; a subfolder that still has contents stays.
		if (!fileFolder.exists())
			fileFolder.mkdirs();
		else {

			String[] flist = fileFolder.list();

			if (flist != null)
				for (int i=0; i < flist.length; i++)
					new File(fileFolder, flist[i]).delete();
		}
		return folder;
	}

	// set up the paths of the files and cache dirs
	public static void init(Context ctx) {
		filesRoot = ctx.getFilesDir().getPath() + "/";
		// getExternalCacheDir can return null when storage is unavailable; the internal cache
		// dir is used then.
		File extCache = ctx.getExternalCacheDir();
		cacheRoot = (extCache != null ? extCache : ctx.getCacheDir()).getPath() + "/";
		dbDir = filesRoot + "db/";
		captureDir = filesRoot + "photoOrMovieCaptures/";
		imageDir = cacheRoot + "image/";
		audioDir = cacheRoot + "audio/";
		movieDir = cacheRoot + "movie/";
		htmlDir = cacheRoot + "html/";
		otherDir = cacheRoot + "other/";
		tempDir = cacheRoot + "temp/";
		tempPhotosDir = cacheRoot + "tempphotos/";
		logDir = cacheRoot + "log/";
		cs2CacheDir = cacheRoot + "cs2cache/";
		httpCacheDir = cacheRoot + "httpcache/";
	}

	// create all well known dirs
	public static void createDirectories(String root) {
		// creates folders if they do not exist.
		// we do not DELETE / CLEAR existing folders (only .clearCache does that)
		new File(dbDir).mkdirs();
		new File(captureDir).mkdirs();
		new File(imageDir).mkdirs();
		new File(audioDir).mkdirs();
		new File(movieDir).mkdirs();
		new File(htmlDir).mkdirs();
		new File(otherDir).mkdirs();
		new File(tempDir).mkdirs();
		new File(tempPhotosDir).mkdirs();
		new File(logDir).mkdirs();
		new File(cs2CacheDir).mkdirs();
		new File(httpCacheDir).mkdirs();
	}

	/**
	 * This recurses through emptyDirectory and stops at the first child that fails to delete.
	 */
	public static boolean deleteFile(File fileOrDirectory) {
		if (!emptyDirectory(fileOrDirectory))
			return false;
		
		return fileOrDirectory.delete(); 
    }

	public static String webFolder(long oid) {
		return prepareFolder("webFolder", oid);
	}

	/*
	 * clear all files in cache directory and files directory
	 */
	public static void clearCache() {
		// cacheRoot and filesRoot themselves are removed as well, so createDirectories is needed
		// afterwards.
		deleteFile(new File(cacheRoot));
		deleteFile(new File(filesRoot));
	}

	// empty directory and return boolean indicating success
	private static boolean emptyDirectory(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();

			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					if (!deleteFile(new File(fileOrDirectory, children[i])))
						return false;
				}
			}
		}
		return true;
	}

	// clear temp photos directory
	public static void clearParsingCache() {
		// Despite the method name, this empties tempPhotosDir, not the files made by
		// nextParsingCachePath.
		emptyDirectory(new File(tempPhotosDir));
	}
}
