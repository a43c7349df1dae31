/*
 * Checks that SessionRefresher's three lookups, by city and state, by postal code and by
 * coordinates, each return true and leave the expected stores in CM_STORE. setUp installs the
 * database, loads version info and application settings, sets organisation 1001, and starts a
 * ContentServer that serves files from stubs/content, with the session's server URL pointed at it.
 * Results are read back through found(), which joins the store names in StoreID order.
 */
package com.welvelia.activities.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welvelia.database.TestDatabase;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.Session;
import com.welvelia.standin.content.ContentServer;
import com.welvelia.xml.AppConfigParser;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Store searches by city and state, by postal code and by location, answered by the content stand-in's store list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionRefresherTest {
    private Context context;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);
        com.welvelia.utilities.AndroidVersion.loadVersionInfo();
        new AppConfigParser(context.getResources().openRawResource(R.raw.application_settings));
        Session.getInstance().sessionState.setOrganizationId("1001");
        // Started with port 0. Its base URL is read only after start, so the session gets whatever
        // address the server ended up on.
        server = new ContentServer(new File("stubs/content"));
        server.start(0);
        // Points the session's server URL at the local ContentServer so the refresher's lookups
        // reach it.
        Session.getInstance().settings.setServerUrl(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        // Stops the server that setUp started before closing the database, so nothing from this
        // test stays open for the next.
        server.stop();
        DatabaseHelper.closeDatabase();
    }

    /**
     * Joins the store names with commas in StoreID order, for example 'Museum Shop Main
     * Street,Museum Shop Capitol'. The ordered subquery fixes the order that group_concat sees.
     */
    private static String found() {
        return String.valueOf(TableGateway.queryRows("SELECT group_concat(StoreName) FROM (SELECT StoreName FROM CM_STORE ORDER BY StoreID)")[0][0].value);
    }

    @Test
    public void searchListsTheStoresOfTheCityAndStateOrPostalCodeAsked() {
        assertTrue(new SessionRefresher().refreshByNames(context, "Springfield", "IL"));
        assertEquals("Museum Shop Main Street,Museum Shop Capitol", found());

        // Clears the city search's stores so found() then reports only the postal-code result.
        TableGateway.execSql("DELETE FROM CM_STORE");
        assertTrue(new SessionRefresher().refreshByKey(context, "60601"));
        assertEquals("Museum Shop Lakeside", found());
    }

    @Test
    public void searchByLocationListsTheNearbyStoresWithTheirDistance() {
        assertTrue(new SessionRefresher().refreshByCoordinates(context, 39.80, -89.65));
        assertEquals("Museum Shop Main Street,Museum Shop Capitol", found());
        // The distance is read as text and parsed, because queryRows hands values back as objects.
        String metres = String.valueOf(TableGateway.queryRows("SELECT DistanceInMeters FROM CM_STORE WHERE StoreID = 8101")[0][0].value);
        // Store 8101's distance must fall strictly between 400 and 600. The message argument shows
        // the actual value if it does not.
        assertTrue(metres, Integer.parseInt(metres) > 400 && Integer.parseInt(metres) < 600);
    }
}
