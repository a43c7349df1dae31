/*
 * Tests that open the menu item screens A..M under Robolectric, each with the intent extras its
 * launcher gives it. They check the intents a screen starts, the rows it writes and the views it
 * builds. Every test starts from the database, organization, program 9000 and tab bar that
 * Menus2ScreensTest.installApp(9000) leaves. Each test then inserts its own CM_GPMENUITEM, intro
 * page, page or activity rows through TableGateway before building the screen. Screens build much
 * of their layout in code and some load it later. The tests therefore walk the decor view tree
 * with findWebView and find, and idle the main looper until the content appears.
 */
package com.welvelia.activities.gpmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.KeyValue;
import com.welvelia.model.Session;
import com.welvelia.utilities.CacheDirs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

/** Menu item screens of gpmenuitems A..M, each opened with the extras the dispatcher gives it. */
@RunWith(RobolectricTestRunner.class)
public class Menus1ScreensTest {

    /**
     * Program 9000 is the id that later tests update (the IAP columns) and link to
     * (CM_PROGRAM_INTROPAGE, CM_PROGRAM_CM_ACTIVITY). installApp closes the database before
     * installing it again, so each test starts from a freshly opened one.
     */
    @Before
    public void installApp() throws Exception {
        // Database, organization and a current program with its tab bar, as the start-up leaves them.
        Menus2ScreensTest.installApp(9000);
    }

    private static String orgId() {
        return Session.getInstance().sessionState.getExpiresIn();
    }

    /**
     * extraColumns and extraValues are appended as they stand after Type and after the type value.
     * Each must start with a comma and list as many entries as the other, e.g. ", HTMLPageID" with
     * ", 9302". Pass "" for both when the item needs no extra column.
     */
    private static void menuItem(long id, int type, String title, String extraColumns, String extraValues) {
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type" + extraColumns
                + ") VALUES (" + id + ", " + orgId() + ", '" + title + "', " + type + extraValues + ")");
    }

    /**
     * Searches depth-first in child order and returns the first WebView found, or null when the
     * tree holds none yet. Callers poll it because the page's WebView may be added only after
     * setup.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void qrCodeValueOpensItsWebAddressAndAnEmptyScanIsIgnored() {
        // Type 38 is the scanner item, with useEmbeddedBrowser set to 0. The test expects the
        // scanned address to leave the app as an ACTION_VIEW intent rather than load in a screen
        // of its own.
        menuItem(9201, 38, "Scan", ", useEmbeddedBrowser", ", 0");
        Intent start = new Intent().putExtra("MenuItemID", 9201L);

        BarCodeScannerMenuItem scanner = Robolectric.buildActivity(BarCodeScannerMenuItem.class, start).setup().get();
        // Setup alone starts the scan for a result. The test answers that same request with a
        // scanned value, just as the scanner app would.
        ShadowActivity.IntentForResult scan = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(BarCodeScannerMenuItem.SCAN_ACTION, scan.intent.getAction());
        shadowOf(scanner).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(BarCodeScannerMenuItem.SCAN_RESULT, "http://127.0.0.1/ticket/7"));
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/ticket/7", opened.getDataString());

        // A scan that read nothing opens nothing and leaves the screen.
        BarCodeScannerMenuItem again = Robolectric.buildActivity(BarCodeScannerMenuItem.class, start).setup().get();
        scan = shadowOf(again).getNextStartedActivityForResult();
        // Drops anything already queued, so the null check below sees only what the single-space
        // scan result starts.
        shadowOf(again).clearNextStartedActivities();
        shadowOf(again).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(BarCodeScannerMenuItem.SCAN_RESULT, " "));
        assertNull(shadowOf(again).getNextStartedActivity());
        // A blank scan must still close the screen; it must not leave an empty activity behind.
        assertTrue(again.isFinishing());
    }

    @Test
    public void localHtmlPageItemShowsItsPage() throws Exception {
        WebView web = htmlPageItem(9301, "Welcome", 9302, "<html><body>Welcome</body></html>");
        assertNotNull(web);
        // The page is loaded from the file written under CacheDirs.htmlDir, so the URL has the
        // file scheme and keeps the .html name.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith(".html"));
    }

    /** A menu item of type 33 showing a local page with the given markup, opened; its web view once loaded. */
    private WebView htmlPageItem(long menuItemId, String title, long pageId, String html) throws Exception {
        // The file name must equal the FileName stored in CM_HTMLPAGE below. For example, pageId
        // 9302 gives menu9302.html in both places.
        File page = new File(CacheDirs.htmlDir + "menu" + pageId + ".html");
        // The html directory may not exist yet in a fresh test environment.
        page.getParentFile().mkdirs();
        FileWriter w = new FileWriter(page);
        w.write(html);
        w.close();
        TableGateway.execSql("INSERT INTO CM_HTMLPAGE (HTMLPageID, OrganizationID, FileName) VALUES (" + pageId + ", " + orgId() + ", 'menu" + pageId + ".html')");
        menuItem(menuItemId, 33, title, ", HTMLPageID", ", " + pageId);

        // These are the extras the menu dispatcher passes to a type-33 item.
        // IsTabWithSingleMenuItem is false because the item is opened from a menu, not as the only
        // item of a tab.
        HTMLPageMenuItem screen = Robolectric.buildActivity(HTMLPageMenuItem.class,
                new Intent().putExtra("MenuItemID", menuItemId).putExtra("IsTabWithSingleMenuItem", false)
                        .putExtra("PreviousTitle", "Home")).setup().get();
        WebView web = null;
        // Polls at most 100 times, each time running 100 ms of looper time and sleeping 20 ms of
        // real time. If no WebView appears, the method returns null and the caller's assertion
        // fails.
        for (int i = 0; i < 100 && web == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            web = findWebView(screen.getWindow().getDecorView());
            if (web == null) Thread.sleep(20);
        }
        return web;
    }

    @Test
    public void pageLinkStartsTheProgramsInAppPurchaseAndTheUnpaidAnswerKeepsItLocked() throws Exception {
        // Gives program 9000 a product so the page's purchase link has something to buy. The
        // cached currentProgram is then dropped, so what the session holds is not the copy read
        // before this update.
        TableGateway.execSql("UPDATE CM_PROGRAM SET IAPTitle = 'Tour pass', IAPProductIdentifier = 'tour.pass', "
                + "IAPExpiryPeriodInHours = 24, IAPPrice = 1.99 WHERE ProgramID = 9000");
        Session.getInstance().currentProgram = null;
        WebView web = htmlPageItem(9303, "Tour pass", 9304, "<html><body><a href='xco://AppCall?performInAppPurchase=tour.pass'>Buy</a></body></html>");
        // Robolectric's WebView runs no page script and follows no link, so the link is handed to
        // the page's WebViewClient directly.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "xco://AppCall?performInAppPurchase=tour.pass");
        ShadowLooper.idleMainLooper();
        // No purchase can complete in the test. The screen answers the page by loading a
        // javascript:xcoIAPFailed( call, and the program's option stays unselected.
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:xcoIAPFailed("));
        assertFalse(com.welvelia.content.db.SystemSettings.isOptionSelected());
    }

    /**
     * Matches on view class and, when text is non-null, on the exact text. The text check casts to
     * TextView, so pass text only for TextView kinds such as Button or EditText. The search is
     * depth-first and returns the first match, or null.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((android.widget.TextView) v).getText().toString())))
            return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void capturedPhotoIsStoredWithItsCommentAndACancelledCaptureStoresNothing() throws Exception {
        // Granted up front, so the screen starts the capture at once instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Type 52 is the camera item. Its List column holds colon-separated options.
        menuItem(9401, 52, "Cam", ", List", ", 'ContentType=Photo:DoNotCapture=YES:Upload=Show_Menu'");
        Intent start = new Intent().putExtra("MenuItemID", 9401L).putExtra("PreviousTitle", "Home");

        CortinaCamMenuItem cam = Robolectric.buildActivity(CortinaCamMenuItem.class, start).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(cam).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The screen names the output file in EXTRA_OUTPUT. No camera runs here, so the test
        // writes a few bytes to that path itself, creating the folder first.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        FileWriter w = new FileWriter(photo);
        w.write("jpeg");
        w.close();
        // The result intent is empty, so the screen must take the photo from the file it named
        // itself. The looper then runs for a second to build the comment form.
        shadowOf(cam).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View root = cam.getWindow().getDecorView();
        find(root, EditText.class, null).setText("Great view");
        // The first EditText is the comment field. The send button is found by its localized
        // label, so the lookup follows the string resource.
        find(root, Button.class, cam.getString(com.welvelia.edgellhtf.R.string.strCortinaCamSend)).performClick();

        // Sending writes exactly one capture row. That row holds the item title as Name, the typed
        // comment, and the absolute path of the captured file, and the gallery screen opens next.
        KeyValue[][] rows = TableGateway.queryRows("SELECT Name, Comments, PhotoOrMoviePath FROM CT_LIVEPHOTOMOVIECAPTURE");
        assertEquals(1, rows.length);
        assertEquals("Cam", rows[0][0].value.toString());
        assertEquals("Great view", rows[0][1].value.toString());
        assertEquals(photo.getAbsolutePath(), rows[0][2].value.toString());
        assertEquals(CortinaCamGallery.class.getName(), shadowOf(cam).getNextStartedActivity().getComponent().getClassName());

        CortinaCamMenuItem again = Robolectric.buildActivity(CortinaCamMenuItem.class, start).setup().get();
        camera = shadowOf(again).getNextStartedActivityForResult();
        // A cancelled capture finishes the screen. The row count stays at the one from the first
        // capture, so nothing new was stored.
        shadowOf(again).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(again.isFinishing());
        assertEquals(1, TableGateway.queryRows("SELECT Name FROM CT_LIVEPHOTOMOVIECAPTURE").length);
    }

    @Test
    public void seatItemStoresTheSeatAndAnEmptyFormStoresNothing() {
        // Type 4 is the seat page, with two labelled fields, Row and Seat. EntryRequired is 1, so
        // at least one entry is needed before anything is stored.
        TableGateway.execSql("INSERT INTO CM_INTROPAGE (IntroPageID, OrganizationID, Type, EventType, TargetTitle, Field1Text, Field2Text, "
                + "EntryRequired, AllFieldsTextColor) VALUES (9601, " + orgId() + ", 4, 1, 'Your seat', 'Row', 'Seat', 1, '#000000')");
        menuItem(9602, 18, "My seat", ", IntroPageID", ", 9601");
        // A bare host activity only serves as the context for launchSeatPage. Its queue of started
        // activities yields the intent used to open the seat screen twice.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(GetSeatMenuItem.launchSeatPage(host, new com.welvelia.content.db.GpMenuItem(9602), "Home"));
        Intent start = shadowOf(host).getNextStartedActivity();

        GetSeatMenuItem empty = Robolectric.buildActivity(GetSeatMenuItem.class, start).setup().get();
        empty.findViewById(com.welvelia.edgellhtf.R.id.ipTourBtn).performClick();
        // queryRows gives null when no row matches, which is why assertNull checks for nothing
        // stored.
        assertNull(TableGateway.queryRows("SELECT Value FROM OA_CUSTOMERRESPONSE WHERE Name = 'CUSTOMER_SEAT'"));

        GetSeatMenuItem seat = Robolectric.buildActivity(GetSeatMenuItem.class, start).setup().get();
        ((EditText) org.robolectric.util.ReflectionHelpers.getField(seat, "firstInput")).setText("12");
        // Only the first field is filled, through the private firstInput field. The stored value
        // starts with that entry and a bar, for example 12 gives "12|…", and the screen then
        // finishes.
        seat.findViewById(com.welvelia.edgellhtf.R.id.ipTourBtn).performClick();
        assertTrue(seat.isFinishing());
        KeyValue[][] rows = TableGateway.queryRows("SELECT Value FROM OA_CUSTOMERRESPONSE WHERE Name = 'CUSTOMER_SEAT'");
        assertTrue(rows[0][0].value.toString().startsWith("12|"));
    }

    @Test
    public void activitiesListAddsMyActivityToTheCalendarAndShowsItsTicketsAndLocationMap() throws Exception {
        // Adding the activity to the calendar needs both calendar permissions granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        TableGateway.execSql("INSERT INTO CM_LOCATION (LocationID, OrganizationID, TargetTitle) VALUES (9503, " + orgId() + ", 'Main hall')");
        // The map page with its level image and its map config (as IntroPageParser leaves it), the hall as a section.
        TableGateway.execSql("INSERT INTO CM_INTROPAGE (IntroPageID, OrganizationID, Type, EventType, TargetTitle, Level1MapImageFN) "
                + "VALUES (9504, " + orgId() + ", 6, 1, 'Site map', 'hall9504.png')");
        // The map page reads its level image from imageDir under the name in Level1MapImageFN. A
        // plain 200×100 PNG is enough to give the zoom view a drawable.
        new File(CacheDirs.imageDir).mkdirs();
        java.io.FileOutputStream png = new java.io.FileOutputStream(CacheDirs.imageDir + "hall9504.png");
        android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        new File(CacheDirs.htmlDir).mkdirs();
        FileWriter config = new FileWriter(CacheDirs.htmlDir + "introPageConfigData_9504.xml");
        // The config's origin is TopLeft, with 200×100 divisions at 1 metre each, matching the
        // 200×100 image. It sets a default zoom of 3, a search bar that searches sections, and one
        // section, Main hall, at (50, 40, level 1).
        config.write("<XCOWayfindConfiguration><OriginType>TopLeft</OriginType><AxisScale XNumDivs=\"200\" YNumDivs=\"100\" "
                + "MetersPerDiv=\"1\" DoNotRotate=\"false\"/><DefaultZoomScale>3</DefaultZoomScale><SearchBar placeholder=\"Find a hall\" "
                + "contains=\"1\" searchSections=\"1\" searchPOIs=\"0\"/><Ss><S><N>Main hall</N><Cd X=\"50\" Y=\"40\" Z=\"1\"/>"
                + "</S></Ss></XCOWayfindConfiguration>");
        config.close();
        // MenuItemOnly 1 links the map page to program 9000 without listing it among the program's
        // own pages.
        TableGateway.execSql("INSERT INTO CM_PROGRAM_INTROPAGE (ProgramID, IntroPageID, TargetSequence, MenuItemOnly) VALUES (9000, 9504, 1, 1)");
        // Selected 1 is what puts the concert under the My Events tab. LocationID 9503 ties it to
        // the hall that the map button looks up.
        TableGateway.execSql("INSERT INTO CM_ACTIVITY (ActivityID, OrganizationID, TargetTitle, Tags, IsPrivate, Selected, LocationID, "
                + "TicketURL, ActivityDate, StartTime) VALUES (9501, " + orgId() + ", 'Evening Concert', 'Music', 0, 1, 9503, "
                + "'http://127.0.0.1/tickets/9501', '2026-12-24', '19:30:00')");
        TableGateway.execSql("INSERT INTO CM_PROGRAM_CM_ACTIVITY (ProgramID, ActivityID) VALUES (9000, 9501)");
        menuItem(9502, 34, "Events", "", "");
        // The section bar reads the active store, which the store selection leaves in the session.
        Session.getInstance().activeStore = new com.welvelia.model.Store();
        // The section bar filters on the active store's organization, so it must match the rows
        // inserted above.
        Session.getInstance().activeStore.organizationId = Long.parseLong(orgId());
        // visible() attaches the window, so views get laid out and isShown can be true later on
        // the map page.
        ActivitiesMenuItem screen = Robolectric.buildActivity(ActivitiesMenuItem.class,
                new Intent().putExtra("MenuItemID", 9502L).putExtra("PreviousTitle", "Home")).setup().visible().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = screen.getWindow().getDecorView();
        assertNotNull(find(root, android.widget.TextView.class, "Evening Concert"));
        // The My Events tab shows the selected activities, whose rows carry the calendar, tickets
        // and map buttons pressed below.
        find(root, android.widget.TextView.class, "My Events").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        root.findViewById(com.welvelia.edgellhtf.R.id.btnCalendar).performClick();
        Intent event = shadowOf(screen).getNextStartedActivity();
        // The calendar entry is an ACTION_EDIT intent whose title and eventLocation come from the
        // activity title and its location's title.
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Evening Concert", event.getStringExtra("title"));
        assertEquals("Main hall", event.getStringExtra("eventLocation"));

        root.findViewById(com.welvelia.edgellhtf.R.id.btnTickets).performClick();
        // The tickets button opens the activity's TicketURL as it is stored.
        assertEquals("http://127.0.0.1/tickets/9501", shadowOf(screen).getNextStartedActivity().getDataString());

        root.findViewById(com.welvelia.edgellhtf.R.id.btnMap).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        // The map button passes both the map page id and the location id, so the map can find the
        // location's section.
        assertEquals(LocationMap.class.getName(), map.getComponent().getClassName());
        assertEquals(9504L, map.getLongExtra("IntroPageID", 0));
        assertEquals(9503L, map.getLongExtra("LocationID", 0));

        // The map screen is opened with exactly the intent the list started, as the app would open
        // it.
        LocationMap page = Robolectric.buildActivity(LocationMap.class, map).setup().visible().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View mapRoot = page.getWindow().getDecorView();
        // A null drawable here would mean the level image named in the page row was not read from
        // imageDir.
        assertNotNull(find(mapRoot, com.touchmap.image.zoom.ZoomImageView.class, null).getDrawable());
        com.welvelia.activities.intropages.map.MapPin pin = find(mapRoot, com.welvelia.activities.intropages.map.MapPin.class, null);
        assertEquals("Main hall", pin.poi.name);
        assertTrue(pin.isShown());
        // The map is centred on the hall, so its pin (25 dp wide) stands in the middle of the screen.
        android.widget.RelativeLayout.LayoutParams at = (android.widget.RelativeLayout.LayoutParams) pin.getLayoutParams();
        // For example, on a 320 px wide screen at density 1 the 25 px pin must sit at leftMargin
        // 147 or 148 to be centred, since 147.5 + 12.5 = 160. The tolerance of 1 px absorbs that
        // rounding.
        assertEquals(com.welvelia.activities.common.ScreenDims.DEVICE_DISPLAY_WIDTH_PX / 2,
                at.leftMargin + com.welvelia.activities.common.ScreenDims.dp2px(25) / 2, 1);
        // The hall's callout is open; a tap on it closes it, and a tap on the pin opens it again.
        View pins = (View) pin.getParent();
        // Looks the callout up again after each tap, because closing removes it from the pin layer
        // rather than hiding it.
        find(pins, com.welvelia.activities.intropages.map.CalloutLayout.class, null).performClick();
        assertNull(find(pins, com.welvelia.activities.intropages.map.CalloutLayout.class, null));
        pin.performClick();
        assertNotNull(find(pins, com.welvelia.activities.intropages.map.CalloutLayout.class, null));
        // The config's zoom and search bar reach the map: zoomed at 3 (dp to px), search button shown, its field hinted.
        float[] m = new float[9];
        // The image matrix's x scale shows the config's DefaultZoomScale. The value 3 is treated
        // as dp, so it is compared with doubleDP2DoublePX(3).
        find(mapRoot, com.touchmap.image.zoom.ZoomImageView.class, null).getImageMatrix().getValues(m);
        assertEquals(com.welvelia.activities.common.ScreenDims.doubleDP2DoublePX(3), m[android.graphics.Matrix.MSCALE_X], 0.01);
        // ipNextIBtn serves as the search button on this page. It is shown only because the config
        // has a SearchBar, whose placeholder becomes the search field's hint.
        View search = page.findViewById(com.welvelia.edgellhtf.R.id.ipNextIBtn);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        assertEquals("Find a hall", find(mapRoot, android.widget.EditText.class, null).getHint().toString());
    }
}
