/*
 * Tests two client layers against an ApiStandInServer: the organization REST calls, configured
 * from an OrganizationRecord saved in the database, and the RatnerCo calls, which take their host
 * from the session settings. Every call reports through one shared listener that queues a name,
 * status and body for each reply. reply() waits for the next queued entry, so each test makes one
 * call, takes its reply and only then makes the next. Each test gets a fresh database and a new
 * server on a free port, and both are closed after it.
 */
package com.welvelia.network;

import com.welvelia.database.TestDatabase;

import android.app.Application;
import android.content.Context;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.utilities.CacheDirs;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welvelia.database.tables.OrganizationWriter;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.xml.AppConfigParser;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.OrganizationRecord;
import com.welvelia.model.Session;
import com.welvelia.network.api.EmployeeListRequest;
import com.welvelia.network.api.UserSession;
import com.welvelia.network.request.AccountRequest;
import com.welvelia.network.request.ApiConfig;
import com.welvelia.network.request.AuthSession;
import com.welvelia.network.request.LoyaltyRequest;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.standin.api.ApiStandInServer;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The organization REST API (network/request) and the RatnerCo calls (network/api) against the
 * API stand-in, reached through the organization record's URL and the host URL setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientTest {

    @Before
    public void installDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);
        CacheDirs.createDirectories("");
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    private static final String PHONE = "3125550199";
    private ApiStandInServer api;
    /**
     * A blocking queue lets the test thread wait for callbacks, whichever thread delivers them;
     * entries come out in the order they arrived.
     */
    private final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();
    private final ResponseListener listener = new ResponseListener() {
        @Override
        public void requestCompleted(String name, int status, String body, Response r, int code) {
            // Only the name, HTTP status and body are kept; the Response object and the request
            // code are dropped.
            replies.add(new Object[]{name, status, body});
        }

        @Override
        public void requestFailedToExecute(String name, Request r, IOException e, int code) {
            // A call that never executes is queued with status -1 and the exception's text, so the
            // test fails on a status mismatch instead of waiting for a timeout.
            replies.add(new Object[]{name, -1, String.valueOf(e)});
        }
    };

    @Before
    public void startApi() throws IOException {
        // Port 0 lets the system choose the port; getBaseUrl() is how the tests learn it.
        api = new ApiStandInServer(0);
        api.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    private Object[] reply() throws InterruptedException {
        // Waits at most 20 seconds; a null from poll means no callback arrived in that time, and
        // the assertion fails with "no reply".
        Object[] r = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull("no reply", r);
        return r;
    }

    @Test
    public void signUpByPhoneThenSignInAndRefreshTheToken() throws Exception {
        // The organization record as the content sync stores it (SA_ORGANIZATION, <Org ZURL=...>)
        OrganizationRecord org = new OrganizationRecord();
        org.organizationId = 4101;
        org.name = "Org";
        // The record's URL points the REST client at this test's server, and the other zs fields
        // carry the ids the server expects.
        org.zsUrl = api.getBaseUrl();
        org.zsNamespace = ApiStandInServer.ACCOUNT_ID;
        org.zsBrandId = ApiStandInServer.BRAND_ID;
        org.zsLoyaltyId = ApiStandInServer.LOYALTY_ID;
        org.zsWaitlistType = ApiStandInServer.CLIENT_ID;
        new OrganizationWriter().saveOrUpdate(org);
        ApiConfig config = ApiConfig.getInstance();
        // Reads organization 4101 back from the database, so it must run after saveOrUpdate; the
        // session taken next is the one the signed-in calls below use.
        config.loadOrganization(4101);
        AuthSession session = config.getSecondarySession();

        new AccountRequest().requestPhoneVerification(PHONE, listener, null, 1);
        assertEquals(200, reply()[1]);
        new AccountRequest().checkPhoneVerification(PHONE, "000000", listener, null, 2);
        // A code other than the one the server issued must come back as not verified.
        assertFalse(new JSONObject((String) reply()[2]).getBoolean("verified"));
        // The real code is taken from the server's own state for this phone and then reused at
        // sign-up.
        String code = api.getVerificationCode(PHONE);
        new AccountRequest().checkPhoneVerification(PHONE, code, listener, null, 3);
        assertTrue(new JSONObject((String) reply()[2]).getBoolean("verified"));

        JSONObject data = new JSONObject().put("firstName", "Ann").put("lastName", "Lee").put("email", "ann@example.invalid")
                .put("password", "secret1").put("phone", PHONE).put("phoneVerificationCode", code);
        // The account fields are sent wrapped in an object under the key data.
        new AccountRequest().registerUser(new JSONObject().put("data", data), listener, null, 4);
        Object[] registered = reply();
        assertEquals(200, registered[1]);
        // Fills the session from the sign-up reply; the email and an unexpired token show the
        // reply was read.
        session.loadFromResponse((String) registered[2]);
        assertEquals("ann@example.invalid", session.userRequest.email);
        assertFalse(session.isExpired());

        // A wrong password must give 401, and the token is captured before the right password so
        // the next check proves sign-in replaced it.
        session.requestTokenWithEmail("ann@example.invalid", "wrong", listener, 5);
        assertEquals(401, reply()[1]);
        String before = session.accessToken;
        session.requestTokenWithEmail("ann@example.invalid", "secret1", listener, 6);
        assertEquals(200, reply()[1]);
        assertNotEquals(before, session.accessToken);

        String signedIn = session.accessToken;
        // A refresh must issue a token different from the one sign-in gave.
        session.refreshToken(null, listener, 7);
        assertEquals(200, reply()[1]);
        assertNotEquals(signedIn, session.accessToken);

        // The refreshed token authorizes the user's own calls
        api.addOrder(api.findAccount(PHONE), "101", 12.5, new Date());
        new LoyaltyRequest().getTransactions(listener, "history", 8);
        Object[] history = reply();
        assertEquals(200, history[1]);
        assertEquals(1, new JSONArray((String) history[2]).length());
    }

    @Test
    public void ratnerCoRegisterAndEmployeeListWithTheSessionHeader() throws Exception {
        // The app's settings as start-up parses them, with the host pointed at the stand-in
        AndroidVersion.loadVersionInfo();
        // A fixed device id, set before any RatnerCo call is made.
        DeviceInfo.buildDisplay = "a1b2c3d4e5f60718"; // the device id start-up reads (ANDROID_ID)
        new AppConfigParser(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.application_settings));
        // Set after AppConfigParser has read the settings, so it is the last host written and the
        // calls go to this test's server.
        Session.getInstance().settings.setServerUrl(api.getBaseUrl());

        new com.welvelia.network.api.AccountRequest().requestRegister("sam@example.invalid", "pw12345", "E7", "1234", 55, listener, 1);
        Object[] registered = reply();
        JSONObject user = new JSONObject((String) registered[2]);
        assertEquals("ok", user.getString("status"));
        // Stores the user and token from the sign-up reply; the employee list call below depends
        // on this saved session.
        UserSession.getInstance().saveUser(user, "sam@example.invalid");

        new EmployeeListRequest().requestSitesEmployees(null, 55, "1", listener, 2);
        JSONObject list = new JSONObject((String) reply()[2]);
        // The employee id given at sign-up must be the first employee in the list.
        assertEquals("E7", list.getJSONArray("employees").getJSONObject(0).getString("employeeID"));

        // Signed in again, the new session's header carries a profile change
        new com.welvelia.network.api.AccountRequest().requestSignin("sam@example.invalid", "pw12345", 55, listener, 3);
        // The session from the new sign-in replaces the one saved at sign-up before the profile
        // change is sent.
        UserSession.getInstance().saveUser(new JSONObject((String) reply()[2]), "sam@example.invalid");
        new com.welvelia.network.api.AccountRequest().requestProfileUpdate("sam@example.invalid", "E7", "Sam", "Ray", null, "C1", 55, listener, 4);
        assertEquals("Ray", new JSONObject((String) reply()[2]).getString("lastName"));

        // A token the server never issued must make the same list call fail with 401.
        UserSession.getInstance().authToken = "forged";
        new EmployeeListRequest().requestSitesEmployees(null, 55, "1", listener, 5);
        assertEquals(401, reply()[1]);
    }

    @Test
    public void ratnerCoCallsToTheContentServerReachTheApiStandIn() throws Exception {
        // The RatnerCo calls go to the host the app's settings name: the content server, which hands them on
        AndroidVersion.loadVersionInfo();
        new AppConfigParser(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.application_settings));
        // A content server built from the files under stubs/content, which hands RatnerCo calls on
        // to the api server given to setRatnerCo.
        com.welvelia.standin.content.ContentServer content = new com.welvelia.standin.content.ContentServer(new java.io.File("stubs/content"));
        content.setRatnerCo(api);
        content.start(0);
        try {
            Session.getInstance().settings.setServerUrl(content.getBaseUrl());
            new com.welvelia.network.api.AccountRequest().requestRegister("ann@example.invalid", "pw12345", "E9", "4321", 55, listener, 1);
            UserSession.getInstance().saveUser(new JSONObject((String) reply()[2]), "ann@example.invalid");
            new EmployeeListRequest().requestSitesEmployees(null, 55, "1", listener, 2);
            assertEquals("E9", new JSONObject((String) reply()[2]).getJSONArray("employees").getJSONObject(0).getString("employeeID"));
        } finally {
            content.stop();
        }
    }
}
