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
    static final String ORG = "1001";

    static String orgId() {
        return ORG;
    }

    /** The database installed and opened, the organization set and a current program chosen. */
    public static void installApp(long programId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CacheDirs.init(context);
        XCOApplication.packageName = context.getPackageName();
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ScreenDims.init(screen, screen.getWindowManager().getDefaultDisplay());
        DatabaseHelper.closeDatabase();
        new DatabaseHelper(context).checkInstall("");
        DatabaseHelper.openDatabase();
        Session session = Session.getInstance();
        session.sessionState.setOrganizationId(ORG);
        session.sessionState.setName("OTHER");
        TableGateway.execSql("INSERT OR REPLACE INTO SA_ORGANIZATION (OrganizationID, Name) VALUES (" + ORG + ", 'OTHER')");
        TableGateway.execSql("INSERT INTO CM_PROGRAM (ProgramID, OrganizationID, TargetProgramTitle, OverrideTabBarID, "
                + "OIR_ProgramRevisionNumber) VALUES (" + programId + ", " + ORG + ", 'Guide', 9900, 0)");
        TableGateway.execSql("INSERT INTO CM_TABBAR (TabBarID, OrganizationID, Name) VALUES (9900, " + ORG + ", 'Main')");
        TableGateway.execSql("INSERT INTO CM_TAB (TabID, OrganizationID, TargetTitle, TargetDescription, Type, TargetSequence, "
                + "TabBarID, MenuFormatType) VALUES (9911, " + ORG + ", 'Home', 'Welcome', 0, 1, 9900, 0)");
        TableGateway.execSql("INSERT INTO CM_TAB (TabID, OrganizationID, TargetTitle, TargetDescription, Type, TargetSequence, "
                + "TabBarID, MenuFormatType) VALUES (9912, " + ORG + ", 'News', 'Latest', 1, 2, 9900, 0)");
        TabBarController.clearInstance();
        session.setProgramId(programId);
        session.selectedProgramId = programId;
        session.currentProgram = null;
        // As at start-up, the tab menu is opened once, which loads the tab bar of the program.
        TabBarController.open(screen);
        shadowOf(screen).getNextStartedActivity();
    }

    @Before
    public void install() throws Exception {
        installApp(9001);
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    static void menuItem(long id, int type, String title, String extraColumns, String extraValues) {
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, EventType, "
                + "RegistrationRequired, NotRegisteredRequired, OptionSelectedRequired, OptionNotSelectedRequired" + extraColumns
                + ") VALUES (" + id + ", " + orgId() + ", '" + title + "', " + type + ", 1, 0, 0, 0, 0" + extraValues + ")");
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 200 && !met; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            met = condition.call();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(met);
    }

    static <T extends View> T find(View v, Class<T> type, String text) {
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
        menuItem(9501, 6, "Write to us", ", List", ", 'Front desk:desk@example.com'");
        SendEmailMenuItem screen = Robolectric.buildActivity(SendEmailMenuItem.class, new Intent()
                .putExtra("MenuItemID", 9501L).putExtra("PreviousTitle", "Home").putExtra("Subject", "Hello")).setup().get();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("desk@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Hello"));
    }

    @Test
    public void surveyItemOpensItsSurveyPageAndWithoutOneShowsNoContent() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        menuItem(9511, 2, "Your opinion", ", IntroPageID", ", 9512");
        assertTrue(SurveyMenuItem.startSurvey(host, new com.welvelia.content.db.GpMenuItem(9511), "Home"));
        Intent survey = shadowOf(host).getNextStartedActivity();
        assertEquals(SurveyMenuItem.class.getName(), survey.getComponent().getClassName());
        assertEquals(9512L, survey.getLongExtra("IntroPageID", 0));
        assertEquals(9511L, survey.getLongExtra("MenuItemID", 0));

        menuItem(9513, 2, "No survey", "", "");
        assertEquals(false, SurveyMenuItem.startSurvey(host, new com.welvelia.content.db.GpMenuItem(9513), "Home"));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.strNoContent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textMessageIsSentAndAnEmptyMessageIsRejected() {
        SMS sms = Robolectric.buildActivity(SMS.class, new Intent().putExtra("PhoneNumber", "5550100")).setup().get();
        assertEquals("5550100", ((EditText) sms.findViewById(R.id.txtPhoneNo)).getText().toString());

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
        TableGateway.execSql("INSERT INTO CMMZA_OBJECT (ObjectID, OrganizationID, TargetTitle, PublicReference) VALUES (9601, "
                + orgId() + ", 'Vase', '007')");
        menuItem(9602, 45, "By number", "", "");
        SelectObjectByNumberMenuItem keypad = Robolectric.buildActivity(SelectObjectByNumberMenuItem.class,
                new Intent().putExtra("MenuItemID", 9602L)).setup().get();
        View root = keypad.getWindow().getDecorView();

        key(root, R.drawable.img_zero).performClick();
        key(root, R.drawable.img_zero).performClick();
        key(root, R.drawable.img_seven).performClick();
        key(root, R.drawable.img_go).performClick();
        Intent opened = shadowOf(keypad).getNextStartedActivity();
        assertEquals(ObjectDetailView.class.getName(), opened.getComponent().getClassName());
        assertEquals(9601L, opened.getLongExtra("ObjectID", 0));

        key(root, R.drawable.img_nine).performClick();
        key(root, R.drawable.img_go).performClick();
        assertNull(shadowOf(keypad).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The keypad key showing the given image (GO shows it as background). */
    private static View key(View v, int drawableId) {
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
        TableGateway.execSql("INSERT INTO CM_PROGRAM (ProgramID, OrganizationID, TargetProgramTitle, SortOrder, "
                + "OIR_ProgramRevisionNumber, ProgramRevisionNumber, RentalManagerAccessCode) VALUES (9701, " + orgId()
                + ", 'Members', 1, 0, 3, 'GOLD')");
        menuItem(9702, 36, "Members area", "", "");
        SelectProgramByAccessCodeMenuItem screen = Robolectric.buildActivity(SelectProgramByAccessCodeMenuItem.class,
                new Intent().putExtra("MenuItemID", 9702L).putExtra("IsTabWithSingleMenuItem", false)).setup().get();
        EditText code = find(screen.getWindow().getDecorView(), EditText.class, null);

        code.setText("silver");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        code.setText("gold");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(9701L, Session.getInstance().programId);
        assertEquals(TabMenu.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void poiMapPlacesAMarkerPerListLine() {
        Intent start = new Intent().putExtra("TargetTitle", "Around").putExtra("PreviousTitle", "Home")
                .putExtra("Latitude", 47.37).putExtra("Longitude", 8.54).putExtra("MapSpan", 0.05)
                .putExtra("List", "Cafe:Coffee:food:x:47.371:8.541\nShop:Gifts:shop:y:47.372:8.542");
        POIMapMenuItem map = Robolectric.buildActivity(POIMapMenuItem.class, start).setup().get();
        ShadowLooper.idleMainLooper();
        GoogleMap googleMap = mapOf(map);
        assertEquals(2, googleMap.getMarkers().size());
        assertEquals("Cafe", googleMap.getMarkers().get(0).getTitle());
        assertEquals(47.37, googleMap.getCameraPosition().target.latitude, 0.1);
    }

    private static GoogleMap mapOf(POIMapMenuItem map) {
        try {
            Field f = POIMapMenuItem.class.getDeclaredField("googleMap");
            f.setAccessible(true);
            return (GoogleMap) f.get(map);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
