/*
 * Picasso transformation that leaves the bitmap unchanged and instead sets equal left and right
 * padding on the target ImageView, centering the image within targetWidth. The padding is kept in
 * static fields shared by every instance, so later calls reuse the values computed for the last
 * image size seen.
 */
package com.welvelia.assets;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;
import com.welvelia.activities.common.ScreenDims;

public class TabTransform implements Transformation
{
	private static int horizontalPadding = 0;
	private static int verticalPadding = 0;
	private static int lastWidth = 0;
	private static int lastHeight = 0;

	private static final String TAG = TabTransform.class.getSimpleName();

	ImageView target = null;
	int targetWidth = 0;

	public TabTransform (int width, ImageView view)
	{
		targetWidth = width;
		target = view;
	}
	
	@Override
	public Bitmap transform(Bitmap source)
	{
		Bitmap dstImage = source;
				
		if(dstImage == null)
		{
			dstImage = null;
		}
		else
		{
			// Padding is only recalculated when the image size changes
			if (lastHeight != dstImage.getHeight() || lastWidth != dstImage.getWidth())
			{
				lastHeight = dstImage.getHeight();
				int actualHeight = lastHeight;
				
				lastWidth = dstImage.getWidth();
				int actualWidth = lastWidth;

				// Integer division, kept at 1 or more so that images under 49 px tall do not give 0
				// in the division below.
				int scaleFactor =  Math.max(1, lastHeight / 49);

				int scaledWidth = (int)(((double)targetWidth / (double)ScreenDims.TAB_HEIGHT_PX) * actualHeight);

				int targetImageWidth = targetWidth;
				int targetImageHeight = ScreenDims.TAB_HEIGHT_PX;

				// Example: a 150x98 image gives scaleFactor 2. If scaledWidth exceeds 150, the
				// image width counts as 75, and with targetWidth 200 each side gets (200 - 75) / 2
				// = 62.
				if (scaledWidth > lastWidth)
					targetImageWidth = lastWidth / scaleFactor;

				if (targetWidth > targetImageWidth)
					horizontalPadding = (targetWidth - targetImageWidth) / 2;
				else
					horizontalPadding = 0;
				
				// targetImageHeight is always TAB_HEIGHT_PX, so verticalPadding always comes out
				// 0.
				if (ScreenDims.TAB_HEIGHT_PX > targetImageHeight)
					verticalPadding  = ScreenDims.TAB_HEIGHT_PX - targetImageHeight;
				else
					verticalPadding = 0;
			}

			try
			{
				target.setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding);
				
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception setting padding:" + e.getLocalizedMessage());
			
			}
		}

		return dstImage;
	}

	@Override
	public String key()
	{
		// Because the key is fixed, Picasso caches the results for every width under one name.
		return "tabTransform";
	}
}
