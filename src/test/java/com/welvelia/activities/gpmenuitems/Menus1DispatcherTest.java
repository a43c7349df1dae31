/*
 * Tests of the menu dispatcher. The first tests call executeMenuItem with hand-made items and
 * check the intent it starts, or the toast when nothing starts. The longer tests run the app's
 * startup against a local content server from the stub content. One taps every row of every tab
 * and of the one sub-menu, and compares the screens opened, in order, with OPENED. Another follows
 * a program's staff tab to its sign-in page and on to the register page. Each of these starts its
 * own server and stops it, and closes the database, even when it fails.
 */
package com.welvelia.activities.gpmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.edgellhtf.Main;
import com.welvelia.edgellhtf.R;
import com.welvelia.edgellhtf.StartupTest;
import com.welvelia.model.TransactionItem;
import com.welvelia.standin.content.ContentServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** BaseMenuItem.executeMenuItem: a menu item's type number opens its screen with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class Menus1DispatcherTest {

    /**
     * Only the id and type are set; every other field keeps its default unless a test sets it.
     */
    private static TransactionItem item(long id, int type) {
        TransactionItem t = new TransactionItem();
        t.gpMenuItemId = id;
        t.type = type;
        return t;
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call sees only what this
     * item started, or null when nothing started.
     */
    private static Intent open(BaseMenuItem menu, TransactionItem item, String heading, boolean singleItem) {
        menu.executeMenuItem(item, heading, 0, false, singleItem, null);
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void eachTypeOpensItsScreenWithTheExtrasItReads() {
        // get() without setup(): the menu is created but not taken through its lifecycle, which is
        // enough for executeMenuItem to start intents.
        BaseMenuItem menu = Robolectric.buildActivity(BaseMenuItem.class).get();

        TransactionItem mail = item(11, 6);
        // The item's tag is passed on as the mail Subject.
        mail.tag = "Hello";
        Intent next = open(menu, mail, "Home", false);
        assertEquals(SendEmailMenuItem.class.getName(), next.getComponent().getClassName());
        assertEquals(11L, next.getLongExtra("MenuItemID", 0));
        assertEquals("Home", next.getStringExtra("PreviousTitle"));
        assertEquals("Hello", next.getStringExtra("Subject"));

        // The contest page gets the heading it was opened from.
        next = open(menu, item(12, 30), "Live", false);
        assertEquals(ContestLivePollMenuItem.class.getName(), next.getComponent().getClassName());
        assertEquals("Live", next.getStringExtra("PreviousTitle"));

        // A tab's only item replaces the task without animation.
        next = open(menu, item(13, 34), "Events", true);
        assertEquals(ActivitiesMenuItem.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IsTabWithSingleMenuItem", false));
        // Masking checks only these three flags, so any other flag the dispatcher adds does not
        // matter.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        assertEquals(flags, next.getFlags() & flags);

        // The capture options choose the capture list or the camera page.
        TransactionItem cam = item(14, 52);
        // The same item opens the capture list or the camera page depending on its list option.
        cam.list = "ContentType=Captures";
        assertEquals(CortinaCamGallery.class.getName(), open(menu, cam, "Cam", false).getComponent().getClassName());
        cam.list = "ContentType=Movie";
        next = open(menu, cam, "Cam", false);
        assertEquals(CortinaCamMenuItem.class.getName(), next.getComponent().getClassName());
        assertEquals(14L, next.getLongExtra("MenuItemID", 0));

        next = open(menu, item(15, 38), "Scan", false);
        assertEquals(BarCodeScannerMenuItem.class.getName(), next.getComponent().getClassName());
        assertEquals(15L, next.getLongExtra("MenuItemID", 0));
    }

    @Test
    public void typesNotImplementedShowUnderConstructionAndOpenNothing() {
        BaseMenuItem menu = Robolectric.buildActivity(BaseMenuItem.class).get();
        for (int type : new int[] {3, 11, 23, 28}) {
            // Cleared for each type, so the toast being checked comes from this type and not from
            // the one before.
            ShadowToast.reset();
            assertNull(open(menu, item(20 + type, type), "Home", false));
            assertEquals(" Under Construction ", ShadowToast.getTextOfLatestToast());
        }
    }

    /** What each row of the sample content's menus opens, tab by tab, then the "More to explore" sub-menu. */
    private static final String[] OPENED = {
        "Museum guide=ShowGuide", "Highlights tour=TourGuide", "Tours by tag=TagListActivity",
        "Objects by tag=TagListActivity", "Paintings=ObjectListByObjectTag", "Tours by artist=TourByArtist",
        "Object list=TourByAdHocObjectList", "Enter object number=SelectObjectByNumberMenuItem",
        "Objects, exhibits, artists=ObjectsExhibitsArtistsMenuItem", "Objects nearby=ObjectListByLocationsNearby",
        "Audio welcome=XCOMediaPlayer", "Video welcome=XCOMediaPlayer", "Featured object=ObjectDetailView",
        "Special offer=PromoMenuItem", "Visitor survey=SurveyMenuItem", "Museum website=ShowWebView",
        "News feed=HTMLPageMenuItem", "Live stream=XCOMediaPlayer", "Share a photo=SharePhotoMenuItem",
        "Twitter=TwitterMenuItem", "Photo gallery=PhotoGallery", "Live poll=ContestLivePollMenuItem",
        "Noisemaker=NoiseMakerMenuItem", "Live photo=SharePhotoMenuItem", "Participants=ParticipantsMenuItem",
        "All movies=ShowAllMediaItemsMenuItem", "All galleries=ShowAllMediaItemsMenuItem", "Players=PlayerRosterMenuItem",
        "Points of interest=POIMapMenuItem", "Directions=WayfindByGoogleMapMenuItem", "Museum map=WayfindByXCOMapMenuItem",
        "Find your seat=GetSeatMenuItem",
        "Floor plan PDF=android.intent.action.VIEW content://com.welvelia.edgellhtf.fileprovider/external_cache/other/floorplan.pdf",
        "Store locator=ZSStoreLocatorMenuItem", "Home=ZSHomePageMenuItem", "Menu=ZSShowMenuMenuItem",
        "Offers=CordovaWebViewMenuItem", "Web app=CordovaWebViewMenuItem", "Scan a code=BarCodeScannerMenuItem",
        "Cortina cam=CortinaCamMenuItem", "Fun photo=SharePhotoMenuItem", "Photo puzzle=PhotoPuzzle",
        "Find a location=SearchXMenuItem", "Find an artist=SearchXMenuItem", "Find an object=SearchXMenuItem",
        "Find a store=SearchForStoreMenuItem",
        "More to explore=SubMenuMenuItem", "Settings=SettingsMenuItem", "Notifications=ShowNotificationsMenuItem",
        "Programs=TabMenu", "Email us=SendEmailMenuItem", "Join our list=ZSSignInMenuItem", "Text us=SendTextMenuItem",
        "Other app=android.intent.action.VIEW market://details?id=com.example.other", "Not registered=NotRegisteredMenuItem",
        "Edit profile=ZSEditProfileMenuItem", "Change phone=ZSNewPhoneNumber1SendVerificationMenuItem",
        "Change password=ZSChangePasswordMenuItem", "Transactions=ZSTransactionHistoryMenuItem",
        "Sign out=ZSSignOutMenuItem", "Feedback=ZSAppFeedbackMenuItem",
        "About the museum=HTMLPageMenuItem", "Opening hours=HTMLPageMenuItem", "Events=ActivitiesMenuItem",
        "Paintings=ObjectListByObjectTag", "Salon staff=TabMenu",
        "Staff access=SelectProgramByAccessCodeMenuItem"};

    /**
     * Some screens are started through the application, not the activity, so both queues are
     * checked.
     */
    private static Intent started(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next != null ? next : shadowOf(screen.getApplication()).getNextStartedActivity();
    }

    /** The screen class a selection opened, or the action and data of an outside intent. */
    private static String opened(Intent next) {
        if (next == null) {
            // A row that opens nothing still appears in the list, as "nothing".
            return "nothing";
        }
        if (next.getComponent() != null) {
            String name = next.getComponent().getClassName();
            // Keeps the simple class name; for example,
            // com.welvelia.activities.gpmenuitems.PhotoGallery becomes PhotoGallery. An outside
            // intent is shown as its action and data instead.
            return name.substring(name.lastIndexOf('.') + 1);
        }
        return next.getAction() + " " + next.getDataString();
    }

    private static void rowTitles(View view, List<TextView> titles) {
        // Depth-first in child order, so titles come back in layout order, which is the order
        // OPENED expects.
        if (view.getId() == R.id.tvRowTitle) {
            titles.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rowTitles(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    /**
     * Taps each row of the menu as a finger does (down, up) and notes the screen it opens (some open after a
     * download); returns the sub-menu a row opened, if any.
     */
    private static Intent selectEachRow(Activity menu, List<String> opened) throws Exception {
        Intent subMenu = null;
        List<TextView> titles = new ArrayList<TextView>();
        rowTitles(menu.getWindow().getDecorView(), titles);
        for (TextView title : titles) {
            View row = (View) title.getParent();
            // A down and an up at the same point with time 0 make a tap.
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            Intent next = null;
            // Up to 40 tries, each running 250 ms of main-looper time and sleeping 20 ms of real
            // time, because some rows open only after a background download finishes.
            for (int wait = 0; wait < 40 && next == null; wait++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                next = started(menu);
                Thread.sleep(20);
            }
            opened.add(title.getText() + "=" + opened(next));
            if (opened(next).equals(SubMenuMenuItem.class.getSimpleName())) {
                subMenu = next;
            }
            // started() removes each intent it returns, so this empty loop drains any later
            // screens a selection started before the next row is tapped.
            while (started(menu) != null) {
                // a selection's later screens are not the next row's
            }
        }
        return subMenu;
    }

    @Test
    @Config(qualifiers = "h2000dp") // every row of the longest menu laid out
    public void eachTabOpensItsMenuAndEachItemOfTheSampleContentItsScreen() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.start(0);
        try {
            StartupTest.useContentServer(server);
            // Runs the launch screen until it starts the first menu screen, then builds that
            // screen from the intent.
            Intent next = StartupTest.runUntilNextScreen(Robolectric.buildActivity(Main.class).setup().get(), 60);
            Activity menu = Robolectric.buildActivity(TabMenu.class, next).setup().get();

            List<String> opened = new ArrayList<String>();
            Intent subMenu = null;
            for (int tab = 0; tab < 5; tab++) {
                // The tab buttons have ids 1 to 5 in tab order.
                menu.getWindow().getDecorView().findViewById(tab + 1).performClick();
                next = started(menu);
                // A tab tap restarts TabMenu itself and records the tab in the controller's
                // selectedIndex.
                assertEquals(TabMenu.class.getName(), next.getComponent().getClassName());
                assertEquals(tab, TabBarController.getInstance().selectedIndex);
                menu = Robolectric.buildActivity(TabMenu.class, next).setup().get();
                Intent opensSubMenu = selectEachRow(menu, opened);
                // Only one row opens the sub-menu, so a tab without it must not overwrite the one
                // already found.
                subMenu = opensSubMenu != null ? opensSubMenu : subMenu;
            }
            // Opening the sub-menu raises the shared count to 1; Back below brings it back to 0.
            assertEquals(1, BaseMenuItem.subMenuOpenCount);
            SubMenuMenuItem sub = Robolectric.buildActivity(SubMenuMenuItem.class, subMenu).setup().get();
            selectEachRow(sub, opened);
            // The lists are compared as strings, so a failure shows the whole sequence side by
            // side.
            assertEquals(Arrays.asList(OPENED).toString(), opened.toString());

            sub.backButton.performClick();
            assertEquals(TabMenu.class.getName(), started(sub).getComponent().getClassName());
            assertEquals(0, BaseMenuItem.subMenuOpenCount);
        } finally {
            server.stop();
            DatabaseHelper.closeDatabase();
        }
    }

    @Test
    public void stylistProgramOfTheSampleContentOpensTheRatnerCoSignInPageAndItsRegisterPage() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.start(0);
        try {
            StartupTest.useContentServer(server);
            Intent next = StartupTest.runUntilNextScreen(Robolectric.buildActivity(Main.class).setup().get(), 60);
            TabMenu museum = Robolectric.buildActivity(TabMenu.class, next).setup().get();
            // Menu item 5076 is loaded from the sample content and passed where a TransactionItem
            // is expected.
            next = open(museum, new com.welvelia.content.db.GpMenuItem(5076), "More to explore", false);
            assertEquals(TabMenu.class.getName(), next.getComponent().getClassName());
            TabMenu staff = Robolectric.buildActivity(TabMenu.class, next).setup().get();
            next = open(staff, new com.welvelia.content.db.GpMenuItem(5081), "Staff", false);
            assertEquals(com.welvelia.activities.intropages.ratnercostylist.RatnerCoStylistSignInRegisterIntroPage.class.getName(),
                    next.getComponent().getClassName());
            // its Register opens the program's register page
            Activity signIn = Robolectric.buildActivity(com.welvelia.activities.intropages.ratnercostylist.RatnerCoStylistSignInRegisterIntroPage.class, next).setup().get();
            signIn.findViewById(R.id.btnregister).performClick();
            next = started(signIn);
            // Register restarts the same page class, with the register page type and the intro
            // page id 3023.
            assertEquals(signIn.getClass().getName(), next.getComponent().getClassName());
            assertEquals(3023L, next.getLongExtra("IntroPageID", 0));
            assertEquals(com.welvelia.activities.intropages.ratnercostylist.RatnerCoStylistSignInRegisterIntroPage.registerPageType, next.getIntExtra("RatnerPageType", 0));
        } finally {
            server.stop();
            DatabaseHelper.closeDatabase();
        }
    }
}
