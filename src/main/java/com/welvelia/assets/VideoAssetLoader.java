/*
 * AssetLoader fixed to the Videos type, so names resolve against the movie cache directory and the
 * server's "Movie" folder.
 */
package com.welvelia.assets;

import android.content.Context;

public class VideoAssetLoader extends AssetLoader 
{
	private static final String TAG = VideoAssetLoader.class.getSimpleName();

	public VideoAssetLoader (Context context) 
	{
		super (context, AssetTypes.Videos);
	}
	
	public VideoAssetLoader (Context context, String fileName)
	{
		super (context, AssetTypes.Videos, fileName);
	}
}
