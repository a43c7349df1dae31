/*
 * Shows an indoor-style map image in a zoomable view and layers pins, callouts and a GPS dot over
 * it. The view also adds rows of level and service filter buttons and an optional search field.
 * The constructor loads the map layout from a cached XML file, builds the items for the page mode
 * and picks the starting level and transform. It then loads the level image, adds the overlay and
 * buttons, and draws the items. One shared Matrix, mirrored into the MarkerState, drives both the
 * image and every overlay position through getDimensions. Image loads and map-move callbacks must
 * restore or reread that matrix before overlay children are repositioned.
 */
package com.welvelia.activities.intropages.map;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.touchmap.image.zoom.ImageLoader;
import com.touchmap.image.zoom.ZoomImageView;
import com.welvelia.activities.common.OnMapMovedListener;
import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.LevelItem;
import com.welvelia.model.MapItem;
import com.welvelia.model.MapLayout;
import com.welvelia.model.NamedCount;
import com.welvelia.model.PageOptions;
import com.welvelia.model.PolygonFeature;
import com.welvelia.model.ScaleGrid;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;
import com.welvelia.xml.MapConfigXmlHandler;
import com.welvelia.location.LocationHelper;
import com.welvelia.location.PlayServicesHelper;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.MapItemOrderComparator;
import com.welvelia.utilities.ToastHelper;
import com.welvelia.utilities.xml.XmlFeedLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * The view registers itself for each callback it implements: image loading results, Google API
 * client connection events, fused location fixes, and map move begin/end from the zoom view.
 */
public class IntroMapView extends LinearLayout implements ImageLoader.Callback,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
		OnMapMovedListener {


	private final static String TAG = IntroMapView.class.getSimpleName();

	/**
	 * Hosting activity, used for the orientation request, toasts, pin construction, image asset
	 * lookup and creating the location client.
	 */
	private Activity activity = null;

	/**
	 * Stream for the current level image, opened by loadMapFile. The constructor checks it after
	 * item mode has had a chance to load its own image.
	 */
	private FileInputStream mapStream = null;
	public MapLayout mapData = null;
	/**
	 * Items built by initItems for the page mode or search. itemsForLevel filters them by
	 * currentLevel each time a level is drawn.
	 */
	private ArrayList<MapItem> allItems = null;
	/**
	 * Service items last fetched by showLevel or showServiceFilter and appended to the level's own
	 * items.
	 */
	private Vector<MapItem> levelItems;

	private LinearLayout buttonRowsLayout = null;
	private LinearLayout levelButtonsLayout = null;
	private LinearLayout serviceButtonsLayout = null;

	private String mapName;
	public PageOptions config;

	/**
	 * Level number used to pick the image in setLevel (1 to 6) and to filter items. Level button
	 * ids are this value plus 2000.
	 */
	private int currentLevel = 1;
	public MapItem currentItem;

	/**
	 * Highlighted buttons of each row. Click handlers restore the old one's normal look before
	 * highlighting the tapped one.
	 */
	private Button currentServiceButton = null;
	private Button currentLevelButton = null;

	private RelativeLayout overlayLayout;
	private RelativeLayout mapContainer;
	/**
	 * Title captured in the constructor so that closing the search can put it back.
	 */
	private CharSequence originalTitle;
	private TextView titleView = null;

	/**
	 * Map size in image pixels, copied from the map layout. Used to scale positions by the zoom
	 * and to test whether a GPS point lies on the map.
	 */
	protected float imageHeight = 0;
	protected float imageWidth = 0;

	private Location currentLocation = null;
	private boolean gpsEnabled = false;
	private ImageButton compassButton;
	/**
	 * Created lazily by renderGpsDot. clearOverlay sets it to null because it removes the dot from
	 * the overlay along with every other child.
	 */
	private PinHighlight gpsDot = null;
	/**
	 * Starts true and becomes false for good on the first compass tap. While true, a fix that
	 * falls off the map switches GPS off.
	 */
	private boolean gpsAutoCenter = true;

	/**
	 * Service filter passed to showLevel. addServiceButtons resets it to 0 and may set a default
	 * filter. The constructor sets -1 when there are no service buttons outside location mode.
	 */
	private int serviceFilterId = 0;
	private boolean hasServices = false;
	/**
	 * When true, the saved pois and matrix from the MarkerState are reused. The compass button is
	 * positioned using the display height instead of the width.
	 */
	private boolean flipped = false;
	private boolean hasTabBar = false;
	/**
	 * State carried across re-creation of the view: the transform matrix, the zoom level set by
	 * setLevel, and the pois last drawn when not flipped.
	 */
	public MarkerState mapState;

	/**
	 * True from setMapFile until 250 ms after the image load completes. While true, map move
	 * callbacks neither hide nor reposition the overlay.
	 */
	private boolean mapMoving = false;
	/**
	 * Current image transform shared by centerMap, image loading, getDimensions and the overlay.
	 * It may be the same object held in mapState.matrix.
	 */
	private Matrix mapMatrix = new Matrix();
	/**
	 * Snapshot of mapMatrix taken just before an image load, so that the same transform can be
	 * reapplied once the load completes.
	 */
	private float[] matrixValues = new float[9];
	private EditText searchField;
	public boolean searchActive;
	private String searchText;
	private RelativeLayout searchContainer;
	private MapIntroState pageState;

	protected ZoomImageView mapView;
	/**
	 * Layout params reused for the overlay; addCompassButton later replaces them with its own.
	 */
	RelativeLayout.LayoutParams overlayParams;


	public IntroMapView(Activity activity, MapIntroState mapIntroState, String feedUrl,
						PageOptions config, RelativeLayout searchContainer, TextView titleView, String searchText,
						String mapName, boolean bFlipped, boolean hasTabBar, MarkerState mapState) {

		// The view is built with the activity's base context, while the activity itself is kept
		// separately for calls that need it.
		super(activity.getBaseContext());

		this.config = config;

		setOrientation(VERTICAL);

		this.searchContainer = searchContainer;
		this.activity = activity;
		this.titleView = titleView;
		this.mapName = mapName;
		this.pageState = mapIntroState;
		this.originalTitle = (titleView != null) ? titleView.getText() : null;
		this.flipped = bFlipped;
		this.hasTabBar = hasTabBar;
		// Without a passed state, a fresh MarkerState has no matrix, so the startup zoom and
		// centering below are computed instead of restored.
		this.mapState = (mapState == null) ? new MarkerState() : mapState;

		// Portrait is forced first; it is widened to sensor orientation only when the layout is
		// not marked portrait-only.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The intro page id becomes part of the cached config file name read by loadMapData.
		mapData = loadMapData(this.getContext(), config.introPageId);

		// On a null layout only a toast is shown. No container, map view or overlay is created, so
		// the view stays empty.
		if (mapData == null) {
			ToastHelper.showToastText(activity,
					"Error parsing map data, please check mapdata.xml contents",
					0);
		} else {

			setBackgroundColor(mapData.backgroundColor);
			setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			mapContainer = new RelativeLayout(this.getContext());
			addView(mapContainer, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));


			Options options = new Options(searchText);

			// mapWidth and mapHeight are the divisors that turn item coordinates into fractions of
			// the map in centerMap and updateOverlayPositions.
			this.mapWidth = mapData.width;
			this.mapHeight = mapData.height;

			if (!mapData.portraitOnly) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}

			// Restoring after a flip with a saved matrix keeps the saved level and skips
			// initItems, so allItems stays null. showLevel then draws the saved pois instead.
			if (this.mapState.matrix != null && bFlipped) {
				this.currentLevel = this.mapState.zoomLevel;
			} else {

				// initItems may set currentItem and currentLevel from the page mode, so the checks
				// below see its choice.
				initItems();

				// In location mode with no matched item, the level comes from the "Level" option
				// parsed from the search text, and 0 falls back to 1.
				if (currentItem == null && mapIntroState.isLocationMode()) {
					currentLevel = options.getIntValue("Level");
					if (currentLevel == 0)
						currentLevel = 1;
				}

				// A saved matrix takes priority over the level chosen above, again mapping 0 to 1.
				if (this.mapState.matrix != null) {
					currentLevel = this.mapState.zoomLevel;
					if (currentLevel == 0)
						currentLevel = 1;
				}
				// Location mode overrides everything before it. The level index for the location
				// name is both stored as the seat index and used as the current level.
				if (mapIntroState.isLocationMode()) {
					mapIntroState.setSeatIndex(mapData.getLevelIndex(mapIntroState.getLocationName()));
					currentLevel = mapData.getLevelIndex(mapIntroState.getLocationName());
				}
			}

			imageWidth = mapData != null ? mapData.width : 1000;
			imageHeight = mapData != null ? mapData.height : 1000;

			Point firstPOI = null;
			float startupZoomScale = 0;

			if (mapData != null) {
				startupZoomScale = (float) mapData.defaultZoom;
				firstPOI = mapData.defaultOffset;
				if (firstPOI != null)
					Log.i(TAG, "Default offset:" + firstPOI.x + "," + firstPOI.y);
			}

			Log.i(TAG, "Default zoom scale:" + mapData.defaultZoom + " Max zoom scale:"
					+ mapData.maxZoom + " Zoom:" + startupZoomScale);

			// A zero default zoom means "fit". Example: a 1080x1920 px display, a 2000x3000 image
			// and 200 dp = 600 px give widthZoom 0.54 and heightZoom (1920-600)/3000 = 0.44. The
			// smaller one, 0.44, is used so the whole image fits.
			if (startupZoomScale == 0) {
				float widthZoom = ScreenDims.DEVICE_DISPLAY_WIDTH_PX / imageWidth;
				float heightZoom = (ScreenDims.DEVICE_DISPLAY_HEIGHT_PX - ScreenDims.dp2px(200)) / imageHeight;
				startupZoomScale = widthZoom > heightZoom ? heightZoom
						: widthZoom;
			}
			float zoomedHeight = imageHeight * startupZoomScale;
			float zoomedWidth = imageWidth * startupZoomScale;

			Log.i(TAG, "Startup Map zoom:" + startupZoomScale + " image width:"
					+ imageWidth + " zoomed width:" + zoomedWidth);

			// Half of the overflow of the zoomed image over the display; a fixed 180 dp is added
			// back on the vertical axis. Example: zoomed width 880 on a 1080 px display gives
			// xDiff -100, and translating by -xDiff shifts the image 100 px right to centre it.
			float xDiff = (zoomedWidth - ScreenDims.DEVICE_DISPLAY_WIDTH_PX) / 2.f;
			float yDiff = (zoomedHeight - ScreenDims.DEVICE_DISPLAY_HEIGHT_PX + ScreenDims.dp2px(180)) / 2.f;

			// A saved matrix is reused and shifted sideways by half the difference between display
			// height and width. Example: (1920-1080)/2 = 420 px, to the right when flipped and to
			// the left otherwise.
			if (this.mapState.matrix != null) {
				int padding = (ScreenDims.DEVICE_DISPLAY_HEIGHT_PX - ScreenDims.DEVICE_DISPLAY_WIDTH_PX) / 2;
				mapMatrix = this.mapState.matrix;

				if (bFlipped) {
					mapMatrix.postTranslate(padding, 0);
				} else {
					mapMatrix.postTranslate(-padding, 0);
				}

			} else {
				// A fresh transform: a 1 px translation, then the startup scale, then either
				// centering or, when the layout has a default offset, a fixed 600 px upward shift.
				mapMatrix.setTranslate(1.0f, 1.0f);
				mapMatrix.postScale(startupZoomScale, startupZoomScale);
				if (firstPOI != null) {
					mapMatrix.postTranslate(0, -600);
				} else {
					mapMatrix.postTranslate(-xDiff, -yDiff);
				}
				// The same Matrix object is stored in the state, so later in-place edits to
				// mapMatrix are seen there until mapMatrix is reassigned.
				this.mapState.matrix = mapMatrix;
			}

			mapView = new ZoomImageView(this.getContext());
			mapView.setOnMapMovedListener(this);

			// The maximum scale is the image-to-display width ratio times the configured maxZoom.
			// Example: a 2000 px image on a 1000 px display with maxZoom 3 gives 6.
			float maxZoomScale = imageWidth / ScreenDims.DEVICE_DISPLAY_WIDTH_PX;
			maxZoomScale = maxZoomScale * (float) mapData.maxZoom;

			Log.i(TAG, "XCO Max zoom scale:" + mapData.maxZoom + " Map View max scale:"
					+ maxZoomScale);

					mapView.setMaxScale(maxZoomScale);
					mapContainer.addView(mapView, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

					// Item coordinates are divided by the map's own width and height in centerMap,
					// so they are taken to be in map pixel units.
					if (currentItem != null) {
						this.mapWidth = mapData.width;
						this.mapHeight = mapData.height;
						centerMap(currentItem.x, currentItem.y, this.mapWidth, this.mapHeight, startupZoomScale);
					}

					// In item mode the image named by the info detail is tried first. If it opens,
					// mapStream is set and the per-level image below is skipped.
					if (mapIntroState.isItemMode()) {
						String feedStr = mapIntroState.getInfoDetail();
						if (feedStr != null) {
							setMapFile(feedStr);
						}
					}

					// setLevel also records the level in mapState.zoomLevel, which does not happen
					// when the item-mode image was used.
					if (mapStream == null) {
						setLevel(currentLevel);
					}

					// Full-size layer above the map view that holds pins, callouts and the GPS
					// dot; updateOverlayPositions repositions its children from the matrix.
					overlayLayout = new RelativeLayout(this.getContext());
					overlayParams = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					overlayParams.setMargins(0, 0, 0, 0);

					mapContainer.addView(overlayLayout, overlayParams);

					if (mapData.isGpsEnabled()) {
						startLocationShowing();
						addCompassButton();
					}

					// layoutButtonRows sets hasServices and, through addServiceButtons,
					// serviceFilterId, so it must run before the check below.
					clearOverlay();
					layoutButtonRows();

					if (!hasServices && !mapIntroState.isLocationMode()) {
						serviceFilterId = -1;
					}

					showLevel(serviceFilterId);
				}
			}

		/**
		 * Stopping only removes the location updates; the API client stays connected until
		 * finalize.
		 */
		private void stopGpsUpdates() {
			Log.d(TAG, "Stop GPS Updates");

			removeLocationUpdates();
		}

		/**
		 * Draws or refreshes the dot for currentLocation and is called on each fix and each redraw
		 * of items. It does nothing without GPS in the layout or before the first fix.
		 */
		private void renderGpsDot() {
			Animation animation;

			Log.i(TAG, "Render GPS Dot");
			if (!mapData.isGpsEnabled() || currentLocation == null) {
				Log.d(TAG, "Render GPS Dot View, isGPSEnabled:" + mapData.isGpsEnabled()
						+ " currentGPSLocation is null:"
						+ (currentLocation == null));
				return;
			}
			// An off-map fix turns GPS off only while auto-center is still on; after the user has
			// used the compass, the dot is kept.
			if ((getGPSAndConvertToMapPoint() == null) && gpsAutoCenter)
				disableGps();

			if (gpsDot == null) {
				gpsDot = new PinHighlight(activity);
				overlayLayout.addView(gpsDot);
			} else {

				gpsDot.setVisibility(View.VISIBLE);
			}

			// The pulse is started only when no animation is attached. Alpha goes from 1 to 0.6
			// over 1 s, and repeat count 5 with reverse mode plays it 6 times.
			if (centerGpsDot(gpsDot)) {
				if (gpsDot.getAnimation() == null) {
					animation = new AlphaAnimation(1, 0.6f);
					animation.setDuration(1000);
					animation.setInterpolator(new LinearInterpolator());
					animation.setRepeatCount(5);
					animation.setRepeatMode(Animation.REVERSE);
					gpsDot.startAnimation(animation);
				}
			}
		}

		/**
		 * Runs once; a second call finds the button and does nothing. Adding the button also marks
		 * GPS as enabled.
		 */
		private void addCompassButton() {
			if (compassButton == null) {
				compassButton = new ImageButton(this.getContext());
				gpsEnabled = true;
				compassButton.setImageResource(R.drawable.button_mapcompassgreen);
				compassButton.setBackgroundColor(Color.TRANSPARENT);
				overlayParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The left margin places the button 50 dp from the right edge. The display height
				// in dip is used as the width when flipped.
				if (!flipped)
					overlayParams.setMargins(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 50),
							ScreenDims.dp2px(10), 0, 0);
				else
					overlayParams.setMargins(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 50),
							ScreenDims.dp2px(10),
							0, 0);
				mapContainer.addView(compassButton, overlayParams);
				compassButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleGps();
					}
				});
			}
		}

		/**
		 * Any manual toggle ends auto-center, so later off-map fixes no longer switch GPS off on
		 * their own.
		 */
		private void toggleGps() {
			gpsEnabled = !gpsEnabled;
			gpsAutoCenter = false;

			if (gpsEnabled) {
				ToastHelper.showShortToast(activity, R.string.txtGPSOn,
						0);
				enableGps();
			} else {
				ToastHelper.showShortToast(activity, R.string.txtGPSOff,
						0);

				disableGps();
			}
		}

		/**
		 * Indices 0 and 1 of the dimensions are the map's screen translation; indices 3 and 4 are
		 * its scaled width and height.
		 */
		private void enableGps() {
			gpsEnabled = true;
			compassButton.setImageResource(R.drawable.button_mapcompassgreen);
			renderGpsDot();
			startGpsUpdates();
			int[] mapConstraints = getDimensions();
			if (gpsDot != null) {
				gpsDot.positionCircle(mapConstraints[0], mapConstraints[1],
						mapConstraints[3], mapConstraints[4],
						mapData.width, mapData.height);
			}
		}

		/**
		 * Updates are requested only through a connected client. When not yet connected,
		 * onConnected calls this again. The request object is built once and reused.
		 */
		private void requestLocationUpdates() {
			if (this.locationClient == null || !this.locationClient.isConnected()) {
				return;
			}
			if (locationRequest == null) {
				locationRequest = LocationHelper.createLocationRequest();
			}
			try {
				LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
			} catch (SecurityException se) {
				Log.e(TAG, "Security Exception (Location Permissions:" + se.getLocalizedMessage());
			}
		}

		private void removeLocationUpdates() {
			// A non-null request shows that updates may have been requested; without a connected
			// client there is nothing to remove.
			if (locationClient != null && locationClient.isConnected() && locationRequest != null) {
				LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
			}
		}

		/**
		 * Copies the latest fix into the shared Session so other screens can read it.
		 */
		private void storeLocation() {
			if (currentLocation != null) {
				Session.getInstance().setLatitude(currentLocation.getLatitude());
				Session.getInstance().setLongitude(currentLocation.getLongitude());
				}
			}

		/**
		 * Reads the cached XML file named after the intro page id. The parser handler is expected to fill
		 * Session.mapLayout, and that field is always what gets returned. If the file is missing,
		 * an empty MapLayout is stored first. If parsing throws, the error is only logged and
		 * whatever Session already holds is returned, which may be null.
		 */
		public static MapLayout loadMapData(Context context, long date) {
			// Example: intro page id 42 gives "introPageConfigData_42.xml" under the cached HTML
			// directory.
			String mapDataFileStr = CacheDirs.htmlDir
					+ "introPageConfigData_" + date
					+ ".xml";
			
			try {
				if (new File(mapDataFileStr).exists()) {
					XmlFeedLoader loader = new XmlFeedLoader();
					loader.parse(mapDataFileStr,
							new MapConfigXmlHandler(context), context);
				}
				else
					Session.getInstance().mapLayout = new MapLayout();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Error parsing map.xml:" + mapDataFileStr);
			}
			return Session.getInstance().mapLayout;
		}

		/**
		 * Creates one pin per item on the overlay. Outside flipped mode the list is saved to
		 * mapState.pois first; because the sort is in place, the saved list ends up sorted too.
		 */
		private void addMapItems(ArrayList<MapItem> items) {
			MapPin newPin = null;
			if (!flipped) {
				mapState.pois = items;
			}
			// Pins are added in comparator order, so later items are drawn above earlier ones in
			// the overlay.
			Collections.sort(items, new MapItemOrderComparator());
			Iterator<MapItem> itemsIterator = items.iterator();
			while (itemsIterator.hasNext()) {
				MapItem poi = itemsIterator.next();
				// Pins are told to be interactive only when the page is not in location mode.
				newPin = new MapPin(activity, poi, pageState, mapView, titleView, !pageState.isLocationMode(), mapName);
				overlayLayout.addView(newPin);
				if (newPin.poi.selected)
					newPin.select();
			}
		}

		/**
		 * Returns false without touching the dot when the fix does not map onto the image.
		 * Otherwise it sets the anchor and radius and positions the dot.
		 */
		private boolean centerGpsDot(PinHighlight dot) {
			boolean success = true;
			Point anchorPoint = getGPSAndConvertToMapPoint();

			if (anchorPoint == null) {
				success = false;
			} else {
				double acc = currentLocation.getAccuracy();
				// The accuracy circle radius in pixels is meters divided by metersPerPixel.
				// Example: 20 m accuracy at 0.5 m/px gives 40 px.
				int xdelta = (int) (acc / mapData.metersPerPixel);

				Log.i(TAG, "GPS Accuracy:" + acc + "m, " + xdelta + "px");

				dot.setAnchor(anchorPoint, xdelta);
				int[] mapConstraints = getDimensions();
				gpsDot.positionCircle(mapConstraints[0], mapConstraints[1],
						mapConstraints[3], mapConstraints[4],
						mapData.width, mapData.height);
			}

			return success;
		}

		/**
		 * Resolves the asset name to a local path and opens it. On failure it returns false and
		 * leaves any earlier mapStream in place.
		 */
		private boolean loadMapFile(String feedStr) {
			boolean success = false;

			String fileName = new ImageAssetLoader(activity).getFilePath(feedStr);

			if (fileName != null) {
				File fileStr = new File(fileName);
				try {
					mapStream = new FileInputStream(fileStr);
					success = true;
				} catch (FileNotFoundException fnf) {
					Log.e(TAG, "Map file not found:"
							+ fnf.getLocalizedMessage());
				}
			}
			return success;
		}

		/**
		 * Returns selectedLevel when any matched level or service lies on it. Otherwise it returns
		 * the level of the first match, checking level items before services, or -1 with no match.
		 * Example: selected 2 with matches on levels 3 then 1 returns 3.
		 */
		private int resolveLevel(int selectedLevel) {
			int fallBackLevel = -1;
			boolean found = false;
			Iterator<LevelItem> levelIterator = null;
			Iterator<MapItem> serviceIterator = null;

			if (mapData.getLevelItems() != null) {
				levelIterator = mapData.getLevelItems().iterator();
				while (levelIterator.hasNext() && !found) {
					LevelItem lvl = levelIterator.next();
					if (lvl.matched) {
						if (lvl.level == selectedLevel) {
							found = true;
						} else {
							fallBackLevel = (fallBackLevel < 0) ? lvl.level
									: fallBackLevel;
						}
					}
				}
			}
			// Services are scanned only if no level item matched the selected level, and they
			// cannot replace a fallback already taken from level items.
			if (!found && mapData.getServices() != null) {
				serviceIterator = mapData.getServices().iterator();
				while (serviceIterator.hasNext() && !found) {
					MapItem service = serviceIterator.next();
					if (service.matched) {
						if (service.level == selectedLevel) {
							found = true;
						} else {
							fallBackLevel = (fallBackLevel < 0) ? service.level
									: fallBackLevel;
						}
					}
				}
			}
			if (found) {
				fallBackLevel = selectedLevel;
			}

			return fallBackLevel;
		}

		/**
		 * Draws the current level's items plus the service items for serviceId. It does not clear
		 * the overlay, so callers clear it first to avoid duplicate pins.
		 */
		private void showLevel(int serviceId) {

			ArrayList<MapItem> items = null;

			if (mapData != null) {

				// On the seat's level, the location's item is looked up once when initItems left
				// currentItem null.
				if (pageState.matchesSeatIndex(this.currentLevel)) {
					if (currentItem == null) {
						currentItem = mapData.findItem(pageState.getLocationName(), currentLevel);
					}
				}

				// A flipped view redraws the saved pois as they are instead of rebuilding from
				// allItems.
				if (flipped && mapState != null && mapState.pois != null) {
					items = mapState.pois;
				} else {
					items = new ArrayList<MapItem>();
					items = itemsForLevel();
					levelItems = mapData.getServiceItems(serviceId, currentLevel);

					if (levelItems != null) {
						for (int i = 0; i < levelItems.size(); i++) {
							items.add(levelItems.elementAt(i));
						}
					}
				}

				// With no items, neither the GPS dot nor any pins are drawn.
				if (items.size() > 0) {
					renderGpsDot();
					addMapItems(items);
					updateOverlayPositions();
				}
			}
		}

		/**
		 * Used after a search. It differs from showLevel by appending the items from
		 * getFilteredItems for the given id, with no level argument.
		 */
		private void showServiceFilter(int serviceId) {

			ArrayList<MapItem> items = null;

			if (mapData != null) {

				items = new ArrayList<MapItem>();
				items = itemsForLevel();
				levelItems = mapData.getFilteredItems(serviceId);

				if (levelItems != null) {
					for (int i = 0; i < levelItems.size(); i++) {
						items.add(levelItems.elementAt(i));
					}
				}

				if (items.size() > 0) {
					renderGpsDot();
					addMapItems(items);
					updateOverlayPositions();
				}
			}
		}

		/**
		 * Tries to retrieve GPS location. If it is valid, convert gps to map
		 * co-ordinates
		 * 
		 * @return Converted Map Point if the GPS is active, and it is on map,
		 *         return null if not on the map, or on error
		 */
		private Point getGPSAndConvertToMapPoint() {
			Point targetPoint = null;

			try {
				// With no fix yet, currentLocation is null; the resulting exception is caught
				// below and the method returns null.
				LatLng delta = new LatLng(currentLocation.getLatitude(),
						currentLocation.getLongitude());

				targetPoint = mapData.toMapPoint(delta);

				// When a transform grid is configured, the linear position from toMapPoint is
				// corrected by interpolating within that grid.
				if (mapData.transformActive) {
					targetPoint = ScaleGrid.interpolatePoint(targetPoint,
							mapData.transformGrid);
				}

				Log.i(TAG,"Is Point Transform active:" + mapData.transformActive + " Final Point is:"
								+ targetPoint.x + "," + targetPoint.y);

				// An off-map result also hides an existing dot as a side effect, before null is
				// returned.
				if (!mapData.isOnMap(targetPoint, (int) imageWidth, (int) imageHeight)) {
					if (gpsDot != null)
						gpsDot.setVisibility(View.INVISIBLE);

					targetPoint = null; // Set to null if completely
										// outside
				}

			} catch (Exception e) {
				Log.e(TAG, "GetGPSandConvertToMapPoint exception:"
								+ e.getLocalizedMessage());
				targetPoint = null;
			}
			return targetPoint;
		}

		/**
		 * Clears the match flags so a new search does not inherit old matches.
		 */
		private void resetLevelSelection() {
			if (mapData.getLevelItems() != null) {
				Iterator<LevelItem> levelIterator = mapData.getLevelItems().iterator();
				while (levelIterator.hasNext()) {
					LevelItem item = levelIterator.next();
					item.matched = false;
				}
			}
		}

		/**
		 * Flags every level whose name matches the search and returns whether any did. Fuzzy mode
		 * matches a case-insensitive substring, so "gate" matches "Gate 12"; otherwise the whole
		 * name must match ignoring case.
		 */
		private boolean matchLevelItems() {
			boolean found = false;

			if (mapData.searchLevels && searchText != null && mapData.getLevelItems() != null) {

				Iterator<LevelItem> levelIterator = mapData.getLevelItems().iterator();

				String search = searchText.toUpperCase();

				while (levelIterator.hasNext()) {
					LevelItem lvl = levelIterator.next();
					if (lvl.name != null) {
						boolean match = false;

						if (mapData.fuzzySearch) {
							// Fuzzy search match

							if (lvl.name.toUpperCase().indexOf(search) >= 0) {
								match = true;
							}
						} else {
							match = lvl.name.equalsIgnoreCase(search);
						}

						if (match) {
							lvl.matched = true;
							found = true;
						}
					}
				}
			}
			return found;
		}

		/**
		 * Same reset as resetLevelSelection, applied to the service items.
		 */
		private void resetServiceSelection() {
			if (mapData.getServices() != null) {
				Iterator<MapItem> serviceIterator = mapData.getServices().iterator();
				while (serviceIterator.hasNext()) {
					MapItem item = serviceIterator.next();
					item.matched = false;
				}
			}

		}

		/**
		 * Flags matching services with the same fuzzy or exact rule as matchLevelItems. Flags only
		 * accumulate, so callers reset them first.
		 */
		private boolean matchServiceItems() {
			boolean found = false;

			if (mapData.searchServices && searchText != null && mapData.getServices() != null) {

				Iterator<MapItem> serviceIterator = mapData.getServices().iterator();

				String search = searchText.toUpperCase();

				while (serviceIterator.hasNext()) {
					MapItem poi = serviceIterator.next();
					if (poi.name != null) {
						boolean match = false;

						if (mapData.fuzzySearch) {
							// Fuzzy Search match
							if (poi.name.toUpperCase().indexOf(search) >= 0) {
								match = true;
							}
						} else {
							match = poi.name.equalsIgnoreCase(search);
						}

						if (match) {
							poi.matched = true;
							found = true;
						}
					}
				}
			}
			return found;
		}

		/**
		 * Rebuilds allItems from scratch and clears currentItem. The builders may set currentItem,
		 * currentLevel and the title.
		 */
		private void initItems() {
			allItems = new ArrayList<MapItem>();
			currentItem = null;
			if (pageState.isGroupMode()) {
				buildItemsFromFlagsA();
			} else {
				buildItemsFromFlagsB();
			}
		}

		/**
		 * Group mode builder. It builds nothing unless the page is in all or list mode or a search
		 * is active.
		 */
		private void buildItemsFromFlagsA() {
			MapItem item;
			LevelItem lvl;
			Vector<LevelItem> allLevels;

			if (!pageState.isAllOrList() && !searchActive) {
				return;
			}

			// All mode turns every level entry into an item and clears the title.
			if (pageState.isAllMode() && !searchActive) {
				titleView.setText(null);
				allLevels = mapData.getLevelItems();

				for (int i = 0; i < allLevels.size(); i++) {
					lvl = allLevels.elementAt(i);
					item = new MapItem(lvl.name, null, 0, "RED", lvl.x, lvl.y,
							lvl.level, false, lvl.icon, lvl.link, lvl.info);
					allItems.add(item);
				}

			} else if (pageState.isListMode() || searchActive) {

				allLevels = mapData.getLevelItems();

				for (int i = 0; i < allLevels.size(); i++) {
					lvl = allLevels.elementAt(i);
					if (searchActive && lvl.matched) {
						allItems.add(new MapItem(lvl.name, "", 0, "RED", lvl.x,
								lvl.y, lvl.level, false, lvl.icon, lvl.link, lvl.info));
					} else if (pageState.matchesAt(lvl.code, lvl.name)) {
						currentItem = new MapItem(lvl.name, "", 0, "RED",
								lvl.x, lvl.y, lvl.level, false, lvl.icon, lvl.link, lvl.info);
						allItems.add(currentItem);
						currentLevel = lvl.level;
						titleView.setText(lvl.name);
						break;
					}
				}
			}
		}

		/**
		 * Non-group builder. It first marks the page's item in the layout, then adds level entries
		 * to allItems.
		 */
		private void buildItemsFromFlagsB() {
			MapItem item;
			LevelItem lvl;

			titleView.setText(null);

			mapData.selectItem(pageState.getItemId());

			Vector<LevelItem> allLevels = mapData.getLevelItems();
			if (allLevels != null) {
				for (int i = 0; i < allLevels.size(); i++) {
					lvl = allLevels.elementAt(i);
					// Since && binds tighter than ||, an entry is included if it is matched, or,
					// outside search, if the page is in default mode, the entry matches the
					// location, or it is always shown.
					if (lvl.matched
							|| (!searchActive)
							&& (pageState.isDefaultMode()
									|| pageState.matchesLocation(lvl.name) || lvl.alwaysShown)) {
						item = new MapItem(lvl.name, null, 0, "RED", lvl.x,
								lvl.y, lvl.level, false, lvl.icon, lvl.link, lvl.info);
						if (pageState.matchesLocation(lvl.name)) {
							item.selected = true;
						}
						allItems.add(item);
						// In location mode outside search, the first included entry becomes the
						// current item and its level the current level.
						if (pageState.isLocationMode() && !searchActive) {
							currentItem = item;
							currentLevel = lvl.level;
							break;
						}
					}
				}
			}
			// Outside search, the title shows the location name or the info title in bold.
			if ((pageState.isLocationMode() || pageState.isItemMode())
					&& !searchActive) {
				if (pageState.isLocationMode())
					titleView.setText(pageState.getLocationName());
				else
					titleView.setText(pageState.getInfoTitle());
				titleView.setTypeface(Typeface.DEFAULT_BOLD);
			}
		}

		/**
		 * Sizes the map container to leave room for the button rows and builds them. Services and
		 * levels each add at most one row, and levels need more than one entry.
		 */
		private void layoutButtonRows() {
			int numLevelButtons = 0;
			int numServiceButtons = 0;
			int numButtonRows = 0;
			int buttonRowHeightDP = 0;
			int containerHeightDP = 0;
			int pageContentHeightDP = 0;

			if (mapData == null) {
				mapContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				return;
			}

			if (mapData.getServiceFilters() != null && mapData.getServiceFilters().size() > 0) {
				hasServices = true;
				numServiceButtons = 1;
				numButtonRows++;
			}
			if (mapData.getLevels() != null && mapData.getLevels().size() > 1) {
				numLevelButtons = 1;
				numButtonRows++;
			}

			// One row takes 38 dp and two take 86 dp. Example: 500 dp of page content with both
			// rows leaves 414 dp for the map.
			if (numButtonRows == 1)
				buttonRowHeightDP = 38;
			else if (numButtonRows > 1)
				buttonRowHeightDP = 86;

			pageContentHeightDP = ScreenDims.getPageContentHeightDIP(
					config.suppressSubtitleLine, false, hasTabBar);

			if (hasTabBar) {
				Log.i(TAG, "HasTabBar - Num buttonRows:" + numButtonRows);
			}

			Log.i(TAG, "Has tabbar:" + hasTabBar + " Num button rows:"
					+ numButtonRows + " pageContentHeight:"
					+ pageContentHeightDP + " buttonHeightDP:"
					+ buttonRowHeightDP);

			containerHeightDP = pageContentHeightDP - buttonRowHeightDP;
			mapContainer.getLayoutParams().height = ScreenDims.dp2px(containerHeightDP);

			if (numButtonRows != 0) {
				buttonRowsLayout = new LinearLayout(this.getContext());
				buttonRowsLayout.setOrientation(LinearLayout.VERTICAL);
				buttonRowsLayout.setBackgroundColor(Color.TRANSPARENT);
				addView(buttonRowsLayout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ScreenDims.dp2px(buttonRowHeightDP)));
				if (numServiceButtons != 0) {
					addServiceButtons();
				}
				if (numLevelButtons != 0) {
					addLevelButtons();
				}
				if (numButtonRows == 0) {
					showFirstLevel();
				}
			}
		}

		/**
		 * Builds one button per level, each an equal share of the display width less 4 dp.
		 * Example: 360 dp and 4 levels give 89 dp each.
		 */
		private void addLevelButtons() {
			LinearLayout.LayoutParams layoutParms;
			Button lvlButton = null;
			NamedCount namedCount;
			String titleStr;
			int buttonId;
			int buttonWidth;

			if (mapData.getLevels().size() > 1) {
				buttonWidth = (ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 4)
						/ mapData.getLevels().size();
				if (levelButtonsLayout == null) {

					levelButtonsLayout = new LinearLayout(this.getContext());
					levelButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

					layoutParms = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ScreenDims.dp2px(38));
					layoutParms.gravity = Gravity.CENTER_HORIZONTAL;
					levelButtonsLayout.setLayoutParams(layoutParms);
					levelButtonsLayout.setGravity(Gravity.CENTER_VERTICAL);
				} else {
					// On a rebuild the row is emptied and detached, then reattached at the end, so
					// it ends up below any service row.
					levelButtonsLayout.removeAllViews();
					buttonRowsLayout.removeView(levelButtonsLayout);
				}

				for (int i = 0; i < mapData.getLevels().size(); i++) {
					namedCount = mapData.getLevels().elementAt(i);
					titleStr = namedCount.label;
					// Adding 2000 keeps level ids apart from service ids, which add 1000; the
					// click handler subtracts 2000 to get the level back.
					buttonId = namedCount.level + 2000;

					lvlButton = new Button(this.getContext());
					if (buttonId == currentLevel + 2000) {
						currentLevelButton = lvlButton;
						lvlButton.setBackground(mapData.getSelectedButtonDrawable());
						lvlButton.setTextColor(mapData.selectedTextColor);
					} else {
						lvlButton.setBackground(mapData.getButtonDrawable());
						lvlButton.setTextColor(mapData.textColor);
					}
					lvlButton.setText(titleStr);

					lvlButton.setId(buttonId);

					lvlButton.setTextSize(12);
					lvlButton.setPadding(0, 0, 0, 0);

					LinearLayout.LayoutParams btnLayoutParams = null;

					btnLayoutParams = new LinearLayout.LayoutParams(
							ScreenDims.dp2px(buttonWidth), ScreenDims.dp2px(32));
					levelButtonsLayout.addView(lvlButton, btnLayoutParams);

					lvlButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							// Search is closed first so its matched items do not stay on the
							// overlay.
							if (searchActive) {
								toggleSearch();
							}

							if (currentLevelButton != null) {
								currentLevelButton.setBackground(mapData.getButtonDrawable());
								currentLevelButton.setTextColor(mapData.textColor);
							}

							currentLevelButton = (Button) v;
							currentLevelButton.setBackground(mapData.getSelectedButtonDrawable());
							currentLevelButton.setTextColor(mapData.selectedTextColor);
							currentLevel = currentLevelButton.getId() - 2000;
							
							setLevel(currentLevel);

							// Service buttons depend on the level, so they are rebuilt after the
							// level changes. That also resets serviceFilterId before showLevel
							// uses it.
							if (mapData.getServiceFilters() != null
									&& mapData.getServiceFilters().size() > 0) {
								addServiceButtons();
							}

							clearOverlay();
							Log.e(TAG, "********** Level button tapped:"
									+ currentLevel);
							showLevel(serviceFilterId);
						}
					});
				}
				buttonRowsLayout.addView(levelButtonsLayout);
			}
		}

		/**
		 * Builds or rebuilds the service filter row for the current level. Filters with level 0
		 * appear on every level.
		 */
		private void addServiceButtons() {

			LinearLayout.LayoutParams btnLayoutParams = null;
			LinearLayout.LayoutParams layoutParms = null;
			Button serviceButton = null;
			PolygonFeature service;
			boolean selectedButtonFound = false;
			int buttonWidth = 0;
			int numButtons = 0;
			boolean refreshPolygonList = true;

			if (mapData.getServiceFilters() == null || mapData.getServiceFilters().size() == 0)
				return;

			// The row is found by id in this view's tree. Only a missing row is created; an
			// existing one is emptied, and the overlay is cleared.
			serviceButtonsLayout = (LinearLayout) findViewById(R.id.mapserviceslayout);
			if (serviceButtonsLayout == null) {
				serviceButtonsLayout = new LinearLayout(this.getContext());
				layoutParms = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ScreenDims.dp2px(38));
				layoutParms.gravity = Gravity.CENTER_HORIZONTAL;
				serviceButtonsLayout.setLayoutParams(layoutParms);
				serviceButtonsLayout.setGravity(Gravity.CENTER_VERTICAL);
				serviceButtonsLayout.setId(R.id.mapserviceslayout);
				refreshPolygonList = false;
			} else {
				clearOverlay();
				serviceButtonsLayout.removeAllViews();
			}
			for (int i = 0; mapData.getServiceFilters() != null
					&& i < mapData.getServiceFilters().size(); i++) {
				service = mapData.getServiceFilters().elementAt(i);
				if (service.level == 0 || service.level == currentLevel) {
					// Pre-compute number of buttons on this level
					numButtons++;
				}
			}
			// Width is shared only among this level's buttons. Example: 3 matching filters on a
			// 360 dp display give 118 dp each.
			if (numButtons > 0)
				buttonWidth = (ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 4)
						/ numButtons;

			// serviceFilterId is reset here, so the filter becomes 0 unless a default filter is
			// highlighted below.
			serviceFilterId = 0;
			for (int i = 0; i < mapData.getServiceFilters().size(); i++) {
				service = mapData.getServiceFilters().elementAt(i);
				if (service.level == 0 || service.level == currentLevel) {
					String buttonLabel = service.label;
					serviceButton = new Button(this.getContext());
					serviceButton.setId(service.id + 1000);
					// Only the first default filter counts, and only off the seat's level, outside
					// search and outside item mode. A default filter with id 0 claims that slot
					// without being highlighted.
					if (service.defaultState > 0 && !selectedButtonFound
							&& !pageState.matchesSeatIndex(currentLevel)
							&& !searchActive && !pageState.isItemMode()) {
						// highlight the button at ServiceFilterId
						if (service.id != 0) {
							currentServiceButton = serviceButton;
							serviceButton.setBackground(mapData.getSelectedButtonDrawable());
							serviceButton.setTextColor(mapData.selectedTextColor);
							serviceFilterId = service.id;
						}
						selectedButtonFound = true;
					} else {
						serviceButton.setBackground(mapData.getButtonDrawable());
						serviceButton.setTextColor(mapData.textColor);
					}
					serviceButton.setText(buttonLabel);
					serviceButton.setTextSize(12);
					serviceButton.setPadding(0, 0, 0, 0);

					btnLayoutParams = new LinearLayout.LayoutParams(
							ScreenDims.dp2px(buttonWidth), ScreenDims.dp2px(32));
					serviceButtonsLayout.addView(serviceButton, btnLayoutParams);

					serviceButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							if (searchActive) {
								toggleSearch();
							}

							if (currentServiceButton != null) {
								currentServiceButton.setBackground(mapData
										.getButtonDrawable());
								currentServiceButton
										.setTextColor(mapData.textColor);
							}
							currentServiceButton = (Button) v;

							currentServiceButton.setBackground(mapData
									.getSelectedButtonDrawable());
							currentServiceButton
									.setTextColor(mapData.selectedTextColor);

							clearOverlay();
							// The 1000 offset added to the id is removed to get the filter passed
							// to showLevel.
							int polygonId = currentServiceButton.getId() - 1000;
							Log.e(TAG,
									"************ Services filter button tapped:"
											+ polygonId);
							showLevel(polygonId);
						}
					});
				}
			}

			// A newly created row is attached once; a reused row is only redrawn.
			if (!refreshPolygonList) {
				buttonRowsLayout.addView(serviceButtonsLayout);
			} else {
				serviceButtonsLayout.invalidate();
			}
		}

		private void clearOverlay() {
			// Removing every child also drops the GPS dot, so the field is nulled and renderGpsDot
			// creates a new dot next time.
			overlayLayout.removeAllViews();
			gpsDot = null;
		}

		/**
		 * Draws the GPS dot and the current level's items without any service items.
		 */
		private void showFirstLevel() {
			renderGpsDot();
			addMapItems(itemsForLevel());
			updateOverlayPositions();
		}

		/**
		 * Returns a new list with the items whose level equals currentLevel; it is empty when
		 * allItems is null or empty.
		 */
		private ArrayList<MapItem> itemsForLevel() {
			ArrayList<MapItem> levelItems = new ArrayList<MapItem>();
			MapItem item;

			if (allItems != null && allItems.size() > 0) {
				for (int j = 0; j < allItems.size(); j++) {
					item = allItems.get(j);
					if (item.level == currentLevel) {
						levelItems.add(item);
					}
				}
			}
			return levelItems;
		}

		/**
		 * Called when a drag or zoom begins, so stale positions are not shown during the move.
		 */
		private void hideOverlay() {
			for (int j = 0; j < overlayLayout.getChildCount(); j++) {
				overlayLayout.getChildAt(j).setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Repositions every pin, callout and highlight from the current matrix. Classes are
		 * compared exactly, so subclasses are not repositioned. Every child is made visible again,
		 * whatever its class.
		 */
		private void updateOverlayPositions() {
			View child = null;

			if (mapData != null) {

				int[] mapConstraints = getDimensions();
				
				for (int j = 0; j < overlayLayout.getChildCount(); j++) {
					child = overlayLayout.getChildAt(j);
					if (child.getClass() == MapPin.class) {
						((MapPin) child).reposition(mapConstraints[0],
								mapConstraints[1], mapConstraints[3],
								mapConstraints[4], this.mapWidth, this.mapHeight);
					} else if (child.getClass() == CalloutLayout.class) {
						((CalloutLayout) child).reposition(
								mapConstraints[0], mapConstraints[1],
								mapConstraints[3], mapConstraints[4], this.mapWidth, this.mapHeight);
					} else if (child.getClass() == PinHighlight.class) {
						((PinHighlight) child).positionCircle(
								mapConstraints[0], mapConstraints[1],
								mapConstraints[3], mapConstraints[4], this.mapWidth, this.mapHeight);
					}
					child.setVisibility(View.VISIBLE);
				}
			}
		}

		private void startGpsUpdates() {
			Log.d(TAG, "Start GPS Updates");
			
			requestLocationUpdates();
		}

		@Override
		public void onLoadStarted() {
		}

		/**
		 * Levels 1 to 6 pick their image from the page options. Any other value loads nothing but
		 * is still stored as the zoom level.
		 */
		public void setLevel(int level) {
			switch (level) {
			case 1:
				setMapFile(config.level1MapImageFn);
				break;
			case 2:
				setMapFile(config.level2MapImageFn);
				break;
			case 3:
				setMapFile(config.level3MapImageFn);
				break;
			case 4:
				setMapFile(config.level4MapImageFn);
				break;
			case 5:
				setMapFile(config.level5MapImageFn);
				break;
			case 6:
				setMapFile(config.level6MapImageFn);
				break;
			}

			this.mapState.zoomLevel = level;
			
		}

		/**
		 * Builds a fresh matrix at the given zoom so the point lands at the screen centre.
		 * Example: imageWidth 2000, zoom 0.5, x 500 of 2000 gives startx (int)(1000*500.5/2000) =
		 * 250. The y value gets a fixed 76 px added.
		 */
		public void centerMap(int sourcePointX, int sourcePointY, int beaconPointX, int beaconPointY, float zoom) {
			Log.e(TAG,"**** Center Map ****");

			int startx = (int) (imageWidth * zoom * ((float) sourcePointX + 0.5f) / (float) beaconPointX);
			int starty = (int) (imageHeight * zoom * ((float)sourcePointY + 0.5f) / (float)beaconPointY) + 76;
			
			Log.i(TAG, "Center map: x/y:"+ startx + "," + starty );

			mapMatrix.setTranslate(0, 0);
			mapMatrix.postScale(zoom, zoom);
			mapMatrix.postTranslate(ScreenDims.DEVICE_DISPLAY_WIDTH_PX / 2 - startx,
					ScreenDims.DEVICE_DISPLAY_HEIGHT_PX / 2 - starty);
			this.mapState.matrix = mapMatrix;
			mapView.setImageMatrix(mapMatrix);
			
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "On location changed:" + location.getLatitude() + ","
					+ location.getLongitude());
			// Each fix is saved to the Session and redraws the dot.
			currentLocation = location;
			storeLocation();
			renderGpsDot();
		}

		@Override
		public void onConnected(Bundle bundle) {
			// Connected to Google Play services
			Log.d(TAG, "Google api connected, start location requests");
			// Updates could not be requested before the client connected, so they start here.
			requestLocationUpdates();
		}

		@Override
		public void onConnectionFailed(ConnectionResult cr) {
			Log.e(TAG, "GoogleApiClient connection has failed");
		}

		@Override
		public void onLoadFailed(Exception exception) {
			Log.e(TAG, "Touch Image View - map initalization failed:"
					+ exception.getLocalizedMessage());
		}

		public void setMapFile(String feedStr) {

			// Nothing happens when the file cannot be opened. On success the overlay stops
			// following map moves and the current transform is saved before the asynchronous load.
			if (loadMapFile(feedStr)) {
				mapMoving = true;
				mapMatrix.getValues(matrixValues);
				ImageLoader.load(mapView, mapStream, null, this);
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// The connection has been interrupted.
			Log.i(TAG, "GoogleApiClient connection has been suspend");
		}

		@Override
		public void onLoadCompleted() {

			// The saved transform is reapplied at once and again after 250 ms. Only then is
			// map-move tracking re-enabled and the overlay repositioned. The Handler posts to the
			// looper of the calling thread.
			mapMatrix.setValues(matrixValues);
			mapView.setImageMatrix(mapMatrix);
			// Restore the matrix again after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mapMoving = false;
					mapView.setImageMatrix(mapMatrix);
					updateOverlayPositions();
				}
			}, 250);
		}

		public void onResume() {
		}

		public void toggleSearch() {

			// Does nothing unless the layout enables search.
			if (!mapData.searchEnabled)
				return;

			if (searchActive) {

				// The keyboard is hidden while the field is still attached, since its window token
				// is needed.
				hideKeyboard();
				searchContainer.removeView(searchField);
				if (config.suppressSubtitleLine)
					searchContainer.setVisibility(View.GONE);
				else
					titleView.setText(originalTitle);
				searchField = null;
				searchActive = false;
				// Flags are reset before initItems so the rebuilt items are the page's normal set.
				// The overlay is cleared before redrawing.
				resetLevelSelection();
				resetServiceSelection();
				clearOverlay();
				initItems();
				addServiceButtons();
				showLevel(serviceFilterId);

			} else {
				// Opening starts with no search text. The field's text, hint and background colors
				// come from the map layout.
				searchActive = true;
				searchText = null;

				searchField = new EditText(this.getContext());
				searchField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(ScreenDims.dp2px(25), ScreenDims.dp2px(8), ScreenDims.dp2px(25),
						ScreenDims.dp2px(8));
				searchField.setLayoutParams(params);
				searchField.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(2), ScreenDims.dp2px(10),
						ScreenDims.dp2px(2));
				if (mapData.searchHint == null) {
					searchField.setHint(R.string.strSearch);
				} else {
					searchField.setHint(mapData.searchHint);
				}
				searchField.setMaxLines(1);
				searchField.setTextSize(22);
				searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
				searchField.setSingleLine(true);
				searchField.setBackgroundColor(mapData.backgroundColor);
				searchField.setTextColor(mapData.textColor);
				searchContainer.setBackgroundColor(mapData.backgroundColor);
				// The cursor stays hidden while the field is set up and attached, then is shown as
				// it takes focus.
				searchField.setCursorVisible(false);
				searchField.setIncludeFontPadding(false);

				searchContainer.addView(searchField);
				searchContainer.setVisibility(View.VISIBLE);

				searchField.setCursorVisible(true);
				searchField.requestFocus();

				InputMethodManager manager = (InputMethodManager) this
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				// Forcing the soft input shows the keyboard at once, without waiting for a tap on
				// the field.
				manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				
				searchField.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						searchField.setCursorVisible(true);
					}
				});

				searchField
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								boolean matchFound = false;

								if (actionId == EditorInfo.IME_ACTION_DONE) {
									searchText = v.getText().toString();
									resetLevelSelection();
									resetServiceSelection();
									matchFound = matchLevelItems();

									// Written as a conditional rather than ||, so services are
									// always matched too, even when a level already matched.
									matchFound = matchServiceItems() ? true
											: matchFound;

									if (matchFound) {
										// When matches lie on other levels, it switches to the
										// fallback level and rebuilds the level buttons. If
										// resolveLevel returned -1, currentLevel becomes -1 and
										// setLevel loads no image.
										int updatedLevel = resolveLevel(currentLevel);
										if (updatedLevel != currentLevel) {
											currentLevel = updatedLevel;
											setLevel(currentLevel);
											if (currentLevelButton != null) {
												currentLevelButton
														.setBackgroundResource(R.drawable.mapbutton2);
											}
											currentLevelButton = (Button) findViewById(
													currentLevel + 2000);
											if (currentLevelButton != null)
												currentLevelButton
														.setBackgroundResource(R.drawable.mapbutton1);
											addLevelButtons();
										}
										clearOverlay();
										initItems();
										addServiceButtons();
										showServiceFilter(currentLevel);
									} else {
										// Without a match the field is emptied and a toast is
										// shown; the overlay keeps what it had.
										searchField.setText("");
										ToastHelper
												.showToastText(
														activity,
														getResources()
																.getString(
																		R.string.txtNoSearchMatch),
														0);
									}
								}
								// Returning false leaves the editor action to the default
								// handling.
								return false;
							}
						});
			}
		}
		

		public void hideKeyboard() {
			// Runs only while the search field exists, since its window token is needed.
			if (searchActive) {
				InputMethodManager manager = (InputMethodManager) this
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			}
		}

		/**
		 * Opens or closes the search field; the search button of the map menu items.
		 */
		public void openSearch() {
			// Both openSearch and show toggle, so calling either while search is open closes it.
			toggleSearch();
		}

		public void show() {
			toggleSearch();
		}

		/**
		 * Stops the GPS dot before the view is dropped on rotation.
		 */
		public void detach() {
			disableGps();
		}

		/**
		 * Ends the location updates when the page closes.
		 */
		public void release() {
			// release and cleanup both run the same teardown directly by calling finalize.
			finalize();
		}

		public void cleanup() {
			finalize();
		}

		public void refreshOverlay() {
			updateOverlayPositions();
		}

		@Override
		public void finalize() {
			// Removes updates and disconnects only a connected client. The garbage collector may
			// also call this override.
			if (locationClient != null && locationClient.isConnected()) {
				Log.e(TAG, "Disconnect FusedLocationAPI");
				LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
				locationClient.disconnect();
			}
		}
		
		public void startLocationShowing() {

			Log.i(TAG, "Initiate showing Geo Location");

			// A client is created on each call. If it is already connected, updates start now;
			// otherwise onConnected starts them after connect.
			locationClient = PlayServicesHelper.createApiClient(this.activity, this, this);
			if (locationClient.isConnected()) {
				// Location client already connected
				Log.i(TAG,"Google client already connected");
				requestLocationUpdates();
			}
			else
				// Connect the client.
				locationClient.connect();
		}


	/**
	 * Map size in map units, set in the constructor and used as divisors for positioning.
	 */
	private int mapWidth;
	private int mapHeight;
	/**
	 * Built on the first requestLocationUpdates. Its presence tells removeLocationUpdates that
	 * updates may be active.
	 */
	private LocationRequest locationRequest;
	private GoogleApiClient locationClient;
	/**
	 * Returns {translateX, translateY, zoom in percent, scaled width, scaled height} from
	 * mapMatrix. Example: scale 0.5 on a 2000x3000 image gives {tx, ty, 50, 1000, 1500}.
	 */
	public int[] getDimensions( ) {

		Matrix matrix = mapMatrix;
			float[] matrixValues = new float[9];
			int[] mapConstraints = new int[5];

		matrix.getValues(matrixValues);
				mapConstraints[0] = (int) matrixValues[2];
				mapConstraints[1] = (int) matrixValues[5];
				// The x scale stands for the zoom on both axes.
				float currentZoom = matrixValues[0];
				mapConstraints[2] = (int) (currentZoom * 100f);
				mapConstraints[3] = (int) (imageWidth * currentZoom);
				mapConstraints[4] = (int) (imageHeight * currentZoom);

		return mapConstraints;
	}
			
		/**
		 * Marks GPS off, turns the compass red, stops updates and hides the dot. The client stays
		 * connected.
		 */
		public void disableGps() {
			gpsEnabled = false;
			if (compassButton != null)
				compassButton
						.setImageResource(R.drawable.button_mapcompassred);
			stopGpsUpdates();
			if (gpsDot != null)
				gpsDot.setVisibility(View.INVISIBLE);
		}
		
		public void onPause() {
		}
		
		@Override
		public void onMapMoveBegin(String name) {
			// Moves caused by an image load are ignored, so the overlay is not hidden then.
			if (!mapMoving)
				hideOverlay();
		}
		
		@Override
		public void onMapMoveEnd(String name) {
			if (!mapMoving) {
				// The view's current matrix becomes mapMatrix, so overlay positions and later
				// image loads use the moved position.
				mapMatrix = mapView.getImageMatrix();
				refreshOverlay();
			}
		}

}
