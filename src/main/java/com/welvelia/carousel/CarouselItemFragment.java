/*
 * Builds one carousel page. It inflates a layout with a hidden title and a square image, loads the
 * item's foreground image (or its general image when none is set), and opens the item through the
 * menu item when the image is tapped. All data comes through the five-argument constructor and
 * lives only in fields, so an instance made with the empty constructor has no item and yields no
 * view.
 */
package com.welvelia.carousel;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.assets.ImageLoader;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;

/**
 * Needed because the page data goes through a constructor with arguments instead of a Bundle, so
 * the system cannot restore it when it re-creates the fragment.
 */
@SuppressLint("ValidFragment")
public class CarouselItemFragment extends Fragment {

	private static final String TAG = CarouselItemFragment.class.getSimpleName();
	private TransactionItem item;
	private BaseMenuItem menuItem;
	@SuppressWarnings("unused")
	private int position, offsetDp, imageWidthDp;

	@SuppressLint("ValidFragment")
	public CarouselItemFragment(BaseMenuItem menuItem, int position, int offsetDP, int imageWidthDP, TransactionItem item) {
		super();
		this.menuItem = menuItem;
		this.position = position;
		this.offsetDp = offsetDP;
		this.imageWidthDp = imageWidthDP;
		this.item = item;		
	}
	public CarouselItemFragment() {
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No container means the view is not being attached, and no item means the fragment was
		// rebuilt without its data, so nothing is inflated.
		if (container == null || item == null || menuItem == null) {return null;}
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.carouselitem, container, false);
		TextView txtTitle = (TextView) linearLayout.findViewById(R.id.tvCarousel);
		txtTitle.setText(item.targetTitle);
		txtTitle.setVisibility(View.GONE);
		String fileName;
		ImageView iv = (ImageView)linearLayout.findViewById(R.id.ivCarousel);
		// Both sides use the same pixel size converted from imageWidthDp, so the image box is
		// always square.
		iv.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(this.imageWidthDp), ScreenDims.dp2px(this.imageWidthDp)));
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// The carousel foreground image wins over imageFn whenever it is set; otherwise imageFn is
		// used as it is, even if that is null too.
		if (item.carouselForegroundImageFn != null) {
			
			fileName = item.carouselForegroundImageFn;			
		} else {
			fileName = item.imageFn;
		}	
		Log.e(TAG, "Carousel foreground image"+ " width:" + imageWidthDp + " imageFN:" + fileName );
		// The loader gets the same square pixel size as the view, and CENTER_INSIDE keeps the
		// picture's aspect inside that box.
		ImageLoader.loadIntoResized( menuItem, fileName, iv,  ScreenDims.dp2px(this.imageWidthDp),  ScreenDims.dp2px(this.imageWidthDp));
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping opens the page's item under its own title; the other arguments are fixed
				// values.
				menuItem.executeMenuItem(item, item.targetTitle, 0, false, false, null);
			}
		});
		return linearLayout;
	}
}
