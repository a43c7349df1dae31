/*
 * Base activity for intro pages. onCreate chooses the page id, loads the program settings and the
 * page record, and finds the title bar views; subclasses then call updateLayout to fill and wire
 * them. Navigation relies on IntroPageNavigationManager's static state. Next advances the
 * sequence, and goToPage maps the new entry's type to a page class and starts it. Back moves the
 * sequence back and finishes this page. Subclasses must set introPageId or navigationGate before
 * the base methods read them.
 */
package com.welvelia.activities.intropages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.BannerSupport;
import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.activities.common.IntroPageType;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.activities.intropages.map.MapIntroPage;
import com.welvelia.activities.intropages.survey.SurveyIntroPage;
import com.welvelia.content.db.IntroPage;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.AppConfig;
import com.welvelia.model.Session;
import com.welvelia.utilities.AnalyticsTracker;
import com.welvelia.utilities.CacheDirs;

import java.io.File;

/**
 * Common frame of every intro page: loads the page record and the program settings, builds the
 * title bar with back and next buttons, and moves through the intro page sequence of
 * IntroPageNavigationManager.
 */
public class BaseIntroPageActivity extends Activity {

	/**
	 * Background of the page body; shared by every page.
	 */
	public static int backgroundImageRes = R.drawable.whitebackground;

	/**
	 * Program settings taken from the session; fallbackSettings starts as the same object.
	 */
	protected AppConfig appSettings;
	/**
	 * The program settings handed to a tab bar that the page builds itself.
	 */
	protected AppConfig fallbackSettings;
	protected IntroPage pageInfo;
	/**
	 * Set before super.onCreate by launchers that know the page; otherwise taken from the
	 * "IntroPageID" extra or the current entry of the sequence.
	 */
	protected long introPageId;

	protected RelativeLayout.LayoutParams layoutParams;
	protected RelativeLayout titleLayout;
	protected RelativeLayout subtitleLayout;
	protected RelativeLayout containerLayout;
	protected LinearLayout contentLayout;
	protected RelativeLayout menuLayout;
	protected TextView titleText;
	protected TextView subtitleText;
	protected Button backButton;
	protected ImageButton nextButton;
	protected ImageView bannerImageView;
	protected ProgressDialog progressDialog;
	protected ProgressBar progressBar;
	protected Drawable layoutDrawable;
	protected Drawable imageDrawable;

	protected boolean isLoaded = false;
	protected boolean isInitialized = false;
	protected boolean isTabWithSingleMenuItem = false;
	protected boolean isEmbedded = false;

	/**
	 * When set, leaving the page forward is allowed only if it answers true.
	 */
	protected RentalSessionCheck navigationGate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intropage);

		Intent intent = getIntent();
		// The id comes from the first available source: a value already in the field, then the
		// extra, then the sequence's current entry, then the manager's introPageID.
		if (introPageId == 0 && intent != null) {
			introPageId = intent.getLongExtra("IntroPageID", 0L);
		}
		if (introPageId == 0) {
			// Pages of the sequence: the entry the navigation manager stands on
			if (IntroPageNavigationManager.getTargetSeq() != null
					&& IntroPageNavigationManager.currentPageIndex >= 0
					&& IntroPageNavigationManager.currentPageIndex < IntroPageNavigationManager.getTargetSeq().size()) {
				introPageId = IntroPageNavigationManager.getIntroPageID(IntroPageNavigationManager.getCurrentIntroPageDicEntry());
			} else {
				// Also reached when the current index is outside the sequence, so nothing is read
				// past its end.
				introPageId = IntroPageNavigationManager.introPageID;
			}
		}
		if (intent != null) {
			// The current value is kept when the extra is missing.
			isTabWithSingleMenuItem = intent.getBooleanExtra("IsTabWithSingleMenuItem", isTabWithSingleMenuItem);
		}

		appSettings = Session.getInstance().getProgram(this);
		fallbackSettings = appSettings;
		pageInfo = new IntroPage(introPageId);

		titleLayout = (RelativeLayout) findViewById(R.id.ipTitleRL);
		subtitleLayout = (RelativeLayout) findViewById(R.id.ipSubtitleRL);
		titleText = (TextView) findViewById(R.id.ipTitleTV);
		subtitleText = (TextView) findViewById(R.id.ipSubtitleTV);
		backButton = (Button) findViewById(R.id.ipBackBtn);
		nextButton = (ImageButton) findViewById(R.id.ipNextIBtn);
	}

	/**
	 * Fills the title bar from the page record and wires the default buttons: next moves on in
	 * the sequence, back returns to the previous page.
	 */
	public void updateLayout() {
		titleText.setText(pageInfo.targetTitle != null ? pageInfo.targetTitle : "");
		subtitleText.setText(pageInfo.targetDescription != null ? pageInfo.targetDescription : "");

		// The background is used only when the file exists in the image cache; otherwise
		// layoutDrawable is left as it was. This method does not apply it to any view.
		if (pageInfo.backgroundImageFn != null && pageInfo.backgroundImageFn.length() > 0) {
			File background = new File(CacheDirs.imageDir, pageInfo.backgroundImageFn);
			if (background.exists()) {
				layoutDrawable = Drawable.createFromPath(background.getAbsolutePath());
			}
		}

		nextButton.setImageResource(R.drawable.arrow_right_small);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextPage();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (IntroPageNavigationManager.getTargetSeq() != null
						&& IntroPageNavigationManager.getTargetSeq().size() > 0) {
					// The returned entry is not used; the call is made only for its effect on the
					// manager's current entry, and only when a sequence exists.
					IntroPageNavigationManager.getPrevIntroPageDicEntry();
				}
				finish();
				// These slide animations run in the opposite direction to the forward ones in
				// goToNextPage.
				overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
			}
		});
	}

	/**
	 * Opens the page for an IntroPageType code; the end of the sequence opens the tab bar.
	 */
	public void goToPage(int screenType) {
		Class next = null;
		switch (screenType) {
			case IntroPageType.WELCOME:
				next = WelcomePage.class;
				break;
			case IntroPageType.OPT_IN:
				next = OptInIntroPage.class;
				break;
			case IntroPageType.GET_EMAIL_ADDRESS:
				// The plain email page when the register page has no configuration
				if (RegisterIntroPage.isConfigAbsent(IntroPageNavigationManager.introPageID)) {
					next = GetEmailIntroPage.class;
				} else {
					next = RegisterIntroPage.class;
				}
				break;
			case IntroPageType.VISIT_LENGTH:
				next = VisitLengthIntroPage.class;
				break;
			case IntroPageType.TEAM_GET_SEAT:
				next = GetSeatIntroPage.class;
				break;
			case IntroPageType.SURVEY:
				next = SurveyIntroPage.class;
				break;
			case IntroPageType.MAP:
				next = MapIntroPage.class;
				break;
			case IntroPageType.INFORMATION:
				next = InfoIntroPage.class;
				break;
			case IntroPageType.PROMOTION:
				next = PromoIntroPage.class;
				break;
			case IntroPageType.GUIDE:
				next = GuideIntroPage.class;
				break;
			case IntroPageType.SEARCH_FOR_STORE:
				next = SearchForStoreIntroPage.class;
				break;
			case IntroPageType.TABBAR:
				// The tab bar case finishes this page itself and leaves next null, so no activity
				// is started below.
				finish();
				TabBarController.open(this);
				break;
			default:
				// An unknown type opens nothing and this page stays.
				break;
		}
		if (next != null) {
			startActivity(new Intent(this, next));
		}
	}

	public void goToNextPage() {
		// With a gate set, a false answer blocks the move before the manager advances, so the
		// sequence position stays unchanged.
		if (navigationGate != null && !navigationGate.isRentalPending()) {
			return;
		}
		// The sequence is advanced first, and the type code of the new entry chooses the page
		// class.
		int screenType = IntroPageNavigationManager.pushScreenReturnType(
				IntroPageNavigationManager.getNextIntroPageDicEntry());
		goToPage(screenType);
		// The animation is applied even when goToPage opened nothing.
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	protected boolean showBannerForScreen(boolean impactBannerEnabled, long impactBannerId) {
		// True when a banner was found for this screen.
		return (new BannerSupport()).getBannerForCurrentScreen(impactBannerEnabled, impactBannerId) != null;
	}

	protected void trackPageExit() {
		// Sends the page's analytics screen name as the label and its id as the value.
		AnalyticsTracker.sendEventWithTracker("IntroPage", "Exit", pageInfo.googleAnalyticsScreenName, introPageId);
	}

	public void showDialog(String title, String message) {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setTitle(title);
		ad.setMessage(message);
		// The only button dismisses the dialog.
		ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ad.setIcon(R.drawable.android_app_icon);
		ad.show();
	}

	public void showDialogFromResource(int titleRes, String message) {
		showDialog(getResources().getString(titleRes), message);
	}

	public void showDialogFromResource(String title, String message) {
		// The string title is passed through unchanged; no resource lookup happens.
		showDialog(title, message);
	}
}
