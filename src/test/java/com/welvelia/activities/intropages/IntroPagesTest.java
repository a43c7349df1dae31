package com.welvelia.activities.intropages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.activities.gpmenuitems.TabMenu;
import com.welvelia.activities.intropages.ratnercostylist.RatnerCoStylistSignInRegisterIntroPage;
import com.welvelia.activities.intropages.survey.SurveyIntroPage;
import com.welvelia.activities.intropages.zipscene.ZSSignInIntroPage;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.Session;
import com.welvelia.network.api.UserSession;
import com.welvelia.standin.api.ApiStandInServer;
import com.welvelia.standin.content.ContentServer;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.KeyValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/** The intro page sequence and the pages that store what the visitor enters. */
@RunWith(RobolectricTestRunner.class)
public class IntroPagesTest {

    /**
     * The one program id used by every inserted row and by the session.
     */
    private static final long PROGRAM = 77;

    @Before
    public void program() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The database is installed first, because every insert below and in the tests needs it.
        com.welvelia.database.TestDatabase.install(context);
        Session.getInstance().sessionState.setOrganizationId("1001");
        Session.getInstance().sessionState.setName("OTHER");
        // A throwaway Activity is built only so that ScreenDims can read a real window manager's
        // display.
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        com.welvelia.activities.common.ScreenDims.init(host, host.getWindowManager().getDefaultDisplay());
        Session.getInstance().setProgramId(PROGRAM);
        // The organization id written here comes from org(), not from the "1001" set on the
        // session above.
        TableGateway.execSql("INSERT INTO CM_PROGRAM (ProgramID, OrganizationID) VALUES (" + PROGRAM + ", " + org() + ")");
        TableGateway.execSql("INSERT OR REPLACE INTO SA_ORGANIZATION (OrganizationID, Name) VALUES (" + org() + ", 'OTHER')");
        // The navigation index is static, so resetting it to -1 stops one test's position leaking
        // into the next.
        IntroPageNavigationManager.currentPageIndex = -1;
    }

    @org.junit.After
    public void closeDatabase() {
        com.welvelia.database.tables.DatabaseHelper.closeDatabase();
    }

    private static String org() {
        // The organization id for every row is the text of sessionState.getExpiresIn(), so all
        // inserted rows agree with one another.
        return String.valueOf(Session.getInstance().sessionState.getExpiresIn());
    }

    /** An intro page of the program, in sequence position seq. */
    private static void page(long id, int type, int seq, String columns, String values) {
        // Both columns and values must start with a comma when non-empty, because they are
        // appended straight after TargetTitle; the title "Page <id>" is what the title view shows
        // later.
        TableGateway.execSql("INSERT INTO CM_INTROPAGE (IntroPageID, OrganizationID, Type, EventType, TargetTitle"
                + columns + ") VALUES (" + id + ", " + org() + ", " + type + ", 1, 'Page " + id + "'" + values + ")");
        // MenuItemOnly 0 keeps the page in the intro sequence; a 1 drops it, as the sequence test
        // shows.
        TableGateway.execSql("INSERT INTO CM_PROGRAM_INTROPAGE (ProgramID, IntroPageID, TargetSequence, MenuItemOnly) VALUES ("
                + PROGRAM + ", " + id + ", " + seq + ", 0)");
    }

    /** Loads the sequence and stands on the entry of the given page, as the previous page would. */
    private static void standOn(long id) {
        // Rebuilds the sequence, then reads entries until the key equals the page id or the
        // "-9998" end marker; if the id is absent, it stops on that marker. Pushing the entry
        // makes it the current page, which the built activity then reads.
        IntroPageNavigationManager.initTargetSeq();
        KeyValue kv;
        do {
            kv = IntroPageNavigationManager.getNextIntroPageDicEntry();
        } while (Long.parseLong(kv.key) != id && !kv.key.equals("-9998"));
        IntroPageNavigationManager.pushScreenReturnType(kv);
    }

    private static <T extends Activity> T open(Class<T> page, long id) {
        standOn(id);
        // setup() runs create, start and resume; the idle loop afterwards lets work that the page
        // posted run.
        T a = Robolectric.buildActivity(page).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // Five rounds of 200 ms of looper time, each followed by 20 ms of real sleep, so that
        // background threads can post their results.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            SystemClock.sleep(20);
        }
    }

    private static String response(String name) {
        KeyValue[][] rows = TableGateway.queryRows("SELECT Value FROM OA_CUSTOMERRESPONSE WHERE Name = '" + name
                + "' AND ProgramID = " + PROGRAM);
        // Gives null when there is no row or the value is null, and reads only the first row
        // found.
        return rows == null || rows.length == 0 || rows[0][0].value == null ? null : rows[0][0].value.toString();
    }

    private static Intent next(Activity a) {
        // Robolectric removes the intent it returns, so a second call sees only later starts.
        return shadowOf(a).getNextStartedActivity();
    }


    /** The page's configuration file, as the sync writes it from the page's ValidationData. */
    private static void config(long id, String xml) throws Exception {
        // Each page reads its configuration from htmlDir as introPageConfigData_<id>.xml; the
        // directory is created before writing.
        File f = new File(CacheDirs.htmlDir + "introPageConfigData_" + id + ".xml");
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(xml);
        w.close();
    }

    private static void done(EditText field, String text) {
        field.setText(text);
        // The Done action fires the field's editor listener, and that is where these pages
        // validate and store the entry.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String latestDialog() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown, otherwise the message as text.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void optInYesMovesOnToTheNextPage() {
        // An opt-in page (type 1) at position 1 is followed by an info page (type 7) at position
        // 2.
        page(91, 1, 1, "", "");
        page(92, 7, 2, "", "");
        OptInIntroPage optIn = open(OptInIntroPage.class, 91);
        // Yes opens InfoIntroPage and advances the manager's introPageID to 92.
        optIn.yesButton.performClick();
        assertEquals(InfoIntroPage.class.getName(), next(optIn).getComponent().getClassName());
        assertEquals(92L, IntroPageNavigationManager.introPageID);
    }

    @Test
    public void registerPageRejectsABadAddressThenStoresTheForm() throws Exception {
        // Two form entries, with sources FN and EA; the fields are found later by these sources.
        config(111, "<XCORegistrationFormConfiguration><ParticipantsOnCloud>0</ParticipantsOnCloud>"
                + "<DefaultTextColor>#000000</DefaultTextColor>"
                + "<Entry><Control RegistrationRequired=\"0\"/><Label Text=\"First name\" X=\"10\" Y=\"10\" Width=\"100\" Height=\"30\"/>"
                + "<EditField Type=\"TEXT\" Source=\"FN\" X=\"120\" Y=\"10\" Width=\"180\" Height=\"30\"/></Entry>"
                + "<Entry><Control RegistrationRequired=\"0\"/><Label Text=\"E-mail\" X=\"10\" Y=\"50\" Width=\"100\" Height=\"30\"/>"
                + "<EditField Type=\"TEXT\" Source=\"EA\" X=\"120\" Y=\"50\" Width=\"180\" Height=\"30\"/></Entry>"
                + "</XCORegistrationFormConfiguration>");
        page(111, 2, 1, "", "");
        RegisterIntroPage form = open(RegisterIntroPage.class, 111);
        android.view.ViewGroup fields = form.findViewById(R.id.newtextlayout);
        EditText firstName = null, email = null;
        for (int i = 0; i < fields.getChildCount(); i++) {
            View v = fields.getChildAt(i);
            // Each generated field carries a TextEntry tag whose caption is the entry's Source,
            // which is how the two fields are told apart.
            if (v instanceof EditText && ((com.welvelia.activities.intropages.customer.TextEntry) v.getTag()).caption.equals("FN")) firstName = (EditText) v;
            if (v instanceof EditText && ((com.welvelia.activities.intropages.customer.TextEntry) v.getTag()).caption.equals("EA")) email = (EditText) v;
        }

        // An address without "@" is cleared from the field, and nothing is stored.
        done(email, "ada.example.org");
        assertEquals("", email.getText().toString());
        assertNull(response("CUSTOMER_EMAILADDR"));

        // Each valid entry is stored on Done, before the Next button is pressed.
        done(firstName, "Ada");
        done(email, "ada@example.org");
        assertEquals("ada@example.org", response("CUSTOMER_EMAILADDR"));
        assertEquals("Ada", response("CUSTOMER_FNAME"));
        // This is the only page, so Next ends the sequence and opens the tab menu.
        form.findViewById(R.id.ipNextIBtn).performClick();
        assertEquals(TabMenu.class.getName(), next(form).getComponent().getClassName());
    }

    @Test
    public void storeSearchByPostalCodeListsTheStoresFound() throws Exception {
        File content = new File(CacheDirs.htmlDir, "standin");
        new File(content, "Store").mkdirs();
        FileWriter w = new FileWriter(new File(content, "Store/Stores.xml"));
        w.write("<Stores>"
                + "<Store><ID>1</ID><OID>1001</OID><SN>Main Street</SN><City>Springfield</City><ST>IL</ST><PC>62701</PC><GPS Lat=\"39.8\" Lon=\"-89.6\"/></Store>"
                + "<Store><ID>2</ID><OID>1001</OID><SN>Lakeside</SN><City>Springfield</City><ST>IL</ST><PC>62702</PC><GPS Lat=\"39.7\" Lon=\"-89.7\"/></Store>"
                + "</Stores>");
        w.close();
        ContentServer server = new ContentServer(content);
        // Port 0 lets the server take any free port, which the base URL then reports.
        server.start(0);
        try {
            settingsWithHost(server.getBaseUrl());
            config(121, "<XCOStoreConfiguration><SelectStoreButtonText>Find your store</SelectStoreButtonText></XCOStoreConfiguration>");
            // A store page (type 11) whose button text comes from the configuration written above.
            page(121, 11, 1, ", AllFieldsTextColor", ", '#000000'");
            SearchForStoreIntroPage intro = open(SearchForStoreIntroPage.class, 121);
            android.widget.Button find = null;
            android.view.ViewGroup text = intro.findViewById(R.id.textlayout);
            // The button is found by its type among the text layout's children; if there were
            // several, the last one would win.
            for (int i = 0; i < text.getChildCount(); i++) {
                if (text.getChildAt(i) instanceof android.widget.Button) find = (android.widget.Button) text.getChildAt(i);
            }
            assertEquals("Find your store", find.getText().toString());
            find.performClick();
            Intent toSearch = next(intro);
            assertEquals(SearchForStoreGetInfo.class.getName(), toSearch.getComponent().getClassName());

            SearchForStoreGetInfo search = Robolectric.buildActivity(SearchForStoreGetInfo.class, toSearch).setup().get();
            EditText city = ReflectionHelpers.getField(search, "cityField");
            done(city, "Springfield");                                  // no state: nothing is searched
            idle();
            // The request list is empty, so the city alone sent nothing to the server.
            assertTrue(server.getRequests().isEmpty());

            done((EditText) ReflectionHelpers.getField(search, "postalCodeField"), "62701");
            idle();
            // The failure message is the request itself: a Search4Stores call carrying PC=62701.
            assertTrue(server.getRequests().get(0), server.getRequests().get(0).contains("/Store/Search4Stores?") && server.getRequests().get(0).contains("PC=62701"));
            // Only one distinct store id reaches the store table, although the file lists two.
            assertEquals(1, com.welvelia.content.db.StoreQuery.getDistinctStoreIds().size());
            assertEquals(SearchForStoreSelectStore.class.getName(), next(search).getComponent().getClassName());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }


    /** The application settings as start-up parses them, with the host pointed at a stand-in. */
    private static void settingsWithHost(String baseUrl) {
        com.welvelia.utilities.AndroidVersion.loadVersionInfo();
        com.welvelia.model.DeviceInfo.buildDisplay = "a1b2c3d4e5f60718";
        // Parses the raw application_settings resource; the server URL and program id are set
        // after the parse, so whatever the parse sets for them is replaced.
        new com.welvelia.xml.AppConfigParser(org.robolectric.RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.application_settings));
        Session.getInstance().settings.setServerUrl(baseUrl);
        Session.getInstance().setProgramId(PROGRAM);
    }

    /** Runs the main looper until the condition holds (replies arrive on the HTTP client's threads). */
    private static void until(java.util.concurrent.Callable<Boolean> met) throws Exception {
        // At most 300 rounds of 20 ms of looper time plus 20 ms of sleep, about 12 s in all; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 300 && !met.call(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(met.call());
    }

    private static Intent ratnerPage(long id, int type) {
        // A page of type 2 at position 1; the RatnerPageType extra chooses whether the activity
        // runs as the register page or the sign-in page.
        page(id, 2, 1, "", "");
        return new Intent().putExtra("IntroPageID", id).putExtra("RatnerPageType", type);
    }

    @Test
    public void ratnerCoRegisterPageRejectsAShortSsnThenRegisters() throws Exception {
        ApiStandInServer api = new ApiStandInServer(0);
        api.start();
        try {
            settingsWithHost(api.getBaseUrl());
            Activity page = Robolectric.buildActivity(RatnerCoStylistSignInRegisterIntroPage.class,
                    ratnerPage(131, RatnerCoStylistSignInRegisterIntroPage.registerPageType)).setup().get();
            ((EditText) page.findViewById(R.id.etemployeeid)).setText("E7");
            ((EditText) page.findViewById(R.id.etemail)).setText("sam@example.org");
            ((EditText) page.findViewById(R.id.etssn4)).setText("123");
            ((EditText) page.findViewById(R.id.etpassword)).setText("pw12345");
            page.findViewById(R.id.ibappterms).performClick();
            // The SSN field holds only three digits at this point.
            page.findViewById(R.id.btnregister).performClick();
            // The short number brings up the character-count dialog and clears the field.
            assertEquals(page.getString(R.string.txtRCSSN4NumChars), latestDialog());
            assertEquals("", ((EditText) page.findViewById(R.id.etssn4)).getText().toString());

            ((EditText) page.findViewById(R.id.etssn4)).setText("1234");
            shadowOf(page).setCurrentFocus(page.findViewById(R.id.etssn4)); // the field typed in last (Robolectric keeps it in its shadow)
            page.findViewById(R.id.btnregister).performClick();
            until(() -> page.getString(R.string.txtRCRegisteringMessage).equals(latestDialog()));
            assertEquals("E7", UserSession.getInstance().employeeId);
            // Dismissing the dialog through its negative button is what moves the page on to the
            // tab menu.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(TabMenu.class.getName(), next(page).getComponent().getClassName());
        } finally {
            api.stop();
        }
    }

    @Test
    public void ratnerCoSignInPageRejectsABadAddressThenSignsIn() throws Exception {
        ApiStandInServer api = new ApiStandInServer(0);
        api.start();
        try {
            settingsWithHost(api.getBaseUrl());
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(api.getBaseUrl()
                    + "/ContentServices/RatnerCoAuthentication").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("{\"service\":\"register\",\"organizationID\":" + org()
                    + ",\"email\":\"sam@example.org\",\"employeeID\":\"E7\",\"ssn4\":\"1234\",\"password\":\"pw12345\"}").getBytes("UTF-8"));
            assertEquals(200, c.getResponseCode());

            Activity page = Robolectric.buildActivity(RatnerCoStylistSignInRegisterIntroPage.class,
                    ratnerPage(141, RatnerCoStylistSignInRegisterIntroPage.signInPageType)).setup().get();
            EditText email = page.findViewById(R.id.etemail);
            // An address without "@" is refused by a dialog, and the field is cleared.
            email.setText("sam.example.org");
            ((EditText) page.findViewById(R.id.etpassword)).setText("pw12345");
            page.findViewById(R.id.btnsignin).performClick();
            assertEquals(page.getString(R.string.txtEnterValidEmail), latestDialog());
            assertEquals("", email.getText().toString());

            email.setText("sam@example.org");
            ((EditText) page.findViewById(R.id.etpassword)).setText("pw12345");
            // Focus is set on the email field, as the last field typed in.
            shadowOf(page).setCurrentFocus(email);
            page.findViewById(R.id.btnsignin).performClick();
            // The page finishes only after the sign-in reply; the tab menu is then started and an
            // auth token is held.
            until(page::isFinishing);
            assertEquals(TabMenu.class.getName(), next(page).getComponent().getClassName());
            assertNotNull(UserSession.getInstance().authToken);
        } finally {
            api.stop();
        }
    }

    @Test
    public void zipsceneSignInRefusesAShortPasswordWithoutARequest() {
        // A sign-in page (type 0), opened with only its id in the intent and without going through
        // the sequence.
        page(151, 0, 1, "", "");
        ZSSignInIntroPage page = Robolectric.buildActivity(ZSSignInIntroPage.class,
                new Intent().putExtra("IntroPageID", 151L)).setup().get();
        ((EditText) page.findViewById(R.id.etemailorphone)).setText("ann@example.com");
        ((EditText) page.findViewById(R.id.etpassword)).setText("abc");
        page.findViewById(R.id.btnsignin).performClick();
        assertEquals(page.getString(R.string.txtZSSignInPasswordAtLeast6Chars), latestDialog());
        assertEquals("", ((EditText) page.findViewById(R.id.etpassword)).getText().toString());
        // The refusal leaves the button enabled and the page open, ready for another try.
        assertTrue(page.findViewById(R.id.btnsignin).isEnabled());
        assertFalse(page.isFinishing());
    }


    @Test
    public void mapPageShowsTheLevelImageWithItsPins() throws Exception {
        File png = new File(CacheDirs.imageDir + "floor161.png");
        png.getParentFile().mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(png);
        // A blank 200 by 100 PNG is written under the file name that the page row names as its
        // level-1 image.
        android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // One point of interest named Cafe, at 50,40 on level 1, with a top-left origin.
        config(161, "<XCOWayfindConfiguration><OriginType>TopLeft</OriginType><BackgroundColor>#FFFFFF</BackgroundColor>"
                + "<Ps><P><N>Cafe</N><D>Coffee</D><Clr>red</Clr><Cd X=\"50\" Y=\"40\" Z=\"1\"/></P></Ps></XCOWayfindConfiguration>");
        page(161, 6, 1, ", Level1MapImageFN", ", 'floor161.png'");
        com.welvelia.activities.intropages.map.MapIntroPage map = open(com.welvelia.activities.intropages.map.MapIntroPage.class, 161);
        // The page keeps its map view in a field named annotation, which holds the image view and
        // the overlay of pins.
        Object view = ReflectionHelpers.getField(map, "annotation");
        assertNotNull(view);
        assertNotNull(((android.widget.ImageView) ReflectionHelpers.getField(view, "mapView")).getDrawable());
        android.view.ViewGroup overlay = ReflectionHelpers.getField(view, "overlayLayout");
        // Exactly one pin is placed, and it carries the Cafe point.
        assertEquals(1, overlay.getChildCount());
        assertEquals("Cafe", ((com.welvelia.activities.intropages.map.MapPin) overlay.getChildAt(0)).poi.name);
    }

    @Test
    public void sequenceKeepsOnlyTheProgramsCurrentPagesInTargetOrder() {
        // The pages are inserted out of order: page 11 at position 2 and page 12 at position 1.
        page(11, 7, 2, "", "");
        page(12, 3, 1, "", "");
        page(13, 7, 3, ", EffectiveToDate", ", '2001-01-01'");       // expired
        page(14, 10, 4, "", "");                                      // contest promotion
        // Page 15 has no title and MenuItemOnly is 1.
        TableGateway.execSql("INSERT INTO CM_INTROPAGE (IntroPageID, OrganizationID, Type, EventType) VALUES (15, " + org() + ", 7, 1)");
        TableGateway.execSql("INSERT INTO CM_PROGRAM_INTROPAGE (ProgramID, IntroPageID, TargetSequence, MenuItemOnly) VALUES ("
                + PROGRAM + ", 15, 0, 1)");                          // menu item only

        IntroPageNavigationManager.initTargetSeq();
        Vector seq = IntroPageNavigationManager.getTargetSeq();
        String keys = "";
        for (Object o : seq) keys += ((KeyValue) o).key + ":" + ((KeyValue) o).value + " ";
        // Entries are keyed by page id, with the page type as their value, and are led by "-9999"
        // with 0. They follow TargetSequence, so 12 comes before 11, and the expired page, the
        // type-10 page and the menu-only page are all left out.
        assertEquals("-9999:0 12:3 11:7 ", keys);
    }

    @Test
    public void nextAndBackWalkThePagesAndTheEndOpensTheTabMenu() {
        page(21, 7, 1, "", "");
        // The second page is a visit-length page (type 3) with two override choices.
        page(22, 3, 2, ", VisitLengthOverrideList", ", 'Short:30|Long:120'");

        InfoIntroPage info = open(InfoIntroPage.class, 21);
        // The title view shows the TargetTitle that page() wrote.
        assertEquals("Page 21", ((android.widget.TextView) info.findViewById(R.id.ipTitleTV)).getText().toString());
        info.findViewById(R.id.ipNextIBtn).performClick();
        assertEquals(VisitLengthIntroPage.class.getName(), next(info).getComponent().getClassName());
        assertEquals(22L, IntroPageNavigationManager.introPageID);

        // Built without standOn, because Next has already moved the manager to page 22.
        VisitLengthIntroPage visit = Robolectric.buildActivity(VisitLengthIntroPage.class).setup().get();
        // Back finishes the page and steps the manager's current entry back to page 21.
        visit.findViewById(R.id.ipBackBtn).performClick();
        assertTrue(visit.isFinishing());
        assertEquals(21L, IntroPageNavigationManager.getIntroPageID(IntroPageNavigationManager.getCurrentIntroPageDicEntry()));

        // Forward again to page 22; that page is the last one, so its Next opens the tab menu and
        // finishes it.
        info.findViewById(R.id.ipNextIBtn).performClick();
        visit = Robolectric.buildActivity(VisitLengthIntroPage.class).setup().get();
        visit.findViewById(R.id.ipNextIBtn).performClick();
        assertEquals(TabMenu.class.getName(), next(visit).getComponent().getClassName());
        assertTrue(visit.isFinishing());
    }

    @Test
    public void visitLengthChoiceIsStored() {
        // The space in "Long: 120" is dropped, because the stored value is "120".
        page(31, 3, 1, ", VisitLengthOverrideList", ", 'Short:30|Long: 120'");
        VisitLengthIntroPage visit = open(VisitLengthIntroPage.class, 31);
        // View id 1 is the Long choice here, as the stored 120 shows.
        View longVisit = visit.findViewById(1);
        long t = SystemClock.uptimeMillis();
        // A touch-down alone is enough to store the choice; no ACTION_UP is sent.
        visit.onTouch(longVisit, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("120", response("CUSTOMER_VISITLENGTH"));
    }

    @Test
    public void emailPageRejectsMismatchedAddressesThenStoresTheForm() {
        page(41, 2, 1, "", "");
        GetEmailIntroPage form = open(GetEmailIntroPage.class, 41);
        ((EditText) ReflectionHelpers.getField(form, "firstNameEdit")).setText("Ada");
        ((EditText) ReflectionHelpers.getField(form, "lastNameEdit")).setText("King");
        ((EditText) ReflectionHelpers.getField(form, "emailEdit")).setText("ada@example.org");
        ((EditText) ReflectionHelpers.getField(form, "confirmEmailEdit")).setText("ada@example.com");

        // With mismatched addresses, Next stores nothing and starts no activity.
        form.findViewById(R.id.ipNextIBtn).performClick();
        assertNull(response("CUSTOMER_EMAILADDR"));
        assertNull(next(form));

        ((EditText) ReflectionHelpers.getField(form, "confirmEmailEdit")).setText("ada@example.org");
        // Once the confirmation matches, the whole form is stored and the sequence ends.
        form.findViewById(R.id.ipNextIBtn).performClick();
        assertEquals("ada@example.org", response("CUSTOMER_EMAILADDR"));
        assertEquals("Ada", response("CUSTOMER_FNAME"));
        assertEquals(TabMenu.class.getName(), next(form).getComponent().getClassName());
    }

    @Test
    public void emailPageWithItsOwnFieldsMovesOn() {
        // This option makes the page skip its default fields, so Next moves on with nothing filled
        // in.
        page(42, 2, 1, ", Options", ", 'DoNotUseDefaultFields=YES'");
        GetEmailIntroPage form = open(GetEmailIntroPage.class, 42);
        form.findViewById(R.id.ipNextIBtn).performClick();
        assertEquals(TabMenu.class.getName(), next(form).getComponent().getClassName());
    }

    @Test
    public void seatPageWithOnlyASecondFieldStoresIt() {
        // Only Field2Text is configured, and entry is required.
        page(52, 4, 1, ", Field2Text, EntryRequired, AllFieldsTextColor", ", 'Seat', 1, '#000000'");
        GetSeatIntroPage seat = open(GetSeatIntroPage.class, 52);
        ((EditText) ReflectionHelpers.getField(seat, "secondInput")).setText("A4");
        seat.findViewById(R.id.ipNextIBtn).performClick();
        // The seat is stored as four "|"-separated parts, with A4 in the second.
        assertEquals("|A4||", response("CUSTOMER_SEAT"));
        assertEquals(TabMenu.class.getName(), next(seat).getComponent().getClassName());
    }

    @Test
    public void seatPageNeedsOneFieldAndStoresTheSeat() {
        // Both fields are configured and entry is required, so an empty form is refused.
        page(51, 4, 1, ", Field1Text, Field2Text, EntryRequired, AllFieldsTextColor", ", 'Row', 'Seat', 1, '#000000'");
        GetSeatIntroPage seat = open(GetSeatIntroPage.class, 51);
        seat.findViewById(R.id.ipNextIBtn).performClick();
        assertNull(response("CUSTOMER_SEAT"));
        assertNull(next(seat));

        ((EditText) ReflectionHelpers.getField(seat, "firstInput")).setText("12");
        seat.findViewById(R.id.ipNextIBtn).performClick();
        // The first field's value leads the stored seat, followed by "|".
        assertTrue(response("CUSTOMER_SEAT"), response("CUSTOMER_SEAT").startsWith("12|"));
        assertEquals(TabMenu.class.getName(), next(seat).getComponent().getClassName());
    }

    @Test
    public void surveyStoresAnswersUnderItsOwnResponseId() throws Exception {
        // Survey 601 has one page (602), which holds a question of type 1 (603) and one of type 9
        // (604).
        TableGateway.execSql("INSERT INTO CM_SURVEY (SurveyID, OrganizationID, TargetTitle) VALUES (601, " + org() + ", 'Visit')");
        TableGateway.execSql("INSERT INTO CM_SURVEYPAGE (SurveyPageID, OrganizationID, PageSequence, SurveyID) VALUES (602, " + org() + ", 1, 601)");
        TableGateway.execSql("INSERT INTO CM_SURVEYQUESTION (SurveyQuestionID, OrganizationID, TargetTitle, TargetDescription, Type, QuestionSequence, SurveyPageID) VALUES (603, "
                + org() + ", 'Enjoyed it?', 'Tell us', 1, 1, 602)");
        TableGateway.execSql("INSERT INTO CM_SURVEYQUESTION (SurveyQuestionID, OrganizationID, TargetTitle, TargetDescription, Type, QuestionSequence, SurveyPageID) VALUES (604, "
                + org() + ", 'Rate it', '0 to 10', 9, 2, 602)");
        page(61, 5, 1, ", SurveyID", ", 601");

        SurveyIntroPage survey = open(SurveyIntroPage.class, 61);
        // The page opens its own response id, which differs from the program id.
        int responseId = Session.getInstance().surveyResponseId;
        assertTrue(responseId != PROGRAM);
        // Answering yes records question 603 with status 2 and number 1, and marks the whole
        // response with status 2.
        survey.findViewById(R.id.btnsurveyyesnoquestionyes).performClick();
        idle();

        KeyValue[][] rows = TableGateway.queryRows("SELECT ResponseStatus, ResponseNumber FROM OA_SURVEYQUESTIONRESPONSE WHERE SurveyQuestionID = 603 AND SurveyResponseID = " + responseId);
        assertNotNull(rows);
        assertEquals("2", rows[0][0].value.toString());
        assertEquals("1", rows[0][1].value.toString());
        assertNotNull(TableGateway.queryRows("SELECT * FROM OA_SURVEYRESPONSE WHERE ResponseStatus = 2 AND SurveyResponseID = " + responseId));

        // Moving on posts the finished survey; the server's acknowledgement marks it sent.
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.start(0);
        try {
            settingsWithHost(server.getBaseUrl());
            com.welvelia.net.PostResponseThread.running = false;   // no earlier post of this run still waiting
            survey.findViewById(R.id.ipNextIBtn).performClick();
            until(() -> !server.getPosts().isEmpty());
            String post = server.getPosts().get(0);
            // The post must carry the response id, the question id and the answer number, and no
            // literal "null".
            assertTrue(post, post.startsWith("<PostSurveyResponses_Request>") && post.contains("<ID>" + responseId + "</ID>")
                    && post.contains("<QID>603</QID>") && post.contains("<RN>1</RN>") && !post.contains("null"));
            // LastSentDateTimeInMillis becomes positive only after the server's reply has been
            // handled.
            until(() -> TableGateway.queryRows("SELECT * FROM OA_SURVEYRESPONSE WHERE LastSentDateTimeInMillis > 0 AND SurveyResponseID = "
                    + responseId) != null);
        } finally {
            server.stop();
        }
    }

    @Test
    public void promoLoadsItsHtmlAndSurvivesASecondResume() throws Exception {
        File html = new File(CacheDirs.htmlDir + "promo701.html");
        html.getParentFile().mkdirs();
        FileWriter w = new FileWriter(html);
        w.write("<html><body>Half price</body></html>");
        w.close();
        TableGateway.execSql("INSERT INTO CM_HTMLPAGE (HTMLPageID, OrganizationID, FileName) VALUES (701, " + org() + ", 'promo701.html')");
        page(71, 8, 1, ", HTMLPageID", ", 701");

        // The controller is kept instead of using open(), so the page can be paused and resumed
        // afterwards.
        standOn(71);
        org.robolectric.android.controller.ActivityController<PromoIntroPage> c = Robolectric.buildActivity(PromoIntroPage.class).setup();
        // The web view field is filled after setup returns, so it is polled for.
        until(() -> ReflectionHelpers.getField(c.get(), "webView") != null);
        WebView web = ReflectionHelpers.getField(c.get(), "webView");
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith(".html"));
        // A second resume must leave the page running.
        c.pause().resume();
        idle();
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void guidePageShowsItsGuidesPageAndItsAudioAndVideoButtons() throws Exception {
        File html = new File(CacheDirs.htmlDir + "guide802.html");
        html.getParentFile().mkdirs();
        FileWriter w = new FileWriter(html);
        w.write("<html><body>Tour</body></html>");
        w.close();
        TableGateway.execSql("INSERT INTO CM_HTMLPAGE (HTMLPageID, OrganizationID, FileName) VALUES (802, " + org() + ", 'guide802.html')");
        // Guide 801 points at HTML page 802, whose file is written above.
        TableGateway.execSql("INSERT INTO CM_GUIDE (GuideID, OrganizationID, TargetTitle, HTMLPageID) VALUES (801, " + org() + ", 'Tour', 802)");
        page(81, 9, 1, ", GuideID", ", 801");
        GuideIntroPage guide = open(GuideIntroPage.class, 81);
        // The WebView is found by searching the window's views, using Menus2ScreensTest's helper.
        WebView web = com.welvelia.activities.gpmenuitems.Menus2ScreensTest.find(guide.getWindow().getDecorView(), WebView.class, null);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/guide802.html"));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.buttonguideaudio).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.buttonguidevideo).getVisibility());
    }

    @Test
    public void welcomeGoesStraightToTheTabMenuWhenTheProgramHasNoPages() {
        // No pages are inserted, so the first entry is the sequence's start marker.
        IntroPageNavigationManager.initTargetSeq();
        IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager.getNextIntroPageDicEntry());
        WelcomePage welcome = Robolectric.buildActivity(WelcomePage.class).setup().get();
        // After two seconds the welcome page has moved to the tab menu by itself and has finished.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(TabMenu.class.getName(), next(welcome).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void welcomePopupProceedsToTheFirstIntroPage() {
        page(101, 7, 1, "", "");
        IntroPageNavigationManager.initTargetSeq();
        IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager.getNextIntroPageDicEntry());
        WelcomePage welcome = Robolectric.buildActivity(WelcomePage.class).setup().get();
        // One second of looper time is enough for the popup to appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        // The popup's first button starts the first intro page and sets the manager's introPageID
        // to 101.
        popup.getContentView().findViewById(R.id.firstbtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(InfoIntroPage.class.getName(), next(welcome).getComponent().getClassName());
        assertEquals(101L, IntroPageNavigationManager.introPageID);
    }
}
