/*
 * Drives the account, feedback, password, order history, store locator and waitlist screens
 * against an ApiStandInServer under Robolectric. Setup mirrors start-up: settings are parsed and
 * the app installed. Then the organization row is rewritten so its ZS columns hold the server's
 * identifiers and base URL, ApiConfig reloads it, and the program is marked registered with the
 * waitlist enabled. Tests create accounts by posting straight to the server, sign in through the
 * app's secondary AuthSession, and open screens as menu items or intro pages. Because replies
 * arrive on HTTP client threads, results are polled with until and checked both on screen and in
 * the server's recorded accounts, feedback and reset emails.
 */
package com.welvelia.activities.gpmenuitems.zipscene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.activities.gpmenuitems.zipscene.storelocator.ZSStoreLocatorMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.transhistory.ZSTransactionHistoryMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.waitlist.WaitBannerController;
import com.welvelia.activities.gpmenuitems.zipscene.waitlist.ZSGetOnWaitlist;
import com.welvelia.database.tables.SystemRecord;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.AppConfig;
import com.welvelia.model.Session;
import com.welvelia.model.SurveyConfig;
import com.welvelia.network.request.ApiConfig;
import com.welvelia.network.request.AuthSession;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.standin.api.ApiStandInServer;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The account, order history, store and waitlist screens against the REST API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZipsceneJobsTest {

    /**
     * These are the ten one-digit phone boxes in entry order; type puts character i into box i.
     */
    private static final int[] PHONE_DIGITS = {R.id.etcpndig0, R.id.etcpndig1, R.id.etcpndig2, R.id.etcpndig3,
            R.id.etcpndig4, R.id.etcpndig5, R.id.etcpndig6, R.id.etcpndig7, R.id.etcpndig8, R.id.etcpndig9};
    private static final int[] CODE_DIGITS = {R.id.etgvcdig0, R.id.etgvcdig1, R.id.etgvcdig2, R.id.etgvcdig3};
    /**
     * The same email and password both create the account at the server and sign in, so changing
     * one breaks the sign-in.
     */
    private static final String EMAIL = "ann@example.com", PASSWORD = "secret1";

    private ApiStandInServer api;

    @Before
    public void standIn() throws Exception {
        // As at start-up: the application settings parsed, then the database, organization and program installed.
        new com.welvelia.xml.AppConfigParser(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.application_settings));
        com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(9001L);
        api = new ApiStandInServer(0);
        api.start();
        // The organization ID is read from sessionState.getExpiresIn(). menuItem and the intro
        // page insert use the same value for OrganizationID, so all rows land under one
        // organization.
        String org = Session.getInstance().sessionState.getExpiresIn();
        // INSERT OR REPLACE overwrites any row already held for this organization instead of
        // failing on its key.
        TableGateway.execSql("INSERT OR REPLACE INTO SA_ORGANIZATION (OrganizationID, Name, ZSBrandID, ZSNamespace,"
                + " ZSServiceToken, ZSLoyaltyID, ZSWaitListType, ZSURL) VALUES (" + org + ", 'Org', '"
                + ApiStandInServer.BRAND_ID + "', '" + ApiStandInServer.ACCOUNT_ID + "', '" + ApiStandInServer.SERVICE_TOKEN + "', '"
                + ApiStandInServer.LOYALTY_ID + "', '" + ApiStandInServer.CLIENT_ID + "', '" + api.getBaseUrl() + "')");
        // This must follow the insert so that ApiConfig picks up the server's URL and identifiers.
        ApiConfig.getInstance().loadOrganization(Long.parseLong(org));
        // A registration program with the waitlist switched on (its settings JSON).
        AppConfig program = Session.getInstance().getProgram(RuntimeEnvironment.getApplication());
        // The program's payload is replaced with settings JSON that switches the waitlist on, and
        // it is flagged as registered.
        program.payload = new SurveyConfig(new JSONObject("{\"waitlist\":{\"enable\":1}}"));
        program.isRegistered = true;
    }

    @After
    public void stop() {
        api.stop();
        com.welvelia.database.tables.DatabaseHelper.closeDatabase();
    }

    /**
     * Stores a menu item of the given type under the current organization. INSERT OR REPLACE lets
     * an ID be written again without a key clash.
     */
    private static void menuItem(long id, int type) {
        TableGateway.execSql("INSERT OR REPLACE INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type) VALUES ("
                + id + ", " + Session.getInstance().sessionState.getExpiresIn() + ", 'Item " + id + "', " + type + ")");
    }

    /**
     * setup() runs create, start and resume, so any requests the screen makes on start have
     * already been sent when this returns.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent extras) {
        return Robolectric.buildActivity(screen, extras).setup().get();
    }

    private static <T extends Activity> T open(Class<T> screen, long menuItemId, int type) {
        menuItem(menuItemId, type);
        return open(screen, new Intent().putExtra("MenuItemID", menuItemId));
    }

    /** Runs the main looper until the condition holds (replies arrive on the HTTP client's threads). */
    private static void until(Callable<Boolean> done) throws Exception {
        // Checked once up front, so a condition that already holds costs no waiting.
        boolean met = done.call();
        // The loop runs at most 250 rounds of 20 ms looper idle plus a 20 ms real sleep, roughly
        // five seconds of real time or more. If the condition still fails, assertTrue fails the
        // test.
        for (int i = 0; i < 250 && !met; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            met = done.call();
        }
        assertTrue(met);
    }

    private static Intent nextStarted(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Only as many boxes as there are digits get filled. Giving more digits than fields runs past
     * the array.
     */
    private static void type(Activity screen, int[] fields, String digits) {
        for (int i = 0; i < digits.length(); i++) {
            ((EditText) screen.findViewById(fields[i])).setText(digits.substring(i, i + 1));
        }
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Sends JSON straight to the server, bypassing the app. For status 400 and above the body is
     * read from the error stream, and the \A delimiter makes Scanner return the whole body as one
     * token, or "" when it is empty.
     */
    private String post(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(api.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    /** An account made at the stand-in, signed in through the app's session (as the sign-in page does). */
    private ApiStandInServer.Account signedIn() throws Exception {
        createAccount();
        final AuthSession session = ApiConfig.getInstance().getSecondarySession();
        session.requestTokenWithEmail(EMAIL, PASSWORD, null, 0);
        // Sign-in counts as done only once the token has arrived and the stored system settings
        // are marked locked.
        until(() -> session.accessToken != null && new SystemRecord().selectSystem().getSettings().isLocked);
        // The server's account object is returned so tests can check the fields that screens later
        // change on it.
        return api.findAccount(EMAIL);
    }

    /** An account made at the stand-in by phone verification and registration. */
    private void createAccount() throws Exception {
        String base = "/api/account/" + ApiStandInServer.ACCOUNT_ID + "/";
        // The phone code has to be requested first, because register reads it back from the server
        // through getVerificationCode.
        post(base + "sendPhoneVerification", "{\"brandId\":\"" + ApiStandInServer.BRAND_ID + "\",\"phone\":\"3125550100\"}");
        post(base + "register", new JSONObject().put("data", new JSONObject().put("firstName", "Ann").put("lastName", "Lee")
                .put("email", EMAIL).put("password", PASSWORD).put("phone", "3125550100")
                .put("phoneVerificationCode", api.getVerificationCode("3125550100"))).toString());
    }

    @Test
    public void userSignsInOnTheSignInPage() throws Exception {
        createAccount();
        // Intro page 9700 is inserted for the current organization so that the sign-in page has a
        // database row to open with.
        TableGateway.execSql("INSERT INTO CM_INTROPAGE (IntroPageID, OrganizationID, Type, EventType, TargetTitle) VALUES (9700, "
                + Session.getInstance().sessionState.getExpiresIn() + ", 0, 1, 'Sign in')");
        ZSSignInMenuItem page = open(ZSSignInMenuItem.class,
                new Intent().putExtra("IntroPageID", 9700L).putExtra("PreviousTitle", "Home"));
        ((EditText) page.findViewById(R.id.etemailorphone)).setText(EMAIL);
        ((EditText) page.findViewById(R.id.etpassword)).setText(PASSWORD);
        page.findViewById(R.id.btnsignin).performClick();
        // Finishing marks the end of the flow, and the token check then confirms the sign-in took
        // effect.
        until(page::isFinishing);
        assertNotNull(ApiConfig.getInstance().getSecondarySession().accessToken);
    }

    @Test
    public void newUserSignsUpByPhoneAndAWrongCodeIsRefused() throws Exception {
        // As the welcome page does at start, the app's (primary) token is obtained with the organization's service token.
        final AuthSession primary = ApiConfig.getInstance().getPrimarySession();
        assertTrue(primary.isReady());
        // The primary session must be ready before this request, and the test checks that first.
        primary.request(ApiConfig.getInstance().getRegionCode(), null, 0);
        until(() -> primary.accessToken != null);
        // The primary token's reply is also expected to leave options JSON in the stored system
        // settings.
        assertNotNull(new SystemRecord().selectSystem().getSettings().optionsJson);

        ZSNewPhoneNumber1SendVerificationMenuItem number = open(ZSNewPhoneNumber1SendVerificationMenuItem.class,
                new Intent().putExtra("MenuItemID", 9601L).putExtra("NewAccount", true));
        type(number, PHONE_DIGITS, "2175550199");
        // Done on the last digit takes no digit a second time.
        ((EditText) number.findViewById(R.id.etcpndig9)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        number.findViewById(R.id.btncpncontinue).performClick();
        // Continue has to start the code screen with the ten digits typed as PhoneNumber.
        Intent toCode = nextStarted(number);
        assertEquals(ZSNewPhoneNumber2GetVerificationCodeMenuItem.class.getName(), toCode.getComponent().getClassName());
        assertEquals("2175550199", toCode.getStringExtra("PhoneNumber"));

        ZSNewPhoneNumber2GetVerificationCodeMenuItem code = open(ZSNewPhoneNumber2GetVerificationCodeMenuItem.class, toCode);
        // Picks a code that cannot be right: "1111" when the real code is "0000", otherwise
        // "0000". No button is pressed, so filling the fourth box is what submits the code.
        type(code, CODE_DIGITS, "0000".equals(api.getVerificationCode("2175550199")) ? "1111" : "0000");
        // Resend stays disabled while the typed code is being checked.
        assertFalse(code.findViewById(R.id.btngvcresend).isEnabled());
        // Refused: the error is shown, the buttons come back and the entry starts again.
        until(() -> code.findViewById(R.id.btngvcresend).isEnabled());
        assertFalse(code.isFinishing());
        // After the refusal the latest dialog must no longer be a ProgressDialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
        assertEquals("", text(code, R.id.etgvcdig0));

        // The real code typed in all four boxes must lead on to profile creation, again without a
        // click.
        type(code, CODE_DIGITS, api.getVerificationCode("2175550199"));
        Intent toProfile = nextStarted(code);
        assertEquals(ZSCreateProfileMenuItem.class.getName(), toProfile.getComponent().getClassName());

        ZSCreateProfileMenuItem profile = open(ZSCreateProfileMenuItem.class, toProfile);
        ((EditText) profile.findViewById(R.id.etcproffirstname)).setText("Bo");
        ((EditText) profile.findViewById(R.id.etcproflastname)).setText("Ray");
        ((EditText) profile.findViewById(R.id.etcprofemail)).setText("bo@example.com");
        ((EditText) profile.findViewById(R.id.etcprofpassword)).setText("longsecret");
        // The terms are ticked after the fields are filled, the order in which the save button is
        // shown.
        profile.findViewById(R.id.ibcproftermsicon).performClick();
        profile.findViewById(R.id.btnepsave).performClick();
        until(profile::isFinishing);
        // The account is looked up at the server by phone, which proves registration used the
        // number verified earlier.
        assertEquals("bo@example.com", api.findAccount("2175550199").email);
        assertNotNull(ApiConfig.getInstance().getSecondarySession().accessToken);
        assertTrue(new SystemRecord().selectSystem().getSettings().isLocked);
    }

    @Test
    public void feedbackIsSentAndAPasswordResetIsAsked() throws Exception {
        signedIn();
        ZSAppFeedbackMenuItem feedback = open(ZSAppFeedbackMenuItem.class, 9608, 75);
        ((EditText) feedback.findViewById(R.id.etafemail)).setText(EMAIL);
        EditText body = (EditText) feedback.findViewById(R.id.etaffeedback);
        body.setText("Great food");
        body.onEditorAction(EditorInfo.IME_ACTION_DONE);
        feedback.findViewById(R.id.btnafcontinue).performClick();
        // Continue is disabled right after the click, while the feedback request is in flight.
        assertFalse(feedback.findViewById(R.id.btnafcontinue).isEnabled());
        until(feedback::isFinishing);
        JSONObject sent = api.getFeedback().get(0);
        // The form ID is the brand ID followed by "_help".
        assertEquals(ApiStandInServer.BRAND_ID + "_help", sent.getString("formId"));
        assertEquals("Great food", sent.getJSONObject("formBody").getString("body"));

        ZSResetMyPassword1MenuItem reset = open(ZSResetMyPassword1MenuItem.class, 9609, 66);
        EditText email = (EditText) reset.findViewById(R.id.etrp1email);
        email.setText(EMAIL);
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        reset.findViewById(R.id.btnrp1continue).performClick();
        // Done once the server has a reset email recorded for the address and the instructions
        // have switched to their second text.
        until(() -> api.getResetEmails().contains(EMAIL) && text(reset, R.id.tvrp1instructions)
                .equals(reset.getString(R.string.txtRP1Instructions2)));
    }

    @Test
    public void saveButtonShowsWhenTheTermsAreTickedAfterTheFields() throws Exception {
        // Gives the extras the code screen would pass on, so the profile screen opens as a new
        // account without the verification steps.
        ZSCreateProfileMenuItem profile = open(ZSCreateProfileMenuItem.class, new Intent().putExtra("MenuItemID", 9610L)
                .putExtra("NewAccount", true).putExtra("PhoneNumber", "2175550199").putExtra("PhoneVerificationCode", "1234"));
        ((EditText) profile.findViewById(R.id.etcproffirstname)).setText("Bo");
        ((EditText) profile.findViewById(R.id.etcproflastname)).setText("Ray");
        ((EditText) profile.findViewById(R.id.etcprofemail)).setText("bo@example.com");
        ((EditText) profile.findViewById(R.id.etcprofpassword)).setText("longsecret");
        profile.findViewById(R.id.ibcproftermsicon).performClick();
        assertEquals(android.view.View.VISIBLE, profile.findViewById(R.id.btnepsave).getVisibility());
    }

    @Test
    public void signedInUserEditsProfileChangesPasswordAndSignsOut() throws Exception {
        ApiStandInServer.Account account = signedIn();

        ZSEditProfileMenuItem edit = open(ZSEditProfileMenuItem.class, 9602, 64);
        // The edit screen opens filled with the signed-in account's first name.
        assertEquals("Ann", text(edit, R.id.etepfirstname));
        ((EditText) edit.findViewById(R.id.etepfirstname)).setText("Anna");
        edit.findViewById(R.id.btnepsave).performClick();
        assertFalse(edit.findViewById(R.id.btnepsave).isEnabled());
        until(edit::isFinishing);
        // The server's account object is changed in place, so the reference from signedIn shows
        // the edit.
        assertEquals("Anna", account.firstName);
        // Kept with the stored session, so the next start restores the edited name.
        assertEquals("Anna", new AuthSession(false).userRequest.firstName);

        ZSChangePasswordMenuItem change = open(ZSChangePasswordMenuItem.class, 9603, 66);
        EditText current = (EditText) change.findViewById(R.id.etcpcurrentpwd), next = (EditText) change.findViewById(R.id.etcpnewpwd);
        current.setText(PASSWORD);
        current.onEditorAction(EditorInfo.IME_ACTION_DONE);
        next.setText("secret22");
        next.onEditorAction(EditorInfo.IME_ACTION_DONE);
        change.findViewById(R.id.btncpchangepwd).performClick();
        until(change::isFinishing);
        assertEquals("secret22", account.password);

        ZSSignOutMenuItem out = open(ZSSignOutMenuItem.class, 9604, 68);
        // Sign-out runs as soon as the screen opens, with no click. Two seconds of looper time let
        // it finish and start the TabMenu.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(out.isFinishing());
        assertEquals(com.welvelia.activities.gpmenuitems.TabMenu.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        assertNull(ApiConfig.getInstance().getSecondarySession().accessToken);
        // Signing out must clear the secondary token and unlock the stored settings that sign-in
        // locked.
        assertFalse(new SystemRecord().selectSystem().getSettings().isLocked);
    }

    @Test
    public void signedInUserSeesOrderHistory() throws Exception {
        // The order is given a fixed timestamp so the text in the date column is the same on every
        // run.
        api.addOrder(signedIn(), "101", 12.5, new Date(1700000000000L));
        ZSTransactionHistoryMenuItem history = open(ZSTransactionHistoryMenuItem.class, 9605, 67);
        final ListView list = findList(history.getWindow().getDecorView());
        // The adapter may still be unset until the history reply arrives, hence the null check.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("In-Store Purchase", ((TextView) row.findViewById(R.id.tvTransRowTitle)).getText().toString());
        // The description shows the amount as the double prints, followed by the store ID.
        assertEquals("$12.5 Store: 101", ((TextView) row.findViewById(R.id.tvTransRowDescription)).getText().toString());
        assertEquals("Nov 14", ((TextView) row.findViewById(R.id.tvTransRowDate)).getText().toString());
    }

    /**
     * A depth-first search that returns the first ListView in child order, or null if there is
     * none.
     */
    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void aSecondMenuOrStoreListCallWithinADayIsAnsweredFromTheCache() throws Exception {
        api.addStore("101", "Main Street", "1 Main Street", "Springfield", "IL", "62701", "217-555-0101", 39.7990, -89.6440);
        final int[] answers = {0};
        // Counts completed replies only. A failed call shows up as an until timeout, not as an
        // error.
        com.welvelia.network.request.ResponseListener counter = new com.welvelia.network.request.ResponseListener() {
            public void requestCompleted(String name, int status, String body, okhttp3.Response response, int code) { answers[0]++; }
            public void requestFailedToExecute(String name, okhttp3.Request request, IOException e, int code) { }
        };
        // The boolean tells whether the answer came from the cache: false on this first call,
        // which goes to the server, and true on the repeat.
        assertFalse(new com.welvelia.network.request.MenuRequest().getMenu("101", counter, null, 0));
        until(() -> answers[0] == 1);
        assertTrue(new com.welvelia.network.request.MenuRequest().getMenu("101", counter, null, 0));
        assertFalse(new com.welvelia.network.request.LocationRequest2().requestLocations(0, counter, null, 0));
        until(() -> answers[0] == 2);
        assertTrue(new com.welvelia.network.request.LocationRequest2().requestLocations(0, counter, null, 0));
    }

    @Test
    public void signedInUserFindsAStoreJoinsAndLeavesItsWaitlist() throws Exception {
        final ApiStandInServer.Account account = signedIn();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Both location providers are switched off, so the device gives no fix during the test.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // One party already waits at each store, so the stores are not "seating now".
        api.addStore("101", "Main Street", "1 Main Street", "Springfield", "IL", "62701", "217-555-0101", 39.7990, -89.6440).waitlist.add("u-other");
        api.addStore("102", "Lakeside", "20 Lake Drive", "Chicago", "IL", "60601", "312-555-0102", 41.8860, -87.6180).waitlist.add("u-other");
        menuItem(9606, 71);
        // List2 gets a GeocodeURL option holding the server's URL-encoded base URL.
        TableGateway.execSql("UPDATE CM_GPMENUITEM SET List2='GeocodeURL=" + java.net.URLEncoder.encode(api.getBaseUrl(), "UTF-8")
                + "' WHERE GPMenuItemID=9606");
        final ZSStoreLocatorMenuItem locator = open(ZSStoreLocatorMenuItem.class, new Intent().putExtra("MenuItemID", 9606L));
        final ListView stores = (ListView) locator.findViewById(R.id.lvstorelist);
        // Both added stores must be listed before the search starts.
        until(() -> stores.getAdapter() != null && stores.getAdapter().getCount() == 2);
        // A place typed in the search bar is looked up through the geocoding call the option points at.
        locator.findViewById(R.id.rlsearchinfo).performClick();
        ((android.widget.SearchView) locator.findViewById(R.id.svSearchView)).setQuery("Chicago", false);
        // The lookup runs off the UI thread, and its answer then replaces the rows shown.
        until(() -> "Chicago, IL 60601, USA".equals(text(stores.getAdapter().getView(0, null, stores), R.id.tvRowSearchName)));
        // The geocoded place replaces the two store rows with a single row.
        assertEquals(1, stores.getAdapter().getCount());
        // Going back from the search must bring the two store rows back.
        locator.findViewById(R.id.baseBackBtn).performClick();
        until(() -> stores.getAdapter() != null && stores.getAdapter().getCount() == 2);
        android.view.View first = stores.getAdapter().getView(0, null, stores);
        // The row's container (the row itself) carries the row position as its id.
        first.performClick();
        final android.view.View[] join = new android.view.View[1];
        // Rows are rebuilt from the adapter each round until one of them carries the waitlist join
        // control.
        until(() -> {
            for (int i = 0; i < stores.getAdapter().getCount() && join[0] == null; i++)
                join[0] = stores.getAdapter().getView(i, null, stores).findViewById(R.id.rlStoreDetailRow_GetOnWaitlist);
            return join[0] != null;
        });
        // The store's wait, once answered, is kept on its store record.
        until(() -> "5-10".equals(String.valueOf(
                TableGateway.queryRows("SELECT WaitlistTime FROM CM_STORE WHERE ZSId='101'")[0][0].value)));
        join[0].performClick();
        Intent toJoin = nextStarted(locator);
        assertEquals(ZSGetOnWaitlist.class.getName(), toJoin.getComponent().getClassName());

        ZSGetOnWaitlist waitlist = open(ZSGetOnWaitlist.class, toJoin);
        assertEquals("Ann Lee", text(waitlist, R.id.tvgowl_name));
        // Only the digits are compared, and only the ending, so formatting and any prefix do not
        // matter.
        assertTrue(text(waitlist, R.id.tvgowl_phonenumber).replaceAll("[^0-9]", "").endsWith("3125550100"));
        waitlist.findViewById(R.id.btngowl_getonlist).performClick();
        // The user's status JSON must report inline true once the join has been answered.
        until(() -> WaitBannerController.getUserStatus() != null && WaitBannerController.getUserStatus().optBoolean("inline"));
        String storeId = toJoin.getStringExtra("ZSStoreId");
        // The server still holds the very account object signed in earlier, and the status names
        // the store the join intent carried.
        assertTrue(api.findAccount(EMAIL) == account && WaitBannerController.getUserStatus().optString("locationId").equals(storeId));

        ZSHomePageMenuItem home = open(ZSHomePageMenuItem.class, 9607, 70);
        // The leave button only exists once the home page has built the waitlist banner.
        until(() -> home.findViewById(R.id.btnwlbannerA_leave) != null);
        assertEquals("1 Main Street", text(home, R.id.tvwlbannerA_addressLine1));
        home.findViewById(R.id.btnwlbannerA_leave).performClick();
        // The leave button disappearing marks that the banner was rebuilt after leaving.
        until(() -> home.findViewById(R.id.btnwlbannerA_leave) == null);
        // Out of line: the status, fetched again after the leave, says so.
        assertFalse(WaitBannerController.getUserStatus() != null && WaitBannerController.getUserStatus().optBoolean("inline"));
    }
}
