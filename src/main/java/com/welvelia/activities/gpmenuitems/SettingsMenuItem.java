package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.TransactionItem;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;
import com.welvelia.location.LocationHelper;
import com.welvelia.location.PlayServicesHelper;

public class SettingsMenuItem extends BaseMenuItem implements

	GoogleApiClient.ConnectionCallbacks,

	GoogleApiClient.OnConnectionFailedListener,

	LocationListener {

	private final static String TAG = SettingsMenuItem.class.getSimpleName();

	/**
	 * Static, so it outlives each instance: a later launch with no MenuItemID extra reuses the
	 * last id seen. It is 0 until some intent supplies one, and every link button forwards it to
	 * its sub-page.
	 */
	private static long menuItemId;

	private static String pendingPreviousPage = null;

	private Button eulaButton;

	private Button copyrightsButton;

	private Button supportButton;

	private String previousPage;

	/**
	 * Created and connected in onCreate. Location requests and removals all go through it and are
	 * only made while it reports connected, except the removal in onLocationChanged.
	 */
	private GoogleApiClient apiClient2;

	/**
	 * Latest fix delivered to onLocationChanged, which saveLocation copies into Session.
	 */
	private Location lastLocation;

	private ImageButton locationOnButton;

	private ImageButton locationOffButton;

	private ImageButton beaconsOnButton;

	private ImageButton beaconsOffButton;

	private ImageButton highButton;

	private ImageButton lowButton;

	private int noValue = -1;

	private int wrapSize = LayoutParams.WRAP_CONTENT;

	private TextView refreshContentView;

	private TextView useLocationView;

	private TextView useIBeaconsView;

	/**
	 * Shared Session singleton. Its appConfig supplies the refresh state, iBeacon support and
	 * version name read while the screen is built.
	 */
	private Session settings2 = Session.getInstance();

	private final int[] qualityLabels = new int[] { R.string.Automatic, R.string.Medium, R.string.Highest,
			R.string.Edge, R.string.Flash };

	private ImageView poweredByView;

	/**
	 * Image file name from the menu item record. It is set only when a stored record exists, and
	 * the footer then looks for a local file for it.
	 */
	private String logoPath = null;

	/**
	 * Registers this activity for updates using a high-accuracy request. While apiClient2 is
	 * absent or not yet connected it returns without requesting anything. A SecurityException,
	 * thrown when location permission is not granted, is logged rather than rethrown.
	 */
	private void onPlaybackStopped() {
		if ((this.apiClient2 == null) || !this.apiClient2.isConnected()) {
			return;
		}

		try {
			LocationRequest request = LocationHelper.createHighAccuracyRequest();
			LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient2, request, this);
		} catch (SecurityException scex) {
			Log.e(TAG, "Security Exception (Location Permissions:" + (scex.getLocalizedMessage()));
		}

	}

	/**
	 * With no fix yet, Session keeps whatever latitude and longitude it already had.
	 */
	private void saveLocation() {
		if (this.lastLocation != null) {
			Session.getInstance().setLatitude(this.lastLocation.getLatitude());
			Session.getInstance().setLongitude(this.lastLocation.getLongitude());
		}
	}

	// LocationListener
	@Override
	public void onLocationChanged(Location location) {
		// Only one fix is wanted. After it is stored, updates for this listener are removed, and
		// any exception from that removal is ignored so the saved fix stands.
		lastLocation = location;

		saveLocation();

		try {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient2, this);
		} catch (Exception ignoredEx) {
		}
	}

	/**
	 * Connecting starts no updates by itself. Updates begin only when the location-on button is
	 * tapped while the client is connected.
	 */
	@Override
	public void onConnected(Bundle bundle) {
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
	public void onDestroy() {
		// The removal call needs a connected client, so it is skipped otherwise. Disconnect still
		// runs either way, before the base teardown.
		if (this.apiClient2 != null) {
			if (this.apiClient2.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(apiClient2, this);
			}
			this.apiClient2.disconnect();
		}
		super.onDestroy();
	}

	/**
	 * Unregisters and disconnects from the finalizer as well as from onDestroy. The timing here is
	 * up to the garbage collector, and an unconnected client is left as is.
	 */
	@Override
	public void finalize() {
		if ((this.apiClient2 == null) || !this.apiClient2.isConnected()) {
			return;
		}

		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient2, this);
		this.apiClient2.disconnect();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This activity is passed as both connection callback and failure listener. connect()
		// returns before the connection is made, so the client may still be unconnected when a
		// button below is tapped.
		apiClient2 = PlayServicesHelper.createApiClient(this, this, this);
		apiClient2.connect();

		backgroundType = 0;

		// A missing intent, missing extras or no MenuItemID key leaves the static id from the
		// previous launch in place. The empty if branch is that fallback.
		if ((getIntent() == null) || (getIntent().getExtras() == null)
				|| !getIntent().getExtras().containsKey("MenuItemID")) {
		} else {
			menuItemId = getIntent().getExtras().getLong("MenuItemID");
		}

		TransactionItem menuItem = new GpMenuItem(menuItemId);

		// An id of 0 means no stored record, so the base data and logo path are skipped.
		// menuItem.targetTitle and url are still read further down.
		if ((menuItem != null) && (menuItem.gpMenuItemId != 0L)) {
			super.loadMenuItemData(menuItem);

			this.logoPath = menuItem.imageFn;
		}

		// Any exception from the base onCreate is logged and closes this page rather than leaving a
		// half-built screen.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create page", e);
			finish();
			return;
		}

		// Layout work starts only after the base onCreate succeeded. The title is the record's
		// targetTitle.
		pageLinearLayout.setBackgroundColor(Color.WHITE);
		super.setTitle2(menuItem.targetTitle);
		super.hideSubtitleLayout();
		super.setupBaseLayout();

		// Padding values in dp. Each use converts them with ScreenDims.dp2px.
		int global_padding_right = 5;

		int global_padding_left = 14;

		middleLinearLayout.setBackgroundColor(Color.WHITE);

		// Bottom padding of one tab height in px.
		middleLinearLayout.setPadding(0, 0, 0, ScreenDims.TAB_HEIGHT_PX);

		// Two columns side by side: radioButton_layout holds the labels and radioButton_layout2
		// holds the matching toggle pairs. Rows line up only through the order of addView calls
		// and the top paddings set below, since there is no shared row container. Adding or
		// removing a row therefore needs the same change in both columns.
		LinearLayout global_layout = new LinearLayout(this);
		global_layout.setOrientation(LinearLayout.HORIZONTAL);
		global_layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		LinearLayout radioButton_layout = new LinearLayout(this);
		radioButton_layout.setPadding(ScreenDims.dp2px(global_padding_left), ScreenDims.dp2px(5),
				ScreenDims.dp2px(global_padding_right), ScreenDims.dp2px(5));
		radioButton_layout.setBackgroundColor(Color.WHITE);
		radioButton_layout.setLayoutParams(new LinearLayout.LayoutParams(this.wrapSize, this.wrapSize));
		radioButton_layout.setOrientation(LinearLayout.VERTICAL); // Always vertical
		this.refreshContentView = new TextView(this);
		this.refreshContentView.setTextColor(Color.BLACK);
		this.refreshContentView.setText(R.string.RefreshContent);
		this.refreshContentView.setTextSize(17);
		this.refreshContentView.setMaxWidth(ScreenDims.dp2px(180));

		this.useLocationView = new TextView(this);
		this.useLocationView.setTextColor(Color.BLACK);
		this.useLocationView.setText(R.string.useLocation);
		this.useLocationView.setTextSize(17);
		this.useLocationView.setMaxWidth(ScreenDims.dp2px(190));
		this.useLocationView.setPadding(0, ScreenDims.dp2px(13), 0, 0);

		radioButton_layout.addView(this.refreshContentView);
		radioButton_layout.addView(this.useLocationView);
		global_layout.addView(radioButton_layout);

		LinearLayout radioButton_layout2 = new LinearLayout(this);
        radioButton_layout2.setBackgroundColor(Color.WHITE);
        radioButton_layout2.setLayoutParams(new LinearLayout.LayoutParams(this.wrapSize, this.wrapSize));
        radioButton_layout2.setPadding(ScreenDims.dp2px(global_padding_left),  ScreenDims.dp2px(10),
                ScreenDims.dp2px(global_padding_right), ScreenDims.dp2px(5));
		
		radioButton_layout2.setOrientation(LinearLayout.VERTICAL); // Always vertical

		LinearLayout autoMedia = new LinearLayout(this);
		autoMedia.setPadding(0, ScreenDims.dp2px(2), 0, 0);

		// Each toggle is a 38 by 24 dp yes button and a 30 by 24 dp no button. yes1 and no1 mark
		// the selected side, and yes2 and no2 the other side, so every click sets both
		// backgrounds.
		highButton = new ImageButton(this);
		highButton.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(38), ScreenDims.dp2px(24)));
		highButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lowButton.setBackgroundResource(R.drawable.no2);
				highButton.setBackgroundResource(R.drawable.yes1);
				// Refresh on is written as 1 through setCounter and saved immediately, and the low
				// button writes 0. The value is read back through getRefreshState when the screen
				// is next built.
				settings2.appConfig.setCounter(1);
				SystemSettings.saveSystemOverrides();
			}
		});

		lowButton = new ImageButton(this);
		lowButton.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(30), ScreenDims.dp2px(24)));
		lowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lowButton.setBackgroundResource(R.drawable.no1);
				highButton.setBackgroundResource(R.drawable.yes2);
				settings2.appConfig.setCounter(0);
				SystemSettings.saveSystemOverrides();
			}
		});

		// State 1 shows on and 0 shows off. Any other value leaves both buttons with no background
		// image.
		if (this.settings2.appConfig.getRefreshState() == 1) {
			this.lowButton.setBackgroundResource(R.drawable.no2);
			this.highButton.setBackgroundResource(R.drawable.yes1);
		} else if (this.settings2.appConfig.getRefreshState() == 0) {
			this.lowButton.setBackgroundResource(R.drawable.no1);
			this.highButton.setBackgroundResource(R.drawable.yes2);
		}

		autoMedia.addView(this.highButton);
		autoMedia.addView(this.lowButton);
		radioButton_layout2.addView(autoMedia);

		LinearLayout auto2 = new LinearLayout(this);

		auto2.setPadding(0, ScreenDims.dp2px(20), ScreenDims.dp2px(5), 0);

		// Both location buttons start in the "on" look. An opt-in state other than 1 or 2 keeps
		// that look. The state is the one saveSystemOverrides stores (GPSLocationOptInState).
		this.locationOnButton = new ImageButton(this);
		this.locationOnButton.setBackgroundResource(R.drawable.yes1);
		this.locationOnButton.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(38), ScreenDims
				.dp2px(24)));
		this.locationOnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				locationOffButton.setBackgroundResource(R.drawable.no2);
				locationOnButton.setBackgroundResource(R.drawable.yes1);

				// Starts the one-shot location request before the opt-in is stored. If the client
				// is not connected yet, nothing is requested, but state 1 is still saved.
				onPlaybackStopped();

				DeviceInfo.gpsLocationOptInState = 1;
				SystemSettings.saveSystemOverrides();

			}

		});

		this.locationOffButton = new ImageButton(this);
		this.locationOffButton.setBackgroundResource(R.drawable.no2);
		this.locationOffButton.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(30), ScreenDims
				.dp2px(24)));

		this.locationOffButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				locationOffButton.setBackgroundResource(R.drawable.no1);
				locationOnButton.setBackgroundResource(R.drawable.yes2);

				// Only the opt-in state changes here. A request already made is removed later by
				// onLocationChanged or onDestroy.
				DeviceInfo.gpsLocationOptInState = 2;

				SystemSettings.saveSystemOverrides();

			}
		});

		if (DeviceInfo.gpsLocationOptInState == 1) {

			this.locationOffButton.setBackgroundResource(R.drawable.no2);
			this.locationOnButton.setBackgroundResource(R.drawable.yes1);

		} else if (DeviceInfo.gpsLocationOptInState == 2) {
			this.locationOffButton.setBackgroundResource(R.drawable.no1);
			this.locationOnButton.setBackgroundResource(R.drawable.yes2);
		}

		auto2.addView(this.locationOnButton);
		auto2.addView(this.locationOffButton);
		radioButton_layout2.addView(auto2);

		// Optional iBeacons row
		if (settings2.appConfig.isIBeaconsSupported()) {
			this.useIBeaconsView = new TextView(this);
			this.useIBeaconsView.setTextColor(Color.BLACK);
			this.useIBeaconsView.setText(R.string.useIBeacons);
			this.useIBeaconsView.setTextSize(17);
			this.useIBeaconsView.setMaxWidth(ScreenDims.dp2px(190));
			this.useIBeaconsView.setPadding(0, ScreenDims.dp2px(13), 0, 0);
			radioButton_layout.addView(this.useIBeaconsView);
			// The location row was already added, so auto2 can be reassigned as a fresh row with
			// 15 dp top spacing.
			auto2 = new LinearLayout(this);
			auto2.setPadding(0, ScreenDims.dp2px(15), ScreenDims.dp2px(5), 0);

			this.beaconsOnButton = new ImageButton(this);
			this.beaconsOnButton.setBackgroundResource(R.drawable.yes1);
			this.beaconsOnButton.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(38), ScreenDims
					.dp2px(24)));
			this.beaconsOnButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					beaconsOffButton.setBackgroundResource(R.drawable.no2);
					beaconsOnButton.setBackgroundResource(R.drawable.yes1);

					// Beacon state goes through SystemSettings.setBeaconsEnabled rather than
					// saveSystemOverrides.
					SystemSettings.setBeaconsEnabled(true);

				}

			});

			this.beaconsOffButton = new ImageButton(this);
			this.beaconsOffButton.setBackgroundResource(R.drawable.no2);
			this.beaconsOffButton.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(30), ScreenDims
					.dp2px(24)));
			this.beaconsOffButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					beaconsOffButton.setBackgroundResource(R.drawable.no1);
					beaconsOnButton.setBackgroundResource(R.drawable.yes2);
					SystemSettings.setBeaconsEnabled(false);
				}
			});

			// Unlike the refresh and location rows, this always sets a look, and false gives the
			// off look.
			if (SystemSettings.areIBeaconsEnabled()) {
				this.beaconsOffButton.setBackgroundResource(R.drawable.no2);
				this.beaconsOnButton.setBackgroundResource(R.drawable.yes1);
			} else {
				this.beaconsOffButton.setBackgroundResource(R.drawable.no1);
				this.beaconsOnButton.setBackgroundResource(R.drawable.yes2);
			}

			auto2.addView(this.beaconsOnButton);
			auto2.addView(this.beaconsOffButton);
			radioButton_layout2.addView(auto2);
		}

		global_layout.addView(radioButton_layout2);

		middleLinearLayout.addView(global_layout);

		// Full-width row of three text links. Each link has its own wrapper so the EULA wrapper
		// can be hidden on its own.
		LinearLayout linkButtons_layout = new LinearLayout(this);

		linkButtons_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		linkButtons_layout.setGravity(Gravity.CENTER);
		linkButtons_layout.setPadding(0, ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10));

		this.supportButton = new Button(this);
		this.supportButton.setBackgroundColor(Color.TRANSPARENT);
		this.supportButton.setTextColor(Color.parseColor("#007AFF"));
		this.supportButton.setTextSize(24);
		this.supportButton.setText("Support");
		this.supportButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		this.supportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each link opens its page with the current menu item id and previousPage as
				// extras, then applies the slide animations.
				Intent settings_support = new Intent(SettingsMenuItem.this, SettingsSupport.class);
				settings_support.putExtra("MenuItemID", menuItemId);
				settings_support.putExtra("PreviousPage", previousPage);
				startActivity(settings_support);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
		});

		LinearLayout layout0 = new LinearLayout(this);
		layout0.setLayoutParams(new LinearLayout.LayoutParams(this.wrapSize, this.wrapSize));
		layout0.setGravity(Gravity.LEFT);
		layout0.setPadding(ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5), 0);
		layout0.addView(this.supportButton);

		this.eulaButton = new Button(this);
		this.eulaButton.setBackgroundColor(Color.TRANSPARENT);
		this.eulaButton.setTextColor(Color.parseColor("#007AFF"));
		this.eulaButton.setTextSize(24);
		this.eulaButton.setText("EULA");
		this.eulaButton.setLayoutParams(new LinearLayout.LayoutParams(this.wrapSize, this.wrapSize));
		this.eulaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settings_eula = new Intent(SettingsMenuItem.this, SettingsEULA.class);
				settings_eula.putExtra("MenuItemID", menuItemId);
				settings_eula.putExtra("PreviousPage", previousPage);
				startActivity(settings_eula);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
		});
		LinearLayout layout1 = new LinearLayout(this);
		layout1.setLayoutParams(new LinearLayout.LayoutParams(this.wrapSize, this.wrapSize));
		layout1.setGravity(Gravity.CENTER);
		layout1.setPadding(ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5), 0);
		layout1.addView(this.eulaButton);

		this.copyrightsButton = new Button(this);
		this.copyrightsButton.setBackgroundColor(Color.TRANSPARENT);
		this.copyrightsButton.setTextColor(Color.parseColor("#007AFF"));
		this.copyrightsButton.setTextSize(24);
		this.copyrightsButton.setText("Copyrights");
		this.copyrightsButton.setLayoutParams(new LinearLayout.LayoutParams(this.wrapSize, this.wrapSize));
		this.copyrightsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settings_Copyrights = new Intent(SettingsMenuItem.this, SettingsCopyrights.class);
				settings_Copyrights.putExtra("MenuItemID", menuItemId);
				settings_Copyrights.putExtra("PreviousPage", previousPage);
				startActivity(settings_Copyrights);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
		});

		LinearLayout layout2 = new LinearLayout(this);
		layout2.setLayoutParams(new LinearLayout.LayoutParams(this.wrapSize, this.wrapSize));
		layout2.setGravity(Gravity.RIGHT);
		layout2.setPadding(ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5), 0);
		layout2.addView(this.copyrightsButton);

		linkButtons_layout.addView(layout0); // Add Support Button
		linkButtons_layout.addView(layout1); // Add EULA Button

		if (!settings2.isEulaGuide) {
			layout1.setVisibility(View.GONE);
		}

		linkButtons_layout.addView(layout2); // Add Copyrights Button

		middleLinearLayout.addView(linkButtons_layout);

		LinearLayout linkButtons_layout2 = new LinearLayout(this);

		linkButtons_layout2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		linkButtons_layout2.setWeightSum(1.0f);
		linkButtons_layout2.setOrientation(LinearLayout.VERTICAL);
		linkButtons_layout2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		linkButtons_layout2.setPadding(0, ScreenDims.dp2px(50), 0, 0);

		// Set only when ImageAssetLoader resolves a local path for the record's image. When it
		// stays null, the bundled drawable is used instead.
		String logoIdentifier = null;

		this.poweredByView = new ImageView(this);

		if (this.logoPath != null) {
			ImageAssetLoader imageAssetLoader = new ImageAssetLoader(this);

			logoIdentifier = imageAssetLoader.getLocalPath(this.logoPath);
		}

		if (logoIdentifier != null) {
			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			BitmapFactory.Options imageOptions = new BitmapFactory.Options();
			// Declaring the file as 160 dpi and targeting the screen's densityDpi makes
			// BitmapFactory scale it. For example, on a 480 dpi screen a 100 px wide logo decodes
			// to 300 px.
			imageOptions.inDensity = 160; // assume we are going from mdpi
			imageOptions.inScreenDensity = metrics.densityDpi;
			imageOptions.inTargetDensity = metrics.densityDpi;

			Bitmap loadedImage = BitmapFactory.decodeFile(logoIdentifier, imageOptions);

			BitmapDrawable scaledImage = new BitmapDrawable(this.getResources(), loadedImage);

			this.poweredByView.setBackground(scaledImage);
		} else {
			this.poweredByView.setBackgroundResource(R.drawable.xco_digital_poweredby);
		}

		// Centres the logo horizontally within the vertical footer column.
		LinearLayout.LayoutParams layoutParamsGravityFix = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParamsGravityFix.gravity = Gravity.CENTER;
		linkButtons_layout2.addView(this.poweredByView, layoutParamsGravityFix);

		TextView websiteTextView = new TextView(this);
		// Without a url on the record, a fixed website text is shown.
		if (menuItem.url != null) {
			websiteTextView.setText(menuItem.url);
		} else {
			websiteTextView.setText("www.vendor-site.example");
		}
		websiteTextView.setTextColor(Color.BLACK);
		websiteTextView.setTypeface(null, Typeface.BOLD);
		websiteTextView.setTextSize(14);
		websiteTextView.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(3), ScreenDims.dp2px(5), ScreenDims.dp2px(5));
		websiteTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		websiteTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		linkButtons_layout2.addView(websiteTextView);

		TextView versionNumTextView = new TextView(this);
		// Shows whatever appConfig.getVersionName returns.
		versionNumTextView.setText(this.settings2.appConfig.getVersionName());
		versionNumTextView.setTextColor(Color.BLACK);
		versionNumTextView.setTextSize(14);
		versionNumTextView
				.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(7), ScreenDims.dp2px(5), ScreenDims.dp2px(5));
		versionNumTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		versionNumTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		linkButtons_layout2.addView(versionNumTextView);

		middleLinearLayout.addView(linkButtons_layout2);

	}

}
