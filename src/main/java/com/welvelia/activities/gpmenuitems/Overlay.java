/*
 * Mutable holder for one overlay image with its bitmap and view, plus a transform matrix that
 * starts as identity.
 */
package com.welvelia.activities.gpmenuitems;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

public class Overlay {	
	public String path;
	public boolean enabled;
	public Bitmap bitmap;
	public Matrix matrix;
	public ImageView imageView;
	
	public Overlay()
	{
		matrix = new Matrix();
	}
	
	
}
