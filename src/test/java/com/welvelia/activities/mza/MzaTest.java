/*
 * Robolectric tests that drive the museum screens through their activities: the object page and
 * its tour navigation, object and tour lists, tag lists, artists, My Tour, the number keypad,
 * search screens and the object page's HTML values files. Before each test, the app is installed
 * for program 9001, and a fixed tour 901 is written straight into the tables with objects 801 to
 * 803 in sequence. Each test then adds the rows it needs through TableGateway.execSql or by
 * parsing a small XML feed. It builds the activity from an Intent with Robolectric.buildActivity
 * and taps views. It then checks the Intent that the shadow activity records as started next, or
 * counts the rows of the first ListView under R.id.baseMiddleLL. The database is closed after each
 * test, and the next test's set-up installs it again.
 */
package com.welvelia.activities.mza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.activities.gpmenuitems.Menus2ScreensTest;
import com.welvelia.content.db.ObjectDao;
import com.welvelia.database.TestDatabase;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.Session;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.xml.ArtistXmlParser;
import com.welvelia.xml.ObjectListParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/** Object page with tour navigation, a tour's object list, tours by tag and artists. */
@RunWith(RobolectricTestRunner.class)
public class MzaTest {
    /**
     * Holds the value from the session state's getExpiresIn after installApp, and every row the
     * tests insert uses it as OrganizationID, so the screens' queries for the installed
     * organization find those rows.
     */
    private String org;

    /** The app installed as at start-up (database, organization, current program), by the menu screens' test set-up. */
    static void installApp(long programId) throws Exception {
        // Delegates wholly to the menu screens' test set-up, so both test classes start from the
        // same installed state for the given program id.
        com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(programId);
    }

    @Before
    public void content() throws Exception {
        // Must run before the inserts below, because org and the session it reads only exist once
        // the app is installed.
        installApp(9001);
        // The photo limit (application_settings photoGalleryMaxImages) that PhotoGalleryQueries reads.
        Session.getInstance().sessionState.setPhotoGalleryMaxImages("20");
        // Read after the session is set up. Reading it earlier would give the rows an organization
        // id that the screens do not query.
        org = Session.getInstance().sessionState.getExpiresIn();
        // Objects 801, 802 and 803 get titles "Object 1" to "Object 3" and TargetSequence 1 to 3
        // in tour 901. DoNotShowInTourObjectList is 0 for all of them, so all three appear in the
        // tour's object list.
        for (int i = 1; i <= 3; i++) {
            TableGateway.execSql("INSERT INTO CMMZA_OBJECT (ObjectID, OrganizationID, TargetTitle, TargetDescription, SortBy) VALUES ("
                    + (800 + i) + ", " + org + ", 'Object " + i + "', 'Bronze', 'Object " + i + "')");
            TableGateway.execSql("INSERT INTO CMMZA_TOUR_CMMZA_OBJECT (TourID, ObjectID, TargetSequence, DoNotShowInTourObjectList) VALUES (901, "
                    + (800 + i) + ", " + i + ", 0)");
        }
        // Tour 901 carries the tags string 'sculpture garden' and guide 502. The tag and tour
        // guide tests expect that GuideID to come back as an extra.
        TableGateway.execSql("INSERT INTO CMMZA_TOUR (TourID, OrganizationID, TargetTitle, TargetDescription, EstimatedTourLength, Tags, GuideID) VALUES (901, "
                + org + ", 'Garden tour', 'Sculptures outside', 45, 'sculpture garden', 502)");
    }

    @After
    public void closeDatabase() {
        // Releases the database that installApp opened for this test. The next test's @Before
        // installs and opens it again.
        com.welvelia.database.tables.DatabaseHelper.closeDatabase();
    }

    private static void tap(View v) {
        // Sends a down event at time 0 and an up event at time 10, both at the view's origin. A
        // view whose handler listens for touch rather than click still sees a complete tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static Intent tourStop(long objectId, int index) {
        // Builds the extras of a stop in tour 901. TourIndex is zero-based and must be the
        // position of objectId in the fixed array 801, 802, 803. DoNotAutoplay is set so that
        // opening the page starts no media.
        return new Intent().putExtra("ObjectID", objectId).putExtra("TourID", 901L).putExtra("TourIndex", index)
                .putExtra("TourObjectIDArray", new long[] {801, 802, 803}).putExtra("DoNotAutoplay", true);
    }

    @Test
    public void objectPageInATourOffersPreviousAndNextWithinTheTour() {
        // Object 802 at index 1 is the middle stop, so both previous and next should be offered.
        ObjectDetailView middle = Robolectric.buildActivity(ObjectDetailView.class, tourStop(802, 1)).setup().get();
        // Runs main-looper work posted during setup, up to one second ahead, before the navigation
        // bar is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The label shows the one-based stop over the array length: index 1 of 3 gives "2 / 3".
        assertEquals("2 / 3", ((TextView) middle.findViewById(R.id.tournavinfo)).getText().toString());
        assertEquals(View.VISIBLE, middle.findViewById(R.id.tournavprevious).getVisibility());

        // The next button starts a new object page for the following array entry and finishes this
        // one, so the back stack does not fill with tour stops.
        middle.findViewById(R.id.tournavnext).performClick();
        Intent next = shadowOf(middle).getNextStartedActivity();
        assertEquals(803L, next.getLongExtra("ObjectID", 0));
        assertEquals(2, next.getIntExtra("TourIndex", 0));
        assertTrue(middle.isFinishing());

        // The recorded next Intent is reused as is. This checks that the extras carried over
        // (index 2, same array) are enough to rebuild the last stop.
        ObjectDetailView last = Robolectric.buildActivity(ObjectDetailView.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("3 / 3", ((TextView) last.findViewById(R.id.tournavinfo)).getText().toString());
        // At index 2, the last of 3, there is no next stop, so the button is removed from layout
        // rather than disabled.
        assertEquals(View.GONE, last.findViewById(R.id.tournavnext).getVisibility());

        ObjectDetailView first = Robolectric.buildActivity(ObjectDetailView.class, tourStop(801, 0)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // At index 0 there is no previous stop, so that button is GONE.
        assertEquals(View.GONE, first.findViewById(R.id.tournavprevious).getVisibility());
    }

    @Test
    public void adaTourObjectTurnedToLandscapeAndBackShowsItsPortraitPageAgain() {
        // Marks tour 901 with the ADA option before the page is built, so the page reads it during
        // setup.
        TableGateway.execSql("UPDATE CMMZA_TOUR SET Options='ADATour=YES' WHERE TourID=901");
        ObjectDetailView page = Robolectric.buildActivity(ObjectDetailView.class, tourStop(802, 1)).setup().get();
        // Copies the current configuration so that only the orientation changes between the two
        // onConfigurationChanged calls.
        android.content.res.Configuration turned = new android.content.res.Configuration(page.getResources().getConfiguration());

        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Turning to landscape should swap in the ADA page view.
        page.onConfigurationChanged(turned);
        assertNotNull(page.findViewById(R.id.object_ada_page));
        turned.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
        // Turning back to portrait should remove the ADA view again and restore the normal page
        // with its tour navigation.
        page.onConfigurationChanged(turned);
        assertEquals(null, page.findViewById(R.id.object_ada_page));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tournavinfo).getVisibility());
    }

    @Test
    public void pageCommandForAGuideOfAnObjectWithoutGuidesOpensNothing() {
        ObjectDetailView page = Robolectric.buildActivity(ObjectDetailView.class, tourStop(802, 1)).setup().get();
        // The same command object that the HTML bridge passes in, built by hand with the showGuide
        // command and value 1.
        com.welvelia.activities.common.html.XCOHTMLCommand showGuide = new com.welvelia.activities.common.html.XCOHTMLCommand();
        showGuide.command = "showGuide";
        showGuide.intValue = 1;

        // Object 802 has no guide rows in this set-up, so the command finds nothing to open. The
        // test expects that no activity is started and nothing is thrown.
        page.xcoHTMLCommandExecute(showGuide);
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void objectWithoutATitleOpensWithItsSubtitleLine() {
        // Object 804 is inserted without TargetTitle, so the title column is left to the table's
        // default.
        TableGateway.execSql("INSERT INTO CMMZA_OBJECT (ObjectID, OrganizationID, TargetDescription) VALUES (804, " + org + ", 'Bronze')");
        ObjectDetailView page = Robolectric.buildActivity(ObjectDetailView.class,
                new Intent().putExtra("ObjectID", 804L).putExtra("DoNotAutoplay", true)).setup().get();
        // The page shows an empty title and stays open instead of finishing on the missing value.
        assertEquals("", page.objectTitleView.getText().toString());
        assertFalse(page.isFinishing());
    }

    @Test
    public void tourObjectListShowsTheTourObjectsInSequence() {
        // Only TourID and a title are passed. The list reads tour 901's objects from
        // CMMZA_TOUR_CMMZA_OBJECT.
        ObjectListByTourID list = Robolectric.buildActivity(ObjectListByTourID.class,
                new Intent().putExtra("TourID", 901L).putExtra("Title", "Garden tour")).setup().get();
        // Runs work posted during setup so that the adapter is filled before its rows are counted.
        ShadowLooper.idleMainLooper();
        ListView rows = findList(list.findViewById(R.id.baseMiddleLL));
        assertNotNull(rows);
        // All three objects of tour 901 are listed, since none has DoNotShowInTourObjectList set.
        assertEquals(3, rows.getAdapter().getCount());
    }

    /**
     * Walks the view tree depth-first and returns the first ListView found, or null if the tree
     * has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void presetTagTourOpensItsTourGuideWithTheTour() {
        // A menu item whose Tag 'sculpture' is the preset tag for the tour list.
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, Tag) VALUES (9201, "
                + org + ", 'Tours', 40, 'sculpture')");
        // Links tour 901 to the current program, so the tag screen's query for the program's tours
        // can find it.
        TableGateway.execSql("INSERT INTO CM_PROGRAM_CMMZA_TOUR (ProgramID, TourID) VALUES ("
                + Session.getInstance().getValidProgramId() + ", 901)");
        TourByPresetTourTag tours = Robolectric.buildActivity(TourByPresetTourTag.class,
                new Intent().putExtra("MenuItemID", 9201L)).setup().get();

        // The row with view id 0 is the first tour shown, here tour 901, because its tags contain
        // 'sculpture'.
        tap(tours.findViewById(0));

        Intent guide = shadowOf(tours).getNextStartedActivity();
        assertEquals(TourGuide.class.getName(), guide.getComponent().getClassName());
        assertEquals(901L, guide.getLongExtra("TourID", 0));
        // GuideID 502 comes from tour 901's row written in the set-up, not from the menu item.
        assertEquals(502L, guide.getLongExtra("GuideID", 0));
    }

    /** A picture of the sample content in the app's image cache, as the sync leaves it. */
    private static void cachedImage(String name) throws Exception {
        // Copies the same stub PNG under whatever name the test needs. REPLACE_EXISTING lets a
        // name be written again without failing.
        Files.copy(new File("stubs/content/CS2/1001/2001/AndroidHD/sample.png").toPath(),
                new File(CacheDirs.imageDir + name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void artistListOpensTheArtistPageWithItsPictureOtherInfoAndObjects() throws Exception {
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type) VALUES (9202, "
                + org + ", 'Artists', 43)");
        // Parses one artist (ID 55) through the artist feed parser into the artist table. parse
        // returns whether the feed was accepted, so a failed parse stops the test here.
        assertTrue(TestDatabase.parse("<CS2Payload><Artist><ID>55</ID><AN>Claude Monet</AN><BD>1840</BD><DD>1926</DD>"
                + "<CY>France</CY><HT>Paris</HT><IFN>monet.png</IFN><OI>Painter of water lilies</OI></Artist></CS2Payload>",
                new ArtistXmlParser(RuntimeEnvironment.getApplication())));
        // The artist's IFN names monet.png, so the file must be in the image cache for the page to
        // load a picture.
        cachedImage("monet.png");
        // Objects 801 and 803 get artist 55, so the artist's object list should hold exactly two
        // ids.
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET ArtistID=55 WHERE ObjectID IN (801, 803)");
        TourByArtist artists = Robolectric.buildActivity(TourByArtist.class,
                new Intent().putExtra("MenuItemID", 9202L)).setup().get();

        // Artist rows use the artist id as their view id, so id 55 is Claude Monet's row.
        tap(artists.findViewById(55));

        Intent page = shadowOf(artists).getNextStartedActivity();
        assertEquals(ArtistDetailView.class.getName(), page.getComponent().getClassName());
        assertEquals(55L, page.getLongExtra("ArtistID", 0));
        final ArtistDetailView artist = Robolectric.buildActivity(ArtistDetailView.class, page).setup().get();
        // The name is shown right after setup, before the picture has loaded.
        assertTrue(hasText(artist.findViewById(R.id.baseMiddleLL), "Claude Monet"));
        // The details, picture and other info are added once the picture has loaded off the UI thread.
        Menus2ScreensTest.await(() -> page(artist) != null);
        // Looks only inside the artist page's imageLayout for its ImageView. The picture is
        // checked for a drawable, which only a loaded image sets.
        android.widget.ImageView picture = Menus2ScreensTest.find(artist.imageLayout, android.widget.ImageView.class, null);
        assertNotNull(picture.getDrawable());
        android.webkit.WebView otherInfo = page(artist);
        // The artist's OI text is handed to the WebView through loadDataWithBaseURL, and the
        // shadow records it as the last data loaded.
        assertEquals("Painter of water lilies", shadowOf(otherInfo).getLastLoadDataWithBaseURL().data);

        // The tour button shows because the artist has objects.
        assertEquals(View.VISIBLE, artist.tourButton.getVisibility());
        artist.tourButton.performClick();
        Intent objects = shadowOf(artist).getNextStartedActivity();
        assertEquals(ObjectListByObjectIDArray.class.getName(), objects.getComponent().getClassName());
        // Objects 801 and 803 carry ArtistID 55, giving an array of length 2.
        assertEquals(2, objects.getLongArrayExtra("ObjectIDArray").length);
    }

    private static int rows(Activity screen) {
        // Runs posted main-looper work before counting, so adapters filled after setup or after a
        // text change are seen. Fails with a null pointer if the screen has no ListView.
        ShadowLooper.idleMainLooper();
        return findList(screen.findViewById(R.id.baseMiddleLL)).getAdapter().getCount();
    }

    @Test
    public void objectListsByTagByIdsAndNearestFirst() {
        // Gives every object the tags 'bronze cast' and LocationID 30 plus the last two digits of
        // its id: 801 goes to 31, 802 to 32, 803 to 33.
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET Tags='bronze cast', LocationID=30 + ObjectID - 800");
        // Object 803 loses 'bronze', so only 801 and 802 match the bronze tag below.
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET Tags='marble' WHERE ObjectID=803");
        for (int i = 1; i <= 3; i++) {
            // Room i gets distance 400 minus 100 times i: room 31 is 300, room 32 is 200, room 33
            // is 100. Object 803 in room 33 is therefore the nearest.
            TableGateway.execSql("INSERT INTO CM_LOCATION (LocationID, OrganizationID, TargetTitle, DistanceFromLocation) VALUES ("
                    + (30 + i) + ", " + org + ", 'Room " + i + "', " + (400 - i * 100) + ")");
        }
        // The tag 'bronze' matches the Tags value 'bronze cast' of 801 and 802, so matching works
        // on the tag inside the field, not on the whole value.
        assertEquals(2, rows(Robolectric.buildActivity(ObjectListByObjectTag.class,
                new Intent().putExtra("ObjectTag", "bronze").putExtra("Title", "Bronze")).setup().get()));
        // An explicit id array lists exactly the ids given, here 801 and 803.
        assertEquals(2, rows(Robolectric.buildActivity(ObjectListByObjectIDArray.class,
                new Intent().putExtra("ObjectIDArray", new long[] {801, 803}).putExtra("Title", "Picked")).setup().get()));

        ObjectListByLocationsNearby nearby = Robolectric.buildActivity(ObjectListByLocationsNearby.class,
                new Intent().putExtra("Title", "Nearby")).setup().get();
        ListView list = findList(nearby.findViewById(R.id.baseMiddleLL));
        assertEquals(3, rows(nearby));
        // Nearest first puts object 803 (distance 100) at position 0. The row view is built
        // straight from the adapter, so no layout pass is needed.
        assertTrue(hasText(list.getAdapter().getView(0, null, list), "Object 3"));
    }

    @Test
    public void myTourAddsTheChosenObjectAndItsTourButtonListsOnlyThose() {
        // Every object is tagged bronze, so the preset tag below offers all three.
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET Tags='bronze'");
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type) VALUES (9203, "
                + org + ", 'My Tour', 44)");
        TourByAdHocObjectList pick = Robolectric.buildActivity(TourByAdHocObjectList.class,
                new Intent().putExtra("MenuItemID", 9203L).putExtra("PresetTag", "bronze")).setup().get();
        // Nothing is in My Tour yet, so the button to open it is hidden.
        assertEquals(View.GONE, pick.tourButton.getVisibility());

        // Row view id 1 is the second object, 802, which the My Tour list later shows. Clicking it
        // opens the popup whose button adds the object.
        pick.findViewById(1).performClick();
        pick.popupWindow.getContentView().findViewById(R.id.tourPopupTourBtn).performClick();
        // Adding one object makes the My Tour button appear without leaving the screen.
        assertEquals(View.VISIBLE, pick.tourButton.getVisibility());

        pick.tourButton.performClick();
        Intent tour = shadowOf(pick).getNextStartedActivity();
        assertEquals(ObjectListByIsInMyTour.class.getName(), tour.getComponent().getClassName());
        ObjectListByIsInMyTour mine = Robolectric.buildActivity(ObjectListByIsInMyTour.class, tour).setup().get();
        ListView list = findList(mine.findViewById(R.id.baseMiddleLL));
        // Only the object added through the popup is in My Tour, giving one row titled "Object 2".
        assertEquals(1, rows(mine));
        assertTrue(hasText(list.getAdapter().getView(0, null, list), "Object 2"));
    }

    /**
     * Polls up to 100 times, running the main looper and then sleeping 20 ms, so it waits about
     * two seconds for work that starts an activity after posted or background steps. It returns
     * null if nothing was started by then.
     */
    private static Intent started(Activity from) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(from).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        return next;
    }

    @Test
    public void objectTagListOpensTheObjectsWithTheChosenTag() {
        // Object 801 holds two tags with a space after the comma, and 802 repeats 'bronze'. This
        // checks the trimming and de-duplication described next.
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET Tags='marble, bronze' WHERE ObjectID=801");
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET Tags='bronze' WHERE ObjectID=802");
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, TargetDescription, Type) VALUES (9204, "
                + org + ", 'Materials', 'By material', 41)");
        TagListActivity tags = Robolectric.buildActivity(TagListActivity.class,
                new Intent().putExtra("MenuItemID", 9204L)).setup().get();
        // Tags are trimmed, made distinct and sorted: bronze, marble.
        assertEquals("marble", ((TextView) tags.findViewById(101)).getText().toString());

        // View id 0 is the first sorted tag, 'bronze'.
        tap(tags.findViewById(0));

        Intent list = shadowOf(tags).getNextStartedActivity();
        assertEquals(ObjectListByObjectTag.class.getName(), list.getComponent().getClassName());
        assertEquals("bronze", list.getStringExtra("ObjectTag"));
        // Both 801 and 802 carry bronze, so the list it opens has two rows.
        assertEquals(2, rows(Robolectric.buildActivity(ObjectListByObjectTag.class, list).setup().get()));
    }

    @Test
    public void objectTagListWithMoreThanAHundredTagsFiltersItsRows() {
        // Builds 101 tags, t000 to t100, as one comma-separated field on object 801, which is more
        // than the hundred this test's name refers to.
        StringBuilder many = new StringBuilder("t000");
        for (int i = 1; i <= 100; i++) many.append(String.format(",t%03d", i));
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET Tags='" + many + "' WHERE ObjectID=801");
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, TargetDescription, Type) VALUES (9206, "
                + org + ", 'Materials', 'By material', 41)");
        TagListActivity tags = Robolectric.buildActivity(TagListActivity.class,
                new Intent().putExtra("MenuItemID", 9206L)).setup().get();

        // Setting the text filters the rows. Views keep their sorted position as id, so id 50 is
        // t050 and id 100 is t100.
        tags.searchBox.setText("t05");
        // "t05" matches t050 to t059, so row 50 stays visible while row 100 (t100) is hidden.
        assertEquals(View.VISIBLE, tags.findViewById(50).getVisibility());
        assertEquals(View.GONE, tags.findViewById(100).getVisibility());
    }

    @Test
    public void tourTagListLeadsToTheTourGuideWhoseBeginOpensTheTourObjects() throws Exception {
        // Guide 502 needs its own row so that the tour guide screen built later can load it.
        TableGateway.execSql("INSERT INTO CM_GUIDE (GuideID, OrganizationID, TargetTitle) VALUES (502, " + org + ", 'Garden')");
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, TargetDescription, Type) VALUES (9205, "
                + org + ", 'Tours', 'By theme', 39)");
        TagListActivity tags = Robolectric.buildActivity(TagListActivity.class,
                new Intent().putExtra("MenuItemID", 9205L)).setup().get();
        // Tour 901 is the only tagged tour, so row 0 is its tag. The extra below is the whole Tags
        // value 'sculpture garden'.
        tap(tags.findViewById(0));
        Intent tagged = shadowOf(tags).getNextStartedActivity();
        assertEquals(ToursList.class.getName(), tagged.getComponent().getClassName());
        assertEquals("sculpture garden", tagged.getStringExtra("TourTag"));

        ToursList tours = Robolectric.buildActivity(ToursList.class, tagged).setup().get();
        // Taps the first tour of that tag. started polls for the result instead of reading it
        // once.
        tap(tours.findViewById(0));
        Intent guide = started(tours);
        assertEquals(TourGuide.class.getName(), guide.getComponent().getClassName());
        assertEquals(901L, guide.getLongExtra("TourID", 0));
        assertEquals(502L, guide.getLongExtra("GuideID", 0));

        TourGuide tourGuide = Robolectric.buildActivity(TourGuide.class, guide).setup().get();
        View begin = tourGuide.findViewById(R.id.baseTourBtn);
        // The begin button must be shown for the guide of a tour, and clicking it opens the tour's
        // object list.
        assertEquals(View.VISIBLE, begin.getVisibility());
        begin.performClick();
        Intent objects = started(tourGuide);
        assertEquals(ObjectListByTourID.class.getName(), objects.getComponent().getClassName());
        assertEquals(901L, objects.getLongExtra("TourID", 0));
    }

    private static void keys(View v, java.util.List<View> out) {
        // Collects clickable ImageViews in depth-first order, which is the order the keypad test
        // indexes the keys by.
        if (v instanceof android.widget.ImageView && v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) keys(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void keypadOpensTheObjectWithTheTypedReferenceKeepingLeadingZeros() {
        // Two objects whose references differ only by leading zeros. Typing "007" must pick 802,
        // not 803 with '7'.
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET PublicReference='007' WHERE ObjectID=802");
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET PublicReference='7' WHERE ObjectID=803");
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type) VALUES (9206, "
                + org + ", 'Object number', 45)");
        com.welvelia.activities.gpmenuitems.SelectObjectByNumberMenuItem pad = Robolectric.buildActivity(
                com.welvelia.activities.gpmenuitems.SelectObjectByNumberMenuItem.class,
                new Intent().putExtra("MenuItemID", 9206L)).setup().get();
        java.util.List<View> k = new java.util.ArrayList<View>();
        keys(pad.findViewById(R.id.baseMiddleLL), k);
        // Keys in order: 1..9, C, 0, GO.
        k.get(10).performClick();
        k.get(10).performClick();
        k.get(6).performClick();
        k.get(11).performClick();

        Intent object = shadowOf(pad).getNextStartedActivity();
        assertEquals(ObjectDetailView.class.getName(), object.getComponent().getClassName());
        assertEquals(802L, object.getLongExtra("ObjectID", 0));
    }

    private com.welvelia.activities.gpmenuitems.SearchXMenuItem search(long menuItemId, int type) {
        // Inserts a menu item of the given type and opens the search screen for it. Each caller
        // passes its own id so that several searches in one test do not clash.
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, TargetDescription, Type) VALUES ("
                + menuItemId + ", " + org + ", 'Find', 'Type a name', " + type + ")");
        return Robolectric.buildActivity(com.welvelia.activities.gpmenuitems.SearchXMenuItem.class,
                new Intent().putExtra("MenuItemID", menuItemId)).setup().get();
    }

    /** Lays the list out (rows are found by their view id, the position) and taps the row. */
    private static void tapRow(Activity screen, ListView list, int position) {
        // Measures and lays out the list at a fixed 1080 by 1920, so it creates its row views as
        // children. Without this, findViewById for a row position finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        tap(screen.findViewById(position));
    }

    /** Taps the first row of a search screen's list and returns what it started. */
    private static Intent tapFirst(Activity screen) {
        // Uses the first ListView under the screen's middle layout, row position 0.
        tapRow(screen, findList(screen.findViewById(R.id.baseMiddleLL)), 0);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void searchScreensFilterTheListAsTheVisitorTypes() {
        Activity objects = search(9207, 27);
        // The search screen named objects here starts with all three objects before any text is
        // typed.
        assertEquals(3, rows(objects));
        ((TextView) objects.findViewById(R.id.searchET)).setText("object 2");
        // The lowercase "object 2" still leaves the row "Object 2", so the filter in this search
        // ignores case.
        assertEquals(1, rows(objects));
        Intent object = tapFirst(objects);
        assertEquals(ObjectDetailView.class.getName(), object.getComponent().getClassName());
        assertEquals(802L, object.getLongExtra("ObjectID", 0));

        // The location search lists rooms; a room opens the list of the objects shown there.
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET LocationID=41 WHERE ObjectID IN (802, 803)");
        // Atrium is the only location row, so it is the first row of the location search.
        TableGateway.execSql("INSERT INTO CM_LOCATION (LocationID, OrganizationID, TargetTitle) VALUES (41, " + org + ", 'Atrium')");
        Intent room = tapFirst(search(9208, 24));
        assertEquals(ObjectListByObjectIDArray.class.getName(), room.getComponent().getClassName());
        // Objects 802 and 803 were moved to location 41, so the room opens an array of two ids.
        assertEquals(2, room.getLongArrayExtra("ObjectIDArray").length);

        // The artist search lists artists; a row opens the artist page.
        TableGateway.execSql("INSERT INTO CMMZA_ARTIST (ArtistID, OrganizationID, ArtistName) VALUES (56, " + org + ", 'Rodin')");
        // Rodin, artist 56, is the only artist row, so the first row opens his page.
        Intent artist = tapFirst(search(9210, 26));
        assertEquals(ArtistDetailView.class.getName(), artist.getComponent().getClassName());
        assertEquals(56L, artist.getLongExtra("ArtistID", 0));
    }

    @Test
    public void objectsExhibitsArtistsScreenSwitchesItsListByTab() {
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET Tags='bronze' WHERE ObjectID=802");
        // List2 holds colon-separated Key=Value settings: the tab labels, the Exhibits tab listing
        // objects tagged bronze, and the tab colors.
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, List2) VALUES (9209, " + org
                + ", 'Collection', 60, 'ObjectConfig=Objects:ExhibitConfig=Exhibits:ArtistConfig=Artists:Artist=YES:"
                + "Exhibits=OBJECTS:ExhibitTags=bronze:"
                + "ControlsSelTextColor=#FFFFFF:ControlsUnselTextColor=#000000:ControlsSelBGColor=#000000:ControlsUnselBGColor=#FFFFFF')");
        com.welvelia.activities.gpmenuitems.ObjectsExhibitsArtistsMenuItem screen = Robolectric.buildActivity(
                com.welvelia.activities.gpmenuitems.ObjectsExhibitsArtistsMenuItem.class,
                new Intent().putExtra("MenuItemID", 9209L)).setup().get();
        // The first tab lists all three objects.
        assertEquals(3, rows(screen));

        // The exhibits tab lists the objects with its tags.
        findButton(screen.findViewById(R.id.baseMiddleLL), "Exhibits").performClick();
        // Only object 802 carries the bronze tag that the Exhibits tab filters on, so one row
        // remains.
        assertEquals(1, rows(screen));
    }

    private static View findButton(View v, String text) {
        // Matches only a Button whose text equals the label exactly. Any other TextView with the
        // same text is passed over.
        if (v instanceof android.widget.Button && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void objectWithSeveralGuidesOffersTheGuideListWhichOpensTheChosenGuide() throws Exception {
        TableGateway.execSql("INSERT INTO CM_GUIDE (GuideID, OrganizationID, TargetTitle) VALUES (511, " + org + ", 'Highlights')");
        TableGateway.execSql("INSERT INTO CM_GUIDE (GuideID, OrganizationID, TargetTitle) VALUES (512, " + org + ", 'In depth')");
        // Object 801 gets primary guide 511 and a second guide 512 through CMMZA_OBJECT_GUIDE.
        // With two guides, the guide button opens a list instead of a guide.
        TableGateway.execSql("UPDATE CMMZA_OBJECT SET GuideID=511 WHERE ObjectID=801");
        TableGateway.execSql("INSERT INTO CMMZA_OBJECT_GUIDE (ObjectID, GuideID, TargetSequence) VALUES (801, 512, 1)");
        ObjectDetailView object = Robolectric.buildActivity(ObjectDetailView.class,
                new Intent().putExtra("ObjectID", 801L).putExtra("DoNotAutoplay", true)).setup().get();
        // Runs posted work so that the guide button is set up before it is clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        object.guideButton.performClick();
        Intent choose = shadowOf(object).getNextStartedActivity();
        assertEquals(com.welvelia.activities.controls.GuideList.class.getName(), choose.getComponent().getClassName());
        com.welvelia.activities.controls.GuideList list =
                Robolectric.buildActivity(com.welvelia.activities.controls.GuideList.class, choose).setup().get();
        // The test expects "In depth" (guide 512) in the view with id 10001.
        assertEquals("In depth", ((TextView) list.findViewById(10001)).getText().toString());

        // The row with view id 1 opens guide 512, the one the test checks.
        tap(list.findViewById(1));
        Intent guide = started(list);
        assertEquals(com.welvelia.activities.controls.ShowGuide.class.getName(), guide.getComponent().getClassName());
        assertEquals(512L, guide.getLongExtra("GuideID", 0));
    }

    /**
     * Object 810 of an OBJECTS feed with its guide, artist, audio, movie and PDF, a gallery photo and an HTML page,
     * opened as the object page; returns it once its page has loaded.
     */
    private ObjectDetailView objectPageWithMedia() throws Exception {
        // Guide and artist rows whose names the object's values file must show.
        TableGateway.execSql("INSERT INTO CM_GUIDE (GuideID, OrganizationID, TargetTitle) VALUES (511, " + org + ", 'Highlights')");
        TableGateway.execSql("INSERT INTO CMMZA_ARTIST (ArtistID, OrganizationID, ArtistName) VALUES (57, " + org + ", 'Rodin')");
        // Writes the HTML page file into the HTML cache under the name that row 604 points to.
        FileWriter html = new FileWriter(CacheDirs.htmlDir + "object604.html");
        html.write("<html><body>Horse</body></html>");
        html.close();
        TableGateway.execSql("INSERT INTO CM_HTMLPAGE (HTMLPageID, OrganizationID, FileName) VALUES (604, " + org + ", 'object604.html')");
        cachedImage("horse.png");
        // One gallery photo for object 810, so the page reports that it has a photo gallery.
        TableGateway.execSql("INSERT INTO CM_PHOTOGALLERYIMAGE (PhotoGalleryImageID, ObjectID, ImageFN, Caption, TargetSequence) VALUES (9821, 810, 'horse.png', 'Side', 1)");
        // The feed sets the object's title, subtitle, guide 511, artist 57, image, HTML page 604,
        // audio, movie and PDF ids. Each of these shows up as a value in the values file.
        assertTrue(TestDatabase.parse("<CS2Payload><Object><ID>810</ID><TT>Bronze Horse</TT><TD>Cast 1890</TD><GID>511</GID><AID>57</AID>"
                + "<IFN>horse.png</IFN><HID>604</HID><AuID>9901</AuID><MID>9902</MID><PDFFN>floorplan.pdf</PDFFN></Object></CS2Payload>",
                new ObjectListParser(RuntimeEnvironment.getApplication())));
        // Marks 810 as in My Tour after parsing, so the values file reports it as in My Tour.
        new ObjectDao().setInMyTour(true, 810);
        final ObjectDetailView object = Robolectric.buildActivity(ObjectDetailView.class,
                new Intent().putExtra("ObjectID", 810L).putExtra("DoNotAutoplay", true)).setup().get();
        // Waits until the page's WebView exists and has loaded a URL. Only then are the values
        // file and link handler in place.
        Menus2ScreensTest.await(() -> page(object) != null && shadowOf(page(object)).getLastLoadedUrl() != null);
        return object;
    }

    private static android.webkit.WebView page(Activity screen) {
        // Returns the first WebView under the screen's middle layout, or null while the page has
        // not yet been added.
        return Menus2ScreensTest.find(screen.findViewById(R.id.baseMiddleLL), android.webkit.WebView.class, null);
    }

    @Test
    public void objectPageGetsItsValuesFileInItsOwnPageFolder() throws Exception {
        ObjectDetailView object = objectPageWithMedia();

        // The values file is written into the page's own tempDir, not a shared folder.
        File values = new File(object.htmlPage.tempDir, "XCOObjectValues.js");
        assertTrue(values.getPath(), values.exists());
        String js = new String(Files.readAllBytes(values.toPath()), "UTF-8");
        // Each expected assignment is checked as a substring. The values come from the feed in
        // objectPageWithMedia and from the My Tour flag set there.
        for (String value : new String[] {"xcoObjectID=810;", "xcoObjectTitle=\"Bronze Horse\";", "xcoObjectSubtitle=\"Cast 1890\";",
                "xcoObjectImageFN=\"horse.png\";", "xcoObjectGuide=\"Highlights\";", "xcoObjectArtist=\"Rodin\";",
                "xcoObjectIsInMyTour=1;", "xcoObjectHasPhotoGallery=1;", "xcoObjectHasMovie=1;", "xcoObjectHasAudio=1;",
                "xcoObjectHasPDF=1;"}) {
            assertTrue(value + " in " + js, js.contains(value));
        }
        // The object's image is copied next to the values file, so the page can load it by its
        // bare file name.
        assertTrue(new File(object.htmlPage.tempDir, "horse.png").exists());

        // a page's list of objects (AddObjectsJSFileUsingTags) names them the same way
        new com.welvelia.activities.common.html.XCOJavascript().createJavascriptObjectsIncludeFile(
                com.welvelia.content.db.ObjectDao.listAllObjectIds(), object, object.htmlPage);
        // Reads the list file that the call above wrote into the same tempDir.
        js = new String(Files.readAllBytes(new File(object.htmlPage.tempDir, "XCOObjects.js").toPath()), "UTF-8");
        // The test expects object 810 first in both arrays, with its title at the matching
        // position.
        assertTrue(js, js.contains("xcoObjectIDs=[810,") && js.contains("xcoObjectTitles=[\"Bronze Horse\","));
    }

    @Test
    public void myTourKeepsItsObjectsWhenTheObjectsAreSyncedAgain() throws Exception {
        // The same one-object feed is parsed twice. The second parse must not clear the My Tour
        // flag set in between.
        String feed = "<CS2Payload><Object><ID>811</ID><TT>Vase</TT></Object></CS2Payload>";
        assertTrue(TestDatabase.parse(feed, new ObjectListParser(RuntimeEnvironment.getApplication())));
        new ObjectDao().setInMyTour(true, 811);

        assertTrue(TestDatabase.parse(feed, new ObjectListParser(RuntimeEnvironment.getApplication())));
        assertTrue(new ObjectDao().isObjectInMyTour(811));
    }

    @Test
    public void objectPageOpensItsPhotoGalleryAndItsPdf() throws Exception {
        ObjectDetailView object = objectPageWithMedia();
        android.webkit.WebViewClient links = shadowOf(page(object)).getWebViewClient();

        // The showPhotoGallery call with value 0 opens the photo gallery screen at once.
        links.shouldOverrideUrlLoading(page(object), "xco://AppCall?showPhotoGallery=0");
        Intent gallery = shadowOf(object).getNextStartedActivity();
        assertEquals(com.welvelia.activities.gpmenuitems.PhotoGallery.class.getName(), gallery.getComponent().getClassName());

        // Sets up a file provider with floorplan.pdf cached and returns its authority, which the
        // PDF Intent's URI must carry.
        String authority = com.welvelia.activities.controls.ControlsTest.fileProviderWithCachedPdf(object, "floorplan.pdf");
        links.shouldOverrideUrlLoading(page(object), "xco://AppCall?showPDF=0");
        // The PDF viewer Intent is only recorded after posted work runs, so the main looper is
        // idled first.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent pdf = shadowOf(object).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertEquals(authority, pdf.getData().getAuthority());
    }

    private static boolean hasText(View v, String text) {
        // Compares the full text exactly and searches depth-first, returning on the first match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
