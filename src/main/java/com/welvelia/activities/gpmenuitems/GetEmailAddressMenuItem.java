/*
 * Sends a menu item to the right email, sign-in or registration screen, and is also the plain
 * email intro page. launchIntroPage finds the intro page id, picks a target activity from the
 * program flags and the page's options, and starts it with the menu item id, previous title, intro
 * page id and tab flag as extras. launchFirstIntro passes it the first type-7 menu item that
 * buildForm finds. When this class is started itself, onCreate reads the intro page id before the
 * superclass builds the page, then wires the back button.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.gpmenuitems.zipscene.ZSNewPhoneNumber1SendVerificationMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.ZSSignInMenuItem;
import com.welvelia.activities.intropages.GetEmailIntroPage;
import com.welvelia.activities.intropages.RegisterIntroPage;
import com.welvelia.activities.intropages.ratnercostylist.RatnerCoStylistProfileIntroPage;
import com.welvelia.activities.intropages.ratnercostylist.RatnerCoStylistSignInRegisterIntroPage;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.IntroPage;
import com.welvelia.database.tables.IntroPageTable;
import com.welvelia.model.AppConfig;
import com.welvelia.model.PageOptions;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;

public class GetEmailAddressMenuItem extends GetEmailIntroPage 
{
	
	String previousTitle;
	private static final String logTag = GetEmailAddressMenuItem.class.getSimpleName();
	
	public static boolean launchIntroPage(Activity activity,
			TransactionItem menuItemToLoad, String previousTitle,
			boolean isTabWithSingleMenuItem) {
		
		boolean pageLaunched = false;
		
		// Falls back to the first intro page of type 2 when the item has none; an id of 0 means no
		// page, which shows a no-content toast and returns false.
		long introPageId = menuItemToLoad.introPageId != 0 ? menuItemToLoad.introPageId : IntroPage.findIdByType(2);
				
		if (introPageId != 0)
		{
			Intent i = null;
			Session s = Session.getInstance();
			AppConfig appConfig = s.getProgram(activity);
			
			// Stylist programs use the stylist sign-in/register page, or the profile page for
			// profile options; otherwise RatnerPageType picks sign-in (unset type), register or
			// sign-out, and null options leave the extra out.
			if (appConfig.stylistFlag) {
				
				Log.e(logTag, "XXXX Salon App XXXXX");
				IntroPageTable table = new IntroPageTable();
				PageOptions options = table.loadById(introPageId).getIntroPage();
				i = new Intent(activity, RatnerCoStylistSignInRegisterIntroPage.class);
				if (options == null) {
				}
				else
				if (options.isProfilePage()) {
					i = new Intent(activity, RatnerCoStylistProfileIntroPage.class);
				}
				else
				if (options.isPageTypeUnset())
				{
					i.putExtra("RatnerPageType", RatnerCoStylistSignInRegisterIntroPage.signInPageType);
				}
				else 
				if (options.isRegisterPage())
				{
					i.putExtra("RatnerPageType", RatnerCoStylistSignInRegisterIntroPage.registerPageType);
				}
				else 
				if (options.isSignOutPage())
				{
					i.putExtra("RatnerPageType", RatnerCoStylistSignInRegisterIntroPage.signOutPageType);
				}
				
			} else 			
				if (appConfig.hasRegistration) {	
				// With registration on, a sign-up page leads to phone verification for a new
				// account, and any other page leads to sign-in.
				if (hasProfile(introPageId)) {
					i = new Intent(activity, ZSNewPhoneNumber1SendVerificationMenuItem.class);
					i.putExtra("NewAccount", true);
				}
				else 
				   i = new Intent(activity, ZSSignInMenuItem.class);
			}
			else 
			if (RegisterIntroPage.isConfigAbsent(introPageId))
				 i = new Intent(activity, GetEmailAddressMenuItem.class);
			else 
				 i = new Intent(activity, RegisterMenuItem.class);
			
			// Programs without the stylist or registration flags get this class when the register
			// page has no config, otherwise RegisterMenuItem; every target gets the same four
			// extras.
			i.putExtra("MenuItemID", menuItemToLoad.gpMenuItemId);
			i.putExtra("PreviousTitle", previousTitle);
			i.putExtra("IntroPageID", introPageId);
			i.putExtra("IsTabWithSingleMenuItem", isTabWithSingleMenuItem);
			
			// A single-item tab replaces the caller: the new activity starts in a fresh, cleared
			// task with no animation and the caller finishes; otherwise the caller stays and a
			// slide transition runs.
			if (isTabWithSingleMenuItem)
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
			activity.startActivity(i);
			
			if (isTabWithSingleMenuItem == false)
				activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			else
			{
				activity.finish(); 
			}

			pageLaunched = true;
		}
		else
			Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.strNoContent), Toast.LENGTH_SHORT).show();
		
		
		return pageLaunched;
	}
	
	/**
	 * True only when the page's options exist and mark it as a sign-up page.
	 */
	private static boolean hasProfile(long introPageId) {
		
		IntroPageTable table = new IntroPageTable();
		PageOptions options = table.loadById(introPageId).getIntroPage();
		
		return options != null && options.isSignUp();
	}

	/**
	 * Launch the first intro page.
	 */
	
	public static boolean launchFirstIntro(Activity activity, boolean isTabWithSingleMenuItem) {
		TransactionItem firstintroPage = null;
		
		// get first intro page as starting point
		if ((firstintroPage = buildForm()) == null)
			return false;
		
		return launchIntroPage(activity,	firstintroPage, "", isTabWithSingleMenuItem);
	}
	
	/**
	 * Returns the first type-7 menu item whose intro page is not a sign-up page, or null; one
	 * GpMenuItem is reloaded in place for each id, so the returned object holds the last item
	 * loaded.
	 */
	public static TransactionItem buildForm() { 
		
		GpMenuItem form = new GpMenuItem(); 
		
		for (Long menuItemId : GpMenuItem.getMenuItemIdsByType(7)) 
		{	
			form.loadMenuItem(menuItemId);
			if (!hasProfile(form.introPageId)) {
				return form;
			}	
		}
		
		return null;  	
	}

	public void setupViews() {
    	Session.getInstance();
	    MiscFormatter f = new MiscFormatter();
    	// The back button is labelled from the previous screen's title, and pressing it closes
    	// this page with the reverse slide.
    	f.formatBackButton(backButton, previousTitle, appSettings.backButtonText);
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
        // introPageId and isInitialized are set before super.onCreate, so they hold this page's
        // values during the superclass setup; previousTitle is read afterwards for setupViews.
        introPageId = i.getExtras().getLong("IntroPageID");
        isInitialized = true;
		super.onCreate(savedInstanceState);
		previousTitle = getIntent().getExtras().getString("PreviousTitle");
		setupViews();
	}

}
