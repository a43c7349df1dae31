/*
 * Robolectric tests run the content parsers, query classes and DAOs against a database installed
 * before each test and closed after it, then check the results through TableGateway SQL or the
 * classes' own loaders. Every test builds its input inline as XML feed strings, SQL or model
 * objects. The Session singleton, the static ScreenDims width and the PostResponseThread.running
 * flag are shared with other tests, so tests that change the width or the flag put them back in
 * finally blocks.
 */
package com.welvelia.database;

import static com.welvelia.database.TestDatabase.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.content.db.ActivityQuery;
import com.welvelia.content.db.ContentRevision;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.PhotoMovieCaptureDao;
import com.welvelia.content.db.RequestLog;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.LivePhotoMovieCaptureTable;
import com.welvelia.database.tables.RevisionControlTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.MediaRecord2;
import com.welvelia.model.Session;
import com.welvelia.net.PostResponseThread;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.KeyValue;
import com.welvelia.xml.ActivityParser;
import com.welvelia.xml.MenuHandler;
import com.welvelia.xml.SyncResponseHandler;
import com.welvelia.xml2.CustomerResponseSender;

import java.io.File;
import java.util.Date;
import java.util.Vector;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Content sections parsed into the shipped database (assets/XCODB.db) and read back through the
 * queries the screens use; the revision rule of the content sync and its content directory; a
 * customer response stored, its post message built and its failed post; the uploads queue and the
 * request log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataSyncTest {

    /**
     * The session holds these ids, and the feeds, link rows and assertions reuse them so that
     * stored values can be compared with them.
     */
    private static final String ORG = "1001";
    private static final long PROGRAM = 2001;

    /**
     * Runs before every test, so each test starts from a fresh database install with the session
     * organization and program set.
     */
    @Before
    public void installDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);
        Session session = Session.getInstance();
        session.sessionState.setOrganizationId(ORG);
        session.setProgramId(PROGRAM);
    }

    /**
     * Closes the shared database after each test, so the next installDatabase works on a newly
     * installed one.
     */
    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    @Test
    public void menuItemSectionIsStoredAndLoadedByTheMenuScreensQueries() throws Exception {
        // Item 501 has type 2 and every optional field; item 502 has type 9, so the type-2 query
        // below should find only 501.
        String feed = "<CS2Payload><GPMenuItems>"
                + "<GPMenuItem><ID>501</ID><TT>Our Guides</TT><TD>All guides</TD><Type>2</Type>"
                + "<GID>77</GID><UEB>1</UEB></GPMenuItem>"
                + "<GPMenuItem><ID>502</ID><TT>Map</TT><Type>9</Type></GPMenuItem>"
                + "</GPMenuItems></CS2Payload>";
        assertTrue(parse(feed, new MenuHandler(RuntimeEnvironment.getApplication())));

        // Exactly one id is expected, 501, because 502 is filtered out by its type.
        Vector<Long> guides = GpMenuItem.getMenuItemIdsByType(2);
        assertEquals(1, guides.size());
        GpMenuItem item = new GpMenuItem(guides.get(0));
        assertEquals(501L, item.gpMenuItemId);
        assertEquals("Our Guides", item.targetTitle);
        assertEquals("All guides", item.targetDescription);
        assertEquals(77L, item.guideId);
        assertTrue(item.useEmbeddedBrowser);
        // Loading an id that was not in the feed returns false.
        assertFalse(new GpMenuItem().loadMenuItem(999));
    }

    @Test
    public void activitySectionIsStoredAndLoadedForTheProgram() throws Exception {
        // The TURL, T, STM and GPS tags supply the ticketUrl, tags, startTime and latitude values
        // asserted below.
        String feed = "<CS2Payload><Activities><Activity><ID>31</ID><TT>Opening talk</TT>"
                + "<TURL>http://127.0.0.1/tickets</TURL><T>talks</T><STM>10:00:00</STM>"
                + "<GPS Lat=\"51.5\" Lon=\"-0.1\"/></Activity></Activities></CS2Payload>";
        assertTrue(parse(feed, new ActivityParser(RuntimeEnvironment.getApplication())));
        // Links activity 31 to the session program with sequence 1 before it is loaded.
        TableGateway.executeSql("INSERT INTO CM_PROGRAM_CM_ACTIVITY (ProgramID, ActivityID, TargetSequence) VALUES ("
                + PROGRAM + ", 31, 1)");

        ActivityQuery activity = new ActivityQuery();
        assertTrue(activity.load(31));
        assertEquals("Opening talk", activity.targetTitle);
        assertEquals("http://127.0.0.1/tickets", activity.ticketUrl);
        assertEquals("talks", activity.tags);
        assertEquals("10:00:00", activity.startTime);
        // The 0.0001 tolerance absorbs floating-point rounding of the stored latitude.
        assertEquals(51.5, activity.latitude, 0.0001);
    }

    @Test
    public void activityIsListedAgainOnceItsInactivePeriodHasEnded() throws Exception {
        // Activity 32's inactive range ended long ago, while 33's runs far into the future, so
        // only 32 should be listed.
        String feed = "<CS2Payload><Activities>"
                + "<Activity><ID>32</ID><OID>" + ORG + "</OID><TT>Reopened gallery</TT>"
                + "<IFD>2000-01-01</IFD><ITD>2000-01-31</ITD></Activity>"
                + "<Activity><ID>33</ID><OID>" + ORG + "</OID><TT>Closed gallery</TT>"
                + "<IFD>2000-01-01</IFD><ITD>2999-12-31</ITD></Activity>"
                + "</Activities></CS2Payload>";
        assertTrue(parse(feed, new ActivityParser(RuntimeEnvironment.getApplication())));
        // Links both activities to the program, with sequences 1 and 2.
        TableGateway.executeSql("INSERT INTO CM_PROGRAM_CM_ACTIVITY (ProgramID, ActivityID, TargetSequence) VALUES ("
                + PROGRAM + ", 32, 1), (" + PROGRAM + ", 33, 2)");

        // The program id is the only filter given; the remaining arguments are null, false or 0.
        Vector<Long> ids = new ActivityQuery().findActivityIds(PROGRAM, null, null, false, false, null, 0);
        // The id list is used as the failure message, so a failure shows what was returned.
        assertTrue(ids.toString(), ids.contains(32L));
        assertFalse(ids.toString(), ids.contains(33L));
    }

    /**
     * Gives the section name, revision 0 and the program, then calls loadRevisions; the tests call
     * this after each parse and read the fields that this call leaves on the object.
     */
    private static ContentRevision revisionOf(String section) {
        ContentRevision revision = new ContentRevision();
        revision.setRevision(section, 0, PROGRAM);
        revision.loadRevisions();
        return revision;
    }

    /**
     * For latest 5 the GPMENUITEMS entry carries lr 5, sig s5 and asig a5; BANNERS stays at
     * revision 3; the Org element names the organization.
     */
    private static String controlFeed(long latest) {
        return "<CS2Payload><CRC><RC n=\"GPMENUITEMS\" pid=\"" + PROGRAM + "\" lr=\"" + latest
                + "\" ra=\"1\" sig=\"s" + latest + "\" asig=\"a" + latest + "\"/>"
                + "<RC n=\"BANNERS\" pid=\"" + PROGRAM + "\" lr=\"3\" ra=\"1\" sig=\"b3\" asig=\"ab3\"/></CRC>"
                + "<Org ID=\"" + ORG + "\" N=\"Sample Org\"/></CS2Payload>";
    }

    @Test
    public void sectionIsDownloadedOnlyWhenTheControlFileNamesANewerRevision() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // First parse at revision 5, with nothing downloaded yet.
        assertTrue(parse(controlFeed(5), new SyncResponseHandler(context)));

        ContentRevision menus = revisionOf("GPMENUITEMS");
        // The section got a row id, and its current revision is still below the latest.
        assertTrue(menus.revisionControlId != 0);
        assertTrue(menus.currentRevisionNumber < menus.latestRevisionNumber);
        // For latest 5 the name is assembled from GPMENUITEMS, en, Android, 5 and sig s5.
        assertEquals("GPMENUITEMS_en_Android_5_s5.xml", menus.getFileName(false, "en"));
        // BANNERS is stored in its own row, apart from GPMENUITEMS.
        assertTrue(revisionOf("BANNERS").revisionControlId != menus.revisionControlId);
        // The Org element's N attribute becomes the session name.
        assertEquals("Sample Org", Session.getInstance().sessionState.getName());

        // after a download the section is marked current
        menus.currentRevisionNumber = menus.latestRevisionNumber;
        // Saving current equal to latest stands in for a finished download.
        new RevisionControlTable().saveOrUpdate(menus);

        // Parsing the same revision 5 again must not put current back below latest.
        assertTrue(parse(controlFeed(5), new SyncResponseHandler(context)));
        menus = revisionOf("GPMENUITEMS");
        assertFalse(menus.currentRevisionNumber < menus.latestRevisionNumber);

        // Revision 6 puts the section behind again, so it would be fetched.
        assertTrue(parse(controlFeed(6), new SyncResponseHandler(context)));
        menus = revisionOf("GPMENUITEMS");
        assertTrue(menus.currentRevisionNumber < menus.latestRevisionNumber);
        // After three parses there is still a single GPMENUITEMS row, so each parse updates that
        // row rather than adding one.
        assertEquals("1", TableGateway.queryRows(
                "SELECT count(*) FROM CM_CS2REVISIONCONTROL WHERE ComponentName='GPMENUITEMS'")[0][0].value.toString());
    }

    @Test
    public void customerResponseIsStoredUnsentAndWrappedInThePostMessage() throws Exception {
        // The key and version set here are expected in the post header checked below.
        Session.getInstance().sessionState.setApplicationKey("KEY1");
        Session.getInstance().sessionState.setMessageSetVersion("7");
        // Stores name FavouriteColour, value Blue under response id 41.
        CustomerResponseStore.saveResponseWithId("FavouriteColour", "Blue", 41);

        // Columns are read in this order; index 0 is the id, 1 the program, 6 the sent status and
        // 7 the organization.
        KeyValue[][] rows = TableGateway.queryRows("SELECT CustomerResponseID, ProgramID, EventState, Name, Value,"
                + " ResponseDateTime, SentStatus, OrganizationID FROM OA_CUSTOMERRESPONSE");
        assertEquals(1, rows.length);
        assertEquals("41", rows[0][0].value.toString());
        assertEquals(String.valueOf(PROGRAM), rows[0][1].value.toString());
        // SentStatus 0 marks the stored response as not yet sent.
        assertEquals("0", rows[0][6].value.toString());
        assertEquals(ORG, rows[0][7].value.toString());

        // The record is built from the first six columns, wrapped in the responses element, then
        // in the request envelope.
        String post = CustomerResponseSender.wrapPostRequest(CustomerResponseSender.wrapInResponsesV2(
                CustomerResponseSender.buildResponseRecord(rows[0][0].value.toString(), rows[0][1].value.toString(),
                        rows[0][2].value.toString(), rows[0][3].value.toString(), rows[0][4].value.toString(),
                        rows[0][5].value.toString())));
        assertTrue(post.startsWith("<PostCustomerResponses_Request><Header><AppKey>KEY1</AppKey>"
                + "<MessageSetVersion>7</MessageSetVersion>"));
        // The organization column is not passed to buildResponseRecord, yet the message must carry
        // OID 1001.
        assertTrue(post.contains("<OID>" + ORG + "</OID>"));
        assertTrue(post.contains("FavouriteColour"));
        assertTrue(post.contains("Blue"));
    }

    @Test
    public void customerResponsesWhosePostFailsAreLeftUnsent() throws Exception {
        // Binding to port 0 takes a free port, and closing it leaves that port with no listener,
        // so a post sent there fails to connect.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        Session.getInstance().settings.setServerUrl("http://127.0.0.1:" + closed.getLocalPort());
        // Cleared before the save and again in finally, so later tests see the flag false.
        PostResponseThread.running = false;
        try {
            CustomerResponseStore.saveResponseWithId("NEW_SESSION", "device", 43);

            // Waits, through the helper, until row 43 reads SentStatus 0, the state the failed
            // post must leave.
            com.welvelia.activities.gpmenuitems.Menus2ScreensTest.await(() -> "0".equals(String.valueOf(TableGateway.queryRows(
                    "SELECT SentStatus FROM OA_CUSTOMERRESPONSE WHERE CustomerResponseID=43")[0][0].value)));
        } finally {
            PostResponseThread.running = false;
        }
    }

    @Test
    public void wideDeviceTakesTheLargestContentDirectoryThatTheSettingsList() {
        // The width is static and shared, so it is saved here and put back in finally.
        int width = ScreenDims.DEVICE_DISPLAY_WIDTH_PX;
        ScreenDims.DEVICE_DISPLAY_WIDTH_PX = 1242;
        try {
            // At width 1242 the last listed directory is chosen: AndroidHD3 from three entries,
            // then AndroidHD2 once the list is cut to two.
            SystemSettings.updateStringField("CS2Directories", "AndroidHD,AndroidHD2,AndroidHD3");
            assertEquals("AndroidHD3", ScreenDims.getCS2ContentDirectory());
            SystemSettings.updateStringField("CS2Directories", "AndroidHD,AndroidHD2");
            assertEquals("AndroidHD2", ScreenDims.getCS2ContentDirectory());
        } finally {
            ScreenDims.DEVICE_DISPLAY_WIDTH_PX = width;
        }
    }

    @Test
    public void capturedPhotoWaitsForUploadAndIsPurgedFiveDaysAfterIt() throws Exception {
        // A real file, so the purge can be checked by the file being deleted.
        File photo = File.createTempFile("capture", ".jpg");
        MediaRecord2 capture = new MediaRecord2();
        capture.livePhotoMovieCaptureId = 71;
        capture.name = "Snap";
        capture.savedDateTime = DateUtils2.nowIso();
        capture.photoOrMoviePath = photo.getPath();
        new LivePhotoMovieCaptureTable().insertLivePhotoMovieCapture(capture);

        PhotoMovieCaptureDao queue = new PhotoMovieCaptureDao();
        // A capture that has not been marked uploaded is listed as pending.
        assertEquals("Snap", queue.listPendingCaptures().get(0).name);
        queue.markUploaded(71);
        assertTrue(queue.listPendingCaptures().isEmpty());
        // A purge right after the upload keeps the row, because its upload time is now.
        queue.deleteExpiredUploads();
        assertEquals(1, queue.listCaptureIdsByUploaded(true).size());

        // Backdates the upload to six days ago (6 × 86400000 ms), beyond the five days in the test
        // name.
        TableGateway.executeSql("UPDATE CT_LIVEPHOTOMOVIECAPTURE SET UploadedDateTime='"
                + DateUtils2.formatIso(new Date(System.currentTimeMillis() - 6 * 86400000L)) + "'");
        queue.deleteExpiredUploads();
        assertTrue(queue.listCaptureIdsByUploaded(true).isEmpty());
        // The purge removes both the row and the photo file on disk.
        assertFalse(photo.exists());
    }

    @Test
    public void requestIsLoggedWithItsTimingsAndOldLogsArePurged() {
        RequestLog log = new RequestLog();
        log.start("GetContent");
        log.setStatusCode(200);
        log.stop();
        // The row is found by the requestLogId the log holds after stop.
        KeyValue[][] rows = TableGateway.queryRows("SELECT requestName, success, commsElapseTimeInSecs,"
                + " handlerElapseTimeInSecs FROM OA_REQUESTLOG WHERE RequestLogID=" + log.requestLogId);
        assertEquals("GetContent", rows[0][0].value.toString());
        // Status 200 is stored as success true.
        assertEquals("true", rows[0][1].value.toString());
        // Only a loose bound is checked, since the recorded handler time depends on how fast the
        // run is.
        assertTrue(Double.parseDouble(rows[0][3].value.toString()) < 60);

        // A log that has just been written survives the purge.
        RequestLog.deleteOldRequestLogs();
        assertEquals(1, TableGateway.queryRows("SELECT RequestLogID FROM OA_REQUESTLOG").length);
        // Backdating to three days ago makes the next purge remove the row.
        TableGateway.executeSql("UPDATE OA_REQUESTLOG SET requestDateTimeInMillis="
                + (System.currentTimeMillis() - 3 * 86400000L));
        RequestLog.deleteOldRequestLogs();
        // An empty table may come back as null or as an empty array, so both count as purged.
        assertTrue(TableGateway.queryRows("SELECT RequestLogID FROM OA_REQUESTLOG") == null
                || TableGateway.queryRows("SELECT RequestLogID FROM OA_REQUESTLOG").length == 0);
    }
}
