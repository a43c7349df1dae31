/*
 * Shows stores on a map with a list underneath, and lets the user search places, open a store's
 * detail and manage a wait line. onCreate starts a location client and a store-list request and
 * looks up the map fragment. showStoresWhenReady waits until the store list is loaded, the map is
 * ready, and a location is saved or location services are off, then builds the first list. The
 * field mode records which of four views is active: list, expanded map, detail or search. Each
 * show method resets the shared map, list view and back button for its view. Network replies come
 * back through requestCompleted and requestFailedToExecute, which branch on the request tag
 * string.
 */
package com.welvelia.activities.gpmenuitems.zipscene.storelocator;

import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.waitlist.WaitBannerController;
import com.welvelia.activities.gpmenuitems.zipscene.waitlist.WaitlistRow;
import com.welvelia.database.tables.StoreTable;
import com.welvelia.database.tables.SystemRecord;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.StoreQuery;
import com.welvelia.edgellhtf.R;
import com.welvelia.location.LocationHelper;
import com.welvelia.location.PlayServicesHelper;
import com.welvelia.model.Session;
import com.welvelia.model.MenuItemData;
import com.welvelia.model.TransactionItem;
import com.welvelia.download.JsonFetcher;
import com.welvelia.network.request.LocationRequest2;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.network.request.WaitlistRequest;
import com.welvelia.utilities.ToastHelper;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object receives the Play services connection callbacks, fused location updates, the
 * map-ready callback and the network responses, so all of them read and write the same fields
 * below.
 */
public class ZSStoreLocatorMenuItem extends BaseMenuItem implements GoogleApiClient.ConnectionCallbacks, 
  GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback, ResponseListener
{
	private static final String TAG = ZSStoreLocatorMenuItem.class.getSimpleName();
	/**
	 * 0 is the store list, 1 the expanded map with base search info, 2 store detail and 3 search;
	 * marker info-window taps act only in 0 and 1, and the expand button leaves 1 for the list and
	 * goes to 1 from any other mode.
	 */
	private int mode = 0;

	private RelativeLayout storeLocatorView;

	private SupportMapFragment mapFragment;

	private GoogleApiClient googleApiClient;
	private GoogleMap googleMap;

	private Options options;
	
	private ListView storeList;
	/**
	 * Three adapters take turns on the single storeList view: this one for stores, searchAdapter
	 * for search results and storeDetailAdapter for one store.
	 */
	private StoreListAdapter2 storeListAdapter;
	private StoreListAdapter searchAdapter;
	private StoreDetailAdapter storeDetailAdapter;
	
	/**
	 * Newest first, loaded in onCreate and trimmed to five entries in selectSearchResult before
	 * being saved.
	 */
	private ArrayList<SearchResult> recentSearches;
	
	/**
	 * allStores is filled by StoreInfo.loadNearbyStores; visibleStores holds the stores drawn as
	 * markers, and findByLocation searches it on info-window taps.
	 */
	private ArrayList<StoreInfo> allStores;
	private ArrayList<StoreInfo> visibleStores;
	
	private StoreTable waitService;
	
	/**
	 * The wait rows that wait-range responses are matched against by position.
	 */
	private ArrayList<WaitlistRow> waitLines;
	
	private ImageButton expandButton;
	private ImageButton geoButton;
	
	/**
	 * Set in onCreate when the GPS or network provider is on; when false, showStoresWhenReady does
	 * not wait for a location.
	 */
	private boolean locationServicesEnabled;
	
	/**
	 * Every request reuses this one field, so starting a request replaces the reference and any
	 * completion dismisses whichever dialog is current.
	 */
	private ProgressDialog progressDialog11;
	
	RelativeLayout searchBar;
	SearchView searchView;
	RelativeLayout searchInfoLayout;
	
	/**
	 * These two flags and a non-null googleMap are the three conditions checked by
	 * showStoresWhenReady.
	 */
	private boolean storeListLoaded;
	private boolean locationSaved;
	/**
	 * Set true by centerMap and false by fitStoresInView; the geo button reads it to switch
	 * between the two.
	 */
	private boolean showingAllStores;
	
	private SearchResult selectedSearch;
	private LatLng mapCenter;
	/**
	 * centerMap also sets 1 when there is no location fix and no explicit search.
	 */
	private int searchType = 0; // 0=Near Me 1=Base Search 2=Search Entered
	private Location lastLocation = null;
	
	private ArrayList<SearchResult> searchResults;
	private TransactionItem menuItem;
	
	private String invokedBy;
	
	/**
	 * Rebuilds mode 0: it draws up to ten store markers, fits the camera to them and lays out the
	 * map above the store list.
	 */
	private void showStoreList()
	{
		// On a tab with a single menu item the back button is hidden; otherwise it closes the
		// activity with a slide animation.
		if (showNotificationChecks == true)
			super.hideBackButton();
		else
		{
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
					overridePendingTransition(R.anim.slide_right1,R.anim.slide_left1);				
				}
			});
		}
		
		mode = 0;
		
		// Views are looked up only on the first call, which also sets searchType to 0; later calls
		// keep the value set by selectSearchResult or selectNearMe.
		if (searchInfoLayout == null)
		{
		  searchBar = (RelativeLayout) storeLocatorView.findViewById(R.id.rlsearchbar);
      searchInfoLayout = (RelativeLayout) storeLocatorView.findViewById(R.id.rlsearchinfo);
      if (getSearchBarColor() != null)
        ((RelativeLayout) storeLocatorView.findViewById(R.id.rlsearchbar)).setBackgroundColor(Color.parseColor(getSearchBarColor()));
			searchType = 0;
		}
    
    searchBar.setVisibility(View.VISIBLE);
		
		// The layout's background must be a GradientDrawable, or this cast throws.
		GradientDrawable drawable = (GradientDrawable) searchInfoLayout.getBackground();  
		drawable.setColor(Color.WHITE);

		
		searchInfoLayout.setVisibility(View.VISIBLE);
		searchInfoLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hideStoreList();
				showSearchMode();
			}		
		});
		
		TextView tvSearchInfo = (TextView) storeLocatorView.findViewById(R.id.tvsearchinfo);
		visibleStores = new ArrayList<StoreInfo>();
		// Old markers are cleared before the new subset is added, so markers from a previous
		// search or detail view do not remain.
		googleMap.clear();
		// For an explicit search, store distances are recomputed from the chosen place before the
		// nearest are copied with a limit of 10; otherwise the distances already stored are used.
		if (searchType == 2)
		{
			Log.e(TAG, "Type Search");
			tvSearchInfo.setText(selectedSearch.name);
			StoreInfo.updateSearchDistances(allStores, selectedSearch.location);
			StoreInfo.copyLimitedBySearchDistance(visibleStores, allStores, 10);
		}
		else
		{
			Log.e(TAG, "Near Me");
			tvSearchInfo.setText("Near Me");
			StoreInfo.copyLimitedByDistance(visibleStores, allStores, 10);
		}
		for (StoreInfo store : visibleStores)
			Log.e(TAG, "Marker:" + store.city + " zsid:" + store.name);
		StoreInfo.addMarkers(googleMap, visibleStores);

		// The bounds update runs 250 ms later, after the map height set below has been applied to
		// the view.
		new Handler().postDelayed(new Runnable() 
	   {
	      @Override
	      public void run()
        {
	        fitStoresInView(googleMap);
	      }
	   }, 250);

		
		ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)mapFragment.getView().getLayoutParams();
		// The map is 16:9 with integer division: a 360 dip wide display gives 3240 / 16 = 202 dip.
		int mapHeight = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP * 9 / 16;
		params.height = ScreenDims.dp2px(mapHeight);
		((RelativeLayout.LayoutParams)params).topMargin = ScreenDims.dp2px(44);
		mapFragment.getView().setLayoutParams(params);
		mapFragment.getView().setVisibility(View.VISIBLE);
		
		// The list view and its store adapter are created once and reused on each later call.
		if (storeList == null)
		{
			storeList = (ListView) storeLocatorView.findViewById(R.id.lvstorelist);
			if (storeListAdapter == null)
				storeListAdapter = new StoreListAdapter2(this, settings, storeList, options, waitLines, getTitleTextColor(), getSubtitleColor(), getSelectedColor());
		}
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) storeList.getLayoutParams();
		// The list starts below the 44 dip search bar and the map; with a 640 dip display, a 24
		// dip status bar and a 202 dip map, its height is 640 - 24 - 202 - 44 - 55 - 44 = 271 dip.
		params2.topMargin = ScreenDims.dp2px(mapHeight+44);
		params2.height = ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - ScreenDims.STATUS_BAR_HEIGHT_DIP - mapHeight - 44 - 55 - 44);
		storeList.setLayoutParams(params2);

		storeList.setAdapter(storeListAdapter);
		storeList.setVisibility(View.VISIBLE);
		// The last argument is true unless the list comes from an explicit search.
		storeListAdapter.showStores(visibleStores, invokedBy, searchType != 2);
	}
	
	private void hideStoreList()
	{
		storeList.setVisibility(View.GONE);
		searchBar.setVisibility(View.GONE);
	}
	
	/**
	 * Mode 1 lets the map take its wrapped height with no top margin; sync stays paused until
	 * hideBaseSearchInfo resumes it.
	 */
	private void showBaseSearchInfo()
	{
		mode = 1;
		
		super.pauseSync();
		super.hideBackButton();
		// This local uses a different layout id and hides the field of the same name; the field
		// keeps pointing to the list's search bar.
		RelativeLayout searchInfoLayout = (RelativeLayout) findViewById(R.id.rlbasesearchinfo);
		searchInfoLayout.setVisibility(View.VISIBLE);
		GradientDrawable drawable = (GradientDrawable) searchInfoLayout.getBackground();  
		drawable.setColor(Color.WHITE);

		TextView tvSearchInfo = (TextView) findViewById(R.id.tvbasesearchinfo);
		
		if (searchType == 2)
			tvSearchInfo.setText(selectedSearch.name);
		else
			tvSearchInfo.setText("Near Me");
		
		ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)mapFragment.getView().getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		((RelativeLayout.LayoutParams)params).topMargin =  0;
		mapFragment.getView().setLayoutParams(params);
		new Handler().postDelayed(new Runnable() 
	   {
 
	      @Override
	      public void run()
        {
	        fitStoresInView(googleMap);
	      }
 
	   }, 250);
	}
	
	/**
	 * Undoes showBaseSearchInfo, resuming the sync it paused.
	 */
	private void hideBaseSearchInfo()
	{
		super.resumeSync();
		RelativeLayout searchInfoLayout = (RelativeLayout) findViewById(R.id.rlbasesearchinfo);
		searchInfoLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Mode 3 hides the map and reuses storeList, moved up under the 44 dip search bar, to show
	 * recent searches and then geocode results.
	 */
	private void showSearchMode()
	{
		mode = 3;
		
		mapFragment.getView().setVisibility(View.INVISIBLE);

		super.pauseSync();
		super.showBackButton();
		
    // Back from search returns to the store list.
    backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hideSearchMode();				
				showStoreList();
			}		
		});


		// The SearchView is set up once; its text field, close button and plate are found by their
		// platform resource names.
		if (searchView == null)
		{
			searchView = (SearchView) findViewById(R.id.svSearchView);
	   
			int backgroundColor = -1;
      if (getSearchBarColor() != null)
        backgroundColor = Color.parseColor(getSearchBarColor());

      searchView.setBackgroundColor(backgroundColor);
			
			int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			TextView subtitle =(TextView) searchView.findViewById(id);
			subtitle.setTextSize(22);
			subtitle.setBackgroundColor(Color.WHITE);
			
			id = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
			ImageView button =(ImageView) searchView.findViewById(id);
		
			id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
			View plate = searchView.findViewById(id);
			plate.setBackgroundResource(0);
			
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextSubmit(String query)
				{
					// Returning false leaves submit to the SearchView's default handling; results
					// come only from text changes.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText)
				{
					// Each non-empty change starts its own geocoding thread, so typing "abc"
					// starts three lookups, one per keystroke.
					if (newText != null && newText.length() > 0)
					{
						final String query = newText;
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								final ArrayList<SearchResult> results = geocodeAddress(query);
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// A result is applied only if its query still equals the
										// current text and search mode is still open;
										// hideSearchMode sets searchAdapter to null, so late
										// results are dropped.
										if (searchAdapter != null && query.equals(searchView.getQuery().toString()))
											searchAdapter.setResults(results, false);
									}
								});
							}
						}).start();
					}
					return true;
				}
				
			});

		}

		searchView.setVisibility(View.VISIBLE);
		int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
    TextView searchHint =(TextView) searchView.findViewById(id);
    // The text is cleared each time search mode opens.
    searchHint.setText("");

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) storeList.getLayoutParams();
		params.topMargin = ScreenDims.dp2px(44);
		storeList.setLayoutParams(params);
		
		// A fresh adapter shows the saved recent searches; the true flag marks them as recent,
		// while geocode results are passed with false.
		searchAdapter = new StoreListAdapter(this, options, getTitleTextColor(), getSubtitleColor(), getSelectedColor());
		storeList.setAdapter(searchAdapter);
		searchAdapter.setResults(recentSearches, true);
		storeList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Setting searchAdapter to null makes geocode threads still running discard their results;
	 * resumeSync pairs with the pauseSync in showSearchMode.
	 */
	private void hideSearchMode()
	{
		searchAdapter = null;

		searchView.setVisibility(View.GONE);
		super.resumeSync();
	}
	
	/**
	 * Undoes showStoreDetail: one title line, the map buttons shown again, the menu title restored
	 * and sync resumed.
	 */
	private void resetStoreDetail()
	{
		super.setTitleLines(1);
	  
	  expandButton.setVisibility(View.VISIBLE);
	  geoButton.setVisibility(View.VISIBLE);
	  
		super.setTitleText(menuItem.targetTitle);
		storeDetailAdapter = null;
		super.resumeSync();
	}
	
	/**
	 * The reply arrives in requestCompleted under the tag "getUserStatus".
	 */
	private void fetchUserStatus()
	{
		progressDialog11 = new ProgressDialog(this, R.style.ProgressDialog);
	  progressDialog11.setMessage("getting wait info");
	  progressDialog11.setCancelable(true);
	  progressDialog11.show();
	  
		WaitlistRequest request = new WaitlistRequest();
		request.fetchUserStatus(this, "getUserStatus", 0);
	}
	
	

	/**
	 * Only the first fix is used: it is saved and location updates are removed at once.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		lastLocation = location;
		saveCurrentLocation();
		LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
	}
	
	/**
	 * Writes the fix to the Session when there is one, but sets locationSaved even with no fix, so
	 * the store list is not held back waiting for a location.
	 */
	private void saveCurrentLocation()
	{
		if (lastLocation != null)
		{
			Session.getInstance().setLatitude(lastLocation.getLatitude());
			Session.getInstance().setLongitude(lastLocation.getLongitude());
			Log.i(TAG, "Save Current Location");
		}
		locationSaved = true;
		showStoresWhenReady();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// At least one of the API client connect attempts failed
		Log.e(TAG, "GoogleApiClient connection has failed");
	}

	/**
	 * Both branches save, so connecting always satisfies the location condition of
	 * showStoresWhenReady, with or without a last known location.
	 */
	@Override
	public void onConnected(Bundle bundle)
	{
		Log.e(TAG, "GoogleApiClient connected");

		lastLocation = LocationHelper.getLastLocation(googleApiClient);
		if (lastLocation != null)
		{
			Log.e(TAG, "GoogleApiClient connected and last known location read:" + lastLocation.getLatitude() + "," + lastLocation.getLongitude());
			saveCurrentLocation();
		}
		else
			saveCurrentLocation();
	}

	private String getTitleTextColor()
	{
		return options.getStringValue("TitleColor");
	}
	
	private String getSubtitleColor()
	{
		return options.getStringValue("SubtitleColor");
	}
	
	private String getSelectedColor()
	{
		return options.getStringValue("SelectedColor");
	}
	
  private String getSearchBarColor()
  {
    return options.getStringValue("SearchBarBGColor");
  }
	
	/**
	 * When false, geocoding is restricted to US addresses.
	 */
	private boolean isInternational()
	{
		return options.getBooleanValue("International");
	}

	
	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.i(TAG, "GoogleApiClient connection has been suspend");
	}

	/**
	 * Does nothing when no menu item of type 71 exists; otherwise it passes the MenuItemID and
	 * InvokedBy extras that onCreate reads.
	 */
	public static void start2(Activity activity, String invokedBy)
	{
		TransactionItem menuItem = findStoreMenuItem();
		if (menuItem != null)
		{  
	    Intent intent = new Intent(activity, ZSStoreLocatorMenuItem.class);
	    intent.putExtra("MenuItemID", menuItem.gpMenuItemId);
			intent.putExtra("InvokedBy", invokedBy);
	    activity.startActivity(intent);
	    activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
		}
	}

	/**
	 * Returns null when there are no ids; with several ids, only the first is used.
	 */
	private static TransactionItem findStoreMenuItem()
	{
		Vector<Long> ids = GpMenuItem.getMenuItemIdsByType(71);
		if (ids == null || ids.size() == 0)
			return null;

		return new GpMenuItem(ids.get(0));
	}
	
	/**
	 * The map fragment is looked up once and getMapAsync leads to onMapReady; an exception there
	 * is printed and the buttons are still wired.
	 */
	private void configureMap(Bundle savedInstanceState)
	{
		Log.e(TAG, "********************** Configure Map ***************************");
		try
		{
			if (mapFragment == null)
				mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.storeMap);

				mapFragment.getMapAsync(this);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		expandButton = (ImageButton) findViewById(R.id.ibMapExpand);
		expandButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
					if (mode == 1)
					{
						hideBaseSearchInfo();
						showStoreList();
					}
					else
					{
						hideStoreList();
						showBaseSearchInfo();					
					}
			}
		});
		
		expandButton.setBackgroundResource(0);
		
		geoButton = (ImageButton) findViewById(R.id.ibMapGeo);
		geoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The geo button alternates: after centerMap it fits the stores, and after
				// fitStoresInView it centres again.
				if (showingAllStores)
					fitStoresInView(googleMap);
				else
					centerMap(googleMap);
			}
		});
		
		geoButton.setBackgroundResource(0);

	}
	
	/**
	 * Moves the camera at zoom 10 to the user's fix, the chosen search place, or for any other
	 * type the coordinates in settings.
	 */
	private void centerMap(GoogleMap googleMap)
	{
		// With no fix and no explicit search, the type becomes 1 and stays 1, so the coordinates
		// in settings are used as the centre.
		if (lastLocation == null && searchType != 2)
			searchType = 1;
		
		Log.e(TAG, "Map Center type:" + searchType);
		
		switch (searchType)
		{
		
			default:  // Base Search
				mapCenter = new LatLng(settings.latitude, settings.longitude);
				break;
				
			case 0: // Nearby
				mapCenter = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				break;
	
			// If no search is selected, mapCenter keeps whatever value it had before.
			case 2: // Explicit Search
				if (selectedSearch != null)
					mapCenter = selectedSearch.location;
				break;
		}
		
		Log.i(TAG, "Map Center:" + mapCenter.latitude + "," + mapCenter.longitude);
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(mapCenter).zoom(10).build()));
		showingAllStores = true;
	}
	
	/**
	 * Fits the camera to at most the first five visible stores with 50 px padding; with ten
	 * visible, stores six to ten may fall outside the view, and with none the camera stays put.
	 */
	private void fitStoresInView(GoogleMap googleMap)
	{
		if (visibleStores.size() > 0)
		{
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			int storeCount = 0;
			for (StoreInfo store : visibleStores)
			{
				storeCount++;
				builder.include(store.location);
				if (storeCount == 5)
				{
					break;
				}
				
			}
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
		}
		showingAllStores = false;
	}
	
	
	/**
	 * Called once the map is ready; it stores the map, centres it, turns on the my-location layer
	 * and then checks whether the list can be shown.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		this.googleMap = googleMap;
		
		this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
		{
			@Override
			public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker)
			{
				// A tapped marker is matched to a store by position, and the current mode becomes
				// the detail's return mode so back leads to the same view.
				if (mode == 0)
				{
					StoreInfo store = StoreInfo.findByLocation(marker.getPosition(), visibleStores);
					if (store != null)
					{
						hideStoreList();
						showStoreDetail(store, 0);
					}
				}
				else if (mode == 1)
				{
					StoreInfo store = StoreInfo.findByLocation(marker.getPosition(), visibleStores);
					if (store != null)
					{
						hideBaseSearchInfo();
						showStoreDetail(store, 1);					
					}
				}
			}
		});
		
		centerMap(googleMap);

		try
		{
			// Throws SecurityException when location permission is missing; the user then sees the
			// same ten-second toast as when location services are off.
			googleMap.setMyLocationEnabled(true);
		}
		catch (SecurityException ex)
		{
			Log.e(TAG, "Map security exception:" + ex.getLocalizedMessage());
			ToastHelper.showToastWithDuration(
					this,   
					getResources().getString(R.string.txtZSLocSvsDisabled), 
					Toast.LENGTH_SHORT,
					10);  // Ten second duration 
		}
		
		UiSettings uiSettings = googleMap.getUiSettings();
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMapToolbarEnabled(false);
		// The ready map is one of the three conditions, so this call may be the one that shows the
		// list.
		showStoresWhenReady();
	}
	
	/**
	 * Mode 2 shows one store: the street as a two-line title, a single marker at zoom 12, and the
	 * detail adapter below the map.
	 */
	private void showStoreDetail(StoreInfo store, int returnMode)
	{
		mode = 2;
		// Read by the back button: 1 goes back to the expanded map and anything else to the store
		// list.
		this.returnMode = returnMode;
		
		super.pauseSync();
		
    expandButton.setVisibility(View.GONE);
    geoButton.setVisibility(View.GONE);
    
		super.showBackButton();
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				resetStoreDetail();
				if (ZSStoreLocatorMenuItem.this.returnMode == 1)
					showBaseSearchInfo();
				else
					showStoreList();				
			}		
		});
		
		if (searchInfoLayout != null)
			searchInfoLayout.setVisibility(View.GONE);

		super.setTitleLines(2);
		super.setTitleText(store.street);

		// Moving CameraPosition to centerMarker location
		visibleStores.clear();
		// visibleStores now holds only this store, so a later showStoreList rebuilds it from
		// allStores.
		visibleStores.add(store);
		StoreInfo.addMarkers(googleMap, visibleStores);
		CameraPosition position = new CameraPosition.Builder().target(store.location).zoom(12).build();
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));

		ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)mapFragment.getView().getLayoutParams();
		int mapHeight = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP * 9 / 16;
		params.height = ScreenDims.dp2px(mapHeight);

		((RelativeLayout.LayoutParams)params).topMargin = 0;
		mapFragment.getView().setLayoutParams(params);
		mapFragment.getView().setVisibility(View.VISIBLE);
		
		storeDetailAdapter = new StoreDetailAdapter(this,settings,options,waitLines,lastLocation,getTitleTextColor(), getSubtitleColor(), getSelectedColor());
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) storeList.getLayoutParams();
		params2.topMargin = ScreenDims.dp2px(mapHeight);
		// There is no search bar here, so the list is taller: 640 - 24 - 202 - 44 = 370 dip for
		// the example display.
		params2.height = ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - ScreenDims.STATUS_BAR_HEIGHT_DIP - mapHeight - 44);
		storeList.setLayoutParams(params2);
		storeList.setVisibility(View.VISIBLE);
		storeList.setAdapter(storeDetailAdapter);

		storeDetailAdapter.setStore(store);
		
	}
	
	/**
	 * Always opens the detail with the store list as the view to return to.
	 */
	public void selectStore(StoreInfo store)
	{
		showStoreDetail(store, 0);
	}
	
	private int returnMode;

	/**
	 * Applies a chosen place as an explicit search and shows the nearest stores to it; when
	 * shouldSave is set, the place is first added to the recent list.
	 */
	public void selectSearchResult(SearchResult selectedSearch, boolean shouldSave)
	{
		Log.e(TAG, "Search result selected, save:" + shouldSave);
		if (shouldSave)
		{
			// Adding a sixth entry and then removing index 5 drops the oldest; the same place
			// picked twice is stored twice.
			recentSearches.add(0, selectedSearch);
			while (recentSearches.size() > 5)
				recentSearches.remove(5);
			Log.e(TAG, "**** Saving searches:" + recentSearches.size());
			SearchResult.saveResults(this, recentSearches);
		}
		
		this.searchType = 2;
		this.selectedSearch = selectedSearch;
		hideSearchMode();
		showStoreList();
	}
	
	/**
	 * Switches back to stores near the user's location.
	 */
	public void selectNearMe()
	{
		searchType = 0;
		hideSearchMode();
		showStoreList();
	}
	
	/**
	 * The request number is 1000 plus wait.status.retryCount; the handlers subtract 1000 and pass
	 * the rest to WaitlistRow.findByPosition, so retryCount 3 gives 1003 and position 3.
	 */
	public void refreshWaitRange(WaitlistRow wait)
	{
		WaitlistRequest request = new WaitlistRequest();
		wait.status.requestPending = true;
		if (wait.progressBar != null)
			wait.progressBar.setVisibility(View.VISIBLE);

		request.getCurrentWaitRange(wait.status.url, this, "getCurrentWaitRange", 1000 + wait.status.retryCount);
	}
	
	/**
	 * The reply arrives in requestCompleted under the tag "removeUser".
	 */
	public void leaveWaitLine(String locationId)
	{
		progressDialog11 = new ProgressDialog(this, R.style.ProgressDialog);
	  progressDialog11.setMessage("leaving");
	  progressDialog11.setCancelable(true);
	  progressDialog11.show();

		WaitlistRequest request = new WaitlistRequest();
		request.removeUserFromWaitlist(locationId, this, "removeUser", 0);

	}

	
	/**
	 * Sets up the page, starts the location client and the store-list request, and prepares the
	 * map; the list appears later from showStoresWhenReady.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		Bundle bundle = this.getIntent().getExtras();
		long menuItemId = bundle.getLong("MenuItemID");
		Bundle extras = getIntent().getExtras();

		invokedBy = extras.getString("InvokedBy");
		showNotificationChecks = extras.getBoolean("IsTabWithSingleMenuItem");

		menuItem = new GpMenuItem(menuItemId);
		try
		{
			// Options are only built for a menu item with a non-zero id; any exception during
			// setup is logged and closes this page.
			if (menuItem != null && menuItem.gpMenuItemId != 0)
			{
				super.loadMenuItemData(menuItem);
				options = new Options(menuItem.options);
			}
			
		
			// loadMenuItemData runs before super.onCreate; an exception in either finishes the
			// activity before any view is built.
			super.onCreate(savedInstanceState);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Failed to create page", ex);
			finish();
			return;
		} 

		recentSearches = new ArrayList<SearchResult>();
		SearchResult.loadResults(this, recentSearches);

		allStores = new ArrayList<StoreInfo>();
		visibleStores = new ArrayList<StoreInfo>();
		
		waitService = new StoreTable();
		// The wait rows are loaded before the adapters are created, since the adapters receive
		// this list.
		waitLines = WaitlistRow.getAllRows();

		LocationManager locationManager = (LocationManager)getSystemService(this.LOCATION_SERVICE);
		locationServicesEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		super.setTitle4(menuItem.targetTitle,0);
		// The store locator layout fills the base page's middle area.
		storeLocatorView = (RelativeLayout) ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zsstorelocator, null);
	    middleLayout.addView(storeLocatorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// The location client and the store-list request start before the map is configured; the
		// final showStoresWhenReady covers the case where all three conditions are already met.
		startLocationServices();
		onPlaybackStopped();
		
		configureMap(savedInstanceState);
		showStoresWhenReady();
		if (locationServicesEnabled == false)
			ToastHelper.showToastWithDuration(
					this,   
					getResources().getString(R.string.txtZSLocSvsDisabled), 
					Toast.LENGTH_SHORT,
					10);  // Ten second duration 
	}

	/**
	 * Clears the wait rows' list-view references and stops the location client before the base
	 * class cleans up.
	 */
	@Override
	public void onDestroy()
	{
		WaitlistRow.clearListViewRefs();
		if (googleApiClient != null && googleApiClient.isConnected())
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
			googleApiClient.disconnect();
		}
		super.onDestroy();
	}
	
	/**
	 * Blocks on the network, so it is called only from the search threads; being synchronized,
	 * concurrent lookups run one at a time and each replaces searchResults.
	 */
	private synchronized ArrayList<SearchResult> geocodeAddress(String inAddress)
	{
		JSONObject json;  
		
		JSONArray results = null;
		searchResults = new ArrayList<SearchResult>();
		JsonFetcher fetcher = new JsonFetcher();
		
		String url = null;
		try
		{
			// URLEncoder turns spaces into plus signs, so "Main St" becomes "Main+St".
			url = URLEncoder.encode(inAddress, "UTF-8");
		}
		catch (Exception ex)
		{
		}

		// The geocoding host comes from the menu item option GeocodeURL when one is set, URL-encoded
		// because the options are split on ':'.
		String geocodeBase = (options != null) ? options.getStringValue("GeocodeURL") : null;
		try
		{
			if (geocodeBase != null)
				geocodeBase = URLDecoder.decode(geocodeBase, "UTF-8");
		}
		catch (Exception ex)
		{
		}
		// Appends "/maps/api/geocode/json?sensor=false&address=Main+St" to the configured host or
		// the default one, then adds the US country filter unless the option International is set.
		url = ((geocodeBase != null) ? geocodeBase : "http://maps.google.com") + "/maps/api/geocode/json?sensor=false&address=" + url;
		if (isInternational() == false)
			url +="&components=country:US";
		json = (JSONObject) fetcher.fetchJson(url);
		
		if (json != null)
			results = json.optJSONArray("results");
		
		if (results != null)
		{
			// Each result becomes a name and a location; entries with no geometry.location are
			// skipped, and a missing or empty response gives an empty list.
			for (int index = 0; index<results.length(); index++)
			{
				JSONObject place = (JSONObject) results.optJSONObject(index);
				if (place != null)
				{
					SearchResult result = new SearchResult();
					
					result.name = place.optString("formatted_address");
					JSONObject geom = place.optJSONObject("geometry");
					if (geom != null)
					{
						JSONObject loc = geom.optJSONObject("location");
						if (loc != null)
						{
							result.location = new LatLng(loc.optDouble("lat"), loc.optDouble("lng"));
							searchResults.add(result);
						}
					}	
				}
			}
		}
		Log.i(TAG, "Search results:" + searchResults.size());
		return searchResults;
	}
	
	/**
	 * Called from onCreate, onMapReady, saveCurrentLocation and the request callbacks, so
	 * whichever condition is met last triggers the first list; every later call that finds all
	 * conditions met rebuilds the list again.
	 */
	private void showStoresWhenReady()
	{
		Log.e(TAG, "Configure Page1:" + storeListLoaded + "/" +locationSaved);
		// Don't show list until we receive all locations, the map is ready and we know our current location
		if (storeListLoaded == true && googleMap != null && (locationSaved == true || locationServicesEnabled == false))
		{
			Log.e(TAG, "Configure Page2");
			// runOnUiThread runs the block at once on the UI thread and posts it from any other
			// thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{ 
					progressDialog11.dismiss();
					
					// Distances are based on lastLocation, which may still be null when location
					// services are off.
					StoreInfo.loadNearbyStores(allStores, lastLocation);
					showStoreList();
				}

			});
		}	
		
	}

	  
	// Requests the store location list
	public void onPlaybackStopped()
	{
	    // The dialog stays up until the "getLocationList" reply or failure dismisses it.
	    progressDialog11 = new ProgressDialog(this, R.style.ProgressDialog);
	    progressDialog11.setMessage("Loading locations");
	    progressDialog11.setCancelable(true);
	    progressDialog11.show();

	    Log.e(TAG, "***** Get location list ****");
	    LocationRequest2 request = new LocationRequest2();
	    // A true return counts the list as loaded at once, without waiting for a reply.
	    if (request.requestLocations(0, 
				    this,   // Response Listener 
				    "getLocationList",
				    0))
	    {
			storeListLoaded = true;
			progressDialog11.dismiss();
			showStoresWhenReady();
	    }
	}
	
	/**
	 * When createApiClient returns null, there is no connection and no location callback.
	 */
	public void startLocationServices()
	{
    Log.e(TAG, "Initiate showing Geo Location");
    googleApiClient = PlayServicesHelper.createApiClient(this, this, this);
    if (googleApiClient != null)
    {
      Log.e(TAG, "Connect to google api client");
      googleApiClient.connect();
    }
	}
	
	/**
	 * Does the same location cleanup as onDestroy if the client is still connected.
	 */
	@Override
	public void finalize()
	{
	    if (googleApiClient != null && googleApiClient.isConnected())
	    {
	    	LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
	    	googleApiClient.disconnect();
	    }
	}

	/**
	 * Branches on the request tag; whatever the tag, the current progress dialog is dismissed
	 * first.
	 */
	@Override
	public void requestCompleted(String inRequest, int status, String response, Response resp, int reqNumber)
	{
		if (progressDialog11 != null)
			progressDialog11.dismiss();;
		
		Log.i(TAG, "Request completed" + inRequest);
		if (inRequest.equals("getLocationList"))
		{
			storeListLoaded = true;
			showStoresWhenReady();
		}
		else
		 if (inRequest.equals("removeUser"))
		 {
			 	// Remove user status even if delete fails
			 	SystemRecord systemRecord = new SystemRecord();
				// The saved wait-list visit and the banner status are cleared before the reply is
				// checked.
				MenuItemData menuItem = systemRecord.selectSystem().getSettings();
				
				menuItem.waitlistVisitJson = null;
				systemRecord.saveSettings(menuItem);
				WaitBannerController.setUserStatus((JSONObject)null);
				
				// On failure the detail adapter is redrawn so it no longer shows the user's
				// status.
				if (status != 200 || response == null)
				{
					if (response != null)
					{
						try
						{
							JSONObject json = new JSONObject(response);
							String message = json.optString("message");
						}	
						catch(JSONException e)
						{
						}
					}
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{ 
							if (storeDetailAdapter != null)
								storeDetailAdapter.notifyDataSetChanged(); // Remove user status
						}
					});
				}
				else
				{
					try
					{
						JSONObject json = new JSONObject(response);
						
						// Only a reply with "success" true starts a new status fetch;
						// fetchUserStatus builds a dialog, so it is posted to the UI thread.
						if (json.optBoolean("success") == true)
						{
		        			SystemRecord systemRecord2 = new SystemRecord();
		    				MenuItemData menuItem2 = systemRecord2.selectSystem().getSettings();
		    				
		    				menuItem2.waitlistVisitJson = null;
		    				systemRecord2.saveSettings(menuItem2);
		    				WaitBannerController.setUserStatus((JSONObject)null);
		        			runOnUiThread(new Runnable()
		      				{
		      					@Override
		      					public void run()
		      					{
		      						fetchUserStatus();
		      					}
		      				});
						}
					}
					catch(JSONException e)
					{
						
					}
				}		
			 
		 }
		 else
		 {
			 String message = null;
			 if (inRequest.equals("getUserStatus"))
			 {
				// A 200 reply with a body is saved as the visit JSON and the banner status, and
				// the method returns without an error dialog.
				if (status == 200 && response != null)
				{
					try
					{
						JSONObject json = new JSONObject(response);
        
						SystemRecord systemRecord = new SystemRecord();
	    				MenuItemData menuItem = systemRecord.selectSystem().getSettings();
	    				
    					menuItem.waitlistVisitJson = json;
						systemRecord.saveSettings(menuItem);
						WaitBannerController.setUserStatus(json);
					}	
					catch(JSONException e)
					{
						
					}
					
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{ 
							if (storeDetailAdapter != null)
								storeDetailAdapter.notifyDataSetChanged();
						}
					});					
					return;
				}
				else
					if (response != null)
					{
						try
						{
							JSONObject json = new JSONObject(response);
							message = json.optString("message");
						}	
						catch(JSONException e)
						{
						}
					}
			}
			else
			 if (inRequest.equals("getCurrentWaitRange"))
			 {
				 Log.i(TAG, "Process wait range for tag:" + reqNumber);
				 StoreQuery store = new StoreQuery();
				 String text = null;
				 // Closed stays true unless a 200 reply parses: a 404 gives "Wait info not found"
				 // with closed true.
				 boolean closed = true;
				 
				// The row comes from the request number minus 1000; if no row or no matching store
				// is found, the reply is dropped.
				final WaitlistRow wait = WaitlistRow.findByPosition(reqNumber-1000, waitLines);
				if (wait == null)
				{
					Log.e(TAG, "Cannot find line, ignore wait response for tag:" + reqNumber);
					return;
				}
				else if (!store.loadFirstStore(wait.status.url))
				{
					Log.e(TAG, "StoreId:" + wait.status.url + " Not found");
					return;
				}
				 
				 if (status == 404)
					 text = "Wait info not found";
				 else
					 if (status == 200 && response != null)
					 {
							JSONObject json = null;
							try
							{
								json = new JSONObject(response);
							}	
							catch(JSONException e)
							{
								
							}
							if (json != null)
							{
								text = json.optString("wait");
								closed = json.optBoolean("locationClosed");
							}
							else
								text = "Wait not available";
					 }
					 else
						 text = "Wait not available";
				 
	   			Log.i(TAG,"update wait range for location:" + wait.status.url);
	       		 
	   			if (!store.loadFirstStore(wait.status.url))
	   			{
	   				Log.e(TAG, "StoreId:" + wait.status.url + " Not found");
	   				return;
	   			}

	       		 
	       		// The wait text, closed flag and receive time are written to the store record
	       		// before the row is updated on screen.
	       		store.waitlistTime = text;
	       		store.waitlistLocationClosed = closed;
	       		Log.i(TAG, "locId:" + wait.status.url + " store:" + store.storeName);
	       		store.waitlistTimeRxdDT = new Date();
	       		StoreTable storeTable = new StoreTable();
	       		storeTable.prepareInsertStatement();
	       		storeTable.updateStore(store);
	       		storeTable.finishBatch();
	       		updateWaitInfo(wait, text, closed, store.waitlistTimeRxdDT);
				return;
			 }

			 // Failed "getUserStatus" replies and any unrecognised tag reach this point, using the
			 // reply's message or a default text.
			 if (message == null)
				 message = getResources().getString(R.string.txtZSInvalidResponse);
			 
			 showErrorDialog(ZSStoreLocatorMenuItem.this, getTitle().toString(), message);
		 }
	}

	/**
	 * Handles requests that failed with an I/O error before any reply: a failed store list still
	 * counts as loaded so the page is not held back, and a failed wait range shows "Error:" with
	 * the exception text and closed false.
	 */
	@Override
	public void requestFailedToExecute(String inRequest, Request resp, IOException ex, int reqNumber)
	{
		if (progressDialog11 != null)
			progressDialog11.dismiss();

		if (inRequest.equals("getLocationList"))
		{
			storeListLoaded = true;
			showStoresWhenReady();
		}
		else
		 if (inRequest.equals("getCurrentWaitRange"))
		 {
			StoreQuery store = new StoreQuery();
			final WaitlistRow wait = WaitlistRow.findByPosition(reqNumber-1000, waitLines);
			store.waitlistTimeRxdDT = new Date();
			if (wait != null)
				updateWaitInfo(wait, "Error:" + ex.getLocalizedMessage(), false, store.waitlistTimeRxdDT);
		 }
	}
	
	/**
	 * Row views are updated only on the UI thread, since the callers may run on other threads.
	 */
	private void updateWaitInfo(final WaitlistRow wait, final String time, final boolean closed, final Date now)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				wait.updateStatus(ZSStoreLocatorMenuItem.this, time, closed, now);
			}
		});	
	}


}
