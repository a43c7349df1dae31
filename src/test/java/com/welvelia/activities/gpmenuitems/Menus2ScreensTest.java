/*
 * Tests that open the menu item screens N..Z under Robolectric with the extras their callers give
 * them. They check the intents started, the dialogs and toasts shown, and the OA_CUSTOMERRESPONSE
 * and CM_PROGRAM rows written. installApp is also used by Menus1ScreensTest. It installs and opens
 * the database, sets organization 1001 and a program with a two-tab bar, and runs the tab menu
 * once as start-up does. Each test adds its own rows through menuItem or SQL and then drives the
 * screen. await and find cover screens that fill in later, and response reads stored answers back.
 * The program-switch tests serve content from the stubs/content directory over a local server and
 * wait until the downloaded revision is recorded.
 */
package com.welvelia.activities.gpmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.welvelia.activities.mza.ObjectDetailView;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.edgellhtf.R;
import com.welvelia.edgellhtf.XCOApplication;
import com.welvelia.model.Session;
import com.welvelia.utilities.KeyValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Menu item screens of gpmenuitems N..Z, each opened with the extras its callers give it. */
@RunWith(RobolectricTestRunner.class)
public class Menus2ScreensTest {
    /**
     * Kept as a string because it goes both into SQL text and into the session state. It also
     * appears in the content request path checked in awaitTeamProgramDownloaded.
     */
    static final String ORG = "1001";

    static String orgId() {
        return ORG;
    }

    /** The database installed and opened, the organization set and a current program chosen. */
    public static void installApp(long programId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Must run first, because later steps and the tests write into htmlDir and imageDir.
        CacheDirs.init(context);
        XCOApplication.packageName = context.getPackageName();
        // A throwaway activity gives ScreenDims a real display to measure. It is also the context
        // the tab menu is opened from at the end.
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ScreenDims.init(screen, screen.getWindowManager().getDefaultDisplay());
        // Closing first means a database left open by an earlier test is not reused. checkInstall
        // then installs it and openDatabase opens it for TableGateway.
        DatabaseHelper.closeDatabase();
        new DatabaseHelper(context).checkInstall("");
        DatabaseHelper.openDatabase();
        Session session = Session.getInstance();
        session.sessionState.setOrganizationId(ORG);
        session.sessionState.setName("OTHER");
        // INSERT OR REPLACE lets the organization row be written even if it is already there.
        TableGateway.execSql("INSERT OR REPLACE INTO SA_ORGANIZATION (OrganizationID, Name) VALUES (" + ORG + ", 'OTHER')");
        // OverrideTabBarID 9900 points the program at the tab bar inserted next. The bar has two
        // tabs, Home (type 0) then News (type 1), ordered by TargetSequence.
        TableGateway.execSql("INSERT INTO CM_PROGRAM (ProgramID, OrganizationID, TargetProgramTitle, OverrideTabBarID, "
                + "OIR_ProgramRevisionNumber) VALUES (" + programId + ", " + ORG + ", 'Guide', 9900, 0)");
        TableGateway.execSql("INSERT INTO CM_TABBAR (TabBarID, OrganizationID, Name) VALUES (9900, " + ORG + ", 'Main')");
        TableGateway.execSql("INSERT INTO CM_TAB (TabID, OrganizationID, TargetTitle, TargetDescription, Type, TargetSequence, "
                + "TabBarID, MenuFormatType) VALUES (9911, " + ORG + ", 'Home', 'Welcome', 0, 1, 9900, 0)");
        TableGateway.execSql("INSERT INTO CM_TAB (TabID, OrganizationID, TargetTitle, TargetDescription, Type, TargetSequence, "
                + "TabBarID, MenuFormatType) VALUES (9912, " + ORG + ", 'News', 'Latest', 1, 2, 9900, 0)");
        // Drops the controller instance so the tab bar is loaded afresh for this program, not kept
        // from an earlier test.
        TabBarController.clearInstance();
        session.setProgramId(programId);
        session.selectedProgramId = programId;
        // Both the program id and the selected program id are set, and the cached program object
        // is cleared. The next read then loads the row just inserted.
        session.currentProgram = null;
        // As at start-up, the tab menu is opened once, which loads the tab bar of the program.
        TabBarController.open(screen);
        // Takes the activity the tab menu started off the queue, so each test's own
        // getNextStartedActivity calls see only what that test starts.
        shadowOf(screen).getNextStartedActivity();
    }

    @Before
    public void install() throws Exception {
        // Program 9001 is the id that the rental and promo tests update or link to.
        installApp(9001);
    }

    /**
     * Closes the database after every test so the next installApp starts from a closed database.
     */
    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    /**
     * Every item gets EventType 1 and 0 in the four *Required columns. extraColumns and
     * extraValues are appended after those, each starting with a comma and matching one for one,
     * e.g. ", IntroPageID" with ", 9801".
     */
    static void menuItem(long id, int type, String title, String extraColumns, String extraValues) {
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, EventType, "
                + "RegistrationRequired, NotRegisteredRequired, OptionSelectedRequired, OptionNotSelectedRequired" + extraColumns
                + ") VALUES (" + id + ", " + orgId() + ", '" + title + "', " + type + ", 1, 0, 0, 0, 0" + extraValues + ")");
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checks once before idling, then runs at most 200 rounds of looper idle plus a 25 ms
        // sleep, about 5 s of real time. A final idle runs whatever the last round posted before
        // the condition is asserted.
        boolean met = condition.call();
        for (int i = 0; i < 200 && !met; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            met = condition.call();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(met);
    }

    /**
     * Matches on class and, for non-null text, on exact text. The text check casts to TextView, so
     * pass text only for TextView kinds. The search is depth-first and returns the first match, or
     * null.
     */
    public static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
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
    public void emailItemWithOneAddressComposesTheMail() {
        // The List holds one label:address line. With a single address, the screen composes the
        // mail at once without offering a choice.
        menuItem(9501, 6, "Write to us", ", List", ", 'Front desk:desk@example.com'");
        SendEmailMenuItem screen = Robolectric.buildActivity(SendEmailMenuItem.class, new Intent()
                .putExtra("MenuItemID", 9501L).putExtra("PreviousTitle", "Home").putExtra("Subject", "Hello")).setup().get();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("desk@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject only has to end with the Subject extra, so any text the screen puts before
        // it is allowed.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Hello"));
    }

    @Test
    public void surveyItemOpensItsSurveyPageAndWithoutOneShowsNoContent() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        menuItem(9511, 2, "Your opinion", ", IntroPageID", ", 9512");
        // The survey's page comes from the item's IntroPageID column. The item's own id travels
        // along as MenuItemID.
        assertTrue(SurveyMenuItem.startSurvey(host, new com.welvelia.content.db.GpMenuItem(9511), "Home"));
        Intent survey = shadowOf(host).getNextStartedActivity();
        assertEquals(SurveyMenuItem.class.getName(), survey.getComponent().getClassName());
        assertEquals(9512L, survey.getLongExtra("IntroPageID", 0));
        assertEquals(9511L, survey.getLongExtra("MenuItemID", 0));

        menuItem(9513, 2, "No survey", "", "");
        // Without an IntroPageID, startSurvey returns false, starts nothing and shows the
        // no-content toast.
        assertEquals(false, SurveyMenuItem.startSurvey(host, new com.welvelia.content.db.GpMenuItem(9513), "Home"));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.strNoContent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textUsScreenLaysOutAndItsButtonOpensTheMessageScreen() throws Exception {
        menuItem(9604, 17, "Text us", "", "");
        // SEND_SMS is granted so the screen builds its button instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SEND_SMS);
        SendTextMenuItem screen = Robolectric.buildActivity(SendTextMenuItem.class, new Intent()
                .putExtra("MenuItemID", 9604L)).setup().get();
        View middle = screen.findViewById(R.id.baseMiddleLL);
        // The button is added to the middle layout only after setup, so the test waits for it
        // instead of looking once.
        await(() -> find(middle, android.widget.ImageButton.class, null) != null);

        find(middle, android.widget.ImageButton.class, null).performClick();
        assertEquals(SMS.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void textMessageIsSentAndAnEmptyMessageIsRejected() {
        SMS sms = Robolectric.buildActivity(SMS.class, new Intent().putExtra("PhoneNumber", "5550100")).setup().get();
        // The PhoneNumber extra fills the number field.
        assertEquals("5550100", ((EditText) sms.findViewById(R.id.txtPhoneNo)).getText().toString());

        // An empty message sends nothing and shows the send-error toast instead.
        sms.findViewById(R.id.btnSendSMS).performClick();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(sms.getString(R.string.strSentErr), ShadowToast.getTextOfLatestToast());

        ((EditText) sms.findViewById(R.id.txtMessage)).setText("See you at gate 4");
        sms.findViewById(R.id.btnSendSMS).performClick();
        assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("See you at gate 4", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void objectNumberKeepsLeadingZerosAndAnUnknownNumberShowsTheItemMessage() {
        // PublicReference is stored as the text 007.
        TableGateway.execSql("INSERT INTO CMMZA_OBJECT (ObjectID, OrganizationID, TargetTitle, PublicReference) VALUES (9601, "
                + orgId() + ", 'Vase', '007')");
        menuItem(9602, 45, "By number", "", "");
        SelectObjectByNumberMenuItem keypad = Robolectric.buildActivity(SelectObjectByNumberMenuItem.class,
                new Intent().putExtra("MenuItemID", 9602L)).setup().get();
        View root = keypad.getWindow().getDecorView();

        // Keys 0, 0, 7 must find the 007 object. The entered digits are therefore compared as
        // text, keeping the leading zeros, not as the number 7.
        key(root, R.drawable.img_zero).performClick();
        key(root, R.drawable.img_zero).performClick();
        key(root, R.drawable.img_seven).performClick();
        key(root, R.drawable.img_go).performClick();
        Intent opened = shadowOf(keypad).getNextStartedActivity();
        assertEquals(ObjectDetailView.class.getName(), opened.getComponent().getClassName());
        assertEquals(9601L, opened.getLongExtra("ObjectID", 0));

        // No object has this reference, so nothing opens and a dialog with a non-empty message is
        // shown instead.
        key(root, R.drawable.img_nine).performClick();
        key(root, R.drawable.img_go).performClick();
        assertNull(shadowOf(keypad).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().length() > 0);
    }

    /** The keypad key showing the given image (GO shows it as background). */
    private static View key(View v, int drawableId) {
        // Compares the resource id each drawable was created from. The image is checked first,
        // then the background, because the GO key carries its image as a background. The search is
        // depth-first and returns the first match, or null.
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            if ((iv.getDrawable() != null && shadowOf(iv.getDrawable()).getCreatedFromResId() == drawableId)
                    || (iv.getBackground() != null && shadowOf(iv.getBackground()).getCreatedFromResId() == drawableId))
                return iv;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = key(g.getChildAt(i), drawableId);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void accessCodeSwitchesProgramAndAWrongCodeIsRejected() throws Exception {
        // Program 9701 can be reached with the code GOLD.
        TableGateway.execSql("INSERT INTO CM_PROGRAM (ProgramID, OrganizationID, TargetProgramTitle, SortOrder, "
                + "OIR_ProgramRevisionNumber, ProgramRevisionNumber, RentalManagerAccessCode) VALUES (9701, " + orgId()
                + ", 'Members', 1, 0, 3, 'GOLD')");
        menuItem(9702, 36, "Members area", "", "");
        SelectProgramByAccessCodeMenuItem screen = Robolectric.buildActivity(SelectProgramByAccessCodeMenuItem.class,
                new Intent().putExtra("MenuItemID", 9702L).putExtra("IsTabWithSingleMenuItem", false)).setup().get();
        EditText code = find(screen.getWindow().getDecorView(), EditText.class, null);

        code.setText("silver");
        // IME_ACTION_DONE on the field submits the code, as pressing the keyboard's done key
        // would.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The wrong code starts nothing. The rejection dialog may come up only after posted work
        // has run, hence the wait.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The lower-case gold must be accepted for the stored GOLD, so the code match ignores
        // case.
        code.setText("gold");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(9701L, Session.getInstance().programId);
        // Both session ids must move to the new program before the tab menu is restarted with it.
        assertEquals(9701L, Session.getInstance().selectedProgramId); // the program the tab menus read
        assertEquals(TabMenu.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void poiMapPlacesAMarkerPerListLine() {
        // Each newline-separated List line becomes one marker. Its first colon-separated field is
        // the marker title and its last two are the position, e.g. 47.371 and 8.541.
        Intent start = new Intent().putExtra("TargetTitle", "Around").putExtra("PreviousTitle", "Home")
                .putExtra("Latitude", 47.37).putExtra("Longitude", 8.54).putExtra("MapSpan", 0.05)
                .putExtra("List", "Cafe:Coffee:food:x:47.371:8.541\nShop:Gifts:shop:y:47.372:8.542");
        POIMapMenuItem map = Robolectric.buildActivity(POIMapMenuItem.class, start).setup().get();
        ShadowLooper.idleMainLooper();
        GoogleMap googleMap = mapOf(map);
        assertEquals(2, googleMap.getMarkers().size());
        assertEquals("Cafe", googleMap.getMarkers().get(0).getTitle());
        // The camera is centred on the Latitude/Longitude extras, not on a marker. The 0.1
        // tolerance still allows either.
        assertEquals(47.37, googleMap.getCameraPosition().target.latitude, 0.1);
        assertNotNull(find(map.getWindow().getDecorView(), TextView.class, "Around"));
    }

    /**
     * Reads the screen's private googleMap field. Any reflection failure is turned into an
     * AssertionError, so a renamed field fails the test.
     */
    private static GoogleMap mapOf(POIMapMenuItem map) {
        try {
            Field f = POIMapMenuItem.class.getDeclaredField("googleMap");
            f.setAccessible(true);
            return (GoogleMap) f.get(map);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String response(String name) {
        KeyValue[][] rows = TableGateway.queryRows("SELECT Value FROM OA_CUSTOMERRESPONSE WHERE Name = '" + name + "'");
        // Gives null for no result, zero rows or a null value, so callers can assert that nothing
        // was stored with assertNull.
        return rows == null || rows.length == 0 || rows[0][0].value == null ? null : rows[0][0].value.toString();
    }

    @Test
    public void notRegisteredItemOpensTheEmailFormWhichRejectsMismatchedAddresses() throws Exception {
        TableGateway.execSql("INSERT INTO CM_INTROPAGE (IntroPageID, OrganizationID, Type, EventType, TargetTitle) VALUES (9801, "
                + orgId() + ", 2, 1, 'Sign up')");
        // Type 7 is the sign-up item. The gate item below has no page of its own, yet its register
        // button opens this item's page.
        menuItem(9802, 7, "Sign up", ", IntroPageID", ", 9801");
        menuItem(9803, 50, "Members only", "", "");
        NotRegisteredMenuItem gate = Robolectric.buildActivity(NotRegisteredMenuItem.class, new Intent()
                .putExtra("MenuItemID", 9803L).putExtra("IsTabWithSingleMenuItem", false)).setup().get();
        // The register button appears only after setup, so the test waits for it before clicking.
        await(() -> key(gate.getWindow().getDecorView(), R.drawable.registernow) != null);
        key(gate.getWindow().getDecorView(), R.drawable.registernow).performClick();
        Intent form = shadowOf(gate).getNextStartedActivity();
        assertEquals(GetEmailAddressMenuItem.class.getName(), form.getComponent().getClassName());
        assertEquals(9801L, form.getLongExtra("IntroPageID", 0));

        GetEmailAddressMenuItem page = Robolectric.buildActivity(GetEmailAddressMenuItem.class, form).setup().get();
        ((EditText) org.robolectric.util.ReflectionHelpers.getField(page, "firstNameEdit")).setText("Ada");
        ((EditText) org.robolectric.util.ReflectionHelpers.getField(page, "emailEdit")).setText("ada@example.org");
        ((EditText) org.robolectric.util.ReflectionHelpers.getField(page, "confirmEmailEdit")).setText("ada@example.com");
        // The address and its confirmation differ, so nothing is stored and the page stays open.
        page.findViewById(R.id.ipTourBtn).performClick();
        assertNull(response("CUSTOMER_EMAILADDR"));
        assertTrue(!page.isFinishing());

        ((EditText) org.robolectric.util.ReflectionHelpers.getField(page, "confirmEmailEdit")).setText("ada@example.org");
        // With matching addresses, the address is stored as CUSTOMER_EMAILADDR and the page
        // finishes.
        page.findViewById(R.id.ipTourBtn).performClick();
        assertEquals("ada@example.org", response("CUSTOMER_EMAILADDR"));
        assertTrue(page.isFinishing());
        // Registered now: a feature that needs registration no longer asks for it.
        assertTrue(new com.welvelia.activities.controls.RegistrationDialog().checkRegistrationRequired(gate, "Share", false));
    }

    @Test
    public void featureNeedingRegistrationOffersTheSignUpPage() {
        menuItem(9805, 7, "Sign up", ", IntroPageID", ", 9801");
        TableGateway.execSql("INSERT INTO CM_INTROPAGE (IntroPageID, OrganizationID, Type, EventType, TargetTitle) VALUES (9801, "
                + orgId() + ", 2, 1, 'Sign up')");
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The user is not registered, so the check returns false and asks in a dialog.
        assertEquals(false, new com.welvelia.activities.controls.RegistrationDialog().checkRegistrationRequired(host, "Share", true));
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog opens the sign-up page, found through the type-7 item, and finishes
        // the host.
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(GetEmailAddressMenuItem.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.isFinishing());
    }

    @Test
    public void promoItemOpensThePromoPagesAndWithoutOneShowsNoContent() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // GpMenuItem(0) names no item. The promo page is found only once an intro page of type 8
        // is linked to the current program 9001 with MenuItemOnly 0.
        assertEquals(false, PromoMenuItem.startPromoIfAvailable(host, new com.welvelia.content.db.GpMenuItem(0), "Home"));
        assertNull(shadowOf(host).getNextStartedActivity());

        TableGateway.execSql("INSERT INTO CM_INTROPAGE (IntroPageID, OrganizationID, Type, EventType, TargetTitle) VALUES (9811, "
                + orgId() + ", 8, 1, 'Half price')");
        TableGateway.execSql("INSERT INTO CM_PROGRAM_INTROPAGE (ProgramID, IntroPageID, TargetSequence, MenuItemOnly) VALUES (9001, 9811, 1, 0)");
        assertTrue(PromoMenuItem.startPromoIfAvailable(host, new com.welvelia.content.db.GpMenuItem(0), "Home"));
        Intent promo = shadowOf(host).getNextStartedActivity();
        assertEquals(PromoMenuItem.class.getName(), promo.getComponent().getClassName());
        PromoMenuItem page = Robolectric.buildActivity(PromoMenuItem.class, promo).setup().get();
        // The promo screen's title comes from the intro page's TargetTitle.
        assertEquals("Half price", ((TextView) page.findViewById(R.id.ipTitleTV)).getText().toString());
    }

    @Test
    public void accessCodeOfAProgramWithNewContentDownloadsItAndStoresItsRevision() throws Exception {
        com.welvelia.standin.content.ContentServer server = teamProgramOnContentServer();
        try {
            menuItem(9703, 36, "Team area", "", "");
            SelectProgramByAccessCodeMenuItem screen = Robolectric.buildActivity(SelectProgramByAccessCodeMenuItem.class,
                    new Intent().putExtra("MenuItemID", 9703L)).setup().get();
            EditText code = find(screen.getWindow().getDecorView(), EditText.class, null);
            code.setText("team");
            code.onEditorAction(EditorInfo.IME_ACTION_DONE);

            awaitTeamProgramDownloaded(server);
        } finally {
            // Stopping the server in finally keeps a failed wait from leaving it running.
            server.stop();
        }
    }

    /** The content server stand-in, named in the app's settings, and program 2001 of its sample content with a new revision 7. */
    private static com.welvelia.standin.content.ContentServer teamProgramOnContentServer() throws Exception {
        // Serves files from stubs/content, resolved against the working directory. Port 0 lets the
        // system choose a free port, which getBaseUrl reports.
        com.welvelia.standin.content.ContentServer server = new com.welvelia.standin.content.ContentServer(new java.io.File("stubs/content"));
        server.start(0);
        // The static and dynamic content URLs and the session's server URL all point at this
        // server, so every download path reaches it.
        com.welvelia.content.db.SystemSettings.updateStringField("StaticContentServerURL", server.getBaseUrl());
        com.welvelia.content.db.SystemSettings.updateStringField("DynamicContentServerURL", server.getBaseUrl());
        Session.getInstance().settings.setServerUrl(server.getBaseUrl());
        Session.getInstance().sessionState.setApplicationType("OTHER");
        // For program 2001, OIR_ProgramRevisionNumber is 7 and ProgramRevisionNumber is 2. Access
        // code TEAM opens it.
        TableGateway.execSql("INSERT INTO CM_PROGRAM (ProgramID, OrganizationID, TargetProgramTitle, SortOrder, "
                + "OIR_ProgramRevisionNumber, ProgramRevisionNumber, RentalManagerAccessCode) VALUES (2001, " + orgId() + ", 'Team', 1, 7, 2, 'TEAM')");
        return server;
    }

    private static void awaitTeamProgramDownloaded(com.welvelia.standin.content.ContentServer server) throws Exception {
        await(() -> {
            // Each poll first runs 500 ms of looper time, so the download's posted steps move on
            // between checks.
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            KeyValue[][] rows = TableGateway.queryRows("SELECT ProgramRevisionNumber, OIR_ProgramRevisionNumber FROM CM_PROGRAM WHERE ProgramID = 2001");
            // Done when ProgramRevisionNumber has become 7 and OIR_ProgramRevisionNumber 0: the
            // offered revision is stored and nothing is left pending.
            return "7".equals(String.valueOf(rows[0][0].value)) && "0".equals(String.valueOf(rows[0][1].value));
        });
        // The download must have asked for organization 1001, program 2001 under /CS2/, and the
        // session must have switched to that program.
        assertTrue(server.getRequests().toString(), server.getRequests().toString().contains("/CS2/1001/2001/"));
        assertEquals(2001L, Session.getInstance().programId);
        assertEquals(2001L, Session.getInstance().selectedProgramId);
    }

    @Test
    public void programListSwitchesToTheTappedProgramAfterDownloadingItsContent() throws Exception {
        com.welvelia.standin.content.ContentServer server = teamProgramOnContentServer();
        try {
            menuItem(9704, 36, "Programs", "", "");
            SelectProgramFromListMenuItem list = Robolectric.buildActivity(SelectProgramFromListMenuItem.class, new Intent()
                    .putExtra("MenuItemID", 9704L).putExtra("CameFromGPMenuItem", "1")).setup().get();
            View title = find(list.getWindow().getDecorView(), TextView.class, "Team");
            // The row's id is the title's id minus 1000.
            View row = list.findViewById(title.getId() - 1000);
            long t = android.os.SystemClock.uptimeMillis();
            // The row is tapped with a down/up touch pair 50 ms apart at (1, 1), instead of
            // performClick.
            row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
            awaitTeamProgramDownloaded(server);
        } finally {
            server.stop();
        }
    }

    @Test
    public void programListKeepsItsTagTabsAndATabShowsItsPrograms() {
        // The Tags value Kids gives the list a Kids tab beside All.
        TableGateway.execSql("INSERT INTO CM_PROGRAM (ProgramID, OrganizationID, TargetProgramTitle, SortOrder, Tags) VALUES (9705, "
                + orgId() + ", 'Kids tour', 1, 'Kids')");
        menuItem(9706, 36, "Programs", "", "");
        SelectProgramFromListMenuItem list = Robolectric.buildActivity(SelectProgramFromListMenuItem.class, new Intent()
                .putExtra("MenuItemID", 9706L).putExtra("CameFromGPMenuItem", "1")).setup().get();
        View root = list.getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, "All"));
        find(root, TextView.class, "Kids").performClick();
        // After the Kids tab is chosen, the All tab is still there and the tagged program is
        // listed.
        assertNotNull(find(root, TextView.class, "All"));
        assertNotNull(find(root, TextView.class, "Kids tour"));
    }

    @Test
    public void rentalAdminCodeUnlocksFinishRentalAndOtherTextIsRefused() {
        // Program 9001 becomes a rental with manager code 4321, and the cached program is cleared
        // so this update is what the screen sees.
        TableGateway.execSql("UPDATE CM_PROGRAM SET RentalManagerAccessCode = '4321', IsRental = 1 WHERE ProgramID = 9001");
        Session.getInstance().currentProgram = null;
        menuItem(9711, 19, "Settings", "", "");
        BaseMenuItem menu = Robolectric.buildActivity(BaseMenuItem.class).setup().get();
        // executeMenuItem dispatches type 19 on a rental program to the rental management settings
        // screen, as the assertion below expects.
        menu.executeMenuItem(new com.welvelia.content.db.GpMenuItem(9711), "Home", 0, false, false, null);
        Intent start = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsRentalManagementMenuItem.class.getName(), start.getComponent().getClassName());
        SettingsRentalManagementMenuItem screen = Robolectric.buildActivity(SettingsRentalManagementMenuItem.class, start).setup().get();
        View root = screen.getWindow().getDecorView();
        EditText code = find(root, EditText.class, null);
        // The Finish rental button is found by its localized label. It stays GONE until the code
        // is accepted.
        Button finishRental = find(root, Button.class, screen.getString(R.string.txtFinishRentalDescription));

        // Letters and a wrong number are both refused: the field is emptied, a dialog is shown and
        // the button stays hidden. The dialog is dismissed so the next round checks a new one.
        for (String wrong : new String[] {"abc", "1234"}) {
            code.setText(wrong);
            code.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(View.GONE, finishRental.getVisibility());
            assertEquals("", code.getText().toString());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
        }

        // "04321" unlocks the screen for the stored 4321, so a leading zero does not block the
        // match.
        code.setText("04321");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, finishRental.getVisibility());
        assertEquals(View.VISIBLE, find(root, Button.class, screen.getString(R.string.txtChange)).getVisibility());

        // Finishing the rental reports its end and closes the app through the tab menu.
        finishRental.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Looper time is run forward so the end-of-rental report is stored and the exit intent is
        // started.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(response("END_RENTAL"));
        Intent exit = shadowOf(screen).getNextStartedActivity();
        assertEquals(TabMenu.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT", false));
    }

    @Test
    public void launchItemOpensTheNamedAppOrItsStorePageAndSuspendsOrExits() throws Exception {
        // The activity is built without setup. Only its package manager and executeMenuItem are
        // used.
        BaseMenuItem menu = Robolectric.buildActivity(BaseMenuItem.class).get();
        android.content.ComponentName other = new android.content.ComponentName("org.example.maps", "org.example.maps.Start");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(menu.getPackageManager());
        // A launcher activity is registered for the package, so the item finds a launch intent for
        // it. The absent package has none and goes to its store page instead.
        pm.addActivityIfNotPresent(other);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(other, launcher);

        assertEquals(other, launch(menu, "org.example.maps").getComponent());
        Intent store = launch(menu, "org.example.absent");
        assertEquals("market://details?id=org.example.absent", store.getDataString());
        // SuspendApp and ExitApp in Tag are keywords rather than package names. The first starts
        // the home screen; the second restarts the tab menu with EXIT true and finishes the menu.
        assertTrue(launch(menu, "SuspendApp").hasCategory(Intent.CATEGORY_HOME));
        Intent exit = launch(menu, "ExitApp");
        assertEquals(TabMenu.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue(menu.isFinishing());
    }

    /**
     * Each launch takes the next id, 9721, 9722 and so on, so no two items inserted in one test
     * share an id.
     */
    private static int launchItems = 9720;

    /** A type-37 item naming the app (or keyword) in its Tag, loaded as the menu loads it. */
    private static Intent launch(BaseMenuItem menu, String label) {
        // Inserts a type-37 item with the given Tag and dispatches it. It returns the one intent
        // that dispatch started, or null if none was started.
        long id = ++launchItems;
        menuItem(id, 37, "Other app", ", Tag", ", '" + label + "'");
        menu.executeMenuItem(new com.welvelia.content.db.GpMenuItem(id), "Home", 0, false, false, null);
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void googleMapWayfindShowsTheItemsPlaceAndTheObjectWithItsDirections() {
        menuItem(9901, 22, "Find us", ", Latitude, Longitude", ", 47.37, 8.54");
        TableGateway.execSql("INSERT INTO CMMZA_OBJECT (ObjectID, OrganizationID, TargetTitle, Latitude, Longitude) VALUES (9902, "
                + orgId() + ", 'Fountain', 47.38, 8.55)");
        TableGateway.execSql("INSERT INTO CM_LOCATION (LocationID, OrganizationID, TargetTitle, GPMenuItemID) VALUES (9903, "
                + orgId() + ", 'Garden', 9901)");
        // An object's wayfind button names its location, whose menu item asks for the Google map.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The location row names menu item 9901. The wayfind launcher therefore opens that item's
        // screen with its id, passing the object id and the directions text along.
        com.welvelia.utilities.WayfindLauncher.launchWayfind(host, 9903, 0, 9902, null, "Past the gate");
        Intent start = shadowOf(host).getNextStartedActivity();
        assertEquals(9901L, start.getLongExtra("MenuItemID", 0));
        WayfindByGoogleMapMenuItem screen = Robolectric.buildActivity(WayfindByGoogleMapMenuItem.class, start).setup().get();
        GoogleMap[] shown = new GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frPOIMap))
                .getMapAsync(m -> shown[0] = m);
        ShadowLooper.idleMainLooper();
        GoogleMap map = shown[0];
        assertEquals(2, map.getMarkers().size());
        // The item's own place is the first marker and the object the second. The camera sits on
        // the object's latitude within 0.001.
        assertEquals("Find us", map.getMarkers().get(0).getTitle());
        assertEquals("Fountain", map.getMarkers().get(1).getTitle());
        assertEquals(47.38, map.getCameraPosition().target.latitude, 0.001);
        assertNotNull(find(screen.getWindow().getDecorView(), TextView.class, "Past the gate"));
    }

    @Test
    public void xcoMapWayfindOpensItsMapPageAndWithoutOneShowsNoContent() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        menuItem(9911, 25, "Floor plan", "", "");
        // No type-6 page exists yet, so launch returns false and shows the no-content toast.
        assertEquals(false, WayfindByXCOMapMenuItem.launch(host, new com.welvelia.content.db.GpMenuItem(9911), "Home"));
        assertEquals(host.getString(R.string.strNoContent), ShadowToast.getTextOfLatestToast());

        TableGateway.execSql("INSERT INTO CM_INTROPAGE (IntroPageID, OrganizationID, Type, EventType, TargetTitle) VALUES (9912, "
                + orgId() + ", 6, 1, 'Ground floor')");
        // The type-6 page is inserted without a link to any program, yet launch finds it and
        // passes its id.
        assertTrue(WayfindByXCOMapMenuItem.launch(host, new com.welvelia.content.db.GpMenuItem(9911), "Home"));
        Intent start = shadowOf(host).getNextStartedActivity();
        assertEquals(9912L, start.getLongExtra("IntroPageID", 0));
        WayfindByXCOMapMenuItem page = Robolectric.buildActivity(WayfindByXCOMapMenuItem.class, start).setup().get();
        assertEquals("Ground floor", ((TextView) page.findViewById(R.id.ipTitleTV)).getText().toString());
    }

    @Test
    public void registrationPageWithAFormConfigStoresAValidEmailAndClearsAnInvalidOne() throws Exception {
        TableGateway.execSql("INSERT INTO CM_INTROPAGE (IntroPageID, OrganizationID, Type, EventType, TargetTitle) VALUES (9821, "
                + orgId() + ", 2, 1, 'Register')");
        // The form config is read from introPageConfigData_<IntroPageID>.xml under htmlDir. It has
        // one entry: an E-mail label and a text field whose Source is EA.
        java.io.File config = new java.io.File(CacheDirs.htmlDir + "introPageConfigData_9821.xml");
        config.getParentFile().mkdirs();
        java.io.FileWriter w = new java.io.FileWriter(config);
        w.write("<XCORegistrationFormConfiguration><ParticipantsOnCloud>0</ParticipantsOnCloud><DefaultFontSize>14</DefaultFontSize>"
                + "<DefaultTextColor>#000000</DefaultTextColor><FormHeight>100</FormHeight><Entry><Control RegistrationRequired=\"0\"/>"
                + "<Label Text=\"E-mail\" X=\"10\" Y=\"10\" Width=\"100\" Height=\"30\"/>"
                + "<EditField Type=\"TEXT\" Source=\"EA\" X=\"120\" Y=\"10\" Width=\"180\" Height=\"30\"/></Entry>"
                + "</XCORegistrationFormConfiguration>");
        w.close();
        menuItem(9822, 7, "Register", ", IntroPageID", ", 9821");
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // With a form config present, the sign-up launch opens RegisterMenuItem.
        assertTrue(GetEmailAddressMenuItem.launchIntroPage(host, new com.welvelia.content.db.GpMenuItem(9822), "Home", false));
        Intent start = shadowOf(host).getNextStartedActivity();
        assertEquals(RegisterMenuItem.class.getName(), start.getComponent().getClassName());

        RegisterMenuItem page = Robolectric.buildActivity(RegisterMenuItem.class, start).setup().get();
        EditText email = find(page.getWindow().getDecorView(), EditText.class, null);
        email.setText("ada-at-example");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An invalid address is cleared from the field and nothing is stored.
        assertEquals("", email.getText().toString());
        assertNull(response("CUSTOMER_EMAILADDR"));

        email.setText("ada@example.org");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A valid address is stored as CUSTOMER_EMAILADDR, and that alone marks the user as
        // registered.
        assertEquals("ada@example.org", response("CUSTOMER_EMAILADDR"));
        assertTrue(com.welvelia.content.db.SystemSettings.isUserRegistered());
    }
}
