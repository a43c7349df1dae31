/*
 * Opens the system chooser to send one image file to another app. The file is exposed through
 * FileProvider under the authority packageName + ".fileprovider", with read permission granted.
 * Any exception while building or starting the intent is logged rather than thrown.
 */
package com.welvelia.activities.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.welvelia.edgellhtf.XCOApplication;

import java.io.File;

public class ShareContentUsingOtherApps  {

	private static final String TAG = ShareContentUsingOtherApps.class.getSimpleName();
	public static void shareImage(Activity contextObject , String pathToFile , String titleForDialog , String titleForShared){
		
		if (titleForDialog == null){
			titleForDialog = "Share using";
		}
		
		// A null path is only logged, and no chooser opens.
		if (pathToFile == null){
			Log.e(TAG , "ImagePath is null");
		}
		else{
			File file = new File(pathToFile);
			if (file != null){
				try{
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					
					// The text after the last dot picks the MIME type. "png" in any case gives
					// image/png; anything else, even a path without a dot, gives image/jpeg.
					String ext  = pathToFile.substring( pathToFile.lastIndexOf(".") + 1);
					Log.e(TAG , "Extension:"+ext);
					if (ext.equalsIgnoreCase("png")){
						sharingIntent.setType("image/png");
					}
					else{
						sharingIntent.setType("image/jpeg");
					}
					
					Log.e(TAG , "Sharing image:"+pathToFile);
					
					// getUriForFile throws IllegalArgumentException when the file lies outside the
					// provider's configured paths; the catch below logs it.
					Uri uri = FileProvider.getUriForFile(contextObject, XCOApplication.packageName + ".fileprovider", new File(pathToFile));
					sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
					contextObject.startActivity(Intent.createChooser(sharingIntent ,titleForDialog));
				}
				catch(Exception  e){
					Log.e(TAG, "Exception:"+e.getLocalizedMessage());
				}
				
			}
		}
	}
}
