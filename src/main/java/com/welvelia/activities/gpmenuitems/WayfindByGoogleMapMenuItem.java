/*
 * Shows a Google map for a wayfinding menu item. onCreate loads the menu item and, when the
 * ObjectID extra is nonzero, the object. It then sets the header and subtitle, inflates the map
 * layout into the base screen and asks the map fragment for its map. onMapReady marks the menu
 * item's place and, when the object has a nonzero position, marks that too and centres there at
 * zoom 16; otherwise the camera centres on the menu item.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.ObjectDao;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.TransactionItem;

/**
 * Wayfinding on a Google map (type 22): the menu item's place as a marker with the camera on it, and, when
 * opened for an object (WayfindLauncher), the object's own position as a second marker and its directions as
 * the subtitle.
 */
public class WayfindByGoogleMapMenuItem extends BaseMenuItem implements OnMapReadyCallback {
	private TransactionItem menuItem;
	private ObjectDao object;
	private String directions;
	private SupportMapFragment mapFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		menuItem = new GpMenuItem(extras.getLong("MenuItemID"));
		if (menuItem != null && menuItem.gpMenuItemId != 0) {
			super.loadMenuItemData(menuItem);
		}
		// getLong gives 0 when the extra is missing, which leaves object null.
		long objectId = extras.getLong("ObjectID");
		if (objectId != 0) {
			object = new ObjectDao(objectId);
		}
		directions = extras.getString("Directions");

		super.onCreate(savedInstanceState);

		// The object's title is preferred, and the menu item's title is used when there is no
		// object or it has no title.
		super.setHeaderTitle(object != null && object.targetTitle != null ? object.targetTitle : menuItem.targetTitle, 0);
		// Directions from the extra take priority over the menu item's description; the subtitle
		// is hidden when neither is present.
		if (directions != null) {
			super.setSubtitle(directions);
		} else if (menuItem.targetDescription != null) {
			super.setSubtitle(menuItem.targetDescription);
		} else {
			super.hideSubtitleLayout();
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout mapContainer = (RelativeLayout) inflater.inflate(R.layout.poimap, null);
		RelativeLayout baseMiddle = (RelativeLayout) findViewById(R.id.baseMiddleRL);
		baseMiddle.addView(mapContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The fragment comes from the inflated poimap layout; if it is not found, getMapAsync is
		// never called and onMapReady never runs.
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.frPOIMap);
		if (mapFragment != null) {
			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		LatLng place = new LatLng(menuItem.latitude, menuItem.longitude);
		map.addMarker(new MarkerOptions().position(place).title(menuItem.targetTitle));
		LatLng target = place;
		// A position of exactly 0,0 counts as unset, so only the menu item's marker is shown.
		if (object != null && (object.latitude != 0 || object.longitude != 0)) {
			target = new LatLng(object.latitude, object.longitude);
			map.addMarker(new MarkerOptions().position(target).title(object.targetTitle));
		}
		// moveCamera jumps to the position without animating.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				.target(target).zoom(16).build()));
	}
}
