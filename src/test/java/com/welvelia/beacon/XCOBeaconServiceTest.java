/*
 * The first test runs the full start-up from Main against a ContentServer until the next screen,
 * then switches on beacons, Bluetooth LE and location permission. It then drives
 * XCOBeaconService's range notifier directly and counts the started activities that carry
 * data.xcoNType LIVE_iBEACON. The second test inserts a beacon notification and passes a
 * StatusInfo of that type to NotificationRouter. It checks that PromoMenuItem opens with the
 * notification's PromoIntroPageID.
 */
package com.welvelia.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.edgellhtf.Main;
import com.welvelia.edgellhtf.StartupTest;
import com.welvelia.standin.content.ContentServer;

import java.io.File;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A beacon sighting, handed to the service's range notifier as the library would, raises its notification once. */
@RunWith(RobolectricTestRunner.class)
public class XCOBeaconServiceTest {

	@Test
	public void sightingOfASyncedBeaconRaisesItsNotificationOnce() throws Exception {
		ContentServer server = new ContentServer(new File("stubs/content"));
		server.start(0);
		try {
			StartupTest.useContentServer(server);
			// Start-up must finish inside the try block, because the finally block stops the
			// server as soon as this call returns.
			StartupTest.runUntilNextScreen(Robolectric.buildActivity(Main.class).setup().get(), 60);
		} finally {
			server.stop();
		}
		Application app = RuntimeEnvironment.getApplication();
		// Beacons are switched on in system settings, and the app gets location permission, an
		// enabled adapter and LE support, all before the service is built.
		SystemSettings.updateStringField("AreIBeaconsEnabled", "1");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// Drains the activities started during start-up so that only those started by the
		// sightings below are counted.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}

		XCOBeaconService service = Robolectric.buildService(XCOBeaconService.class).create().get();
		// configure(0) must return 1 before the service is connected and its notifier looked up.
		assertEquals(1, service.configure(0));
		service.onBeaconServiceConnect();
		// Takes the first notifier the service registered with the BeaconManager and calls it
		// directly, with a beacon list and region as the library would pass them.
		RangeNotifier notifier = BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next();
		Beacon entrance = new Beacon.Builder().setId1("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6").setId2("1").setId3("1")
				.setRssi(-60).setTxPower(-59).build();
		Region region = new Region("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6", null, null, null);
		// Four identical sightings of the same beacon are delivered, yet the count below must
		// still be 1.
		for (int i = 0; i < 4; i++) {
			notifier.didRangeBeaconsInRegion(Collections.singletonList(entrance), region);
		}

		// Counts only intents whose data.xcoNType is LIVE_iBEACON, so other activities started
		// along the way do not affect the total.
		int alerts = 0;
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			if ("LIVE_iBEACON".equals(started.getStringExtra("data.xcoNType"))) {
				alerts++;
			}
		}
		assertEquals(1, alerts);
	}

	@Test
	public void aBeaconNotificationOpensItsPromoPage() throws Exception {
		com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(9001);
		// The inserted notification has ID 9612 and PromoIntroPageID 21, which the routed intent
		// must carry as IntroPageID.
		com.welvelia.database.tables.TableGateway.execSql("INSERT INTO CM_IBEACONNOTIFICATION (iBeaconNotificationID, OrganizationID, "
				+ "TargetTitle, PromoIntroPageID) VALUES (9612, " + com.welvelia.model.Session.getInstance().sessionState.getExpiresIn()
				+ ", 'Half price today', 21)");
		android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		com.welvelia.model.StatusInfo notification = new com.welvelia.model.StatusInfo();
		// Only type and id are set, and the id matches the inserted row.
		notification.type = "LIVE_iBEACON";
		notification.id = 9612;

		// The host is a plain Activity, so the intent it starts is read back from its shadow.
		new com.welvelia.activities.live.NotificationRouter().routeNotification(host, notification, false);
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(com.welvelia.activities.gpmenuitems.PromoMenuItem.class.getName(), next.getComponent().getClassName());
		assertEquals(21L, next.getLongExtra("IntroPageID", 0));
	}
}
