/*
 * Runs flows from the sample content under Robolectric. For each test, a ContentServer serves
 * stubs/content, Main runs until it starts its next screen, and that intent opens the museum
 * TabMenu every test begins from. Every step then follows the same pattern: trigger an item or
 * control, wait in started for the intent it fires, and build that activity with opened, which
 * first checks its class. The flows cover sign-up from the sign-in page, an access code that
 * switches program, and a store chosen through a tab header's search that must then show on that
 * tab.
 */
package com.welvelia.activities.gpmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvelia.activities.gpmenuitems.zipscene.ZSNewPhoneNumber1SendVerificationMenuItem;
import com.welvelia.activities.intropages.SearchForStoreGetInfo;
import com.welvelia.activities.intropages.SearchForStoreSelectStore;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.edgellhtf.Main;
import com.welvelia.edgellhtf.R;
import com.welvelia.edgellhtf.StartupTest;
import com.welvelia.model.Session;
import com.welvelia.standin.content.ContentServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The sample content's sign-up page, program access code and store search tab, from the museum's tab menu. */
@RunWith(RobolectricTestRunner.class)
public class SampleContentJobsTest {
    private ContentServer server;
    private TabMenu museum;

    @Before
    public void startOnTheSampleContent() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        // Port 0 lets the system pick a free port for each test's server.
        server.start(0);
        StartupTest.useContentServer(server);
        // The intent Main starts once start-up ends becomes the TabMenu the tests work from.
        museum = Robolectric.buildActivity(TabMenu.class,
                StartupTest.runUntilNextScreen(Robolectric.buildActivity(Main.class).setup().get(), 60)).setup().get();
    }

    @After
    public void stop() {
        server.stop();
        DatabaseHelper.closeDatabase();
    }

    /** The screen the activity started, waiting for one that starts after a reply. */
    private static Intent started(Activity a) throws Exception {
        Intent next = null;
        // The loop runs at most 100 rounds, each idling the main looper for 100 ms of clock time
        // and sleeping 20 ms for real. It stops as soon as an intent turns up and returns null if
        // none does.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(a).getNextStartedActivity();
            // Intents started from the application context are recorded on the application's
            // shadow, not the activity's, so both are checked.
            next = next != null ? next : shadowOf(a.getApplication()).getNextStartedActivity();
            // The real sleep gives replies on background threads time to arrive before the next
            // idle.
            Thread.sleep(20);
        }
        return next;
    }

    private static <T extends Activity> T opened(Class<T> screen, Intent next) {
        // Checking the class before building makes a flow that lands on the wrong screen fail
        // here, showing both class names.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private Intent open(long menuItemId) throws Exception {
        // Runs the item from the museum tab with "Home" as the previous title, then returns the
        // intent that item starts.
        museum.executeMenuItem(new GpMenuItem(menuItemId), "Home", 0, false, false, null);
        return started(museum);
    }

    @Test
    public void signUpOnTheJoinOurListPageStartsANewAccountAtThePhoneNumber() throws Exception {
        Activity signIn = opened(com.welvelia.activities.gpmenuitems.zipscene.ZSSignInMenuItem.class, open(5007));
        signIn.findViewById(R.id.btnsignup).performClick();
        Intent phone = started(signIn);
        assertEquals(ZSNewPhoneNumber1SendVerificationMenuItem.class.getName(), phone.getComponent().getClassName());
        // Sign-up must start the phone-number screen flagged as a new account and tied to intro
        // page 3020.
        assertTrue(phone.getBooleanExtra("NewAccount", false));
        assertEquals(3020L, phone.getLongExtra("IntroPageID", 0));
    }

    @Test
    public void theStaffAccessCodeOpensTheSalonProgramWithItsItems() throws Exception {
        Activity prompt = opened(SelectProgramByAccessCodeMenuItem.class, open(5078));
        EditText code = Menus2ScreensTest.find(prompt.getWindow().getDecorView(), EditText.class, null);
        code.setText("Salon");
        // Done on the code box submits it. The program switch is checked at once, before the next
        // screen is built.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2002L, Session.getInstance().programId);
        // The TabMenu the prompt starts belongs to the selected program, so that program's items,
        // such as the stylist sign-in row, must appear.
        TabMenu staff = opened(TabMenu.class, started(prompt));
        assertNotNull(Menus2ScreensTest.find(staff.getWindow().getDecorView(), TextView.class, "Stylist sign in"));
    }

    @Test
    public void theStoreChosenFromTheSearchTabsHeaderShowsInIt() throws Exception {
        // View id 4 on the museum window is the tab that leads to the store search.
        museum.getWindow().getDecorView().findViewById(4).performClick();
        Intent searchTab = started(museum);
        TabMenu tab = opened(TabMenu.class, searchTab);
        View header = tab.findViewById(R.id.upperimage);
        // The header is pressed with a hand-made down/up touch pair at (1,1) instead of
        // performClick.
        header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Activity store = opened(SearchForStoreMenuItem.class, started(tab));
        Menus2ScreensTest.find(store.getWindow().getDecorView(), Button.class, "Find your museum shop").performClick();
        SearchForStoreGetInfo search = opened(SearchForStoreGetInfo.class, started(store));
        // The postal code box is read from the activity's postalCodeField through
        // ReflectionHelpers.
        EditText postalCode = ReflectionHelpers.getField(search, "postalCodeField");
        postalCode.setText("62701");
        postalCode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Activity found = opened(SearchForStoreSelectStore.class, started(search));
        View card = Menus2ScreensTest.find(found.getWindow().getDecorView(), TextView.class, "Museum Shop Main Street");
        // Walks up from the store's name to the ancestor tagged with a Store, which is the view
        // that takes the card's click.
        while (!(card.getTag() instanceof com.welvelia.model.Store)) {
            card = (View) card.getParent();
        }
        card.performClick();

        // The tab is rebuilt from the same searchTab intent, so the store it shows must come from
        // state the click saved, not from the intent.
        tab = opened(TabMenu.class, searchTab);
        assertNotNull(Menus2ScreensTest.find(tab.getWindow().getDecorView(), TextView.class, "Museum Shop Main Street"));
        // the header image, with its "Change", stays on the screen below the store's row
        assertEquals(0, tab.findViewById(R.id.upperimage).getLeft());
    }
}
