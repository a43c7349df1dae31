/*
 * Checks location handling on an app installed with program 9001, whose event is given a 500 m
 * zone around a point. One test turns location on from the settings screen, feeds two fixes
 * through the screen's listener, and has LocationHelper decide inside or outside the geofence. The
 * other opens an object through a location row that points at it.
 */
package com.welvelia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.welvelia.activities.gpmenuitems.Menus2ScreensTest;
import com.welvelia.activities.gpmenuitems.SettingsMenuItem;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The visitor's location: the settings screen's single fix, the program's geofence around its event. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Before
    public void install() throws Exception {
        // Installs the app for program 9001; the update below then gives that program an event to
        // fence.
        Menus2ScreensTest.installApp(9001);
        // The event of the program: 500 m around the square.
        TableGateway.execSql("UPDATE CM_PROGRAM SET EventLatitude = 47.3700, EventLongitude = 8.5400, EventActiveZoneRadius = 500, "
                + "IsEventInProgress = 1 WHERE ProgramID = 9001");
        // Cleared so the session does not keep a program loaded before the event columns were set.
        Session.getInstance().currentProgram = null;
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    /** A fix as the device's location service has it (Robolectric's location manager). */
    private static Location fix(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Enables the GPS provider, posts the fix through the location manager and returns what
        // getLastKnownLocation then reports.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
        return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void settingsLocationFixIsSavedAndPlacesTheVisitorInsideOrOutsideTheGeofence() {
        SettingsMenuItem settings = Robolectric.buildActivity(SettingsMenuItem.class,
                new Intent().putExtra("MenuItemID", 0L)).setup().get();
        // Play services are absent here: the fused provider's fix is handed to the screen's listener as it would be.
        // Location "on" is the opt-in that the app stores and the geofence reads.
        ((View) ReflectionHelpers.getField(settings, "locationOnButton")).performClick();
        // Turning location on stores 1 in GPSLocationOptInState.
        assertEquals("1", TableGateway.queryRows("SELECT GPSLocationOptInState FROM XCO_SYSTEM WHERE SystemID = 1")[0][0].value.toString());

        // About 0.0020° north and 0.0010° east of the event, which is roughly 222 m and 75 m, or
        // about 235 m away: inside the 500 m radius.
        settings.onLocationChanged(fix(47.3720, 8.5410));
        // The screen's listener copies the fix into the session, which the geofence check reads.
        assertEquals(47.3720, Session.getInstance().getLatitude(), 1e-6);
        LocationHelper.updateGeofenceState(Session.getInstance().getProgram(settings));
        // State 1 means inside the fence.
        assertEquals(1, Session.getInstance().geofenceState);
        assertEquals("Inside geo-fence", LocationHelper.getGeofenceStatusText());

        // 0.03° north and 0.06° east, about 3.3 km and 4.5 km, some 5.6 km away: well outside 500
        // m.
        settings.onLocationChanged(fix(47.4000, 8.6000));
        LocationHelper.updateGeofenceState(Session.getInstance().getProgram(settings));
        // State 2 means outside, and outsideGeofence is set along with it.
        assertEquals(2, Session.getInstance().geofenceState);
        assertTrue(Session.getInstance().outsideGeofence);
    }

    @Test
    public void aLocationOpensItsOwnObject() {
        String org = Session.getInstance().sessionState.getExpiresIn();
        // Location 9701 points at object 9702, and both rows belong to the same organization
        // value.
        TableGateway.execSql("INSERT INTO CM_LOCATION (LocationID, OrganizationID, TargetTitle, ObjectID) VALUES (9701, " + org + ", 'Hall', 9702)");
        TableGateway.execSql("INSERT INTO CMMZA_OBJECT (ObjectID, OrganizationID, TargetTitle) VALUES (9702, " + org + ", 'Vase')");
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();

        com.welvelia.utilities.ObjectOpener opener = new com.welvelia.utilities.ObjectOpener(9701);
        // The object ids are loaded from the location row before opening.
        opener.loadObjectIds();
        opener.openObjectView(host, "Hall", null, false);
        Intent next = shadowOf(host).getNextStartedActivity();
        // The location's object opens in ObjectDetailView, with 9702 as the ObjectID extra.
        assertEquals(com.welvelia.activities.mza.ObjectDetailView.class.getName(), next.getComponent().getClassName());
        assertEquals(9702L, next.getLongExtra("ObjectID", 0));
    }
}
