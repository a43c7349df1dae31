/*
 * AssetLoader fixed to the Other type, so names resolve against the other-files cache directory
 * and the server's "Other" folder.
 */
package com.welvelia.assets;

import android.content.Context;

public class OtherAssetLoader extends AssetLoader 
{
	private static final String TAG = OtherAssetLoader.class.getSimpleName();
	
	public OtherAssetLoader (Context context) 
	{
		super (context, AssetTypes.Other);
	}
	
	public OtherAssetLoader (Context context, String fileName)
	{
		super (context, AssetTypes.Other, fileName);
	}
}
