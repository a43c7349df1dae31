/*
 * Picasso transformation that keeps one horizontal band of an image, chosen by a crop style from 0
 * to 3, and recycles the source whenever it returns a new bitmap. key() joins the style name and
 * size, so each pair gets its own cache entry.
 */
package com.welvelia.assets;

import android.graphics.Bitmap;
import android.util.Log;

import com.squareup.picasso.Transformation;
import com.welvelia.activities.common.ScreenDims;

public class CropTransform implements Transformation
{
	private static final String TAG = CropTransform.class.getSimpleName();
	private int size = 0;
	private int style = 0;
	private String styleName;
	
	public CropTransform (int cropStyle, int buttonHeight)
	{
		style = cropStyle;
		size = buttonHeight;

		switch (style)
		{
		case 0: styleName = "titleonly"; break;
		case 1: styleName = "subtitleonly"; break;
		case 2: styleName = "titleandsubtitle"; break;
		case 3: styleName = "titleoverhang"; break;
		}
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
			Bitmap actualImage = source;

			float scaleFactor = (float)actualImage.getWidth() / ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;

			int cropHeight = 0;

			int origin = 40;

			// Bands as start row and height: style 0 is 40 and 88, style 1 is 128 and 72, style 2
			// is 40 and 160, and style 3 is 128 and 2*(size-64), which is 72 for size 100.
			switch(style)
			{
			case 0:
				cropHeight = 88;
				break;
			case 1: 
				cropHeight = (int) (72);
				origin = 128;
				break;
			case 2:
				cropHeight = (160);
				break;
			case 3:	
				cropHeight = (2 *(this.size - 64));
				origin = 128;
				break;
			default:
				cropHeight = 0;
				origin = 0;
				break;
			}

			// A band that runs past the bottom, such as style 2 on a 150 px tall image (40 + 160 >
			// 150), leaves the source unchanged.
			if ((int)origin + (int)cropHeight > actualImage.getHeight())
			{
				Log.e (TAG, "Origin:" + origin + " Height:" + cropHeight + " is great than image's actual height:" + actualImage.getHeight());
			}
			else
			{
				// A height of zero or less, from an unknown style or from style 3 with size 64 or
				// under, gives a 1x1 bitmap instead.
				if (cropHeight > 0)
					dstImage = Bitmap.createBitmap(actualImage, 0, origin, actualImage.getWidth(), cropHeight);
				else
					dstImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);

				if(dstImage != actualImage)
				{
					actualImage.recycle();
				}
			}
		}

		return dstImage;
	}

	@Override
	public String key()
	{
		return styleName + "_" + size;
	}
}
