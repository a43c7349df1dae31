/*
 * Sends Google Analytics screen views and events through one tracker shared by all calls. The
 * first sendScreenView or sendEvent call fetches the tracker from the application using the given
 * config. sendEventWithTracker only uses a tracker that was already fetched, so it must be called
 * after one of those two. Each method returns false without sending when the tracker or a required
 * field is missing.
 */
package com.welvelia.utilities;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welvelia.model.AppConfig;
import com.welvelia.edgellhtf.XCOApplication;

/*****************************************************************************
 *
 * DESCRIPTION: This class leverages the applications Google Analytics tracker. 
 *              It provides simplified access to tracking screen views and events.
 *
 *****************************************************************************/

public class AnalyticsTracker {

	/**
	 * Stays null until the application lookup returns a tracker, so a null result is retried on
	 * the next sendScreenView or sendEvent call.
	 */
	private static Tracker tracker = null;
	
	public static boolean sendScreenView(Activity activity, AppConfig appConfig, final String title) {
		
		if (tracker == null)
			tracker = ((XCOApplication)activity.getApplication()).getTracker(appConfig);
		
		if (tracker == null || title == null)
			return false;

	    // The screen name stays set on the shared tracker, so later hits sent through it carry the
	    // same name.
	    tracker.setScreenName(title);
	    tracker.send(new HitBuilders.ScreenViewBuilder().build());
	    
		return true;
		
	}
	
	public static boolean sendEvent(Activity activity, AppConfig appConfig, final String category, final String action, final String label, long val) {
		
		if (tracker == null)
			tracker = ((XCOApplication)activity.getApplication()).getTracker(appConfig);
		
		if (tracker == null || category == null || action == null)
			return false;

		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(val).build());
		
		return true;

	}
	
	public static boolean sendEventWithTracker(final String category, final String action, final String label, long val) {

		if (tracker == null || category == null || action == null)
			return false;

		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(val).build());

		return true;

	}
	
}
