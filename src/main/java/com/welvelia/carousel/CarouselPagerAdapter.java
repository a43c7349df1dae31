/*
 * Supplies one CarouselItemFragment per TransactionItem to the menu's carousel pager and handles
 * page changes. On each change it moves a page indicator and, when the config's carousel
 * background setting is 0, swaps the background to the selected item's image. setItems must run
 * before getCount, getItem or initCarousel, since all of them read the item vector. setWidthDp and
 * initCarousel set the width and offset that getItem hands to each new fragment, so they belong
 * before pages are built. initCarousel adds the indicator to the root view, which must be a
 * RelativeLayout.
 */
package com.welvelia.carousel;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvelia.activities.common.PageControlView;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseTabOrSubMenu;
import com.welvelia.assets.ImageLoader;
import com.welvelia.assets.ViewBitmapTarget;
import com.welvelia.model.AppConfig;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;

import java.util.Vector;

public class CarouselPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	private static float minScale = 0.6f;
	private static float maxScale = 1.0f;
	private static float pageMarginDp = 60.0f;

	private FragmentManager fragmentManager;
	private boolean loaded = false;
	private PageControlView pageControl;

	private BaseTabOrSubMenu menu;

	private int lastPageIndex;
	private Vector<TransactionItem> items;
	/**
	 * getItem fills the current, next and previous fields with the layouts of the requested page
	 * and its neighbours, or null where a page has no view yet.
	 */
	private LinearLayout currentLayout = null, previousLayout = null, nextLayout = null, farNextLayout = null, farPreviousLayout = null;
	
	private ViewBitmapTarget carouselImages;
	private int selectedPage = 0, offsetDp, widthDp;
	private View rootView;
	private AppConfig config;
	private static final String TAG = CarouselPagerAdapter.class.getSimpleName();
	
	public CarouselPagerAdapter(BaseTabOrSubMenu menu, FragmentManager fm, AppConfig config) {
		super(fm);
		this.fragmentManager = fm;
		this.menu = menu;
		this.config = config;
	}	
	/**
	 * Finds the root layout of a page that is already created. A missing fragment or a fragment
	 * without a view throws inside the try, and the method then returns null.
	 */
	private LinearLayout findCarouselLayout(int pageNumber) {
		LinearLayout result = null;
		try {
			Fragment t = fragmentManager.findFragmentByTag(getFragmentTag(pageNumber));
			View v = t.getView().findViewById(R.id.rootCarousel);						
			result = (LinearLayout) v;
			
			if (result != null) {
				
			} else {
				result =null;
			}
		} catch (Exception  e) {
			// page not instantiated yet
		}
		return result;
	}

	// Tag under which the pager's fragment manager keeps the page fragment
	private String getFragmentTag(int position) {
		return "android:switcher:" + menu.carouselPager.getId() + ":" + position;
	}


	@Override
	public Fragment getItem(int pageNumber) {
		Fragment result = null;
		// The pager asks only for positions 0 to getCount()-1, so items.get stays in range.
		result = new CarouselItemFragment(this.menu, pageNumber, offsetDp, widthDp, items.get(pageNumber) );		
		// For page 0 the previous lookup uses position -1, which no fragment has, so
		// previousLayout becomes null.
		this.currentLayout = this.findCarouselLayout(pageNumber);
		this.nextLayout = this.findCarouselLayout(pageNumber+ 1);
		this.previousLayout = this.findCarouselLayout(pageNumber - 1);
		
		return result;
	}	

	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {			
		
	}

	public void setItems(Vector<TransactionItem> items) {
		this.items = items;		
		// For example, 5 items give 4. An empty vector gives -1, and a null vector throws here.
		lastPageIndex = items.size()-1;		
	}

	@Override
	public int getCount() {
		return items.size();
	}
	public void initCarousel(View rootViewIn, int hOffset) {
		rootView = rootViewIn;
		offsetDp = hOffset;
		// The indicator is sized to match its 200 dp layout width and gets the page count as it is
		// at this call.
		pageControl = new PageControlView(menu, 200, items.size());
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(200), ScreenDims.dp2px(20));
		lParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// The indicator sits 50 dp above the carousel offset. An offset of 300 gives a top margin
		// of 250 dp, converted to pixels.
		lParams.topMargin = ScreenDims.dp2px(this.offsetDp - 50);
		((RelativeLayout)rootView).addView(pageControl, lParams);		
		this.carouselImages = new ViewBitmapTarget(menu, rootView);
		// The first item's background is shown before any page is selected, so this needs at least
		// one item; an empty vector throws here.
		if (config.getCarouselBackground() == 0) {
			if (items.get(0).carouselBackgroundImageFn != null) {
				ImageLoader.loadIntoBackground(menu, items.get(0).carouselBackgroundImageFn, this.carouselImages);
			}
		}		
	}
	@Override
	public void onPageSelected(int position) {	
		// The indicator must be redrawn so the new active dot appears.
		pageControl.setActivePagePosition(position);
		pageControl.invalidate();
		// Same rule as initCarousel. An item without a background image leaves the previous
		// background in place.
		if (config.getCarouselBackground() == 0) {
			if (items.get(position).carouselBackgroundImageFn != null) {
				ImageLoader.loadIntoBackground(menu, items.get(position).carouselBackgroundImageFn, this.carouselImages);
			}
		}
	}
	/**
	 * Only fragments created by getItem after this call get the new width.
	 */
	public void setWidthDp(int widthDp) {
		this.widthDp = widthDp;
		Log.i(TAG, "Carousel Image widthDP:" + widthDp);
	}

	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
}
