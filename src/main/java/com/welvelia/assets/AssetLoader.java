/*
 * Resolves asset names of one type to local file paths by looking in turn at the on-disk cache,
 * the app's packaged assets and the remote stream source in AssetUtils, and then queuing a
 * download for whatever is still missing. getFileOrDownload wraps one name in a list for
 * downloadFiles and accepts the first path only if that file now exists with at least 5 bytes.
 * assetName, fileName and listener are overwritten by each call, so fetchCurrentFile,
 * getCurrentUrl and getCurrentFileName act on whichever name was passed last.
 */
package com.welvelia.assets;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.welvelia.activities.common.OnAssetDownloadCompleteListener;
import com.welvelia.download.AssetDownloadTask;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AssetLoader 
{
	private static final String TAG = AssetLoader.class.getSimpleName();
	
	private String cloudBaseUrl;
	protected String assetName;
	private Context context;

	private String assetType;
	
	protected String  fileName;
	private String  cacheDir;
	private CountDownLatch downloadLatch;
	protected OnAssetDownloadCompleteListener listener;

	public AssetLoader (Context context, String assetType) {
		this.context = context;

		// Both lookups match the type name case-insensitively; a name matching no AssetTypes
		// constant leaves cloudBaseUrl and cacheDir null.
		cloudBaseUrl = AssetTypes.getSubfolderName(assetType);
		cacheDir = AssetTypes.getCacheDirectory(assetType);
		this.assetType = assetType;
	}

	public AssetLoader (Context context, String assetType, String assetName)
	{
		this.context = context;

		cloudBaseUrl = AssetTypes.getSubfolderName(assetType);
		cacheDir = AssetTypes.getCacheDirectory(assetType);
		this.assetType = assetType;
		this.assetName = assetName;
	}
	
	public String getAssetType ()
	{
		return assetType;
	}

	public String getFile (String assetName)
	{
		return getFileOrDownload (assetName, false, null, null);
	}
	
	public String getFileOrDownload (String assetName, boolean cachedOnly, Activity activity, OnAssetDownloadCompleteListener listener)
	{
		String foundPath = null;

		this.assetName = assetName;
		
		List<String> filenames = new ArrayList<String>(1);
		
		filenames.add(assetName);
		
		List<String> assetFiles = downloadFiles (filenames, cachedOnly, activity, listener);
		
		// A null or empty list maps to null; downloadFiles gives one for a failed wait on the
		// download, or for a missing file when cachedOnly is set.
		foundPath = (assetFiles == null || assetFiles.size() == 0) ? null : assetFiles.get(0);
		
		if (foundPath != null)
		{
			File file = new File(foundPath);
			
			// A queued download still returns its target path, so this existence and size check is
			// what keeps the result null until the file has arrived.
			if (!file.exists() || file.length() < 5)
				foundPath = null;
		}
		
		return foundPath;
	}
	
	public ArrayList<String> downloadFiles (List<String> filenames, boolean cachedOnly, Activity activity, OnAssetDownloadCompleteListener listener)
	{
		String filePath;
		File file;
		ArrayList<String> foundPaths = null;
		List<String> notCached = new ArrayList<String>(10);
		
		this.listener = listener;
		
		if (filenames == null)
			return null;
		else
			foundPaths = new ArrayList<String>(filenames.size());
		
		// Null entries are skipped, so the returned list can be shorter than filenames and its
		// indexes need not match.
		for (int i = 0; i < filenames.size(); i++)
		{
			if (filenames.get(i) != null)
			{
				// Only the part after the last slash names the cached file, so "pages/logo.png"
				// and "logo.png" share the path cacheDir + "logo.png".
				fileName = AssetUtils.getFileName(filenames.get(i));
		
				filePath = cacheDir + fileName;
	
				/* Check if the file exists in local cache */
				file = new File(filePath);
				
				// A cached file under 10 bytes is deleted and treated as missing, so the steps
				// below fetch it again.
				if (file.exists() && file.length() < 10)
				{
					Log.e (TAG, "Invalid asset file found:" + filePath + " length:" + file.length() + " bytes...deleting now"); 
					file.delete();
					file = new File(filePath);
				}
				
				/* Check for packaged asset */
				if (!file.exists()) 
				{
					String assetName = fileName;

					try
					{
						// openFd only tests whether a packaged asset with the bare file name
						// exists; any exception means there is none, and the next source is tried.
						AssetFileDescriptor assetFile = context.getAssets().openFd(assetName);
						
						if (assetFile != null)
							AppUtils.copyAsset (context, filePath, fileName);
					}
					catch (Exception e) { /* Asset file not available, do nothing */ }
				}
	
				/* Try to fetch it through the remote asset source */
				if (!file.exists()) 
					AssetUtils.getCachedUri (filenames.get(i), assetType);
				
				// File.exists() reads the file system on each call, so a copy made above by
				// AppUtils.copyAsset or AssetUtils.getCachedUri, which writes to this same cache
				// path, is seen here.
				if (!file.exists()) 
				{
					// With cachedOnly a missing name is left out; otherwise it is queued for
					// download and its future path is already added to the result.
					if (!cachedOnly)
					{
						notCached.add(filenames.get(i));
						foundPaths.add(filePath);
					}
				}
				else
					foundPaths.add(filePath);
			}
		}
		
		if (notCached.size() > 0)
		{
			int count = notCached.size();
			String [] cloudUrls = new String [notCached.size()];
			
			String [] names = new String [notCached.size()];
			
			for (int i = 0; i < count; i++)
			{
				names [i] = AssetUtils.getFileName(notCached.get(i));
				cloudUrls [i] = AssetUtils.getCloudUrl (notCached.get(i), cloudBaseUrl);
			}
			
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    
			// The download runs only when an active network is both available and connected;
			// otherwise a toast is shown and the queued paths are still returned, for callers such
			// as getFileOrDownload to filter out.
			boolean asyncDownload =  cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
			
			if (asyncDownload)
			{
				AssetDownloadTask dltask = new AssetDownloadTask (context, names, cloudUrls, assetType, downloadLatch, listener, AssetTypes.getLoadingMessage(assetType), activity);
				
				dltask.execute();
				
				try 
				{
					// With no listener, the task's get() is called before returning; with a
					// listener, completion is left to it. An exception from get() makes the whole
					// result null.
					if (listener == null)
						dltask.get();
				} 
				catch (Exception e) 
				{
					Log.e (TAG, "Asynch get asset download exception:" + e.getMessage());
					foundPaths = null;
				}
			}
			else
			{
				Toast.makeText(context, R.string.NoNetworkConnection, Toast.LENGTH_SHORT).show();
			}
		}
		
		return foundPaths;
	}

	public String fetchCurrentFile()
	{
		return getFileOrDownload(assetName, false, null, null);
	}


	public String getCachedFile(String assetName) {
		return getFileOrDownload(assetName, true, null, null);
	}

	// Other names the screens use for getFile and getCachedFile
	public String getImagePath(String assetName) { return getFile(assetName); }
	public String getFilePath(String assetName) { return getFile(assetName); }
	public String getLocalPath(String assetName) { return getFile(assetName); }
	public String getAssetPath(String assetName) { return getFile(assetName); }
	public String resolvePath(String assetName) { return getFile(assetName); }
	public String getCachedPath(String assetName) { return getCachedFile(assetName); }
	public String getCachedImagePath(String assetName) { return getCachedFile(assetName); }

	public String getCurrentFileName()
	{
		return AssetUtils.getFileName(assetName);
	}
	
	public boolean isCached (String assetName)
	{
		// cachedOnly skips only the network download, so this check can still copy a packaged
		// asset or stream the file from the remote source into the cache.
		return getFileOrDownload (assetName, true, null, null) != null;
	}
	
	public String getCurrentUrl ()
	{
		return AssetUtils.getCloudUrl(assetName, cloudBaseUrl);
	}
	
	public boolean isDownloaded ()
	{
		// Unlike getFileOrDownload, this checks only the cache file for the last assetName, never
		// copies or downloads anything, and needs more than 5 bytes.
		fileName = AssetUtils.getFileName(assetName);
		
		String filePath = cacheDir + fileName;

		/* Check if the file exists in local cache */
		File file = new File(filePath);
		
		return (file.exists() && file.length() > 5);
	}
}
