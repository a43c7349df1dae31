/*
 * Tests the tab bar under Robolectric: how it is built, its tabs, its images and drawer, its store
 * header, event-only items, and sub-menus. Set-up installs program 9901 through the
 * Menus2ScreensTest helpers and clears the TabBarController singleton and
 * BaseMenuItem.subMenuOpenCount. It then seeds a parent item "Sections" with child "Mail us" in
 * the scores menu rows, and a top-level "Press" in the news menu rows. Each test opens the bar
 * from a bare host Activity, takes the TabMenu intent that open() started, builds that activity
 * and idles the main looper before searching its views for text. These statics, and the database,
 * would otherwise carry over between tests.
 */
package com.welvelia.activities.gpmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welvelia.activities.common.BannerSupport;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.PageItem;
import com.welvelia.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The tab bar built from the synced tab bar rows, its tabs, and a sub-menu opening and returning. */
@RunWith(RobolectricTestRunner.class)
public class Menus2TabBarTest {

    @After
    public void closeDatabase() {
        // Runs after every test, failed ones included, so the database handle left by installApp
        // is closed before the next test installs the app again.
        DatabaseHelper.closeDatabase();
    }


    @Before
    public void programWithTwoTabs() throws Exception {
        Menus2ScreensTest.installApp(9901);
        String org = Menus2ScreensTest.orgId();
        // Drops any controller a previous test opened, so the open() calls below build their tabs
        // from this test's rows.
        TabBarController.clearInstance();
        // A static counter, so a sub-menu test would otherwise leave a non-zero count for the next
        // test.
        BaseMenuItem.subMenuOpenCount = 0;

        // 9921 is a parent item; 9922 sits under it through ParentGPMenuItemID 9921 in the rows
        // below; 9931 is the top item of the second menu.
        Menus2ScreensTest.menuItem(9921, 13, "Sections", "", "");
        Menus2ScreensTest.menuItem(9922, 6, "Mail us", ", List", ", 'Desk:desk@example.com'");
        Menus2ScreensTest.menuItem(9931, 6, "Press", ", List", ", 'Press:press@example.com'");
        // The scores menu rows feed the first tab, which shows "Sections", and the news menu rows
        // feed the second, which shows "Press"; ParentGPMenuItemID NULL marks a top-level row.
        TableGateway.execSql("INSERT INTO CMTEAM_PROGRAM_SCORESMENU (ProgramID, GPMenuItemID, ParentGPMenuItemID, TargetSequence) "
                + "VALUES (9901, 9921, NULL, 1)");
        TableGateway.execSql("INSERT INTO CMTEAM_PROGRAM_SCORESMENU (ProgramID, GPMenuItemID, ParentGPMenuItemID, TargetSequence) "
                + "VALUES (9901, 9922, 9921, 1)");
        TableGateway.execSql("INSERT INTO CM_PROGRAM_NEWSMENU (ProgramID, GPMenuItemID, ParentGPMenuItemID, TargetSequence) "
                + "VALUES (9901, 9931, NULL, 1)");
    }

    /**
     * True when any TextView under the window's decor view carries the text, as found by
     * Menus2ScreensTest.find.
     */
    private static boolean shows(Activity a, String text) {
        return Menus2ScreensTest.find(a.getWindow().getDecorView(), TextView.class, text) != null;
    }

    @Test
    public void tabBarIsBuiltFromTheSyncedTabsAndATabOpensItsMenu() {
        // A plain Activity is enough as host: open() starts TabMenu instead of showing it, so the
        // test reads the started intent from the host's shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TabBarController.open(host);
        Intent first = shadowOf(host).getNextStartedActivity();
        assertEquals(TabMenu.class.getName(), first.getComponent().getClassName());
        assertEquals(2, Session.getInstance().tabs.size());

        TabMenu home = Robolectric.buildActivity(TabMenu.class, first).setup().get();
        // Lets the posted work that fills the menu run before the view tree is searched; without
        // it the item texts may not exist yet.
        ShadowLooper.idleMainLooper();
        assertNotNull(Menus2ScreensTest.find(home.getWindow().getDecorView(), TextView.class, "News"));
        assertEquals(true, shows(home, "Sections"));

        // The tabs carry view ids 1 and 2 in order, so id 2 is the News tab. Clicking it starts a
        // new TabMenu and sets the zero-based selectedIndex to 1.
        View newsTab = home.getWindow().getDecorView().findViewById(2);
        newsTab.performClick();
        Intent second = shadowOf(home).getNextStartedActivity();
        assertEquals(TabMenu.class.getName(), second.getComponent().getClassName());
        assertEquals(1, TabBarController.getInstance().selectedIndex);

        // The second TabMenu, built from the intent the click started, lists the news menu, so
        // "Press" appears there and not in the first.
        TabMenu news = Robolectric.buildActivity(TabMenu.class, second).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(true, shows(news, "Press"));
    }

    @Test
    public void aTabShowsItsImageWhenTheImageIsShorterThanTheTabBar() throws Exception {
        // A 30 px tall tab image, as small icons are
        java.io.File icon = new java.io.File(com.welvelia.utilities.CacheDirs.imageDir + "smalltab.png");
        // Creates the image cache folder if it is missing, so the PNG can be written at a 40 by 30
        // px size, shorter than the bar.
        icon.getParentFile().mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(icon);
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // TabID 9911 is the home tab, view id 1 below; its unselected image now points at the
        // small file.
        TableGateway.execSql("UPDATE CM_TAB SET UnselectedTabImageFN = 'smalltab.png' WHERE TabID = 9911");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TabBarController.open(host);
        TabMenu home = Robolectric.buildActivity(TabMenu.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        android.view.ViewGroup homeTab = (android.view.ViewGroup) home.getWindow().getDecorView().findViewById(1);
        // The tab's first child is its ImageView; a drawable there means the short image was
        // loaded and not dropped.
        assertNotNull(((android.widget.ImageView) homeTab.getChildAt(0)).getDrawable());
    }

    @Test
    public void aProgramNamingASlideOutMenuGetsItsDrawer() {
        // Names slide-out menu 9950 on the program, then creates that menu and puts "Gift shop" in
        // it at MenuPosition 1.
        TableGateway.execSql("UPDATE CM_PROGRAM SET LeftSlideOutMenuID = 9950 WHERE ProgramID = 9901");
        TableGateway.execSql("INSERT INTO CM_SLIDEOUTMENU (SlideOutMenuID, OrganizationID, TargetTitle) VALUES (9950, "
                + Menus2ScreensTest.orgId() + ", 'More')");
        Menus2ScreensTest.menuItem(9951, 6, "Gift shop", ", List", ", 'Shop:shop@example.com'");
        TableGateway.execSql("INSERT INTO CM_PROGRAM_SLIDEOUTMENU (ProgramID, GPMenuItemID, ParentGPMenuItemID, TargetSequence, MenuPosition) "
                + "VALUES (9901, 9951, NULL, 1, 1)");
        // The Session's program was read during set-up, before the UPDATE above; clearing it lets
        // the tab bar load the row that now names the slide-out menu.
        Session.getInstance().currentProgram = null;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TabBarController.open(host);

        TabMenu home = Robolectric.buildActivity(TabMenu.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // The drawer button on the base screen must be visible, and the drawer's item must appear
        // in the view tree.
        assertEquals(View.VISIBLE, home.findViewById(com.welvelia.edgellhtf.R.id.baseDrawerIBtn).getVisibility());
        assertEquals(true, shows(home, "Gift shop"));
    }

    @Test
    public void theStoreChosenFromASearchShowsInTheTabHeader() throws Exception {
        // A one-store search response for store 9960 of this organization, with status code 0;
        // parsing it stores the store, which setActiveStore then makes current.
        String feed = "<Search4Stores_Response><Stores><Store><ID>9960</ID><OID>" + Menus2ScreensTest.orgId()
                + "</OID><SN>Main Street</SN><City>Springfield</City><ST>IL</ST><GPS Lat=\"39.8\" Lon=\"-89.6\"/></Store></Stores>"
                + "<ResponseStatus><StatusCode>0</StatusCode></ResponseStatus></Search4Stores_Response>";
        com.welvelia.database.TestDatabase.parse(feed, new com.welvelia.xml.StoreSearchXmlHandler(org.robolectric.RuntimeEnvironment.getApplication()));
        com.welvelia.content.db.SystemSettings.setActiveStore(9960, true);
        Menus2ScreensTest.menuItem(9961, 54, "Find a store", "", "");
        // Gives tab 9911 format type 3, a foreground image and menu item 9961, the store item
        // created above, so the tab header shows the active store's name.
        TableGateway.execSql("UPDATE CM_TAB SET MenuFormatType = 3, ForegroundImageFN = 'sample.png', MenuItemID = 9961 WHERE TabID = 9911");
        // The tab row changed after set-up cleared the controller, so it is cleared again right
        // before open().
        TabBarController.clearInstance();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TabBarController.open(host);

        TabMenu home = Robolectric.buildActivity(TabMenu.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        TextView store = Menus2ScreensTest.find(home.getWindow().getDecorView(), TextView.class, "Main Street");
        // in the program's nav bar text colour (white when the program names none)
        assertEquals(android.graphics.Color.WHITE, store.getCurrentTextColor());
    }

    @Test
    public void anEventOnlyItemShowsWhileTheVisitorIsInsideTheEventsGeofence() {
        // An event at 47.37, 8.54 with radius 500 and marked in progress; item 9923 below carries
        // EventType 2 with every requirement flag at 0, so only the geofence decides whether it
        // shows.
        TableGateway.execSql("UPDATE CM_PROGRAM SET EventLatitude = 47.3700, EventLongitude = 8.5400, EventActiveZoneRadius = 500, "
                + "IsEventInProgress = 1 WHERE ProgramID = 9901");
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, EventType, RegistrationRequired, "
                + "NotRegisteredRequired, OptionSelectedRequired, OptionNotSelectedRequired) VALUES (9923, " + Menus2ScreensTest.orgId()
                + ", 'Tonight only', 6, 2, 0, 0, 0, 0)");
        TableGateway.execSql("INSERT INTO CMTEAM_PROGRAM_SCORESMENU (ProgramID, GPMenuItemID, ParentGPMenuItemID, TargetSequence) "
                + "VALUES (9901, 9923, NULL, 2)");
        Session.getInstance().currentProgram = null;
        // a location fix inside the event's zone, with location opted in
        com.welvelia.model.DeviceInfo.gpsLocationOptInState = 1;
        // BaseX is the latitude and BaseY the longitude. The fix is 0.001 degrees north, about 111
        // m, and 0.0005 degrees east, about 38 m at this latitude, so it lies roughly 117 m from
        // the event point, well inside the radius.
        Session.getInstance().setBaseX(47.3710);
        Session.getInstance().setBaseY(8.5405);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The geofence state is computed from the program before open(), so it is already in place
        // when the tab menu picks its items.
        com.welvelia.location.LocationHelper.updateGeofenceState(Session.getInstance().getProgram(host));
        TabBarController.open(host);

        TabMenu home = Robolectric.buildActivity(TabMenu.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(true, shows(home, "Tonight only"));
    }

    @Test
    public void subMenuListsItsItemsAndBackReturnsToTheTabMenu() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TabBarController.open(host);
        // Stands for one sub-menu already open, so the back press below brings the count back to
        // 0.
        BaseMenuItem.subMenuOpenCount = 1;

        // MenuItemID 9921 is the "Sections" parent, so the sub-menu lists its child "Mail us".
        SubMenuMenuItem sub = Robolectric.buildActivity(SubMenuMenuItem.class, new Intent()
                .putExtra("MenuItemID", 9921L).putExtra("PreviousTitle", "Home")).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(true, shows(sub, "Mail us"));

        sub.backButton.performClick();
        assertEquals(TabMenu.class.getName(), shadowOf(sub).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, BaseMenuItem.subMenuOpenCount);

        // restarted without extras after the process was killed: the static stack is gone
        org.robolectric.util.ReflectionHelpers.setStaticField(SubMenuMenuItem.class, "stack", null);
        // With the static stack cleared and no extras, the sub-menu finishes itself during setup
        // instead of showing an empty list.
        assertEquals(true, Robolectric.buildActivity(SubMenuMenuItem.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void aBannerNamingASubMenuOpensItOnTheMenuItsItemsAreIn() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TabBarController.open(host);
        TabBarController.getInstance().selectedIndex = 1; // the News tab is in front; "Sections" is in the first tab's menu
        PageItem banner = new PageItem();
        banner.bannerId = 9201;
        // Points the banner at 9921, a sub-menu item that lives in the first tab's menu.
        banner.menuItemId = 9921;

        BannerSupport.showClickThru(host, null, banner);

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(SubMenuMenuItem.class.getName(), next.getComponent().getClassName());
        // The click-thru sends tab index 0, the tab whose menu holds the item, not the selected
        // index 1.
        assertEquals(0, next.getIntExtra("BannerPushNotifOrIB_TabIndex", -1));
        SubMenuMenuItem sub = Robolectric.buildActivity(SubMenuMenuItem.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(true, shows(sub, "Mail us"));
    }
}
