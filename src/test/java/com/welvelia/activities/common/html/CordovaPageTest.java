/*
 * Drives CordovaWebViewMenuItem pages in Robolectric. The set-up inserts a program and
 * organization and initializes screen metrics, and each test opens a page by its MenuItemID extra.
 * The tests check which address the web view loads and which generated value scripts sit beside a
 * local page. They also send actions through execFromPage and read the javascript: callback URL
 * that answers the page, plus the intent started for the action.
 */
package com.welvelia.activities.common.html;

import org.junit.Before;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import android.app.Activity;
import com.welvelia.AppStart;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Session;
import com.welvelia.model.OrganizationRecord;
import com.welvelia.database.tables.OrganizationWriter;
import com.welvelia.activities.common.html.cordova.XCOCordovaAPI;
import com.welvelia.activities.gpmenuitems.CordovaWebViewMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.storelocator.ZSStoreLocatorMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A Cordova page (menu item types 63/74) calling the app through XCOCordovaAPI. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPageTest {

    /** The page shown without the tab bar (its tabs come from the synced TABBARS section). */
    public static class PageWithoutTabBar extends CordovaWebViewMenuItem {
        /**
         * The flag is cleared before super.onCreate, so the base class's creation already sees the
         * tab bar as disabled.
         */
        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            tabBarEnabled = false;
            super.onCreate(savedInstanceState);
        }
    }

    @Before
    public void startApplication() throws Exception {
        // The value returned by sessionState.getExpiresIn serves as the organization id here. The
        // program row, the organization record and every later insert use it, so all rows belong
        // to one organization.
        AppStart.startApplication();
        // The program the start-up would have synced and selected
        Session session = Session.getInstance();
        TableGateway.execSql("INSERT INTO CM_PROGRAM (ProgramID, OrganizationID, TargetProgramTitle) VALUES (2601, "
                + session.sessionState.getExpiresIn() + ", 'Program')");
        // This selects program 2601 as the current program for the pages opened in each test.
        session.setProgramId(2601);
        OrganizationRecord org = new OrganizationRecord();
        org.organizationId = Integer.parseInt(session.sessionState.getExpiresIn());
        org.name = "Org";
        new OrganizationWriter().saveOrUpdate(org);
        // Screen metrics, as Main's start takes them
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // Screen metrics come from a plain activity's default display before any page screen is
        // built.
        ScreenDims.init(main, main.getWindowManager().getDefaultDisplay());
    }

    @Test
    public void aMenuItemPageLoadsItsAddress() {
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, URL) VALUES (2674, "
                + Session.getInstance().sessionState.getExpiresIn() + ", 'Offers', 74, 'http://127.0.0.1/offers.html')");
        Intent intent = new Intent().putExtra("MenuItemID", 2674L);
        CordovaWebViewMenuItem page = Robolectric.buildActivity(PageWithoutTabBar.class, intent).setup().get();
        // A type-74 item with a URL column loads that address as it stands.
        assertEquals("http://127.0.0.1/offers.html", shadowOf(page.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void menuPageGetsTheChosenStoreThePurchaseStateAndThePublicReference() throws Exception {
        String org = Session.getInstance().sessionState.getExpiresIn();
        // The page file is written into CacheDirs.htmlDir under the same name as the CM_HTMLPAGE
        // FileName, so menu item 2672 resolves to a real local file.
        java.nio.file.Files.write(new java.io.File(com.welvelia.utilities.CacheDirs.htmlDir + "menu2672.html").toPath(), "<html></html>".getBytes());
        TableGateway.execSql("INSERT INTO CM_HTMLPAGE (HTMLPageID, OrganizationID, FileName) VALUES (2690, " + org + ", 'menu2672.html')");
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, HTMLPageID) VALUES (2672, " + org + ", 'Menu', 74, 2690)");
        TableGateway.execSql("INSERT INTO CM_STORE (StoreID, OrganizationID, ZSId, AddressLine1, City) VALUES (2691, " + org + ", 'S7', '1 Main St', 'Springfield')");
        // As the store locator, a purchase and the sign-in keep them
        TableGateway.execSql("UPDATE XCO_SYSTEM SET ZSSelectedStoreID = 'S7', IsOptionSelected = 1, UserPublicReference = 'PR7' WHERE SystemID = 1");
        CordovaWebViewMenuItem page = Robolectric.buildActivity(PageWithoutTabBar.class, new Intent().putExtra("MenuItemID", 2672L)).setup().get();
        java.io.File folder = new java.io.File(shadowOf(page.getWebView()).getLastLoadedUrl().substring("file://".length())).getParentFile();
        // The three scripts are joined so each expected assignment can be found in whichever of
        // them holds it.
        String js = read(folder, "XCOZSShowMenuValues.js") + read(folder, "XCOIAPValues.js") + read(folder, "XCOPersistedValues.js");
        // The address combines AddressLine1 and City of the CM_STORE row whose ZSId is 'S7': '1
        // Main St' + ', ' + 'Springfield'.
        for (String value : new String[] {"xcoSelectedStoreID=\"S7\";", "xcoSelectedStoreAddress=\"1 Main St, Springfield\";",
                "xcoIsIAPActive=1;", "xcoIsOptionSelected=1;", "xcoUserPublicRef=\"PR7\";"}) {
            assertTrue(value + " in " + js, js.contains(value));
        }
    }

    private static String read(java.io.File folder, String name) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(folder, name).toPath()), "UTF-8");
    }

    @Test
    public void pageActionsRunAndAnswerThePage() {
        // With MenuItemID 0 there is no menu item row, yet the page still registers itself as
        // XCOCordovaAPI's current page.
        Intent intent = new Intent().putExtra("MenuItemID", 0L);
        CordovaWebViewMenuItem page = Robolectric.buildActivity(PageWithoutTabBar.class, intent).setup().get();
        assertEquals(page, XCOCordovaAPI.getMyCordovaWebViewMenuItem());

        // execFromPage returns true for a known action. The result reaches the page later as a
        // javascript: load of cordova.callbackFromNative with the same callback id.
        assertTrue(page.execFromPage("XCOCordovaAPI1", "executeDeviceWebBrowser", "[\"http://127.0.0.1/offers\"]"));
        // The browser start and the callback are posted to the main looper, so they only appear
        // after it idles.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/offers", browser.getDataString());
        String answer = shadowOf(page.getWebView()).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:cordova.callbackFromNative(\"XCOCordovaAPI1\",true,"));
        assertTrue(answer, answer.contains("\"success\":true"));

        // The store locator (the first type-71 menu item) opened to pick the store whose menu is shown
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type) VALUES (2671, "
                + Session.getInstance().sessionState.getExpiresIn() + ", 'Stores', 71)");
        // The page's argument 'showMenu' travels to the store locator as the InvokedBy extra, and
        // the locator is launched for menu item 2671.
        assertTrue(page.execFromPage("XCOCordovaAPI3", "executeStoreLocator", "[\"showMenu\"]"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent locator = shadowOf(page).getNextStartedActivity();
        assertEquals(ZSStoreLocatorMenuItem.class.getName(), locator.getComponent().getClassName());
        assertEquals(2671L, locator.getLongExtra("MenuItemID", 0));
        assertEquals("showMenu", locator.getStringExtra("InvokedBy"));

        // An unknown action returns false and is still answered, with a false status in the
        // callback.
        assertFalse(page.execFromPage("XCOCordovaAPI2", "noSuchAction", "[]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page.getWebView()).getLastLoadedUrl().startsWith("javascript:cordova.callbackFromNative(\"XCOCordovaAPI2\",false,"));
    }
}
