/*
 * Opens and runs a survey as a menu item page. startSurvey uses the menu item's intro page, or the
 * page found for type 5 when the item has none. It either starts this activity with the menu item
 * id, title and intro page id, or shows a no-content toast and returns false. onCreate reads
 * IntroPageID before base setup and then wires the buttons. Both buttons hide the keyboard, clear
 * the session's survey answer and close the page; only the next button also sends pending
 * responses.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.welvelia.activities.intropages.survey.SurveyIntroPage;
import com.welvelia.content.db.IntroPage;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.xml2.SurveyResponseSender;

public class SurveyMenuItem extends SurveyIntroPage {
	public static boolean startSurvey(Activity activity, TransactionItem menuItem, String title) {
		long introPageId = menuItem.introPageId;

		// An intro page id of 0 means none is set; if the type-5 lookup also yields 0, the toast
		// is shown instead.
		if (introPageId == 0) {
			introPageId = IntroPage.findIdByType(5);
		}

		boolean activated = false;

		if (introPageId != 0) {
			Intent surveyIntent = new Intent(activity, SurveyMenuItem.class);
			surveyIntent.putExtra("MenuItemID", menuItem.gpMenuItemId);
			surveyIntent.putExtra("PreviousTitle", title);
			surveyIntent.putExtra("IntroPageID", introPageId);

			activity.startActivity(surveyIntent);
			activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

			activated = true;
		} else {
			Toast.makeText(activity.getBaseContext(),
					activity.getResources().getString(R.string.strNoContent),
					Toast.LENGTH_SHORT).show();
		}

		return activated;
	}

	/**
	 * Common initialization
	 */
	public void setupButtons() {
		// The back button is relabelled and, like next, closes the page with the reverse slide
		// animation.
		backButton.setText(R.string.txtOther);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

				Session.getInstance().surveyAnswer = null;
				SurveyResponseSender.sendPendingResponses();
				finish();
				overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

				Session.getInstance().surveyAnswer = null;
				finish();
				overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the intro page id is in place during base setup.
		introPageId = getIntent().getExtras().getLong("IntroPageID");

		super.onCreate(savedInstanceState);
		setupButtons();
	}
}
