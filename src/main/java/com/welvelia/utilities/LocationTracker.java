package com.welvelia.utilities;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.welvelia.activities.intropages.map.IntroMapView;
import com.welvelia.model.Session;
import com.welvelia.content.db.IntroPage;
import com.welvelia.content.db.LocationDao;
import com.welvelia.location.LocationHelper;
import com.welvelia.location.PlayServicesHelper;

import java.util.Vector;

public class LocationTracker 
	implements GoogleApiClient.ConnectionCallbacks, 
	           GoogleApiClient.OnConnectionFailedListener,
	           LocationListener {

	public long minTimeMs = 0L;
	public float minDistance = 0.f;

	private static final String TAG = LocationTracker.class.getSimpleName();
	private GoogleApiClient googleApiClient;
	private Activity syncActivity;
	private Location lastLocation; 

	public LocationTracker() {
	}

	public LocationTracker(long minTimeMs, float minDistance) {
		this.minTimeMs = minTimeMs;
		this.minDistance = minDistance;
	}

	/*
	 * create api client for one time fix and store on
	 * instance of this object.
	 */
	public void connectClient(Activity activity) {
		// Connecting leads to onConnected, which requests the location updates.
		googleApiClient = PlayServicesHelper.createApiClient(activity, this, this);
		googleApiClient.connect();
	}

	/*
	 * Prepare high accuracy request and register listener on api client
	 */
	private void requestLocationUpdates() {
		if ((googleApiClient != null) && googleApiClient.isConnected()) {
			try {
				LocationRequest request = LocationHelper.createHighAccuracyRequest();
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
			} catch (SecurityException ex) {
				Log.e(TAG, "Security Exception (Location Permissions:" + ex.getLocalizedMessage());
			}
		}
	}

	/*
	 * stores latitude and longitude of the last location on the session,
	 * where other objects can reference them
	 */
	private void saveLastLocation() {
		if (lastLocation != null) {
			Session.getInstance().setLatitude(lastLocation.getLatitude());
			Session.getInstance().setLongitude(lastLocation.getLongitude());
		}
	}

	public void syncNearbyObjects(Activity activity) {
		// The distances are updated once the fix for this connection arrives.
		syncActivity = activity;
		connectClient(activity);
	}

	private void updateDistances(Activity activity) {
		long pageId = IntroPage.findActiveIdByType(6);
		Vector<LocationTracker> locObjs = IntroMapView.loadMapData(activity.getBaseContext(), pageId).trackersFor(lastLocation);
		new LocationDao().updateDistances(locObjs);
	}

	/*
	 * keeps the fix on the session and stops further updates
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Updates stop after the first fix, so this gives one fix per connection.
		lastLocation = location;
		saveLastLocation();
		if (syncActivity != null) {
			Activity activity = syncActivity;
			syncActivity = null;
			updateDistances(activity);
		}
		// If this runs while the client is disconnected, the removal fails.
		LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
	}

	@Override
	public void onConnected(Bundle bundle) {
		requestLocationUpdates();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "GoogleApiClient connection has failed");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "GoogleApiClient connection has been suspend");
	}

	@Override
	public void finalize() {
		if ((googleApiClient != null) && googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
			googleApiClient.disconnect();
		}
	}
}
