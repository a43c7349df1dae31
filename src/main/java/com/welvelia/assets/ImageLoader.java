/*
 * Loads images into views through one shared Picasso instance or by decoding them directly.
 * getImageUri decides where an image comes from. http URIs go through Picasso asynchronously,
 * while packaged-asset and file URIs are decoded on the calling thread and handed to the view or
 * target straight away, after any transform. loadIntoWithProgress counts pending network loads so
 * that a Base screen's progress dialog closes after the last one finishes.
 */
package com.welvelia.assets;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.welvelia.activities.gpmenuitems.Base;
import com.welvelia.model.AppConfig;

import java.io.File;
import java.io.IOException;

public class ImageLoader 
{
	/**
	 * Set only inside getPicasso; every method that decodes calls getPicasso first, so it is ready
	 * by then.
	 */
	private static BitmapFactory.Options decodeOptions;
	private static final String TAG = ImageLoader.class.getSimpleName();

	private static Cache cache = null;
	
	private static Picasso picasso = null;
	/**
	 * Network loads started by loadIntoWithProgress for a Base context and not yet finished; the
	 * count is shared by all screens.
	 */
	private static int loadCount = 0;

	public static Picasso getPicasso(Context context) {
		// The first call builds and keeps the instance with its context; later calls return that
		// instance whatever context they pass.
		if (picasso != null)
			return picasso;
		else {
			decodeOptions = new BitmapFactory.Options();

			if (cache != null) {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();

				builder.cache(cache);

				builder.build();
			} else {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();

				builder.build();
			}
			// Downloads go through DiskCacheDownloader, failures go to PicassoErrorLogger, and
			// decoded images are kept in an LruCache of size 10000.
			DiskCacheDownloader downloader = new DiskCacheDownloader(context);

			Picasso.Builder builder = new Picasso.Builder(context);

			builder.downloader(downloader);
			builder.listener(new PicassoErrorLogger());

			builder.memoryCache(new LruCache(10000));

			picasso = builder.build();

			return picasso;
		}
	}

	public static String getImageUri (Context context, String imageFilename)
	{
		String imageUri = null;
		
		if (imageFilename == null)
			 return imageUri;
		
		// Sources are tried in order: a packaged asset with the bare file name, the image cache
		// file, the remote stream source copied into the cache, and finally the server URL in the
		// Image folder.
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
		Picasso localPicasso = getPicasso (context);
		
		String imageUri = getImageUri (context, imageFilename);
		
		if (imageUri != null)
		{
			Log.d (TAG, "LoadIFNIntoIV" + imageUri);
			// stableKey uses only the file name, so one image reached through different URIs
			// shares a single Picasso cache entry.
			localPicasso.load(imageUri).stableKey(AssetUtils.getFileName(imageFilename)).into(bitmapView);
		}
	}

	public static void loadIntoTransformed (Context context, String imageFilename, ImageView bitmapView, int width)
	{
		Picasso localPicasso = getPicasso (context);
		
		String imageUri = getImageUri (context, imageFilename);
		
		if (imageUri != null)
		{
			Transformation transform = new TabTransform (width, bitmapView);
			
			if (imageUri.startsWith("http"))
				localPicasso.load(imageUri).stableKey(AssetUtils.getFileName(imageFilename)).transform(transform).into(bitmapView);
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
				
				// Cache URIs come from File.toURI, so removing the 5-character "file:" prefix
				// gives the path; a failed decode passes null, which TabTransform returns
				// unchanged, clearing the image.
				bitmapView.setImageBitmap(transform.transform(bmp));
			}
		}
	}

	public static void loadIntoResized (Context context, String imageFilename, ImageView bitmapView, int width, int height)
	{
		Picasso localPicasso = getPicasso (context);
		
		String imageUri = getImageUri (context, imageFilename);
		
		if (imageUri != null)
			localPicasso.load(imageUri).stableKey(AssetUtils.getFileName(imageFilename)).resize(width, height).centerInside().into(bitmapView);
	}
	
	private static boolean loadWithCrop (Context context, String imageFilename, int cropStyle, ViewBitmapTarget bitmapTarget, int buttonHeight)
	{
		Picasso localPicasso = getPicasso (context);
		
		String imageUri = getImageUri (context, imageFilename);
		
		// getImageUri gives null only for a null name, so this happens when there is no name and
		// no fallbackText.
		if (imageUri == null)
			return false;
		
		Transformation transform = new CropTransform (cropStyle, buttonHeight);
		
		if (imageUri.startsWith("http"))
			localPicasso.load(imageUri).stableKey(AssetUtils.getFileName(imageFilename)).transform(transform).into(bitmapTarget);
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
			
			// The decoded bitmap, which may be null, is cropped and handed to the target at once,
			// with null as the loaded-from argument.
			bitmapTarget.onBitmapLoaded(transform.transform(bmp), null);
		}
		
		// The result is what the target reports right after the request; for an http URI, Picasso
		// may still be loading.
		return bitmapTarget.isLoaded();
	}
	
	public static boolean loadIntoBackground (Context context, String imageFilename, ViewBitmapTarget bitmapTarget)
	{
		Log.i (TAG, "LoadIFNIntoBG:" + imageFilename);
		Picasso localPicasso = getPicasso (context);
		
		String imageUri = getImageUri (context, imageFilename);
		
		if (imageUri == null)
			return false;
		
		if (imageUri.startsWith("http"))
			localPicasso.load(imageUri).stableKey(AssetUtils.getFileName(imageFilename)).into(bitmapTarget);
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
			
			bitmapTarget.onBitmapLoaded(bmp, null);
		}
		
		return bitmapTarget.isLoaded();
	}
	
	public static boolean loadBackgroundOrHide (Context context, String imageFilename, AppConfig config, boolean hide, ViewBitmapTarget bitmapTarget)
	{
		// A null name falls back to config.fallbackText, and crop style 1 ignores the size
		// argument of 0.
		if (!hide)
			hide = !loadWithCrop (context, (imageFilename == null ? config.fallbackText : imageFilename), 1, bitmapTarget, 0);
		
		// The view is hidden when hide was passed in or the load reported nothing; the return
		// value says whether it stays shown.
		if (hide) bitmapTarget.getView().setVisibility(View.GONE);
		
		return !hide;
	}
	
	public static boolean loadBackground (Context context, String imageFilename, AppConfig config, ViewBitmapTarget bitmapTarget)
	{
		if (!loadWithCrop (context, (imageFilename == null ? config.fallbackText : imageFilename), 0, bitmapTarget, 0))	
		{
			// On failure the view gets config.bgColor as a plain background instead.
			bitmapTarget.getView().setBackgroundColor(config.bgColor);
			return false;
		}
		else
			return true;
	}
	
	public static boolean loadBackgroundCropped (Context context, String imageFilename, AppConfig config, ViewBitmapTarget bitmapTarget, int buttonHeight)
	{
		// Style 3 crops a band whose height depends on buttonHeight; see CropTransform.
		return loadWithCrop (context, (imageFilename == null ? config.fallbackText : imageFilename), 3, bitmapTarget, buttonHeight);
	}
	
	public static void loadIntoWithProgress (final Context context, String imageFilename, ImageView bitmapView) 
	{
		Picasso localPicasso = getPicasso (context);
		Transformation transform = new ArtistEntry (context);
		
		Log.d (TAG, "LoadIFNIntoIV" + imageFilename);

		// imageFilename must not be null. Only network loads for a Base context are counted, and
		// the callback decrements on both success and error, so the count gets back to zero.
		if (imageFilename.startsWith("http"))
		{
			if (context instanceof Base)
				loadCount++;
			
			localPicasso.load(imageFilename).transform(transform).into(bitmapView, new Callback()
			{
				@Override
				public void onSuccess() { decrementProgress (context); }
	
				@Override
				public void onError() { decrementProgress (context); }
			});
		}
		else
		{
			// Anything not starting with "http" is treated as a plain file path, not a URI, and
			// decoded on this thread.
			Bitmap bmp = BitmapFactory.decodeFile(imageFilename, decodeOptions);
			
			bitmapView.setImageBitmap(transform.transform(bmp));
		}
	}
	
	private static void decrementProgress (Context context)
	{
		if (context != null && context instanceof Base)
		{
			loadCount--;
			
			// A negative count is logged and reset to 0, which also dismisses the dialog.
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
