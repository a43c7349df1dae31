/*
 * AssetLoader fixed to the Audio type, so names resolve against the audio cache directory and the
 * server's "Audio" folder.
 */
package com.welvelia.assets;

import android.content.Context;

public class AudioAssetLoader extends AssetLoader
{
	private static final String TAG = AudioAssetLoader.class.getSimpleName();

	public AudioAssetLoader (Context context) 
	{
		super (context, AssetTypes.Audio);
	}
	
	public AudioAssetLoader (Context context, String fileName)
	{
		super (context, AssetTypes.Audio, fileName);
	}
}
