/*
 * Runs beacon detection for the app. configure checks the device and settings, builds one region
 * per distinct configured proximity UUID and binds the AltBeacon manager; onBeaconServiceConnect
 * then installs the monitor and range callbacks and starts monitoring. Entering a region starts
 * ranging in it and exiting stops it, with each region's detected flag filtering repeated
 * callbacks. Each ranging pass goes through handleRangedBeacons, which uses static state from the
 * last accepted reading to decide which beacon to follow, and processBeacon then applies category,
 * proximity, dwell and frequency checks to the beacon's notifications before recording the event
 * and opening the alert activity.
 */
package com.welvelia.beacon;

import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.welvelia.model.Stat;
import com.welvelia.model.SurveySettings;
import com.welvelia.content.db.Beacon2;
import com.welvelia.content.db.BeaconNotification;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.utilities.AndroidVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * An IntentService that is also the AltBeacon consumer; in-process clients can bind through
 * LocalBinder and call configure or stopMonitoring directly.
 */
public class XCOBeaconService extends IntentService implements BeaconConsumer {

	private static final String logTag = XCOBeaconService.class.getSimpleName();

	/**
	 * Android instantiates services through a public no-argument constructor; IntentService needs
	 * a name for its worker thread.
	 */
	public XCOBeaconService() {
		super("com.welvelia.beacon.XCOBeaconService");
		Log.e(logTag, "Beacon service started");
	}

	public XCOBeaconService(String name) {
		super(name);
		Log.e(logTag, "Beacon service started:" + name);
	}

	private long configId;

	/**
	 * Public flag that onStartCommand sets around its configure call; while it is true,
	 * onStartCommand does not configure again.
	 */
	public boolean configuring = false;

	/**
	 * Null until configure builds at least one region, and set back to null by stopMonitoring; the
	 * connect callback and region handlers dereference it without checking.
	 */
	private BeaconManager beaconManager = null;

	/**
	 * Rebuilt on each configure call with one entry per distinct proximity UUID; the region
	 * callbacks look up their XCOBeaconRegion here by unique id.
	 */
	private Vector<XCOBeaconRegion> regionsToMonitor;

	public class LocalBinder extends Binder {
		public XCOBeaconService getService() {
			return XCOBeaconService.this;
		}
	}

	// Service Binder
	private final IBinder binder = new LocalBinder();

	/**
	 * The view-button label is added only when overridden. FLAG_ACTIVITY_NEW_TASK is required
	 * because the intent is started from a service context rather than an activity.
	 */
	public static void fillNotificationIntent(Intent intent, SurveySettings settings) {
		intent.putExtra("data.xcoNType", "LIVE_iBEACON");
		intent.putExtra("data.Alert", settings.notificationText);
		if (settings.overrideViewButtonLabel != null)
			intent.putExtra("data.xcoBT", settings.overrideViewButtonLabel);

		intent.putExtra("data.xcoNID", Long.toString(settings.iBeaconNotificationId));
		intent.putExtra("data.skipInAppDialog", settings.skipNotifDialogIfInApp);
		intent.putExtra("data.title", settings.targetTitle);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Finds the configured beacon for the reading's UUID, major and minor, then runs each of its
	 * notifications through category, proximity, dwell and frequency checks; a notification that
	 * passes them all is recorded and shown.
	 */
	private void processBeacon(BeaconReading reading, Region region) {
		BeaconLog.info("Process beacon:" + reading.getMajor() + "/" + reading.getMinor() + " proximity:" + reading.getProximity() + " is about " + reading.getDistance() + " meters away.");
		int proximity = reading.getProximity();

		Beacon2 beaconConfig = new Beacon2();

		Vector<Long> ids = beaconConfig.findBeaconIds(reading.getUuid(), reading.getMajor(), reading.getMinor());
		if (ids.size() == 0)
			BeaconLog.error("IBeacon:" + reading.getMajor() + "/"
					+ reading.getMinor() + " is not associated with App");
		else {
			// When several records match, only the first id is used and the rest are only logged.
			long id = ids.elementAt(0);
			if (ids.size() > 1) {
				BeaconLog
						.error("More than one IBeacon not found in configuration, only process first, ID:"
								+ id);
			}

			Stat match = new Beacon2(id);
			// With a zero iBeaconNotificationId, the reading has been logged and no notification
			// is considered.
			if (match.iBeaconNotificationId != 0) {
				BeaconNotification notif = new BeaconNotification();
				Vector<Long> notifIds = notif.getNotificationIds(match.iBeaconId);
				// A nonzero alternateId is appended unless it is already in the list, so it is
				// handled only once in the loop below.
				if (match.alternateId != 0) {
					boolean exists = false;
					for (Long i : notifIds) {
						if (i == match.alternateId) {
							exists = true;
							break;
						}
					}

					if (!exists) {
						notifIds.add(new Long(match.alternateId));
					}
				}

				if (notifIds.size() == 0) {
					BeaconLog.error("IBeaconNotification for:" + match.name
							+ " not found in configuration");
				} else {
					if (notifIds.size() > 1) {
						BeaconLog
								.error("More than one IBeaconNotification for:"
										+ match.name
										+ " not found in configuration");
					}

					// Each id is loaded into the same notif object in turn, so its fields always
					// describe the current nid.
					for (Long nid : notifIds) {
						notif.loadNotification(nid.longValue());
						BeaconLog.info("Found beacon notif:" + notif.targetTitle);

						boolean catOk = true;
						// Only when this option is on must the notification carry a category that
						// SystemSettings reports enabled; otherwise categories are not checked.
						if (notif.options.getBooleanValue("EnableNotifCatByHTMLCmd")) {
							if (notif.notificationCategory == null) {
								catOk = false;
								BeaconLog
										.info("Error no notification category configured for:"
												+ notif.targetTitle);
							} else {
								if (!SystemSettings.hasBeaconCategory(notif.notificationCategory)) {
									BeaconLog
											.info("gnore notification:"
													+ notif.targetTitle
													+ " notification category "
													+ notif.notificationCategory
													+ " is not enabled");
									catOk = false;
								}
							}
						}

						if (!catOk) {
							continue;
						}

						boolean enableNotif = true;
						// proximityType sets the farthest bucket allowed: type 2 (near) accepts
						// readings of 1 or 2 and rejects 3 or 0, while any other type, including
						// 0, accepts every reading, even an out-of-range one.
						switch (notif.proximityType) {
						case 1: // immediate
							Log.i(logTag, "Notification 4 immediate.. beacon Notif is:" + proximity);
							enableNotif = (proximity == 1);
							break;
						case 2: // near
							Log.i(logTag, "Notification 4 near.. beacon Notif is:" + proximity);
							enableNotif = (proximity == 1 || proximity == 2);
							break;
						case 3: // far
							Log.i(logTag, "Notification 4 far.. beacon Notif is:" + proximity);
							enableNotif = proximity != 0;
							break;
						default:
							Log.i(logTag, "Notification 4 anywhere.. beacon Notif is:" + proximity);
							break;
						}

						if (enableNotif) {
							BeaconLog.info("Found beacon Notification:" + notif.targetTitle);

							long now = (new Date()).getTime();
							// With a dwell time set, the beacon must keep being detected for
							// dwellTimeInSecs, with no gap between detections of maxInterval or
							// more, before the frequency check runs; the first detection only
							// records start and last-seen times.
							if (notif.dwellTimeInSecs != 0) {
								long maxInterval, dwellStop;
								if (notif.dwellStartTimeInMillis == 0) {
									BeaconLog.info("Start dwell time for:" + notif.targetTitle);
									notif.updateDwellStartTime(now);
									notif.updateDwellLastDetected(now);
									continue;
								}
								else if (notif.dwellTimeLastDetectedTimeInMillis == 0)
								{
									notif.updateDwellLastDetected(now);
									continue;
								}
								else {
									maxInterval = notif.getDwellTimeMaxIntervalInSecs();
									if (maxInterval == 0)
										maxInterval = 20;

									BeaconLog.info("Dwell time, max interval in Secs"
											+ maxInterval + " between detections");
									// The gap test reads the previous detection, so last-detected
									// is stored after it.
									if (now >= notif.dwellTimeLastDetectedTimeInMillis
											+ (maxInterval * 1000)) {
										// Example with the default maxInterval of 20: a detection
										// 25 s after the previous one restarts the dwell from now,
										// so the whole dwell time must pass again.
										BeaconLog
												.info("Out of dwell, last dwell detected "
														+ (now - notif.dwellTimeLastDetectedTimeInMillis)
														/ 1000
														+ " secs ago, restart dwell");
										notif.updateDwellLastDetected(now);
										notif.updateDwellStartTime(now);
										continue;
									}
									notif.updateDwellLastDetected(now);
									// Example: dwell 60 s started at t=0 with readings every 10 s:
									// at t=60 now equals dwellStop and the reading is still
									// suppressed; the reading at t=70 passes.
									dwellStop = notif.dwellStartTimeInMillis
											+ (notif.dwellTimeInSecs * 1000);
									if (now <= dwellStop) {
										BeaconLog
												.info("Suppress, dwell time has not been met, please wait "
														+ (dwellStop - now)
														/ 1000 + " secs");
										continue;
									}
								}
							}
							
							// Once the dwell is met its start is not reset, so later detections
							// pass straight to this check, which suppresses until
							// maxFrequencyInSecs (300 when 0) have passed since the last
							// notification.
							long lastNotifTime = notif.lastNotificationTimeInMillis;
							int delay = notif.maxFrequencyInSecs;
							if (delay == 0)
								delay = 300; // 5 minutes
							// The 1000L keeps the multiply in long. Example: last at t=0 with
							// delay 300: at t=299 s diff is 1000 ms and suppresses; at t=301 s
							// diff is negative and the notification fires. A diff of exactly 0
							// still suppresses.
							long diff = lastNotifTime
									+ (delay * 1000L)
									- (new Date()).getTime();
							if (diff >= 0) {
								BeaconLog.info("Suppress Notification for :"
										+ match.name + " wait:" + (diff / 1000)
										+ " secs");
							} else {
								// The time is stored before the alert is started, so the frequency
								// window counts from the moment of issue.
								notif.updateLastNotificationTime(notif.iBeaconNotificationId,
										(new Date()).getTime());

								// save - a notification was issued
								String customerresp = notif.iBeaconNotificationId
										+ ","
										+ match.iBeaconNotificationId
										+ ","
										+ reading.getRssi()
										+ ","
										+ reading.getRssi();
								// The stored payload is the notification id, the beacon's
								// notification id and the RSSI written twice, comma-separated,
								// kept as not sent under IBN_ISSUED.
								CustomerResponseStore
										.saveResponseNotSent("IBN_ISSUED",customerresp);

								// Analytics
								com.welvelia.utilities.AnalyticsTracker
										.sendEventWithTracker(
												"Push Notification",
												"Prompt", notif.googleAnalyticsEventLabel,
												0L);

								Intent i = new Intent(this,
										com.welvelia.activities.live.XCOC2DMNotificationAlert.class);

								// notif is passed where SurveySettings is expected, so its fields
								// supply the extras for the alert.
								fillNotificationIntent(i, notif);
								startActivity(i);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fields of the last accepted reading; being static, they are shared by every instance and
	 * survive reconfiguration. lastDetectionTime stays null until the first reading is accepted.
	 */
	private static double lastDistance;
	private static int lastProximity;
	private static int lastMajor;
	private static int lastMinor;
	static private Date lastDetectionTime;

	/**
	 * For each ranged beacon, decides whether it should replace the last accepted one; an accepted
	 * reading updates the shared fields and is passed to processBeacon.
	 */
	private void handleRangedBeacons(Collection<Beacon> beacons, Region region) {
		Log.d(logTag, "Did range beacons in XCO region");
		if (!SystemSettings.areIBeaconsEnabled()) {
			BeaconLog.info("IBeacon setting has been disabled");
		} else {
			for (Beacon b : beacons) {
				Log.d(logTag, "Did range beacon:" + b.getId2().toString()
						+ "," + b.getId3().toString());

				BeaconReading b2 = new BeaconReading(b);
				// Readings with a zero major or minor, including ones whose ids failed to parse,
				// are skipped and leave the shared fields untouched.
				if (b2.getMajor() != 0 && b2.getMinor() != 0) {
					BeaconLog.info("Detected beacon:" + b2.getMajor() + "/"
							+ b2.getMinor() + " proximity:" + b2.getProximity()
							+ " is about " + b.getDistance() + " meters away.");

					boolean doit = true;
					long diff = (new Date()).getTime()
							- (lastDetectionTime != null ? lastDetectionTime
									.getTime() : 0);
					Log.i(logTag, "An beacon was last detected:" + (diff / 1000)
							+ " secs ago, interval:" + 3 + " secs");
					// Readings are compared only within 3 s of the last accepted one; after that,
					// or before any acceptance, every reading is accepted.
					if (lastDetectionTime != null && diff < (3 * 1000)) {

						if (lastProximity == 1) {
							{ // see if this is closer than last
								doit = false;
								// Example: after an immediate reading at 0.3 m, an immediate one
								// at 0.2 m is accepted, while one at 0.4 m or any near or far
								// reading is rejected.
								if (b2.getProximity() == 1 && lastDistance > b.getDistance()) {
									doit = true;
								}
							}
						} else if (lastProximity == 2) {
							// After a near reading, any immediate reading is accepted, and a near
							// one only if it is closer than lastDistance.
							doit = false; // see if this is closer or immediate
							if (b2.getProximity() == 1) {// this is imediate
								doit = true;
							} else if (b2.getProximity() == 2
									&& lastDistance > b.getDistance()) {
								doit = true;
							}
						} else if (lastProximity == 3) {
							// ignore if out of range or farther than before
							if (b2.getProximity() == 0) {
								// After a far reading, near and immediate readings stay accepted;
								// only out-of-range or farther far readings are rejected.
								doit = false; // ignore this far is too far
							} else if (b2.getProximity() == 3 && lastDistance < b.getDistance()) {
								doit = false;
							}
						} else if (lastProximity == 0 && b2.getProximity() == 0) {
							doit = false;
						}
					}

					if (!doit) {
						{
							// A rejected reading is still taken when it has the last beacon's
							// major and minor, so the followed beacon keeps updating even as it
							// moves away; the UUID is not compared.
							if (lastMajor == b2.getMajor()
									&& lastMinor == b2.getMinor()) {
								doit = true; // same beacon as last time
							} else {

								BeaconLog
										.info("Do not process beacon:"
												+ b2.getMajor() + "/"
												+ b2.getMinor()
												+ ", another is closer");
							}
						}
					}

					if (doit) {
						lastDistance = b.getDistance();
						lastProximity = b2.getProximity();
						lastMajor = b2.getMajor();
						lastMinor = b2.getMinor();

						// The first accepted reading only seeds the fields; processBeacon runs
						// from the second accepted reading on.
						if (lastDetectionTime != null) {
							processBeacon(b2, region);
						}
						// Set after processBeacon, so the 3 s window counts from the end of the
						// previous accepted reading.
						lastDetectionTime = new Date();
					}
				}
			}
		}
	}

	/**
	 * Starts ranging on the first entry; an entry while the flag is already set is only logged.
	 * The flag is set before the ranging call, so the region stays marked even if that call
	 * throws.
	 */
	private void onRegionEntered(Region region) {
		BeaconLog.info(String.format("Entered region:%s/%s", region.getUniqueId(), region.getId1().toString()));

		XCOBeaconRegion xcoRegion = XCOBeaconRegion.findByUniqueId(regionsToMonitor, region.getUniqueId());

		if (xcoRegion == null)
			Log.e(logTag, "Error region:" + region.getUniqueId() + " is not in the regions2monitor list");
		else {
			if (xcoRegion.isDetected()) {
				BeaconLog.info("Entry to region:" + xcoRegion.getUniqueId() + " already detected.");
			} else {
				xcoRegion.setDetected(true);
				try {
					Log.d(logTag, "Start ranging into this region");
					beaconManager.startRangingBeaconsInRegion(region);
				} catch (RemoteException e) {
					Log.e(logTag, "Exception start ranging:" + xcoRegion.getUniqueId() + " Exception:" + e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Stops ranging and clears the flag; an exit while the flag is already clear is only logged.
	 */
	private void onRegionExited(Region region) {
		BeaconLog.info(String.format("Exited region:%s/%s", region.getUniqueId(), region.getId1().toString()));

		XCOBeaconRegion xcoRegion = XCOBeaconRegion.findByUniqueId(regionsToMonitor, region.getUniqueId());

		if (xcoRegion == null)
			Log.e(logTag, "Error region:" + region.getUniqueId()
					+ " is not in the regions2monitor list");
		else {
			if (xcoRegion.isDetected() == false) {
				BeaconLog.info("Exit from region:" + xcoRegion.getUniqueId()
						+ " already detected.");
			} else {
				xcoRegion.setDetected(false);

				try {
					beaconManager.stopRangingBeaconsInRegion(region);
				} catch (RemoteException e) {
					Log.e(logTag, "Exception stop ranging:" + xcoRegion.getUniqueId() + " Exception:" + e.getLocalizedMessage());
				}
			}
		}
	}

	//
	// Returns 0 if the service can monitor beacons, otherwise a negative error code
	//
	private int checkEnvironment() {
		// Checks run in a fixed order and the first failure's code is returned; for example,
		// Bluetooth switched off gives -5 even if the database file is missing as well.
		if (!AndroidVersion.isAtLeastJellyBeanMr2())
			return -1;

		// Both fine and coarse location must be granted; either one missing gives -9.
		if (android.support.v4.app.ActivityCompat.checkSelfPermission(this.getBaseContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				android.support.v4.app.ActivityCompat.checkSelfPermission(this.getBaseContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return -9;

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter == null)
			return -4;

		if (!bluetoothAdapter.isEnabled())
			return -5;

		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE))
			return -6;
		
		if (!DatabaseHelper.databaseFileExists())
			return -7;

		return 0;
	}

	// Returns 1 when monitoring has been set up, otherwise a negative error code
	public int configure(long id) {
		// Stays 1 unless no region is built; every earlier failure returns its own negative code.
		int status = 1;
		BeaconLog.info("Configuring IBeacon Service");

		this.configId = id;

		int errVal = checkEnvironment();
		// Each nonzero code from checkEnvironment is logged with its reason and returned
		// unchanged.
		if (errVal != 0) {
			switch (errVal) {
			case -1:
				BeaconLog
						.error("Beacon feature is not available - Api is not supported:"
								+ errVal);
				break;
			case -2:
				BeaconLog.error("Beacon feature is not available - No beacons:"
						+ errVal);
				break;
			case -3:
				BeaconLog
						.error("Beacon feature is not available - No beacon Regions:"
								+ errVal);
				break;
			case -4:
				BeaconLog
						.error("Beacon feature is not available - Bluetooth Not Supported:"
								+ errVal);
				break;
			case -5:
				BeaconLog
						.error("Beacon feature is not available - Bluetooth Not Enabled:"
								+ errVal);
				break;
			case -6:
				BeaconLog
						.error("Beacon feature is not available - Bluetooth Not Available:"
								+ errVal);
				break;
				
			case -7:
				BeaconLog
						.error("Beacon feature is not available - Database does not exist:"
								+ errVal);
				break;
				
			case -9:
				BeaconLog
						.error("Beacon feature is not available - Location permission denied:"
								+ errVal);
				break;
			default:
				BeaconLog
						.error("Beacon feature is not available - Unknown reason:"
								+ errVal);
				break;
			}

			return errVal;
		}
		
		if (!SystemSettings.areIBeaconsEnabled()) {
			BeaconLog.info("Beacon settings have been disabled");
			// -8 means the beacon setting is off; the environment was fine.
			return -8;
		}

		Beacon2 beaconConfig = new Beacon2();
		Vector<Long> ids = beaconConfig.getAllBeaconIds();
		if (ids.size() == 0) {
			BeaconLog.info("No beacons configured");
			return -2;
		}

		// Build an IBeaconRegion list
		List<String> uidList = new ArrayList<String>();
		regionsToMonitor = new Vector<XCOBeaconRegion>();
		// Becomes true if any configured beacon has inTestStartRangingImmediately, and the same
		// value is then given to every region.
		boolean enabled = false;

		for (Long beaconId : ids) {
			beaconConfig.loadBeacon(beaconId.longValue());
			if (beaconConfig.inTestStartRangingImmediately)
				enabled = true;

			boolean exists = false;
			for (String uid : uidList) {
				// Keeps distinct UUIDs in first-seen order; three beacons sharing one UUID yield
				// one region. The comparison is case-sensitive, so UUIDs differing only in letter
				// case become separate regions.
				if (beaconConfig.proximityUuid.equals(uid)) {
					exists = true;
					break;
				}
			}

			if (!exists)
				uidList.add(beaconConfig.proximityUuid);
		}

		for (String uid : uidList) {
			Identifier id1 = Identifier.parse(uid);
			// Each region takes its proximity UUID as its unique id, so findByUniqueId finds it.
			XCOBeaconRegion xcoRegion = new XCOBeaconRegion(
					uid, id1, enabled);
			regionsToMonitor.add(xcoRegion);
		}
		BeaconLog.info("Number beacons configured:" + ids.size()
				+ " Num Regions to monitor:" + regionsToMonitor.size());
		if (regionsToMonitor.size() == 0) {
			status = -3;
		} else {
			beaconManager = BeaconManager.getInstanceForApplication(this);
			// In AltBeacon's layout syntax this is the iBeacon frame: bytes 4-19, 20-21 and 22-23
			// become id1, id2 and id3, read back by BeaconReading as UUID, major and minor.
			beaconManager.getBeaconParsers().add(
					new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

			// Periods are in milliseconds: 1.5 s scans, separated by 15 s pauses in the
			// background.
			beaconManager.setBackgroundScanPeriod(1500);
			beaconManager.setBackgroundBetweenScanPeriod(15000);

			beaconManager.setForegroundScanPeriod(1500);// 1.5 secs
			// bind is asynchronous: onBeaconServiceConnect runs later and reads regionsToMonitor,
			// which is already filled by this point.
			beaconManager.bind(this);
		}

		return status;
	}

	/**
	 * Tears down only when checkEnvironment returns 0; otherwise the manager stays bound and the
	 * regions stay set.
	 */
	public void stopMonitoring() {
		if (checkEnvironment() == 0) {
			if (beaconManager != null) {
				beaconManager.unbind(this);
				beaconManager = null;
			}
			regionsToMonitor = null;
		}
	}

	@Override
	public void onBeaconServiceConnect() {
		try {
			Log.d(logTag, "On Beacon service Connect");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both notifiers are set before monitoring starts, so the first entry and ranging
		// callbacks already reach this service.
		beaconManager.setMonitorNotifier(new MonitorNotifier() {

			@Override
			public void didEnterRegion(Region region) {
				onRegionEntered(region);
			}

			@Override
			public void didExitRegion(Region region) {
				onRegionExited(region);
			}

			@Override
			public void didDetermineStateForRegion(int i, Region arg1) {
				Log.i(logTag,
						"I have just switched from seeing/not seeing beacons: "
								+ i);
			}
		});
		beaconManager.setRangeNotifier(new RangeNotifier() {

			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons,
					Region region) {
				handleRangedBeacons(beacons, region);
			}
		});

		//
		// Only the first region is monitored
		//
		try {
			// Ranging starts only through onRegionEntered, so it begins once this region is
			// entered.
			if (regionsToMonitor.size() > 0) {
				XCOBeaconRegion xcoRegion = regionsToMonitor.get(0);
				BeaconLog.info("Start monitoring region:" + xcoRegion.getUniqueId()
						+ "/" + xcoRegion.getId1().toString());
				beaconManager.startMonitoringBeaconsInRegion(xcoRegion);
			}
		} catch (RemoteException e) {
			Log.e(logTag, "IBeacon service connect exception:" + e.getLocalizedMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopMonitoring nulls beaconManager after unbinding, so this check avoids unbinding a
		// second time.
		if (beaconManager != null) {
			beaconManager.unbind(this);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		intent.getDataString();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.e(logTag, "Beacon service on-start");
		// configure(0) runs on each start command, rebuilding the regions and binding the manager
		// again; START_STICKY asks the system to restart the service after it is killed.
		if (!this.configuring) {
			this.configuring = true;
			configure(0);
			this.configuring = false;
		}

		return Service.START_STICKY;
	}

}
