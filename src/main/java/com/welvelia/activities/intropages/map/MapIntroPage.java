/*
 * Activity page that shows a map image with pins inside the text layout, configured from intent
 * extras. updateLayout builds a MapIntroState for one location or one tour, resolves the map image
 * path and adds an IntroMapView. On each orientation change the view is torn down and rebuilt with
 * its saved MarkerState, switching between full-screen landscape and normal portrait chrome.
 * Lifecycle callbacks stop GPS on stop and release the view on destroy.
 */
package com.welvelia.activities.intropages.map;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.activities.intropages.BaseIntroPageActivity;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.edgellhtf.R;

public class MapIntroPage extends BaseIntroPageActivity {

	private static final String TAG = MapIntroPage.class.getSimpleName();

	/**
	 * Null whenever no map image path was found, and briefly during rebuilds in
	 * onConfigurationChanged.
	 */
	protected IntroMapView annotation;

	private long locationId, tourId;
	private String showLocation = null;

	private MapIntroState customerInfo;

	private LinearLayout textLayout;
	private String title;
	private String backgroundImage;
	private String options;

	private boolean isLandscape = false;

	/**
	 * Builds a new IntroMapView from these arguments plus the inherited pageInfo and subtitle
	 * views, stores it in annotation and appends it to parent. markerState carries the state saved
	 * from the previous view, or null on the first build.
	 */
	private void addAnnotation(
			LinearLayout parent,
			MapIntroState customerInfo,
			String title,
			String options,
			boolean isLandscape,
			boolean singleMenuItem,
			MarkerState markerState
	) {
		annotation = new IntroMapView( this,
										customerInfo, 
								 		title, 
								 		pageInfo, 
								 		subtitleLayout,
								 		(TextView) findViewById(R.id.ipSubtitleTV),
								 		options,
								 		backgroundImage,
							 			isLandscape,
							 			singleMenuItem,
							 			markerState);
		parent.addView(annotation);
	}

	@Override
	public void updateLayout() {
		super.updateLayout();

		// A fresh state is built on each call, so any location or tour chosen earlier is replaced.
		customerInfo = new MapIntroState();

		if (getIntent().getExtras() != null) {
			backgroundImage = getIntent().getExtras().getString(
					"BackgroundImageFN");
			showLocation = getIntent().getExtras().getString("ShowOneLocation");
			// ShowOneLocation wins over TourID: when it is present, LocationID is read and TourID
			// is ignored. A missing TourID reads as 0 and, like an explicit 0, selects nothing.
			if (showLocation != null) {
				locationId = getIntent().getExtras().getLong("LocationID");
				customerInfo.showLocation(locationId, showLocation);
			} else {
				tourId = getIntent().getExtras().getLong("TourID");
				if (tourId != 0)
					customerInfo.showItem(tourId);
			}
		}

		textLayout = (LinearLayout) findViewById(R.id.textlayout);

		// title holds the resolved file path of the level-1 map image, not display text, and is
		// later passed to IntroMapView.
		title = new ImageAssetLoader(this).getFilePath(pageInfo.level1MapImageFn);

		// With no map image path, no annotation is created, so the later configuration and
		// destroy handlers check for null.
		if (title != null) {
			options = null;
			// Options is read only when a map view will actually be built.
			if (getIntent().getExtras() != null)
				options = getIntent().getExtras().getString("Options");
			addAnnotation(textLayout, 
					customerInfo, 
					title, 
					options, 
					isLandscape, 
					isTabWithSingleMenuItem, 
					null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Both branches follow the same order: capture the old view's mapState, clear the layout,
		// detach and drop the old view, change window and bar visibility, then rebuild with the
		// saved state. Capturing after annotation is set to null would pass null.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// Save map state before destroying text view
			MarkerState state = annotation != null ? annotation.mapState : null;

			// Remove text view
			((LinearLayout) findViewById(R.id.textlayout)).removeAllViews();

			if (annotation != null)
				annotation.detach();
			annotation = null;

			// Landscape hides the title and subtitle bars, and also the tab bar for a single-item
			// tab. It always builds the view with singleMenuItem false.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			titleLayout.setVisibility(View.GONE);
			if (subtitleLayout != null)
				subtitleLayout.setVisibility(View.GONE);

			isLandscape = true;
			if (isTabWithSingleMenuItem)
				TabBarController.getInstance().hideTabBar();

			if (title != null)
				addAnnotation(textLayout, customerInfo, title, options,
						isLandscape, false, state);

		} else {

			MarkerState state = annotation != null ? annotation.mapState : null;

			((LinearLayout) findViewById(R.id.textlayout)).removeAllViews();

			if (annotation != null)
				annotation.detach();
			annotation = null;

			// With FLAG_FULLSCREEN as the mask, this call clears the full-screen flag that was set
			// in landscape.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			titleLayout.setVisibility(View.VISIBLE);
			// Subtitle visibility returns to the page's own setting rather than always becoming
			// visible.
			if (subtitleLayout != null)
				subtitleLayout.setVisibility(pageInfo.suppressSubtitleLine ? View.GONE
						: View.VISIBLE);

			isLandscape = false;
			if (isTabWithSingleMenuItem)
				TabBarController.getInstance().showTabBar();

			if (title != null)
				addAnnotation(textLayout, customerInfo, title, options,
						isLandscape, isTabWithSingleMenuItem, state);

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		updateLayout();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Destroy Map intro page");

		// An annotation exists only when a map image was found.
		if (annotation != null)
			annotation.release();
		annotation = null;

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		Log.i(TAG, "Stop Map intro page");

		// GPS use stops whenever the page stops, not only when it is destroyed.
		if (annotation != null)
			annotation.disableGps();

		super.onStop();
	}

}
