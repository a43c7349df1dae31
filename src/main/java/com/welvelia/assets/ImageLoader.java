package com.welvelia.assets;

import a.u;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.c.a.ae;
import com.c.a.t;
import com.welvelia.activities.gpmenuitems.Base;
import com.welvelia.model.AppConfig;

import java.io.File;
import java.io.IOException;

/**
 * Static helpers that pick an image URI and load it into views, with crop or tab transforms.
 */
public class ImageLoader 
{
	private static BitmapFactory.Options decodeOptions;
	private static final String TAG = ImageLoader.class.getSimpleName();

	private static a.c cache = null;
	
	private static t picasso = null;
	private static int loadCount = 0;

	/**
	 * Builds the shared instance only on first call; later contexts are ignored.
	 */
	public static t getPicasso(Context context) {
		if (picasso != null)
			return picasso;
		else {
			decodeOptions = new BitmapFactory.Options();

			if (cache != null) {
				u.a_2 builder = new u.a_2();

				builder.a(cache);

				builder.a();
			} else {
				u.a_2 builder = new u.a_2();

				builder.a();
			}
			DiskCacheDownloader downloader = new DiskCacheDownloader(context);

			t.a_2 builder = new t.a_2(context);

			builder.a(downloader);
			builder.a(new PicassoErrorLogger());

			builder.a(new com.c.a.m(10000));

			picasso = builder.a();

			return picasso;
		}
	}

	/**
	 * Lookup order is packaged asset, cached file, remote stream source, then cloud URL; returns
	 * null only for a null name.
	 */
	public static String getImageUri (Context context, String imageFilename)
	{
		String imageUri = null;
		
		if (imageFilename == null)
			 return imageUri;
		
		String path = AssetUtils.findEmbeddedAsset(context, imageFilename);

		if (path != null)
		{		
			imageUri = "file:///android_asset/" + path;
			Log.d (TAG, "Image exists as embedded asset, URI is:" + imageUri);
		}
		else 
		{
			String filePath = AssetUtils.getImageCachePath(imageFilename);
			File file = new File(filePath);
			
			if (file.exists())
			{
				imageUri = file.toURI().toString();
				Log.d (TAG, "Asset exists in cache, URI is:" + imageUri);
			}
			else
			{
				Log.d (TAG, "Asset does not exist in local image cache @:" + filePath);
				
				imageUri = AssetUtils.getCachedImageUri (imageFilename);
				
				if (imageUri == null)
				{
					imageUri = AssetUtils.getCloudImageUrl (imageFilename);
					Log.e (TAG, "Asset in Cloud, got get it, URI is:" + imageUri);
				}
			}
		}
		
		return imageUri;
	}
	
	public static void loadInto (Context context, String imageFilename, ImageView bitmapView)
	{
		t localPicasso = getPicasso (context);
		
		String imageUri = getImageUri (context, imageFilename);
		
		if (imageUri != null)
		{
			Log.d (TAG, "LoadIFNIntoIV" + imageUri);
			localPicasso.a(imageUri).a(AssetUtils.getFileName(imageFilename)).a(bitmapView);
		}
	}

	public static void loadIntoTransformed (Context context, String imageFilename, ImageView bitmapView, int width)
	{
		t localPicasso = getPicasso (context);
		
		String imageUri = getImageUri (context, imageFilename);
		
		if (imageUri != null)
		{
			ae transform = new TabTransform (width, bitmapView);
			
			if (imageUri.startsWith("http"))
				localPicasso.a(imageUri).a(AssetUtils.getFileName(imageFilename)).a(transform).a(bitmapView);
			else
			{
				Bitmap bmp = null;
				
				if (imageUri.startsWith("file:///android_asset/"))
				{
					imageUri = imageUri.substring(22, imageUri.length());
					
					try
					{
						bmp =  BitmapFactory.decodeStream(context.getAssets().open(imageUri));
					}
					catch (IOException ed) 
					{ 
						Log.e(TAG, "Exception getting image:" + imageUri + " from assets:" + ed.toString()); 
					}
				}
				else
					bmp = BitmapFactory.decodeFile(imageUri.substring(5, imageUri.length()), decodeOptions);
				
				bitmapView.setImageBitmap(transform.a(bmp));
			}
		}
	}

	public static void loadIntoResized (Context context, String imageFilename, ImageView bitmapView, int width, int height)
	{
		t localPicasso = getPicasso (context);
		
		String imageUri = getImageUri (context, imageFilename);
		
		if (imageUri != null)
			localPicasso.a(imageUri).a(AssetUtils.getFileName(imageFilename)).a(width, height).b().a(bitmapView);
	}
	
	private static boolean loadWithCrop (Context context, String imageFilename, int cropStyle, ViewBitmapTarget bitmapTarget, int buttonHeight)
	{
		t localPicasso = getPicasso (context);
		
		String imageUri = getImageUri (context, imageFilename);
		
		if (imageUri == null)
			return false;
		
		ae transform = new CropTransform (cropStyle, buttonHeight);
		
		if (imageUri.startsWith("http"))
			localPicasso.a(imageUri).a(AssetUtils.getFileName(imageFilename)).a(transform).a(bitmapTarget);
		else
		{
			Bitmap bmp = null;
			
			if (imageUri.startsWith("file:///android_asset/"))
			{
				String assetName = imageUri.substring(22, imageUri.length());
				
				Log.d (TAG, "Image asset uri:" + imageUri.toString() + " filename:" + assetName);
				
				try	{ bmp =  BitmapFactory.decodeStream(context.getAssets().open(assetName)); }
				catch (IOException e) 
				{ 
					Log.e(TAG, "Exception getting image:" + assetName + " from assets:" + e.toString()); 
				}
			}
			else
				bmp = BitmapFactory.decodeFile(imageUri.substring(5, imageUri.length()), decodeOptions);
			
			// Local images are decoded and delivered at once, so isLoaded reflects the result
			// here; for http it may not yet.
			bitmapTarget.a(transform.a(bmp), null);
		}
		
		return bitmapTarget.isLoaded();
	}
	
	public static boolean loadIntoBackground (Context context, String imageFilename, ViewBitmapTarget bitmapTarget)
	{
		Log.i (TAG, "LoadIFNIntoBG:" + imageFilename);
		t localPicasso = getPicasso (context);
		
		String imageUri = getImageUri (context, imageFilename);
		
		if (imageUri == null)
			return false;
		
		if (imageUri.startsWith("http"))
			localPicasso.a(imageUri).a(AssetUtils.getFileName(imageFilename)).a(bitmapTarget);
		else
		{
			Bitmap bmp = null;
			
			if (imageUri.startsWith("file:///android_asset/"))
			{
				imageUri = imageUri.substring(22, imageUri.length());

				try	{ bmp =  BitmapFactory.decodeStream(context.getAssets().open(imageUri)); }
				catch (IOException e) 
				{ 
					Log.e(TAG, "Exception getting image:" + imageUri + " from assets:" + e.toString()); 
				}
			}
			else
				bmp = BitmapFactory.decodeFile(imageUri.substring(5, imageUri.length()), decodeOptions);
			
			bitmapTarget.a(bmp, null);
		}
		
		return bitmapTarget.isLoaded();
	}
	
	public static boolean loadBackgroundOrHide (Context context, String imageFilename, AppConfig config, boolean hide, ViewBitmapTarget bitmapTarget)
	{
		// Null names fall back to config.fallbackText; the view is hidden when told to or when
		// loading fails.
		if (!hide)
			hide = !loadWithCrop (context, (imageFilename == null ? config.fallbackText : imageFilename), 1, bitmapTarget, 0);
		
		if (hide) bitmapTarget.getView().setVisibility(View.GONE);
		
		return !hide;
	}
	
	public static boolean loadBackground (Context context, String imageFilename, AppConfig config, ViewBitmapTarget bitmapTarget)
	{
		if (!loadWithCrop (context, (imageFilename == null ? config.fallbackText : imageFilename), 0, bitmapTarget, 0))	
		{
			bitmapTarget.getView().setBackgroundColor(config.bgColor);
			return false;
		}
		else
			return true;
	}
	
	public static boolean loadBackgroundCropped (Context context, String imageFilename, AppConfig config, ViewBitmapTarget bitmapTarget, int buttonHeight)
	{
		return loadWithCrop (context, (imageFilename == null ? config.fallbackText : imageFilename), 3, bitmapTarget, buttonHeight);
	}
	
	public static void loadIntoWithProgress (final Context context, String imageFilename, ImageView bitmapView) 
	{
		t localPicasso = getPicasso (context);
		ae transform = new ArtistEntry (context);
		
		Log.d (TAG, "LoadIFNIntoIV" + imageFilename);

		if (imageFilename.startsWith("http"))
		{
			localPicasso.a(imageFilename).a(transform).a(bitmapView, new com.c.a.e()
			{
				@Override
				public void a() { decrementProgress (context); }
	
				@Override
				public void b() { decrementProgress (context); }
			});
		}
		else
		{
			Bitmap bmp = BitmapFactory.decodeFile(imageFilename, decodeOptions);
			
			bitmapView.setImageBitmap(transform.a(bmp));
		}
	}
	
	/**
	 * Dismisses the progress dialog when the count reaches zero; the count is reset to zero if it
	 * goes negative.
	 */
	private static void decrementProgress (Context context)
	{
		if (context != null && context instanceof Base)
		{
			loadCount--;
			
			if (loadCount < 0)
			{
				Log.e (TAG, "Error progress_animation count went negative");
				loadCount = 0;
			}
			
			if (loadCount == 0)
				((Base)context).dismissProgressDialog();
		}
	}
}
