package com.welvelia.edgellhtf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.welvelia.activities.common.AppInternalSettingsPage;
import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.activities.common.MultiProgram;
import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.SelectProgramFromListMenuItem;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.activities.intropages.GetEmailIntroPage;
import com.welvelia.activities.intropages.GetSeatIntroPage;
import com.welvelia.activities.intropages.GuideIntroPage;
import com.welvelia.activities.intropages.InfoIntroPage;
import com.welvelia.activities.intropages.OptInIntroPage;
import com.welvelia.activities.intropages.PromoIntroPage;
import com.welvelia.activities.intropages.RegisterIntroPage;
import com.welvelia.activities.intropages.SearchForStoreIntroPage;
import com.welvelia.activities.intropages.VisitLengthIntroPage;
import com.welvelia.activities.intropages.WelcomePage;
import com.welvelia.activities.intropages.map.MapIntroPage;
import com.welvelia.activities.intropages.survey.SurveyIntroPage;
import com.welvelia.assets.AssetUtils;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.AppConfig;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.ProgramQueries;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.location.LocationHelper;
import com.welvelia.location.PlayServicesHelper;
import com.welvelia.download.ContentRefreshTask;
import com.welvelia.download.UrlBuilder;
import com.welvelia.utilities.AppUtils;
import com.welvelia.utilities.GeneralUtils;
import com.welvelia.utilities.PermissionHelper;
import com.welvelia.utilities.ToastHelper;
import com.welvelia.utilities.obb.ObbDownloaderService;
import com.welvelia.utilities.obb.ObbFileInfo;

import java.io.IOException;
import java.util.Date;

/**
 * The first scene implementation
 * 
 * The first scene support the initial initialization of the application. If the
 * onboard intro pages are required they are displayed via this scene
 */
public class Main extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener, IDownloaderClient, OnSynchDoneListener
{
	/** The progress layout. */
	private RelativeLayout progressLayout = null;

	/** The progress title. */
	private TextView progressTitle;

	/** The progress subtitle. */
	private TextView progressSubtitle;

	/** The progress bar. */
	private ProgressBar progressBar;

	/** The refresh background. */
	private RelativeLayout refreshBackground = null;

	/** The refresh prompt. */
	private TextView refreshPrompt = null;

	/** The instance. */
	public static Activity instance; // Activity reference

	private String errorMessage, retryMessage;

	public String defaultMessage;

	/** The internet available. */
	private boolean internetAvailable = false;

	/** The data loaded. */
	public boolean dataLoaded = false;

	/** The handler. */
	private Handler handler, delayHandler; // App-scope handler for threading

	/** The network thread. */
	private Thread networkThread;

	/** The notification id. */
	private long notificationId = 0; // Notification ID used in launching

	/** The notification type. */
	private String notificationType = null; // Notification Type used for
											// startup messages

	/** The splash image resource. */
	private int splashImageResource = 0;

	/** The enable all refresh. */
	private boolean enableAllRefresh = false;

	/** The gcm instance. */
	private GoogleCloudMessaging gcmInstance = null;

	/** The registration id. */
	String registrationId = null;// will hold key of GCM

	/** The app context. */
	Context appContext = null;

	private GoogleApiClient apiClient;

	private Location lastLocation;

	/** Status flag indicating that the initialization of the app has been started. */
	private boolean initialized = false;

	private AlertDialog.Builder alertBuilder;
	private AlertDialog alertDialog;

	// Session
	private Session appState = Session.getInstance();

	private static final String TAG = Main.class
			.getSimpleName();
	private IStub obbDownloaderClient;
	private IDownloaderService obbDownloaderService;
	private ProgressDialog progressDialog;
	private ProgressDialog locationProgressDialog;
	private TextView versionText;

	/**
	 * Read registration.
	 * 
	 * @param context
	 *            the context
	 * @return the string
	 */
	private String readRegistration(Context context)
	{
		// A missing or empty stored id returns an empty string, which makes registerGcm start a
		// new registration.
		String registrationId = new SystemSettings()
				.getC2dmRegistrationId();
		if (registrationId == null || registrationId.isEmpty())
		{
			Log.i(TAG, "Registration not found.");
			return "";
		}
		return registrationId;
	}

	// Handle startup connectivity and session management for the app

	/** The startup check task. */
	Runnable startupCheckTask = new Runnable()
	{
		@Override
		public void run()
		{
			Session session = Session.getInstance();
			// check for internet connection and skip registration if not found
			internetAvailable = true;
			handler = new Handler();
			ConnectivityManager _connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean networkAvailable = (_connectivity
					.getActiveNetworkInfo() != null
					&& _connectivity.getActiveNetworkInfo().isAvailable() && _connectivity
					.getActiveNetworkInfo().isConnected());

			if (networkAvailable)
			{
				internetAvailable = true;
				Log.i(TAG, getResources().getString(R.string.txtInternetAvailable));
			}
			else
			{
				// Without a network but with a local database the flag stays true so the app can
				// start from local data; only the case with neither ends the activity.
				if (DatabaseHelper.databaseFileExists())
				{
					// no connectivity, database installed
					internetAvailable = true;
				}
				else
				{
					// no connectivity, no database installed, exit app

					Log.i(TAG,
							getResources()
									.getString(R.string.txtInternetNotAvailable));
					internetAvailable = false;
					alertBuilder = new AlertDialog.Builder(Main.this);
					alertBuilder
							.setMessage(R.string.noConnectivityNoDatabase);
					alertDialog = alertBuilder.create();
					// The negative button is added after create(), so alertDialog holds a dialog
					// without it; the shown dialog comes from alertBuilder.show() and is the one
					// that carries the button.
					alertBuilder.setNegativeButton(R.string.Ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									alertDialog.dismiss();
									finish();
								}
							});
					alertBuilder.show();
				}
			}
			if (internetAvailable)
			{
				DeviceInfo.offlineStatus = session.status
						.getOfflineStatus();
				Log.i(TAG, getResources().getString(R.string.txtOfflineMsg)
						+ DeviceInfo.offlineStatus);
				Log.i(TAG, getResources().getString(R.string.txtResetDbMsg)
						+ DeviceInfo.resetDbMessage);

				// register for push
				registerGcm();

				// store a session request
				CustomerResponseStore.saveResponseNotSent(
						"NEW_SESSION",
						UrlBuilder.getDeviceInfo());

				long refreshInterval = SystemSettings
						.getSecondsSinceRefresh();

				// parseInt on the last refresh time throws if the stored value is not numeric,
				// which would stop this task before any branch runs.
				Log.i("Refresh", Integer
						.parseInt(session.status.getLastRefreshTime())
						+ "-"
						+ refreshInterval
						+ "-"
						+ session.status.getRefreshState()
						+ "-"
						+ session.status.isRefreshRequired());

				// Organization id 0 means none has been chosen yet; no download is attempted and
				// the splash screen shows the prompt instead.
				if (session.status.getId() == 0)
				{
					// prevent data download when first launch, will missing
					// organization id, need user to setting this
					showRefreshMessage(R.string.selectOrganisation);
					setupSplashScreen();

				}
				// Refresh type 3 only downloads when a full refresh is requested
				else if ((Long.parseLong(session.status
						.getLastRefreshTime()) < refreshInterval
						|| session.status.getRefreshState() == 1
						|| (session.status.isRefreshRequired() && enableAllRefresh)
						|| (notificationId > 0))
						&& (SystemSettings.getRefreshType() != 3
						|| (session.status.isRefreshRequired() && enableAllRefresh)))
				{
					// The download starts half a second later on the thread that runs this task.
					new Handler().postDelayed(downloadTask, 500);
				}
				else
				{
					Log.i(TAG,
							"Off-line: Data is available. Launching the app with the local data.");
					session.offlineReady = true;
					// Perform data query here instead of pulling down fresh
					// data
					dataLoaded = true;

					requestLocationIfNeeded();
					{
						setupSplashScreen();
					}
				}
			}
		} // end run
	};

	/** The download task. */
	// Bundle up the work to display progress and acquire data remotely
	Runnable downloadTask = new Runnable()
	{

		@Override
		public void run()
		{

			long organizationId = Session.getInstance().status
					.getId();
			// Setup activity for ContentRefreshTask to report onto
			RelativeLayout progress = (RelativeLayout) findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);

			ContentRefreshTask refresh = new ContentRefreshTask(Main.this,
					Main.this, 0L, organizationId, true);

			TextView refreshTv = (TextView) findViewById(R.id.tvprogresstitle);
			TextView subTitle = (TextView) findViewById(R.id.tvprogresssubtitle);
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
			refresh.bindViews(progress, progressBar, refreshTv, subTitle);

			refresh.execute(); // will execute by default executor
		}

	};

	// Post task display, use main UI thread to display error messages
	private Runnable showErrorTask = new Runnable(){
		@Override
		public void run(){
			setupSplashScreen();
		}
	};

	/** Main-Thread Handler to dismiss the splash screen if the communications timeout is reached */
	public Runnable timeoutChecker = new Runnable()
	{
		@Override
		public void run()
		{
			// Uses seconds within the day, so a start just before midnight and a check just after
			// gives a negative elapsed time and no timeout.
			int elapsedTime = AppUtils.toSecondsOfDay(new Date())
					- AppUtils.toSecondsOfDay(DeviceInfo.startDate);
			// After 25 seconds with communications still on, the network thread is interrupted and
			// the error screen shown; otherwise the check repeats every 2 seconds until data is
			// loaded.
			if (DeviceInfo.communicationsEnabled && elapsedTime > 25)
			{
				// Scene timeout, clean up logic
				Log.e(this.getClass().getName(),
						"*** Communications timeout ***");
				DeviceInfo.communicationsEnabled = false;
				// networkThread is dereferenced here, so it must be set before this checker is
				// posted with communications enabled.
				networkThread.interrupt();
				handleConnectionError();
				DeviceInfo.timedOut = true;
			}
			else if (!dataLoaded)
			{ // Only repeat while not loaded
				delayHandler.postDelayed(timeoutChecker, 2 * 1000);
			}
		}
	};

	/** Runnable to show the progress dialog. */
	Runnable showLocationProgress = new Runnable()
	{

		@Override
		public void run()
		{
			// Show location progress only
			locationProgressDialog = new ProgressDialog(Main.this,
					R.style.ProgressDialog);
			locationProgressDialog.setMessage(getResources().getString(
					R.string.txtGettingLocation));
			locationProgressDialog.setIndeterminate(true);
			locationProgressDialog.setCancelable(true);
			locationProgressDialog.show(); // Show progress indicator
		}
	};

	/** Runnable to hide the progress dialog. */
	Runnable hideLocationProgress = new Runnable()
	{

		@Override
		public void run()
		{
			if (locationProgressDialog != null)
			{ // Hide progress indicator if active
				locationProgressDialog.dismiss();
				locationProgressDialog = null;
			}
		}
	};

	/**
	 * Show refresh message.
	 * 
	 * @param message
	 *            the message
	 */
	private void showRefreshMessage(String message)
	{
		showRefreshPrompt();
		refreshPrompt.setText(message);
	}

	/**
	 * Expects the OBB progress dialog to be showing; closing the alert ends the whole process with
	 * System.exit.
	 */
	private void showDownloadError(String message)
	{
		// Hide the progress dialog & show alert

		progressDialog.dismiss();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.android_app_icon);
		alert.setTitle(getResources()
				.getString(R.string.txtExpansionImages));
		alert.setMessage(getResources()
				.getString(R.string.apkExpansionDownload_failed) + message);
		alert.setNeutralButton(
				getResources().getString(R.string.txtClose),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						System.exit(0);
					}
				});
		alert.show();
	}

	/**
	 * Show refresh message.
	 * 
	 * @param message
	 *            the message
	 */
	private void showRefreshMessage(int message)
	{
		showRefreshPrompt();
		refreshPrompt.setText(message);
	}

	/**
	 * Request location if needed.
	 */
	private void requestLocationIfNeeded()
	{
		// Only launch mode 1 with no stored latitude triggers a location refresh; a stored
		// latitude of exactly 0 counts as missing.
		if (DeviceInfo.launchMode == 1
				&& Session.getInstance().getLatitude() == 0)
		{
			refreshLocationIfNeeded();
		}
	}

	/**
	 * Show refresh prompt.
	 */
	private void showRefreshPrompt()
	{
		if (refreshBackground == null)
		{
			refreshBackground = (RelativeLayout) findViewById(R.id.refreshPromptBackground);
		}
		refreshBackground.setVisibility(View.VISIBLE);
		if (refreshPrompt == null)
			refreshPrompt = (TextView) findViewById(R.id.refreshPrompt);
		refreshPrompt.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide progress views.
	 */
	private void hideProgressViews()
	{
		if (progressLayout != null)
			progressLayout.setVisibility(View.GONE);
		if (progressTitle != null)
			progressTitle.setVisibility(View.GONE);
		if (progressSubtitle != null)
			progressSubtitle.setVisibility(View.GONE);
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
	}

	/**
	 * Register GCM if needed.
	 */
	private void registerGcm()
	{

		Log.i(TAG, "Performing GCM registration");

		// Check device for Play Services APK.
		if (PlayServicesHelper.checkPlayServices(this))
		{
			gcmInstance = GoogleCloudMessaging.getInstance(this);
			registrationId = readRegistration(this);
			if (registrationId == null || registrationId.isEmpty())
			{
				registerGcmInBackground();
			}
		}
		else
		{
			Log.i(TAG, "No valid Google Play Services APK found.");
		}

	}

	// Async task used to perform the registration.
	/**
	 * Register gcm in background.
	 */
	private void registerGcmInBackground()
	{
		class RegisterTask extends AsyncTask
		{

			protected String doRegistration(Void... params)
			{
				String msg = "";
				try
				{
					if (gcmInstance == null)
					{
						gcmInstance = GoogleCloudMessaging.getInstance(appContext);
					}
					Log.e(TAG, "Google Sender ID:YOUR_GCM_SENDER_ID");

					registrationId = gcmInstance
							.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + registrationId;

					// Only a non-empty id is persisted; a failed registration leaves the stored id
					// unchanged.
					if (registrationId != null && !"".equals(registrationId))
					{
						Log.i(TAG, "Already registered. registrationId is "
								+ registrationId);
						SystemSettings systemSettings = new SystemSettings();
						systemSettings.setC2dmRegistrationId(registrationId);
					}

				}
				catch (IOException ex)
				{
					msg = "GCM Registration Error: " + ex.getMessage();

				}
				Log.e(TAG, msg);
				return msg;
			}

			protected void onRegistrationDone(String msg)
			{
			}

			@Override
			protected Object doInBackground(Object[] params)
			{
				return doRegistration((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				onRegistrationDone((String) result);
			}
		}
		// The three null arguments are ignored by doRegistration.
		new RegisterTask().execute(new Void[] { null, null, null });
	}

	/*
	 * Location handling
	 */
	/**
	 * Request a single location update. Requesting a single location will start
	 * a location request in order to obtain a single location update.
	 */
	private void requestSingleLocation()
	{
		Log.i(TAG,
				"************** InitiateSingleLocationRequest ******************");

		// Only initiate the location request if the client is connected to
		// location services and active.
		if (apiClient != null)
		{
			if (apiClient.isConnected())
			{
				// Permission code 3 matches the request code handled in
				// onRequestPermissionsResult, which refreshes the location once granted.
				if (PermissionHelper.checkPermission(this, 3) == 1)
				{
					LocationRequest currentLocationRequest = LocationHelper
							.createLowPowerRequest();

					try
					{
						// Request location update
						LocationServices.FusedLocationApi.requestLocationUpdates(
								apiClient, currentLocationRequest, this);
					}
					catch (SecurityException exception)
					{
						Log.e(TAG,
								"Location security exception:"
										+ exception.getLocalizedMessage());
					}
				}
			}
		}
	}

	/**
	 * Clear location. Clear location data stored in the session.
	 */
	private void clearLocation()
	{
		Session.getInstance().setLatitude(0);
		Session.getInstance().setLongitude(0);
	}

	/**
	 * Save last location to the session.
	 */
	private void saveLastLocation()
	{
		if (lastLocation != null)
		{
			Session.getInstance().setLatitude(
					lastLocation.getLatitude());
			Session.getInstance().setLongitude(
					lastLocation.getLongitude());
		}
	}

	private String loadSplashImagePath()
	{
		String splashImageAssetName = null;

		if (XCOApplication.isContentReviewBuild())
		{
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			splashImageAssetName = prefs.getString(
					"xcoSplashPageImagePath", null);

			Log.i(TAG, "From preferences, default image path:"
					+ splashImageAssetName);
		}

		return splashImageAssetName;
	}

	private void applySplashImage(AppConfig appConfig)
	{
		if (XCOApplication.isContentReviewBuild())
		{
			// Retrieve the splash image path to persist it to shared
			// preferences and add the splash screen in the offline mode.
			String captionImagePath = appConfig.tagline != null ? new ImageAssetLoader(
					this).getImagePath(
					appConfig.tagline) : null;

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// A null tagline stores a null path, so the next launch falls back to the default
			// splash image.
			prefs.edit().putString("xcoSplashPageImagePath", captionImagePath).commit();
		}
	}

	/**
	 * Respond to Location Updates.
	 * 
	 * @param location
	 *            new location
	 * @return none
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		lastLocation = location;

		saveLastLocation();

		// Stop the updates - we only need a one time location
		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);

		runOnUiThread(hideLocationProgress);
	}

	/**
	 * Called by Location Services when the request to connect the client
	 * finishes successfully. At this point, you can request the current
	 * location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle dataBundle)
	{
		Log.d(TAG, "GoogleApiClient connected");
		lastLocation = LocationHelper.getLastLocation(apiClient);

		if (lastLocation != null)
		{
			Log.d(TAG,
					"GoogleApiClient connected and last know location read:"
							+ lastLocation.getLatitude() + "."
							+ lastLocation.getLongitude());
			saveLastLocation();
		}
	}

	/**
	 * Called when the initialization of the internal OBB downloader framework
	 * finishes.
	 */
	@Override
	public void onServiceConnected(Messenger messenger)
	{
		obbDownloaderService = DownloaderServiceMarshaller.CreateProxy(messenger);
		obbDownloaderService.onClientUpdated(obbDownloaderClient.getMessenger());
	}

	/*
	 * Called by Location Services if the attempt to Location Services fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		Log.e(TAG, "GoogleApiClient connection has failed");
	}

	/**
	 * Respond to OBB download state changes. Optionally handle the new state.
	 * 
	 * @param newState
	 *            the new state
	 * @return none
	 */
	@Override
	public void onDownloadStateChanged(int newState)
	{
		Log.v(TAG, "DownloadStateChanged : "
				+ getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
		switch (newState)
		{
			case IDownloaderClient.STATE_DOWNLOADING:
				Log.v(TAG, "Downloading...");
				break;
			case IDownloaderClient.STATE_COMPLETED:
				// Hide the progress dialog & carry on with data sync
				progressDialog.dismiss();
				startDataSync();
				break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				showDownloadError("\nThe app is not licensed");
				break;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				showDownloadError("\nCannot fetch URL");
				break;
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				showDownloadError("\nThe SDCard is full");
				break;
			case IDownloaderClient.STATE_FAILED_CANCELED:
				showDownloadError("\nDownload was canceled");
				break;
			case IDownloaderClient.STATE_FAILED:
				showDownloadError("");
				break;
			default:
				break;
		}
	}

	/*
	 * Called by Location Services if the connection to the location client
	 * drops because of an error.
	 */
	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.i(TAG, "GoogleApiClient connection has been suspend");
	}

	/**
	 * Download progress changed. Optionally handle the change in progress.
	 * 
	 * @param prog
	 *            the prog
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo prog)
	{
		// Integer percent, e.g. 30 of 120 units gives 3000 / 120 = 25; a total of 0 would throw
		// ArithmeticException.
		long percent = prog.mOverallProgress * 100 / prog.mOverallTotal;

		Log.v(TAG, "DownloadProgress:" + Long.toString(percent) + "%");
		// progressDialog must exist here; it is created only when startObbDownload found that a
		// download is required.
		progressDialog.setProgress((int) percent);
	}

	/**
	 * Handle connection error.
	 */
	public void handleConnectionError()
	{
		Log.e(this.getClass().getName(), "Handle Internet Connection Error");
		errorMessage = getResources().getString(
				R.string.txtConnectionFailureTryAgain);
		retryMessage = defaultMessage;
		requestLocationIfNeeded();
		runOnUiThread(showErrorTask);
	}

	/**
	 * Main 'app scene' logic to launch into app or provide the error screen
	 */
	public void setupSplashScreen()
	{
		GeneralUtils.logRunningServices(this, true);

		if (progressTitle == null)
		{
			progressTitle = (TextView) findViewById(R.id.tvprogresstitle);
		}
		if (progressSubtitle == null)
		{
			progressSubtitle = (TextView) findViewById(R.id.tvprogresssubtitle);
		}
		if (progressBar == null)
		{
			progressBar = (ProgressBar) findViewById(R.id.progressbar);
		}
		if (progressLayout == null)
		{
			progressLayout = (RelativeLayout) findViewById(R.id.progress);
		}

		// Error screen is shown when settings are visible, the launch is not from a notification
		// and the refresh type is not 2, or whenever data has not loaded.
		if ((Session.getInstance().status.isSettingsVisible()
				&& notificationId <= 0 && SystemSettings.getRefreshType() != 2)
				|| (!dataLoaded))
		{
			// Show error message with internal settings launch button
			hideProgressViews();

			Button internalSettings = (Button) findViewById(R.id.btnIcon);
			internalSettings
					.setVisibility(Session.getInstance().status
							.isSettingsVisible() ? View.VISIBLE : View.INVISIBLE);

			internalSettings.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(Main.this,
							AppInternalSettingsPage.class);

					startActivity(intent);
					finish();
				}

			});

			// The error text is shown only when one was set, as it is by handleConnectionError; an
			// empty message leaves the prompt unchanged. Session.loadStatus is the boolean
			// "loaded" flag, so a load that did not succeed counts as the error state.
			if ((!Session.getInstance().loadStatus || !dataLoaded)
					&& errorMessage != null && errorMessage.length() > 0)
				showRefreshMessage(errorMessage);

			// The go button is offered only after an organization is chosen; pressing it marks
			// data as loaded so launchHome proceeds on local data.
			if (appState.status.getId() != 0)
			{
				Button skipToStore = (Button) findViewById(R.id.gobtn);
				// Show error message with go button
				skipToStore.setVisibility(View.VISIBLE);
				skipToStore.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dataLoaded = true;
						launchHome();
					}
				});
			}

		}
		else
		{
			hideProgressViews();
			launchHome();
		}
	}

	/**
	 * Launch home base view.
	 */
	public void launchHome()
	{
		// Show selection to proceed based on number of programs
		if (dataLoaded)
		{
			// 1 opens intros or the single program, 2 opens the multi-program list, any other
			// value only shows a toast and stays here.
			switch (ProgramQueries.resolveStartupProgram(this))
			{
				case 1:
					launchIntroOrProgram();
					break;
				case 2:
					finish();
					startActivity(new Intent(this, MultiProgram.class));
					overridePendingTransition(R.anim.slide_left,
							R.anim.slide_right);
					break;
				default:
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.txtNoProgramsToDisplay),
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Launch intro or program.
	 */
	public void launchIntroOrProgram()
	{
		Class next = null;
		TabBarController.clearInstance();
		IntroPageNavigationManager.currentPageIndex = -1;
		IntroPageNavigationManager.initTargetSeq();
		// Must run after initTargetSeq so the next intro page is taken from the freshly reset
		// sequence.
		int nextScreen = IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager.getNextIntroPageDicEntry());
		AppConfig appConfig = new ProgramQueries(
				appState.getValidProgramId());
		// Persist the splash image of the program configuration
		applySplashImage(appConfig);

		// Switch between flows based on notification (the program intro will be
		// skipped)
		if (notificationId > 0 ||
				(appConfig.shouldSkipWelcome() && !(appConfig.pinned && SystemSettings.getActiveRentalSessionId() == null)))
		{
			// Skipped Welcome and program already selected
			TabBarController.openWithNotification(this,
					notificationId, notificationType);
			finish();
		}
		else
		{           switch (nextScreen){
                case 0:
					Intent welcomeIntent = new Intent(
							this, WelcomePage.class);

					// Fade the welcome in over the splash
					welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(welcomeIntent);
					break;
				case 1:
					next = OptInIntroPage.class;
					startActivity(new Intent(this, next));
					break;
				case 2:
					long introId = IntroPageNavigationManager
							.getIntroPageID(IntroPageNavigationManager
									.getCurrentIntroPageDicEntry());

					// Falls back to the plain email page when the register intro has no
					// configuration for this id.
					if (RegisterIntroPage.isConfigAbsent(introId))
					{
						// The default email page should be displayed if the configuration is missing
						next = GetEmailIntroPage.class;
					}
					else
					{
						// Use the configured register page
						next = RegisterIntroPage.class;
					}

					startActivity(new Intent(this, next));
					break;
				case 3:
					next = VisitLengthIntroPage.class;
					startActivity(new Intent(this, next));
					break;
				case 4:
					next = GetSeatIntroPage.class;
					startActivity(new Intent(this, next));
					break;
				case 5:
					next = SurveyIntroPage.class;
					startActivity(new Intent(this, next));
					break;
				case 6:
					next = MapIntroPage.class;
					startActivity(new Intent(this, next));
					break;
				case 7:
					next = InfoIntroPage.class;
					startActivity(new Intent(this, next));
					break;
				case 8:
					next = PromoIntroPage.class;
					startActivity(new Intent(this, next));
					break;
				case 9:
					next = GuideIntroPage.class;
					startActivity(new Intent(this, next));
					break;
				case 11:
					next = SearchForStoreIntroPage.class;
					startActivity(new Intent(this, next));
					break;
                default:
					break;
			}
			// Code 0 holds both animations so the welcome page can fade in over the splash; every
			// other code slides.
			if (nextScreen == 0)
			{
				overridePendingTransition(R.anim.hold, R.anim.hold); // Hold to
																		// permit
																		// 'fade
																		// in'
			}
			else
			{
				// Transition to first auxiliary view
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}

			// Exit 'main' screen permanently when a transition to an alternate
			// scene is initiated
			this.finish();
		}

	} // end launchIntroOrProgram

	/**
	 * Refresh the location from the device service if needed and a valid active
	 * program is present.
	 */
	void refreshLocationIfNeeded()
	{
		String query = "SELECT programID FROM CM_PROGRAM WHERE IsEventInProgress=1 AND OrganizationID="
				+ Session.getInstance().status.getSelectedOrganizationId();
		// Location is refreshed only when the selected organization has a program with an event in
		// progress.
		if (TableGateway.queryRows(query) != null)
		{
			String eniviromentId = getResources().getString(
					R.string.EmulatorDeviceID);

			// Save location if changed
			if ((DeviceInfo.deviceModel != null && !DeviceInfo.deviceModel
					.equalsIgnoreCase(eniviromentId)) && lastLocation != null)
			{
				saveLastLocation();
			}
			// Clear fake location
			else if ((DeviceInfo.deviceModel != null && DeviceInfo.deviceModel
					.equalsIgnoreCase(eniviromentId))
					&& lastLocation == null)
			{
				clearLocation();
			}

			requestSingleLocation();
		}
	}

	/**
	 * Start Obb download if needed.
	 * 
	 * This method is called to initiate the download of the expansion files. A
	 * progress dialog will be displayed during the download till the process
	 * finishes.
	 * */
	void startObbDownload()
	{
		// When every expansion file is present with its expected size, no download service or
		// progress dialog is set up.
		boolean filesExist = checkObbFilesExist();
		if (filesExist)
		{
			return;
		}
		try
		{
			Intent launchIntent = getIntent();
			// The pending intent reopens this activity with the original action and categories, so
			// the download notification returns to the same entry point.
			Intent intent = new Intent(this, getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(launchIntent.getAction());
			if (launchIntent.getCategories() != null)
			{
				for (String category : launchIntent.getCategories())
				{
					intent.addCategory(category);
				}
			}
			// Build PendingIntent used to open this activity from
			// Notification
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Request to start the download
			Log.v(TAG, "Start the download service");
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
					pendingIntent, ObbDownloaderService.class);

			// Only a started download creates the client stub and dialog; onStart and onResume
			// connect the stub only when it exists.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				// The DownloaderService has started downloading the files,
				// show progress
				Log.v(TAG, "initialize activity to show progress");
				obbDownloaderClient = DownloaderClientMarshaller
						.CreateStub(this, ObbDownloaderService.class);
				progressDialog = new ProgressDialog(this,
						R.style.ProgressDialog);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(getResources().getString(
						R.string.transfer_apk_expansion_file));
				progressDialog.setCancelable(false);
				Window window = progressDialog.getWindow();
				window.setGravity(Gravity.BOTTOM);
				progressDialog.show();
			}
			else
			{
				// Download is not required, continue
				Log.v(TAG, "No download required");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Cannot find own package!");
			e.printStackTrace();
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Check the existence of obb files
	 * 
	 * @return true if the files exist
	 */
	boolean checkObbFilesExist()
	{
		// Returns false at the first missing or wrongly sized file; an empty file list counts as
		// all present.
		for (ObbFileInfo fileInfo : XCOApplication.obbFiles)
		{
			String fileName = Helpers.getExpansionAPKFileName(this, fileInfo.isMain,
					fileInfo.version);
			boolean exists = Helpers.doesFileExist(this, fileName,
					fileInfo.fileSize, false);
			Log.d(TAG, "Check obb file exists:" + exists + " Filename:"
					+ fileName + " isMain:" + fileInfo.isMain + " versionCode:"
					+ fileInfo.version + " size:" + fileInfo.fileSize);
			if (!exists)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Method called on creation of the class.
	 * 
	 * Sets up the splash screen, starts the expansion file download if needed
	 * and then the data sync.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		ScreenDims.init(this, wm.getDefaultDisplay());
		// Extras set the full-refresh flag and the notification id; without extras the id stays 0,
		// meaning no notification launch.
		if (getIntent().getExtras() != null)
		{
			enableAllRefresh = getIntent().getExtras()
					.getBoolean("EnableAllRefresh");
		}

		// Static reference to the current instance; it is replaced on each creation and never
		// cleared here.
		instance = this;
		if (getIntent().getExtras() != null)
		{
			notificationId = getIntent().getExtras().getLong(
					"NotificationID");
			notificationType = getIntent().getExtras().getString(
					"NotificationType");
			Log.i(TAG, "Startup notificationID:" + notificationId + " type:"
					+ notificationType);
		}

		// Application scene scoped initialization

		// Main Layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout mainView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.main, null);
		setContentView(mainView);

		// Configure splash screen with the best fit image
		{
			splashImageResource = ScreenDims.getImageDefaultResource();

			ImageView img = (ImageView) findViewById(R.id.ivsplash);
			img.setScaleType(ScreenDims.isTablet() ? ScaleType.FIT_XY
					: ScaleType.CENTER_CROP);

			// Determine if an image is available for the offline data load in
			// the caption mode.
			String splashImageAssetName = loadSplashImagePath();

			Drawable image = splashImageAssetName != null ? Drawable
					.createFromPath(splashImageAssetName) : null;

			if (image != null)
			{
				// Display the caption image for the offline load.
				img.setImageDrawable(image);
			}
			else
			{
				// Display the default splash screen image.
				if (XCOApplication.isContentReviewBuild())
				{
					img.setScaleType(ScaleType.CENTER_CROP);
				}

				img.setImageResource(splashImageResource);
			}
			
			// The version text appears only in content review builds with no cached caption image.
			if (XCOApplication.isContentReviewBuild() && image == null)
			{
				versionText = (TextView) findViewById(R.id.versiontxt);
				versionText.setTextColor(Color.parseColor("#333333"));
				versionText.setText(appState.status.getVersionText());
				versionText.setVisibility(View.VISIBLE);
			}
		}

		// Handling for start-up events before the data download is performed
		{
			// A new install forces offline, local-only startup for this session and clears the
			// flag so it applies once.
			if (SystemSettings.isNewInstall())
			{
				// Flags to control this flow
				Session session = Session.getInstance();
				session.localDataOnly = true;
				session.noNetwork = true;
				session.forceOffline = true;
				SystemSettings.clearNewInstall();
			}
		}

		SelectProgramFromListMenuItem.refreshPending = false;
		Session.skipRefresh = false;
		// Start the expansion file download if needed, then the data sync
		startObbDownload();
		startDataSync();
	}

	protected void startDataSync()
	{
		// Runs once per activity instance: onCreate calls this directly and the OBB
		// STATE_COMPLETED callback calls it again, so the flag keeps the startup check from being
		// scheduled twice.
		if (!initialized)
		{
			initialized = true;
			ZipResourceFile config = null;
			try
			{
				// A null expansion file is passed when downloads are disabled; any failure while
				// opening the expansion zip is swallowed, so startup continues without it.
				AssetUtils.setExpansionFile(appState.status.isDownloadEnabled()
						? APKExpansionSupport.getAPKExpansionZipFile(this, XCOApplication.versionCode, 0)
						: config);
			}
			catch (Exception e)
			{
			}

			// Initialize and define the callback for GoogleApiClient
			apiClient = PlayServicesHelper.createApiClient(this,
					this, this);
			if (apiClient != null)
				apiClient.connect();

			// Add a callback to begin the app's core logic.
			new Handler().postDelayed(
					startupCheckTask, 250);
		}
	}

	@Override
	protected void onStart()
	{
		if (obbDownloaderClient != null)
		{
			obbDownloaderClient.connect(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		Log.e(TAG, "ON STOP");
		// Disconnect the client.
		if (obbDownloaderClient != null)
		{
			obbDownloaderClient.disconnect(this);
		}
		if (apiClient != null)
		{
			if (apiClient.isConnected())
				apiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Refresh the location now that the permission is granted
					refreshLocationIfNeeded();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Allows on pause action to be taken before app closes/moves to background.
	 */
	@Override
	protected void onPause()
	{
		if (apiClient != null && apiClient.isConnected())
		{
			Log.d(TAG, "Disconnect google api client");
			apiClient.disconnect();
		}

		super.onPause();
	}

	/**
	 * Allows on resume action to be taken before app closes/moves to background
	 * or paused.
	 */
	@Override
	protected void onResume()
	{
		if (obbDownloaderClient != null)
		{
			obbDownloaderClient.connect(this);
		}
		if (apiClient != null)
		{
			Log.d(TAG, "Connect google api client");
			apiClient.connect();
		}

		super.onResume();
	}

	/**
	 * Disconnects the download client and the google api client.
	 */
	@Override
	protected void onDestroy()
	{
		Log.e(TAG, "ON DESTROY");
		// Disconnect the client.
		if (obbDownloaderClient != null)
		{
			obbDownloaderClient.disconnect(this);
		}
		if (apiClient != null && apiClient.isConnected())
		{
			apiClient.disconnect();
		}
		super.onDestroy();
	}

	/*
	 * onSynchDone(int,String) is called in case of a data update(download)
	 */
	@Override
	public void onSynchDone(int updateStatus, String contentType)
	{
		// A status of 0 reports the content type in a toast; any status then marks data loaded and
		// re-runs the splash decision.
		if (updateStatus == 0)
			ToastHelper
					.showToastText(this, contentType, Toast.LENGTH_SHORT);
		dataLoaded = true;
		requestLocationIfNeeded();
		// handler is created inside startupCheckTask, so this callback relies on that task having
		// run first.
		handler.post(showErrorTask);
	}
}
