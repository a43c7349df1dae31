/*
 * Checks that values from the application settings file and from the XCO_SYSTEM row reach the
 * session's shared settings object. It also checks that choices made on the settings screens
 * survive a reload of the system row, and covers SystemSettings' stores for refresh time, contact
 * info and beacon categories. Some tests build only the session from a plist string; others
 * install the app and drive the screens through their button fields.
 */
package com.welvelia.model;

import com.welvelia.database.TestDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.xml.AppConfigParser;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The application settings file and the XCO_SYSTEM overrides fill the one settings object that
 * every reader reaches through the session, and the program chosen reaches getValidProgramId.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {

    /**
     * One plist key and string value pair, in the form the settings file holds them.
     */
    private static String entry(String key, String value) {
        return "<key>" + key + "</key>\n<string>" + value + "</string>\n";
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    @Test
    public void settingsFileAndSystemOverridesReachEveryReader() throws Exception {
        Session session = Session.getInstance();
        // Reset so the session takes in the settings file again instead of keeping an earlier
        // parse.
        session.parsed = false;
        String plist = "<plist><dict>\n" + entry("applicationType", "AndroidHD") + entry("applicationKey", "KEY1")
                + entry("applicationVersion", "4.2") + entry("organizationID", "1001")
                + entry("hostURL", "http://127.0.0.1:8080") + entry("dbSchemaVersion", "1")
                + entry("enableSettingsPage", "YES") + "</dict></plist>";
        // Parsing happens in the constructor; the object itself is not kept.
        new AppConfigParser(new ByteArrayInputStream(plist.getBytes("UTF-8")));

        // The session's differently named settings references are the same object, so a value set
        // through one is read through all of them.
        assertSame(session.sessionState, session.settings);
        assertSame(session.sessionState, session.appConfig);
        assertEquals("1001", session.settings.getOrganizationId());
        assertEquals("1001", session.sessionState.getExpiresIn());
        // The organization string 1001 is also read back as a number.
        assertEquals(1001L, session.organization.getId());
        assertEquals("http://127.0.0.1:8080", session.config.getBaseUrl());
        assertEquals("KEY1", session.appConfig.getAppKey());
        assertEquals("AndroidHD", session.query.getAppType());
        assertEquals("4.2", session.settings.getVersion());
        // YES for enableSettingsPage makes the settings page visible.
        assertTrue(session.status.isSettingsVisible());

        Context context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);
        // Once loadSystemOverrides runs, the overrides in the system row replace the server URL
        // and organization from the settings file, and RefreshOnEveryRestart 1 becomes refresh
        // state 1.
        TableGateway.executeSql("UPDATE XCO_SYSTEM SET ASOverrideServerURL='http://127.0.0.1:9090',"
                + " ASOverrideOrganizationID=1002, RefreshOnEveryRestart=1 WHERE SystemID=1");
        SystemSettings.loadSystemOverrides();
        assertEquals("http://127.0.0.1:9090", session.settings.getServerUrl());
        assertEquals("1002", session.appConfig.getOrganizationId());
        assertEquals(1, session.status.getRefreshState());
    }

    /** The settings screen (menu item type 19), opened as its menu item does. */
    private static android.app.Activity settingsScreen() {
        return org.robolectric.Robolectric.buildActivity(com.welvelia.activities.gpmenuitems.SettingsMenuItem.class,
                new android.content.Intent().putExtra("MenuItemID", 0L)).setup().get();
    }

    /** Taps the screen's button (by its field) and opens the screen it starts. */
    private static android.app.Activity tap(android.app.Activity screen, String button, Class<? extends android.app.Activity> next) {
        ((android.view.View) org.robolectric.util.ReflectionHelpers.getField(screen, button)).performClick();
        // Opens the activity that the tapped button started, using the intent it was started with.
        return org.robolectric.Robolectric.buildActivity(next, org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    @Test
    @Config(application = com.welvelia.edgellhtf.XCOApplication.class)
    public void refreshContentChoiceIsKeptAfterARestart() throws Exception {
        com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(9001);
        android.app.Activity settings = settingsScreen();
        ((android.view.View) org.robolectric.util.ReflectionHelpers.getField(settings, "highButton")).performClick();

        // a restart: the session is set up again from XCO_SYSTEM
        Session.getInstance().status.setCounter(0);
        // Reloads as at a restart. The refresh state was reset to 0 just above, so a 1 can only
        // come from the choice stored when the button was tapped.
        SystemSettings.loadSystemOverrides();
        assertEquals(1, Session.getInstance().status.getRefreshState());
    }

    @Test
    @Config(application = com.welvelia.edgellhtf.XCOApplication.class)
    public void supportPageMailsTheSupportAddressForAVisitorAndCopyrightsShowItsPage() throws Exception {
        com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(9001);
        android.app.Activity settings = settingsScreen();
        android.app.Activity support = tap(settings, "supportButton", com.welvelia.activities.gpmenuitems.SettingsSupport.class);
        ((android.view.View) org.robolectric.util.ReflectionHelpers.getField(support, "emailButton")).performClick();
        // The email intent's first recipient must be a well-formed address.
        String to = org.robolectric.Shadows.shadowOf(support).getNextStartedActivity().getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0];
        assertTrue(to, android.util.Patterns.EMAIL_ADDRESS.matcher(to).matches());

        android.app.Activity copyrights = tap(settings, "copyrightsButton", com.welvelia.activities.gpmenuitems.SettingsCopyrights.class);
        String url = org.robolectric.Shadows.shadowOf(com.welvelia.activities.gpmenuitems.Menus2ScreensTest.find(
                copyrights.getWindow().getDecorView(), android.webkit.WebView.class, null)).getLastLoadedUrl();
        // Reads the whole asset behind the WebView's last loaded URL as one string, after
        // stripping the asset URL prefix.
        java.util.Scanner page = new java.util.Scanner(copyrights.getAssets().open(url.replace("file:///android_asset/", ""))).useDelimiter("\\A");
        assertTrue(page.next().contains("<h2>Copyrights</h2>"));
    }

    @Test
    @Config(application = com.welvelia.edgellhtf.XCOApplication.class)
    public void movieQualityChoiceIsKeptAfterARestart() throws Exception {
        com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(9001);
        android.app.Activity quality = org.robolectric.Robolectric.buildActivity(com.welvelia.activities.gpmenuitems.SettingsMovieDefinition.class,
                new android.content.Intent().putExtra("MenuItemID", 0L)).setup().get();
        android.view.View highest = quality.findViewById(20);
        // Selected with a down touch event rather than a click; back is then pressed before the
        // reload.
        highest.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        quality.findViewById(com.welvelia.edgellhtf.R.id.baseBackBtn).performClick();

        // Cleared so that the 2 read after the reload can only come from the stored choice.
        DeviceInfo.movieDownloadDefinition = 0;
        SystemSettings.loadSystemOverrides();
        assertEquals(2, DeviceInfo.movieDownloadDefinition);
    }

    @Test
    @Config(application = com.welvelia.edgellhtf.XCOApplication.class)
    public void programWhoseWelcomeGuideIsTheEulaOffersItOnTheSettingsScreen() throws Exception {
        com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(9001);
        // Writes the EULA file to the html cache folder, then adds an html page row, a guide
        // pointing at it, and sets that guide as the program's welcome guide.
        java.nio.file.Files.write(new java.io.File(CacheDirs.htmlDir + "eula9601.html").toPath(), "<html>Terms</html>".getBytes());
        TableGateway.execSql("INSERT INTO CM_HTMLPAGE (HTMLPageID, OrganizationID, FileName) VALUES (9601, 1001, 'eula9601.html')");
        TableGateway.execSql("INSERT INTO CM_GUIDE (GuideID, OrganizationID, TargetTitle, HTMLPageID) VALUES (9602, 1001, 'EULA', 9601)");
        TableGateway.execSql("UPDATE CM_PROGRAM SET WelcomeGuideID = 9602 WHERE ProgramID = 9001");
        // Cleared so the next program read sees the new welcome guide; the welcome page is then
        // created with that program.
        Session.getInstance().currentProgram = null;
        org.robolectric.Robolectric.buildActivity(com.welvelia.activities.intropages.WelcomePage.class).create();

        android.app.Activity settings = settingsScreen();
        android.view.View eula = (android.view.View) org.robolectric.util.ReflectionHelpers.getField(settings, "eulaButton");
        // The button's parent row is the view that is shown or hidden.
        assertEquals(android.view.View.VISIBLE, ((android.view.View) eula.getParent()).getVisibility());
        android.app.Activity page = tap(settings, "eulaButton", com.welvelia.activities.gpmenuitems.SettingsEULA.class);
        android.webkit.WebView view = com.welvelia.activities.gpmenuitems.Menus2ScreensTest.find(page.getWindow().getDecorView(), android.webkit.WebView.class, null);
        String url = org.robolectric.Shadows.shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.endsWith("eula9601.html"));
    }

    @Test
    public void chosenProgramIsTheValidProgram() {
        Session session = Session.getInstance();
        // Program 0 counts as none, so getValidProgramId gives -1.
        session.setProgramId(0);
        assertEquals(-1L, session.getValidProgramId());
        // Once the field is set directly, 2001 comes back as the valid program.
        session.programId = 2001;
        assertEquals(2001L, session.getValidProgramId());
    }

    @Test
    public void systemSettingsKeepRefreshTimeRegistrationAndBeaconCategories() {
        Context context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);

        SystemSettings.updateLastRefreshTime();
        // The refresh time is stored as now, so the seconds since it are under a minute.
        assertTrue(SystemSettings.getSecondsSinceRefresh() < 60);

        assertFalse(SystemSettings.isUserRegistered());
        // The user counts as registered once contact info is set.
        SystemSettings.setUserContactInfo("Ann", "Smith", "ann@example.com", "12345", null);
        assertTrue(SystemSettings.isUserRegistered());
        assertEquals("Ann", SystemSettings.getFirstName());

        SystemSettings.addBeaconCategory("Food");
        // Categories are joined with | in the order added. Adding Food again returns the same list
        // unchanged, and removing Food returns what is left.
        assertEquals("Food|Shops", SystemSettings.addBeaconCategory("Shops"));
        assertEquals("Food|Shops", SystemSettings.addBeaconCategory("Food"));
        assertEquals("Shops", SystemSettings.removeBeaconCategory("Food"));
        assertFalse(SystemSettings.hasBeaconCategory("Food"));
    }
}
