/*
 * Shows the registration intro page as a private menu page and changes how it closes. The
 * registration state is recorded before the base page is built. When the page is left by back or
 * done and that state has changed, TabBarController.navigateBack is called after finish; otherwise
 * back just plays the reverse slide.
 */
package com.welvelia.activities.gpmenuitems;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.intropages.RegisterIntroPage;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;
import com.welvelia.content.db.SystemSettings;

public class RegisterMenuItem extends RegisterIntroPage {
	
	String previousTitle;
	
	private boolean wasRegistered;
	
	public void saveActiveField() {
		Session appState = Session.getInstance();
		MiscFormatter s = new MiscFormatter();

		// The next button is removed, and the tour button is reused as a Done button that starts
		// out invisible.
		nextButton.setVisibility(Button.GONE);
		
		Button tourButton = (Button) findViewById(R.id.ipTourBtn);
		tourButton.setText(R.string.txtDone);
		tourButton.setVisibility(Button.INVISIBLE);
		
		tourButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	
				finish();
				
				// Comparing with the state recorded in onCreate tells whether registration changed
				// while this page was open.
				if (wasRegistered != SystemSettings.isUserRegistered()){
					TabBarController.navigateBack(RegisterMenuItem.this);
				}
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	
				finish();
				
				if (wasRegistered != SystemSettings.isUserRegistered()){
					TabBarController.navigateBack(RegisterMenuItem.this);
				}else{
					overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
				}
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Captured before super.onCreate, so the comparison on exit sees any change made on this
		// page.
		wasRegistered = SystemSettings.isUserRegistered();
		
		//extract intro page id
		introPageId = getIntent().getExtras().getLong ("IntroPageID");
		
		// introPageId and isPrivate are set before super.onCreate so that they are in place when
		// the base page is built.
		isPrivate = true;
		
		super.onCreate(savedInstanceState);
		
		previousTitle = getIntent().getExtras().getString("PreviousTitle");

		saveActiveField();

	}
	
	
	
}
