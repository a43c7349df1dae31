/*
 * Chooses a guide's icon from the media linked to it, and builds screen-sized background drawables
 * from image assets. The icon method queries the movie and audio link tables and the photo
 * gallery, and combines the answers into a bit mask. The two drawable methods resolve a file
 * through ImageAssetLoader, decode it as RGB_565 and scale it.
 */
package com.welvelia.activities.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.PhotoGalleryQueries;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.KeyValue;

public class GuideImageLoader {
	private static final String TAG = GuideImageLoader.class.getSimpleName();
	
	// return resourceId of the guide icon according to the different guide use cases (movie, audio, photogallery, all)
	static public int getGuideIconResId(long guideId)
	{
		// Stays 0, meaning no resource, when guideId is 0.
		int result = 0;

		if(guideId != 0)
		{
			// Bit mask: 1 = movies, 2 = audio, 4 = photos; e.g. movies plus photos gives 5 and the
			// movie_photogallery icon.
			int guideUseCases = 0;

			KeyValue[][] movieResult = TableGateway.queryRows("Select MovieID from CM_GUIDE_CM_MOVIE Where GuideID =" + guideId);
			if(movieResult != null && movieResult.length > 0)
			{
				guideUseCases += 1;
			};

			KeyValue[][] audioResult = TableGateway.queryRows("Select AudioID from CM_GUIDE_CM_AUDIO Where GuideID =" + guideId);
			if(audioResult != null && audioResult.length > 0)
			{
				guideUseCases += 2;
			};

			if(PhotoGalleryQueries.hasPhotosForGuide(guideId))
			{
				guideUseCases += 4;
			}

			switch(guideUseCases)
			{
			case 1:
				result = R.drawable.button_guide_movie;
				break;
			case 2:
				result = R.drawable.button_guide_audio;
				break;
			// Movies with audio select the combined icon whether or not photos are present; 0, no
			// linked media, falls to the plain guide icon.
			case 3:
			case 7:
				result = R.drawable.button_guide_all;
				break;
			case 4:
				result = R.drawable.button_guide_photogallery;
				break;
			case 5:
				result = R.drawable.button_guide_movie_photogallery;
				break;
			case 6:
				result = R.drawable.button_guide_audio_photogallery;
				break;
			default:
				result = R.drawable.button_guide;
			}
		}

		return result;
	}
	
	/**
	 * The passed bitmap is recycled once the file is found, so the caller must not draw it
	 * afterwards. Only the returned drawable holds the new bitmap, and null is returned when the
	 * file is missing or fails to decode.
	 */
	public static Drawable scaledFitDrawable(Bitmap scaledBitmap, String imageFn, Context context)
	{
		BitmapDrawable backgroundDrawable = null;
		String imagePath = new ImageAssetLoader(context).getFile(imageFn);
		if(imagePath != null)
		{
			Runtime.getRuntime().gc();
			if(scaledBitmap != null)
			{
				scaledBitmap.recycle();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel and drops alpha, halving memory compared with
			// ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			scaledBitmap = BitmapFactory.decodeFile(imagePath, options);
			if(scaledBitmap != null)
			{
				// scale the image to fit the screen
				int imageHeight = scaledBitmap.getHeight();
				int imageWidth = scaledBitmap.getWidth();
				
				float wRatio = (float)ScreenDims.DEVICE_DISPLAY_WIDTH_PX / (float)imageWidth;
				float hRatio = (float)ScreenDims.DEVICE_DISPLAY_HEIGHT_PX / (float)imageHeight;
				
				float scaleFactor = 0;
				// The smaller ratio wins, so the whole image fits on screen with its aspect kept;
				// e.g. 2160x1440 on a 1080x1920 screen gives ratios 0.5 and 1.33, so 0.5 is used
				// and the result is 1080x720.
				if(hRatio > wRatio)
				{
					scaleFactor = wRatio;
				} else 
				{
					scaleFactor=hRatio;
				}
				
				scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, (int) (scaleFactor * (float)imageWidth), (int) (scaleFactor * (float)imageHeight), true);
				backgroundDrawable = new BitmapDrawable(scaledBitmap);
			}
		}
		
		return backgroundDrawable;
	}
	
	public static Drawable bannerDrawable(Bitmap scaledBitmap, String imageFn, Context context)
	{
		BitmapDrawable backgroundDrawable = null;
		String imagePath = new ImageAssetLoader(context).getFile(imageFn);
		if(imagePath != null)
		{
			Runtime.getRuntime().gc();
			if(scaledBitmap != null)
			{
				scaledBitmap.recycle();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			scaledBitmap = BitmapFactory.decodeFile(imagePath, options);
			if(scaledBitmap != null)
			{
				// scale the banner to the width of the screen and the height of the screen minus 68dp
				int targetHeight = ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP-68);
				// Width and height are set independently, so the banner is stretched and its
				// aspect ratio is not kept.
				scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, ScreenDims.DEVICE_DISPLAY_WIDTH_PX, targetHeight, true);
				backgroundDrawable = new BitmapDrawable(context.getResources(), scaledBitmap);
			}
		}
		
		return backgroundDrawable;
	}
}
