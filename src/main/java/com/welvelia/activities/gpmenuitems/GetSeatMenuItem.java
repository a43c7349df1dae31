/*
 * Opens and hosts the seat intro page for a menu item. launchSeatPage finds the intro page id and
 * starts this activity with it, the previous title and the menu item id. onCreate sets the id
 * before the superclass builds the page, then buildPage turns the tour button into a Save button
 * and wires back.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.intropages.GetSeatIntroPage;
import com.welvelia.content.db.IntroPage;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;

public class GetSeatMenuItem  extends GetSeatIntroPage {

	String previousTitle;

	
	public static boolean launchSeatPage(Activity activity, TransactionItem menuItemToLoad, String previousTitle) {
		boolean result = false;
		
		// Falls back to the first intro page of type 4; an id of 0 means none, which gives a
		// no-content toast and false.
		long introPageId = menuItemToLoad.introPageId != 0 ? menuItemToLoad.introPageId : IntroPage.findIdByType(4);
		
		if (introPageId != 0)
		{
			Intent i = new Intent(activity, GetSeatMenuItem.class);
			i.putExtra("IntroPageID", introPageId);
			i.putExtra("PreviousTitle", previousTitle);
			i.putExtra("MenuItemID", menuItemToLoad.gpMenuItemId); 
			activity.startActivity(i);
			activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

			result = true;
		}
		else
			Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.strNoContent), Toast.LENGTH_SHORT).show();
		
		return result;
	}
	
	public void buildPage() {
		MiscFormatter f = new MiscFormatter();
		f.formatBackButton(backButton, previousTitle, appSettings.backButtonText);

		// The layout's tour button is reused as Save: it stores the entries, then closes with the
		// reverse slide, while back closes without saving.
		Button saveButton = (Button) findViewById(R.id.ipTourBtn);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText(R.string.txtSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View view) {
    	    	saveEntries();
    	    	finish();
    	    	overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
    	    }
    	});
		backButton.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View view) {
    	    	finish();
    	    	overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
    	    }
    	});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
        // The id is set before super.onCreate, so the superclass setup runs with this page's id.
        introPageId = i.getExtras().getLong("IntroPageID");
		super.onCreate(savedInstanceState);
		previousTitle = getIntent().getExtras().getString("PreviousTitle");
		buildPage();
	}
}
