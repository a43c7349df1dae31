/*
 * Shows a Google map centered on coordinates passed in the intent, framed to a square of MapSpan
 * degrees around the center, with one marker for each parsable line of the List extra. onCreate
 * loads the menu item, reads the extras, checks the location providers, inflates the map layout
 * into the base page and asks the map fragment for its map. The rest happens in onMapReady once
 * the map arrives. onPause and onResume turn the my-location layer off and on, and onResume also
 * records a screen view.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AnalyticsTracker;
import com.welvelia.utilities.GeneralUtils;

public class POIMapMenuItem extends BaseMenuItem implements OnMapReadyCallback 
{
	private static final String TAG=POIMapMenuItem.class.getSimpleName();
	
	Session options = Session.getInstance();		
	private GoogleMap googleMap;
	private LatLng mapCenter;
	double latitude;
	double longitude;
	/**
	 * Half-width of the framed area in degrees, applied alike to latitude and longitude around
	 * mapCenter.
	 */
	double mapSpan;

	RelativeLayout mapContainer;
	/**
	 * The marker fields are instance state reused line by line in onMapReady, so a line with fewer
	 * fields keeps the previous line's values for the missing ones.
	 */
	String markerTitle = null;
	String markerSubtitle = null;
	String markerData;
	String markerCategory;
	String markerLink;
	String markerDetailUrl;
	
	TransactionItem menuItem;
	
	boolean gpsEnabled;
	
	private SupportMapFragment mapFragment;
	
	private void initMapFragment(Bundle savedinstancestate)
	{
		try
		{
			if (mapFragment == null)
			{
				mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.frPOIMap));	
			}			
	     				
			// The map arrives asynchronously in onMapReady; an exception here, such as a null
			// fragment, is only printed, and the page is left without a map.
			mapFragment.getMapAsync(this);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{						
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		long menuItemID = extras.getLong("MenuItemID");	
		menuItem = new GpMenuItem(menuItemID);
		try
		{
			if(menuItem !=null && menuItem.gpMenuItemId != 0)
			{
				super.loadMenuItemData(menuItem);
			}
			// Coordinates, span and marker list come from the extras that every caller puts.
			latitude = getIntent().getExtras().getDouble("Latitude");
			longitude = getIntent().getExtras().getDouble("Longitude");
			
			mapCenter = new LatLng(latitude,longitude);
			// Bundle.getDouble gives 0.0 when MapSpan is absent, which shrinks the bounds to the
			// center point.
			mapSpan = getIntent().getExtras().getDouble("MapSpan");
			markerData = getIntent().getExtras().getString("List");
			super.onCreate(savedInstanceState);
		} catch (Exception e) 
		{
			 // Any failure during loading or base setup is logged and closes this page instead of
			 // showing a partial screen.
			 Log.e(TAG, "Failed to create page", e);
			 finish();
			 return;
		}
		
		// Checking whether gps is enabled or not		
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// The network provider is queried only when GPS is off; gpsEnabled is set when either
		// provider is enabled.
		boolean isNetworkEnabled = !isGPSEnabled && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if(!isGPSEnabled && !isNetworkEnabled)
		{
			gpsEnabled=false;
		}		
		else gpsEnabled=true;
			
		
		// The callers name the place as TargetTitle; only a loaded menu item has its own title.
		super.setHeaderTitle(menuItem.gpMenuItemId != 0 ? menuItem.targetTitle : extras.getString("TargetTitle"), 0);			
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mapContainer = (RelativeLayout) inflater.inflate(R.layout.poimap, null);
		RelativeLayout baseMiddle= (RelativeLayout) findViewById(R.id.baseMiddleRL);
		// The inflated layout fills baseMiddleRL from the base page and holds the frPOIMap
		// fragment that initMapFragment looks up.
		baseMiddle.addView(mapContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));				
		
		initMapFragment(savedInstanceState);		
	}
			
	@Override
	public void onMapReady(GoogleMap map) 
	{				
		googleMap = map;
		setupMap(map);
		setMyLocationEnabled(true);	
		
		UiSettings uiSettings = map.getUiSettings();		
		uiSettings.setMapToolbarEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		
		String markerKey = null;
		// Each line holds colon-separated fields title:subtitle:category:link, followed by
		// detailUrl:lat:lng when the link starts with http and by lat:lng otherwise. For example,
		// Hall:Ground:art:none:51.5:-0.12 gives a marker titled Hall at 51.5, -0.12.
		String[] items = GeneralUtils.split(markerData, "\n");
			
		if(items!=null && items.length>0)
		{
			for(int index = 0; index < items.length; index++)
			{
				// A null, empty or single-character line ends the list
				if(items[index]==null || items[index].length()==1 || items[index].equalsIgnoreCase(""))
					{break;}
				String[] content = GeneralUtils.split(items[index], ":");
				if(content!=null && content.length>0)
				{
					// -999999 marks a coordinate that was not read; a marker is added only when
					// both latitude and longitude were parsed, so lines with too few fields add
					// nothing.
					double lat = -999999;
					double lng = -999999;
					
					if(content.length > 0)
					{
						markerTitle = ((content[0] != null) ? content[0] : "" );
					}
	
					if(content.length > 1)
					{
						markerSubtitle = ((content[1] != null) ? content[1] : "" );
					}
	
					if(content.length > 2)
					{
						markerCategory = ((content[2] != null) ? content[2] : "" );
					}
	
					if(content.length > 3)
					{
						markerLink = ((content[3] != null) ? content[3] : "" );
					}
					
					try
					{
					if(markerLink != null && markerLink.startsWith("http"))
					{
						if(content.length > 4)
						{
							markerDetailUrl = ((content[4] != null) ? content[4] : "" );
						}
						
						if(content.length > 5)
						{
							// Double.parseDouble throws on non-numeric text; such a line is
							// skipped.
							lat = ((content[5] != null) ? Double.parseDouble(content[5]) : -999999 );
						}
	
						if(content.length > 6)
						{
							lng = ((content[6] != null) ? Double.parseDouble(content[6]) : -999999 );
						}
					}					
					else
					{
						if(content.length > 4)
						{
							lat = ((content[4] != null) ? Double.parseDouble(content[4]) : -999999 );
						}
	
						if(content.length > 5)
						{
							lng = ((content[5] != null) ? Double.parseDouble(content[5]) : -999999 );
						}
					}
					} catch (NumberFormatException nfe)
					{
						Log.e(TAG, "Skipping marker line:" + nfe.getLocalizedMessage());
						continue;
					}
					
					if(lat != -999999 && lng != -999999)
					{
						if(markerLink.startsWith("http"))
						{
							markerKey = markerCategory + "*"  + markerLink + ":" + markerDetailUrl;
						}
						else
						{
							markerKey = markerCategory + "*"  + markerLink;
						}
						
						// Only the title is set on the marker; subtitle, category and links are
						// not attached to it.
						map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(markerTitle));	
					}
				}
			}
		}
	}		
			
	private void setupMap(GoogleMap map) 
	{
		Log.i(TAG,"Map Center:"+mapCenter.latitude+","+mapCenter.longitude);	
		// Starts at zoom 10 on the center until the bounds below replace this view once the map
		// has loaded.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				 		        .target(mapCenter)      // Sets the center
				 		        .zoom(10).build()));
				
		// With center 40, -3 and span 0.5, the bounds run from 39.5, -3.5 to 40.5, -2.5.
		LatLng neCoords = new LatLng(mapCenter.latitude + mapSpan, mapCenter.longitude + mapSpan);
		LatLng swCoords = new LatLng(mapCenter.latitude - mapSpan, mapCenter.longitude - mapSpan);
			
		LatLngBounds.Builder constraint = new LatLngBounds.Builder();
			
		// Add the north east and south west coords
		constraint.include(neCoords);
		constraint.include(swCoords);
		// The bounds update waits until the map has loaded, so the map view has been measured.
		final GoogleMap loadedMap = map;
		final LatLngBounds bounds = constraint.build();
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
		{
			@Override
			public void onMapLoaded()
			{
				// Padding 0 lets the bounds reach the map's edges.
				loadedMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
			}
		});
	}
	
	private void setMyLocationEnabled(boolean state)
	{
		try
		{
			// Throws SecurityException without a location permission; it is logged and the map
			// stays usable without the location layer. Before onMapReady there is no map yet, and
			// onMapReady turns the layer on itself.
			if (googleMap != null)
				googleMap.setMyLocationEnabled(state);
		}catch(SecurityException se)
		{
			Log.e(TAG, "Security Exception:" + se.getLocalizedMessage());
		}
	}
	
	
	@Override
	public void onPause() 
	{
	    super.onPause();
	    // The location layer stays off while paused and is turned back on in onResume.
	    setMyLocationEnabled(false);
	}
	
	@Override
	public void onResume() 
	{
	    super.onResume();
	    setMyLocationEnabled(true);
	    // Sent on every resume, so each return to the page counts as another view.
	    AnalyticsTracker.sendScreenView(this, settings, pageName);
	}
}
