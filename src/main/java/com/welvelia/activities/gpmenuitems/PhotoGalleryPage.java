/*
 * Describes one photo gallery page as an image path and an optional caption, and inflates its view
 * on demand. Static flags shared by all pages control caption display. A static list tracks the
 * image views of inflated pages so older bitmaps can be recycled while the latest two are kept.
 * initImageTracking must run before any page with a caption is inflated.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.edgellhtf.R;

import java.util.ArrayList;

/**
 * Represents each page in the photo gallery.
 * 
 */

public class PhotoGalleryPage {
	private static final String logTag = PhotoGalleryPage.class.getSimpleName();

	public String imagePath;			
	public Drawable placeholder = null;	
	public String caption = null;
	public boolean inflated = false;
	/**
	 * Static, so changing either flag affects every page the next time updateCaptionVisibility
	 * runs.
	 */
	public static boolean captionsEnabled = true;
	public static boolean captionsHidden = false;
	
	private ImageView pageImage;
	private RelativeLayout captionContainer;
	private TextView captionView;
	
	/*
	 * This list keeps track of the images we have used,
	 * so older ones can be recycled while the last two
	 * are retained, to keep memory in check.
	 */
	private static ArrayList<ImageView> trackedImages;
	
	private static void trackImage(ImageView image) {
		trackedImages.add(image);
	}
	
	/**
	 * i stays 0, so each pass removes the oldest entry until only the kept count remains. With 5
	 * tracked images and keep 2, the loop recycles and removes the 3 oldest; with 2 or fewer,
	 * nothing happens.
	 */
	private static void recycleImages(boolean allOfThem) {
		
		int i;
		ImageView iv;
		Drawable d;
		Bitmap bm;
		
		i = 0;
		while((trackedImages.size() - ( allOfThem ? 0 : 2)) - i > 0) {
			iv = trackedImages.get(i);
			d = iv.getDrawable();
			
			if(d instanceof BitmapDrawable) {
				bm = ((BitmapDrawable)d).getBitmap();
				bm.recycle();
			}
			
			trackedImages.remove(i);
		}
	}
	
	/**
	 * Creates the shared list; until this is called, tracking or recycling has no list to use.
	 */
	public static void initImageTracking() {
		trackedImages = new ArrayList<ImageView>();
	}
	
	public static void recycleOldImages() {
		recycleImages(false);
	}
	
	public static void recycleAllImages() {
		recycleImages(true);
	}
	
	public View inflatePage(Activity activity) {
		
		LayoutInflater li;
		RelativeLayout detailsView;
		
		li = activity.getLayoutInflater();
		
		detailsView = (RelativeLayout)li.inflate(R.layout.photogalleryimagepage, null);
		
		//Apply the main context image
		inflated = true;
		pageImage = (ImageView)detailsView.findViewById(R.id.pgImage);
		pageImage.setBackgroundColor(Color.BLACK);
		
		// Decodes the image straight from the file path for each inflation.
		pageImage.setImageDrawable(BitmapDrawable.createFromPath(imagePath));
		
		//Apply the caption
		captionContainer = (RelativeLayout)detailsView.findViewById(R.id.rlPGCaption);
		
		if(caption == null) {
			captionContainer.setVisibility(RelativeLayout.GONE);
		} else {
			captionView = (TextView)detailsView.findViewById(R.id.caption);
			captionView.setText(caption);
			
			// Captions over 400 characters use 10-point text, over 100 use 12, and shorter ones
			// keep the layout's size.
			if(caption.length() > 400) {
				captionView.setTextSize(10.0f);
			} else if(caption.length() > 100) {
				captionView.setTextSize(12.0f);
			}
			
			// Waits for layout because the caption's height is known only after measuring.
			captionView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					Log.e(logTag, "Caption height:" + captionView.getHeight());
				
					// Fit the caption bar to the height of a short caption
					if(captionView.getHeight() > 0 && captionView.getHeight() < 100) {
						// Shrinks the caption bar to the text height plus 7 dp padding, kept at
						// the bottom, but only for captions measured between 1 and 99 pixels.
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, captionView.getHeight() + ScreenDims.dp2px(7));
						rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						captionContainer.setLayoutParams(rlp);
					}
					
					// Removes the listener after the first layout pass, so the bar is sized only
					// once.
					captionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				
			});
			updateCaptionVisibility();
			// Only pages with a caption add their image to the tracking list.
			trackImage(pageImage);
		}
		
		return detailsView;
	}
	
	/**
	 * Needs captionContainer, so it works only after inflatePage has run on this page.
	 */
	public void updateCaptionVisibility() {
		if(!captionsEnabled || caption == null || captionsHidden) {
			captionContainer.setVisibility(RelativeLayout.GONE);
		} else {
			captionContainer.setVisibility(RelativeLayout.VISIBLE);
		}
	}
	


}
