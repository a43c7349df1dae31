/*
 * Creates the Play Services client used for location and checks whether Play Services can run on
 * the device. checkPlayServices returns true only when the availability code is zero. For a
 * nonzero code it either shows a recovery dialog or finishes the activity, and it returns false in
 * both cases.
 */
package com.welvelia.location;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class PlayServicesHelper {

	private static final String TAG = PlayServicesHelper.class.getSimpleName();

	public static GoogleApiClient createApiClient
		(Activity obj,
		 GoogleApiClient.ConnectionCallbacks callback,
		 GoogleApiClient.OnConnectionFailedListener listener) {

		// The client is returned without being connected. The caller must call connect(), and the
		// callbacks given here then receive the connection results.
		GoogleApiClient pts = new GoogleApiClient.Builder(obj)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(callback)
			.addOnConnectionFailedListener(listener)
			.build();
		Log.i(TAG, "API created");

		return pts;
	}

	// shows the recovery dialog (request code 9000) or finishes the activity if play services are missing
	public static boolean checkPlayServices(Activity obj) {
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(obj);
		boolean assertion;

		if (code != 0) {
			if (GooglePlayServicesUtil.isUserRecoverableError(code))
				GooglePlayServicesUtil.getErrorDialog(code, obj, 9000).show();
			else {
				Log.e(TAG, "Play Services ... This device is not supported.");
				obj.finish();
			}
			assertion = false;
		}
		else {
			Log.d(TAG, "Play services are supported by this device");
			assertion = true;
		}
		return assertion;
	}
}
