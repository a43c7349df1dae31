/*
 * Builds a paged photo carousel: the fragment inflates a layout, sizes and centres it from dp
 * values given to the constructor, and feeds a ViewPager through an inner
 * FragmentStatePagerAdapter that makes one PhotoCarouselItemFragment per path. When there is more
 * than one path, a PageControlView is laid over the lower part of the carousel and follows the
 * selected page. Page changes and the back key are passed to the ObjectDetailView given at
 * construction. Both listeners call it without a null check, so it must be set before the views
 * are created.
 */
package com.welvelia.activities.mza;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welvelia.activities.common.PageControlView;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.edgellhtf.R;

import java.util.ArrayList;

/**
 * 
 * Photo carousel
 * 
 * PhotoCarouselFragment.java organizes the viewgroup that holds the multiple-photo item fragments.
 */
public class PhotoCarouselFragment extends Fragment{

	private static final String logTag = PhotoCarouselFragment.class.getSimpleName();
	
	/**
	 * Gets page-change and back-key calls from this fragment, and is handed to every page fragment
	 * so a tap can open the gallery.
	 */
	private ObjectDetailView detailView;
	private long tourId;
	private ArrayList<String> photoPaths;
	/**
	 * Top margin in dp for the root view, also passed on to each page.
	 */
	private int topOffset;
	/*
	 *  photo details
	 */
	private int width;
	/**
	 * Holds the constructor height plus 5 dp. It sets the root view height and the indicator
	 * position, and is passed to each page.
	 */
	private int height;
	/* 
	 * the color of the background
	 */
	private int backgroundColor;
	/**
	 * Index of the shown page. It starts at 0 and changes only in onPageSelected.
	 */
	private int currentPage;
	
	private View rootView;
	private CarouselPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private PageControlView pageIndicator;

	/**
	 * Leaves every field at its default, so photoPaths and detailView are null and getCount
	 * reports zero pages.
	 */
	@SuppressLint("ValidFragment")
	public PhotoCarouselFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public PhotoCarouselFragment(long tourId, ObjectDetailView detailView, ArrayList<String> photoPaths, int topOffset, int width, int height, int backgroundColor) {
		super();		
		this.tourId = tourId;
		this.detailView = detailView;
		this.photoPaths = photoPaths;
		this.topOffset = topOffset;
		this.width = width;
		// Add some padding to accomodate the page control displayed at the bottom
		this.height = (height+5);
		this.backgroundColor = backgroundColor;
		this.currentPage = 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.e(logTag, "Frag on create view");
		
		// Inflated with attachToRoot false so the container attaches it. The later cast needs the
		// layout's root to be a RelativeLayout.
		rootView = inflater.inflate(R.layout.carouselmenu, container, false);
		rootView.setBackgroundColor(backgroundColor);
        
        // Both sizes are dp. For example, a constructor height of 300 is stored as 305, so the
        // root gets dp2px(305) pixels high.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenDims.dp2px(width), ScreenDims.dp2px(height));
        // -1 is RelativeLayout.TRUE, which turns on horizontal centring.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        params.setMargins(0, ScreenDims.dp2px(topOffset), 0, 0);
        rootView.setLayoutParams(params);
		Log.e(logTag, "Frag here 1");
		
		// With one photo or a null list no indicator is made, and pageIndicator stays null;
		// onPageSelected checks for that.
		if (photoPaths != null && photoPaths.size() > 1) {
			// add the page control
			pageIndicator = new PageControlView(container.getContext(), 200, photoPaths.size());
			
			// The 200 dp box matches the 200 width passed to PageControlView.
			RelativeLayout.LayoutParams pageIndicatorParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(200), ScreenDims.dp2px(20));
			pageIndicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			// Places the indicator 30 dp above the bottom. With a stored height of 305 the top
			// margin is 275 dp, so the 20 dp indicator spans 275 to 295.
			pageIndicatorParams.topMargin = (ScreenDims.dp2px(height-30));
			((RelativeLayout)rootView).addView(pageIndicator, pageIndicatorParams);
		}
		// Retrive the viewPager from the carousel menu layout
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);        
		// Pages are nested inside this fragment, so they use its child fragment manager.
		pagerAdapter = new CarouselPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				if (pageIndicator != null) {
					// Redraws the indicator at once, because invalidate follows the position
					// change.
					pageIndicator.setActivePagePosition(position);
					pageIndicator.invalidate();
				}
				// Tells the detail view which image path is now showing.
				detailView.showCarouselImage(photoPaths.get(currentPage));
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {}	
		});
		
		// The root must be able to take focus in touch mode, and must request it, for key events
		// such as back to reach its key listener.
		rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
				Log.e(logTag, "ON Key pressed");

                // Runs for every back-key event whatever its action. Returning true stops other
                // handlers; any other key returns false and passes through.
                if( keyCode == KeyEvent.KEYCODE_BACK)
                {
					Log.e(logTag, "ON back pressed");
                 	detailView.closeView();
                    return true;
                } 
                else  
                    return false;
    	    }
        } );
        
        Log.e(logTag, "Frag here 3");
        
		return rootView;
	}
	
	/**
	 * Builds page fragments on demand. FragmentStatePagerAdapter may drop pages that are far from
	 * the current one and rebuild them through getItem.
	 */
	private class CarouselPagerAdapter extends FragmentStatePagerAdapter {

        public CarouselPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
   	    	// Makes a new page each time; it gets the height that already includes the extra 5 dp.
   	    	return new PhotoCarouselItemFragment(tourId, detailView, pos, photoPaths.get(pos), topOffset, width, height);
        }

        @Override
        public int getCount() {
            // Reports no pages if photoPaths is null; the constructor without arguments leaves it null.
            return photoPaths == null ? 0 : photoPaths.size();
        }

	}
}
