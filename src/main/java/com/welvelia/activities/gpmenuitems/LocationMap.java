/*
 * Map intro page opened from a menu: after the superclass builds the map screen, it hides the next
 * button, narrows the title and makes back close the page. When the map data enables search, it
 * turns the next-button slot into a search button that calls annotation.show().
 */
package com.welvelia.activities.gpmenuitems;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ActionBarTheme;
import com.welvelia.activities.intropages.map.MapIntroPage;
import com.welvelia.edgellhtf.R;

public class LocationMap extends MapIntroPage {
	
	private static final String TAG = LocationMap.class.getSimpleName();
	/**
	 * Static, so all instances share it; while true, closing plays the reverse slide.
	 */
	private static boolean animateOnExit = true;
    private ImageButton searchButton; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		nextButton.setVisibility(View.INVISIBLE);
		// Leaves 112 dp for the buttons beside the title; a 360 dp display gives a 248 dp title.
		titleText.setWidth(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP-112));
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				if (animateOnExit)
					overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
			}
		});
		
	    if (annotation.mapData.searchEnabled) {
        	Log.i(TAG, "search active"); 
            // The search button reuses the next button's view, which was hidden above and is made
            // visible again here.
            searchButton = (ImageButton) findViewById(R.id.ipNextIBtn);
            searchButton.setBackgroundResource(ActionBarTheme.getSearchIconResId());
            searchButton.setPadding(ScreenDims.dp2px(18), ScreenDims.dp2px(1), 0, 0);
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					annotation.show();
				}
			});
        }
	}
}
