/*
 * Builds fused location requests for Play Services and turns the device position stored on the
 * shared Session into a geofence state for an AppConfig target. updateGeofenceState writes
 * Session.geofenceState and the inside/outside flags. setLedBackground and getGeofenceStatusText
 * only read that state, so they show the result of the last update.
 */
package com.welvelia.location;

import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.welvelia.model.AppConfig;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.GeneralUtils;

public class LocationHelper {

	public static Location getLastLocation(GoogleApiClient client) {
		return LocationServices.FusedLocationApi.getLastLocation(client);
	}

	public static LocationRequest createLocationRequest() {
		LocationRequest req = LocationRequest.create();
		// This is a repeating request that asks for a fix every 5000 ms, with no limit on the
		// number of updates.
		req.setInterval(5000L);
		req.setPriority(100);
		return req;
	}

	public static void setLedBackground(ImageView led) {

		Session session = Session.getInstance();

		// Only states 1 and 2 change the image; any other state leaves the LED background as it
		// was.
		if (session.geofenceState == 1)
			led.setBackgroundResource(R.drawable.geofence_yellow_led);
		else if (session.geofenceState == 2)
			led.setBackgroundResource(R.drawable.geofence_orange_led);
	}

	// geofence states: 0 none, 1 inside, 2 outside, 3 not available, 4 opted out
	public static void updateGeofenceState(AppConfig config) {

		Session session = Session.getInstance();
		double distance;

		// The carousel and category test runs before the opt-in test, so an opted-out user with no
		// geofence configured still gets state 0.
		if (!config.carousel || config.category == 0)
			session.geofenceState = 0;
		else if (DeviceInfo.gpsLocationOptInState != 1)
			session.geofenceState = 4;
		else {
			distance = GeneralUtils.distance(
				session.getLatitude(),
				session.getLongitude(),
				config.latitude,
				config.longitude,
				'm');
			// config.category is the distance threshold. With category 200, a distance of 150 or
			// 200 gives state 1, and a distance of 200.5 gives state 2.
			session.geofenceState = distance <= config.category ? 1 : 2;
		}
		// Both flags are reset before the new state sets one of them, so a flag left over from an
		// earlier call cannot survive.
		session.insideGeofence = false;
		session.outsideGeofence = false;

		if (session.geofenceState == 1)
			session.insideGeofence = true;
		else if (session.geofenceState == 2)
			session.outsideGeofence = true;
		else if (config.tabbed) {
			// Only tabbed configs treat states 3 and 4 as outside; state 0 leaves both flags
			// false.
			if (session.geofenceState == 3 || session.geofenceState == 4)
				session.outsideGeofence = true;
		}
	}

	public static LocationRequest createBalancedRequest() {
		LocationRequest req = LocationRequest.create();
		req.setInterval(20000L);
		req.setPriority(102);
		return req;
	}

	public static LocationRequest createLowPowerRequest() {
		LocationRequest req = LocationRequest.create();
		req.setPriority(102);
		// This request is single-shot, so the listener gets one update and then no more.
		req.setNumUpdates(1);
		req.setFastestInterval(5000L);
		return req;
	}

	public static LocationRequest createHighAccuracyRequest() {
		LocationRequest req = LocationRequest.create();
		req.setPriority(100);
		req.setNumUpdates(1);
		req.setFastestInterval(5000L);
		return req;
	}

	public static String getGeofenceStatusText() {

		String status;

		// State 0 and any other unlisted value fall through to "undefined".
		switch (Session.getInstance().geofenceState) {

		case 1:
			status = "Inside geo-fence";
			break;
		case 2:
			status = "Outside geo-fence";
			break;
		case 3:
			status = "Not available";
			break;
		case 4:
			status = "Opted out";
			break;
		default:
			status = "undefined";
			break;
		}
		return status;
	}
}
