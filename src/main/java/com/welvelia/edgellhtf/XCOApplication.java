/*
 * Sets up app-wide state once per process start. The package name, version code and app name go
 * into static fields. Only when external storage is mounted read-write does it go on to create
 * cache directories, parse the bundled settings, run the database checks, load the OBB file list,
 * delete old stored records and start the beacon service if settings allow it. packageName also
 * serves as a guard, so a second onCreate on a process where it is already set only logs.
 * getTracker lazily builds one analytics tracker keyed by the session tracking ID or the config's
 * cacheKey, and returns null until one of them exists.
 */
package com.welvelia.edgellhtf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.welvelia.beacon.XCOBeaconService;
import com.welvelia.model.AppConfig;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.PhotoMovieCaptureDao;
import com.welvelia.content.db.RequestLog;
import com.welvelia.content.db.SurveyCleanup;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.xml.AppConfigParser;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.obb.ObbFileInfo;

import java.util.ArrayList;

import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class XCOApplication extends Application {
	private static final String TAG = XCOApplication.class.getSimpleName();

	public static String packageName;
	public static String appName;
	
	public static ArrayList<ObbFileInfo> obbFiles;

	public static int versionCode;
	
	/**
	 * Valid only after onCreate has set packageName; before that the call throws a
	 * NullPointerException.
	 */
	public static boolean isContentReviewBuild() {
		return packageName.equalsIgnoreCase("com.welvelia.contentreview");
	}

	private Tracker tracker;
	/**
	 * Set only together with tracker, so getTracker returns null until a key has been found.
	 */
	private boolean trackerReady;
	private BackgroundPowerSaver powerSaver;

	private void loadAndroidId() {
		// The Android ID is kept in DeviceInfo.buildDisplay, and getTracker later sends it as the
		// analytics user ID.
		DeviceInfo.buildDisplay = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Synchronized so two first calls cannot each build a tracker. The session tracking ID is
	 * preferred over config.cacheKey, config may be null, and once a tracker exists the argument
	 * is ignored.
	 */
	public synchronized Tracker getTracker(AppConfig config) {
		Tracker result = null;

		if (this.tracker == null) {
			String cacheKey = null;
			if (Session.getInstance().settings.getTrackingId() != null) {
				cacheKey = Session.getInstance().settings.getTrackingId();
			} else if (config != null && config.cacheKey != null) {
				cacheKey = config.cacheKey;
			}

			if (cacheKey != null) {
				this.tracker = GoogleAnalytics.getInstance(this).newTracker(cacheKey);
				// "&uid" is the Analytics user-ID field, filled from the value set by
				// loadAndroidId.
				this.tracker.set("&uid", DeviceInfo.buildDisplay);
				this.trackerReady = true;
			}
		}
		if (this.trackerReady) {
			result = tracker;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "onCreate, packageName:" + packageName);
		// packageName is static and assigned just below, so a non-null value means setup has
		// already run in this process and all of it is skipped.
		if (this.packageName != null) {
			// called twice?!
			Log.e(TAG, "Attempting to execute again");
		} else {
			AndroidVersion.loadVersionInfo();
			this.packageName = this.getApplicationContext().getPackageName();
			PackageInfo pi = null;
			try {
				pi = this.getPackageManager().getPackageInfo(this.packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Package name:" + this.packageName + " Not Found");
			}
			this.versionCode = pi.versionCode;
			Log.d(TAG, "PackageName:" + this.packageName + " Version code:" + this.versionCode);

			this.appName = this.getResources().getString(R.string.app_name);

			Log.d(TAG, "External Storage State:" + Environment.getExternalStorageState().toString());
			// Everything below needs writable external storage. In any other state onCreate
			// returns with only the name and version fields set, and the database, settings and
			// beacon service are left untouched.
			if (!Environment.getExternalStorageState().toString().equalsIgnoreCase("mounted")
					|| Environment.getExternalStorageState().toString().equalsIgnoreCase("checking") 
					|| Environment.getExternalStorageState().toString().equalsIgnoreCase("mounted_ro")) {
				return;
			}

			CacheDirs.init(getApplicationContext());
			DatabaseHelper.closeDatabase();
			CacheDirs.createDirectories(appName);

			Session session = Session.getInstance();
			// The parser object is not kept; only what its constructor does with the raw
			// application_settings resource matters here.
			new AppConfigParser(getResources().openRawResource(R.raw.application_settings));
			
			this.loadAndroidId();
			DatabaseHelper dh = new DatabaseHelper(XCOApplication.this);
			dh.checkInstall(appName);
			
			dh.checkSchemaVersion(Session.getInstance().settings.getSchemaVersion(), appName);

			if(session.settings.isAppUpdateCheckEnabled()){
				dh.checkAppUpdate(appName);
			}

			XCOApplication.obbFiles = ObbFileInfo.getFiles();
			
			// Old request logs, customer responses, survey responses and expired uploads are
			// purged on every launch that gets this far.
			RequestLog.deleteOldRequestLogs();
			CustomerResponseStore.deleteOldResponses();
			SurveyCleanup.purgeOldResponses();
			PhotoMovieCaptureDao dao = new PhotoMovieCaptureDao();
			dao.deleteExpiredUploads();			
			SystemSettings.loadSystemOverrides();
			
			// Held in a field so the power saver lives as long as the application object.
			powerSaver = new BackgroundPowerSaver(this);
			// The beacon service starts only when the loaded settings enable it.
			if(session.settings.isBeaconServiceEnabled()){
				startService(new Intent(this, XCOBeaconService.class));
				Log.i(TAG, "Started XCOBeaconService");
			}
			else{
				Log.e(TAG, "Note: iBeacon Service Disabled");
			}	
		}
	}
}
