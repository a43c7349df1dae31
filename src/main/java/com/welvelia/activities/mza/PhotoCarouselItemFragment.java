/*
 * Shows one carousel page. It loads a single image file through BitmapHelper, using the width and
 * height given, into an ImageButton. A tap on the button opens the object's photo gallery at this
 * page's position through the ObjectDetailView. A null path or a missing file returns the inflated
 * layout with no image and no click handler.
 */
package com.welvelia.activities.mza;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.welvelia.assets.BitmapHelper;
import com.welvelia.edgellhtf.R;

import java.io.File;

/**
 * 
 * Photo carousel
 * 
 * PhotoCarouselItemFragment.java draws an individual page for each of the multiple items 
 * displayed on an object detail view (carousel)
 */
public class PhotoCarouselItemFragment extends Fragment{

	private static final String logTag = PhotoCarouselItemFragment.class.getSimpleName();
	
	private ObjectDetailView detailView;
	private long tourId;
	/**
	 * Index of this page in the carousel, sent to the gallery on a tap.
	 */
	private int position;
	private String photoPath;
	private int topOffset;
	private int width;
	private int height;
	
	/**
	 * Leaves photoPath null, so onCreateView returns the bare layout.
	 */
	@SuppressLint("ValidFragment")
	public PhotoCarouselItemFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public PhotoCarouselItemFragment(long tourId, ObjectDetailView detailView, int position, String photoPath, int topOffset, int width, int height) {
		super();
		this.tourId = tourId;
		this.detailView = detailView;
		this.position = position;
		this.photoPath = photoPath;
		this.topOffset = topOffset;
		this.width = width;
		this.height = height;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.objectdetailviewphotocarouselimage, container, false);
        
        File file;
		// Open the photo file
		if(photoPath == null)
			return rootView;
		file = new File(photoPath);
		// A path to a missing file skips loading and the listener, just as a null path does.
		if(file.exists())
		{
			// Width and height come from the carousel and already include its extra 5 dp of
			// height.
			Bitmap photo = BitmapHelper.loadBitmap(file.getAbsolutePath(), width, height);
			ImageButton photoImage = (ImageButton) rootView.findViewById(R.id.photocarouselimagebutton);
			photoImage.setImageBitmap(photo);
			// Logs the bitmap size only if loadBitmap returned a bitmap.
			if(photo != null)
				Log.e(logTag, "Photo w,h:" + width +", "+height +"  bitmap w,h:" + photo.getWidth() +"' " + photo.getHeight());
			photoImage.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the object's photo gallery at the photo's page position.
							detailView.showObjectPhotoGallery(tourId, true, position);
						}
					}
				);
		}		return rootView;
	}
}
