/*
 * Map intro page opened from a menu item, with a back button and an optional search button. launch
 * decides which intro page to show, passes it and the item's settings to the new activity as
 * Intent extras, and picks the transition. onCreate reads two of those extras before the
 * superclass setup, then wires the buttons. For a tab holding a single menu item, onCreate also
 * builds the tab bar.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welvelia.activities.controls.ActionBarTheme;
import com.welvelia.activities.intropages.map.MapIntroPage;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;

public class WayfindByXCOMapMenuItem extends MapIntroPage {
	private static final String TAG = WayfindByXCOMapMenuItem.class.getSimpleName();
	private ImageButton searchButton;
	
	public static boolean launch(Activity activity,TransactionItem item,String sPreviousTitle)
	{
		return launch(activity,item,sPreviousTitle,false);
	}
	public static boolean launch(Activity activity,TransactionItem item,String sPreviousTitle,boolean isTabWithSingleMenuItem)
	{
		boolean bReturn=false;
		long lIntroPageId = item.introPageId;

		Log.i(TAG,"Map intropageID:"+lIntroPageId);

		// An item without its own intro page falls back to the one found for type 6. If that is
		// also 0, the user gets a no-content toast and launch returns false.
		if (lIntroPageId == 0) 
			lIntroPageId = com.welvelia.content.db.IntroPage.findIdByType(6);
		if (lIntroPageId != 0){
			Intent intent = new Intent(activity,WayfindByXCOMapMenuItem.class);
			intent.putExtra("MenuItemID",item.gpMenuItemId);
			intent.putExtra("PreviousTitle", sPreviousTitle);
			intent.putExtra("IntroPageID", lIntroPageId);
			intent.putExtra("Options",item.options);
			intent.putExtra("IsTabWithSingleMenuItem",isTabWithSingleMenuItem);
			intent.putExtra("GAScreenName", item.googleAnalyticsScreenName);
			if (item.backgroundImageFn!=null) intent.putExtra("BackgroundImageFN", item.backgroundImageFn);
			
			activity.startActivity(intent);	
			// For a tab with a single menu item, the new page replaces the caller without
			// animation; otherwise it slides in over the caller.
			if (isTabWithSingleMenuItem)
			{
				activity.finish();
				activity.overridePendingTransition(0, 0);
			}
			else
				activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
						
			bReturn = true;
		}
		else Toast.makeText(activity.getBaseContext(),activity.getResources().getString(R.string.strNoContent),Toast.LENGTH_SHORT).show();

		return bReturn;
	}
	
	public void setupButtons()
	{
		nextButton.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.VISIBLE);
		
		// Hidden when the caller was finished by launch, since no earlier page of this flow
		// remains to return to.
		if (isTabWithSingleMenuItem)
			backButton.setVisibility(View.INVISIBLE);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {		
				annotation.cleanup();
				finish();
				overridePendingTransition(R.anim.slide_right1,R.anim.slide_left1);		
			}			
		});
		if (annotation!=null && annotation.mapData!=null && annotation.mapData.searchEnabled){
			Log.i(TAG,"search active");
			// The otherwise unused next button is reused as the search button when the map
			// config turns search on.
			searchButton = nextButton;
			searchButton.setBackgroundResource(ActionBarTheme.getSearchIconResId());
			searchButton.setPadding(18, 1, 0, 0);
			searchButton.setVisibility(View.VISIBLE);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {		
					annotation.openSearch();			
				}			
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both fields are assigned before super.onCreate, so they are already set while the
		// superclass setup runs.
		introPageId = getIntent().getExtras().getLong("IntroPageID");
		isTabWithSingleMenuItem=getIntent().getExtras().getBoolean("IsTabWithSingleMenuItem");
		super.onCreate(savedInstanceState);
		
		setupButtons();
		
		if (isTabWithSingleMenuItem)
		{
			TabBarController tabBarController = TabBarController.getInstance();
			// Builds the tab bar into this page's menuLayout and highlights the tab at the
			// controller's selected index.
			this.menuLayout = tabBarController.createTabBar(this,fallbackSettings, false);			
			tabBarController.updateTabIcon(this,tabBarController.selectedIndex);
		}
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG,"In destroy");
		super.onDestroy();
	}
}
