package com.welvelia.activities.intropages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.activities.gpmenuitems.TabMenu;
import com.welvelia.edgellhtf.Main;
import com.welvelia.edgellhtf.R;
import com.welvelia.edgellhtf.StartupTest;
import com.welvelia.standin.content.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The sample content's intro sequence, synced from the content stand-in, walked page by page to the tab menu. */
@RunWith(RobolectricTestRunner.class)
public class IntroSequenceWalkTest {

    @Test
    public void sampleSequenceWalksThroughEachPageTypeToTheTabMenu() throws Exception {
        // Binding to port 0 lets the system pick a free port; StartupTest.useContentServer then
        // points the app at whatever port was chosen.
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.start(0);
        try {
            StartupTest.useContentServer(server);
            Intent synced = StartupTest.runUntilNextScreen(Robolectric.buildActivity(Main.class).setup().get(), 90);
            // The first start has to end on the tab menu; otherwise the navigation state reset
            // below would not match a finished sync.
            assertEquals(TabMenu.class.getName(), synced.getComponent().getClassName());
            // the welcome page was tapped straight to the tabs at start; its sequence is started here again, as Main does
            IntroPageNavigationManager.currentPageIndex = -1;
            IntroPageNavigationManager.initTargetSeq();
            IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager.getNextIntroPageDicEntry());
            Activity page = Robolectric.buildActivity(WelcomePage.class).setup().get();
            List<String> walked = new ArrayList<String>();
            // The cap of 15 ends the walk if the sequence never reaches TabMenu, instead of
            // looping forever; the expected list has 11 pages before TabMenu, so it leaves room.
            for (int i = 0; i < 15 && !(page instanceof TabMenu); i++) {
                walked.add(page.getClass().getSimpleName());
                forward(page);
                Intent next = shadowOf(page).getNextStartedActivity();
                // Some pages start the next screen through the application context rather than the
                // activity, so the application's queue is the fallback.
                if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // On failure the message lists the pages walked so far, which shows where the
                // sequence stopped.
                assertNotNull(walked.toString(), next);
                // The started intent is passed on to the new activity so it gets the same extras
                // the real navigation would give it.
                page = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            walked.add(page.getClass().getSimpleName());
            // The order is compared as one string; a page added, dropped or swapped in the
            // sequence changes this list.
            assertEquals("[WelcomePage, InfoIntroPage, PromoIntroPage, OptInIntroPage, RegisterIntroPage, VisitLengthIntroPage,"
                    + " GetSeatIntroPage, SurveyIntroPage, MapIntroPage, GuideIntroPage, SearchForStoreIntroPage, TabMenu]", walked.toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void rentalProgramAsksOnceAndBeginsOneRental() throws Exception {
        // the sample content as the content server sends a rental program: PROGRAM with IsRental and the manager's code
        java.nio.file.Path folder = StartupTest.sampleContentCopy();
        // The edit is made on a copy, so the shared sample content in stubs/content keeps its
        // non-rental program.
        java.nio.file.Path program = folder.resolve("CS2/1001/2001/AndroidHD/PROGRAM.xml");
        // The rental tags are put right before the IsRestrictedProgram element, so the file needs
        // that element for the edit to take effect.
        java.nio.file.Files.write(program, new String(java.nio.file.Files.readAllBytes(program), "UTF-8")
                .replace("<IsRestrictedProgram>", "<IsRental>1</IsRental><RMAC>4321</RMAC><IsRestrictedProgram>").getBytes("UTF-8"));
        ContentServer server = new ContentServer(folder.toFile());
        server.start(0);
        try {
            StartupTest.useContentServer(server);
            // Clearing the program left by an earlier test makes Main read PROGRAM.xml afresh and
            // see the rental flag.
            com.welvelia.model.Session.getInstance().currentProgram = null;   // a new start: no program read yet
            Activity main = Robolectric.buildActivity(Main.class).setup().get();
            Intent welcome = null;
            // At most 360 rounds, each idling the looper 250 ms (90 s of looper time) and sleeping
            // 20 ms of real time so background sync threads can progress; after that, welcome may
            // still be null and the next assertion fails.
            for (int i = 0; i < 360 && welcome == null; i++) {
                ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                welcome = shadowOf(main).getNextStartedActivity();
            }
            assertEquals(WelcomePage.class.getName(), welcome.getComponent().getClassName());
            Robolectric.buildActivity(WelcomePage.class, welcome).setup();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            List<android.app.AlertDialog> asked = new ArrayList<android.app.AlertDialog>();
            // Every dialog ever shown is scanned, but only AlertDialogs still showing with the
            // rental message are kept. The count then proves the question was asked once, even if
            // other dialogs appeared.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof android.app.AlertDialog && RuntimeEnvironment.getApplication()
                        .getString(R.string.txtStartNewRentalSession).equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))) {
                    asked.add((android.app.AlertDialog) d);
                }
            }
            assertEquals(1, asked.size());
            asked.get(0).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // The server's post log is polled for up to 200 rounds of 100 ms, because the rental
            // post is sent off the main thread after the click.
            for (int i = 0; i < 200 && !server.getPosts().toString().contains("BEGIN_RENTAL"); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            // Splitting on the marker gives one more piece than the number of occurrences: "[x
            // BEGIN_RENTAL y]" splits into 2 pieces, while a second post would give 3, so 2 means
            // exactly one rental began.
            assertEquals(server.getPosts().toString(), 2, server.getPosts().toString().split("BEGIN_RENTAL").length);
        } finally {
            server.stop();
        }
    }

    /** What the visitor does to move on: the welcome popup's button, "yes" to the opt-in, else the next arrow. */
    private static void forward(Activity page) {
        // Idling first lets the page finish its posted set-up, so the popup or buttons it shows
        // exist before they are clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        if (page instanceof WelcomePage) {
            // The welcome page's choice lives in a popup window, not in the activity's own views,
            // so the button is found in the latest popup's content.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.firstbtn).performClick();
        } else if (page instanceof OptInIntroPage) {
            ((OptInIntroPage) page).yesButton.performClick();
        } else if (page.findViewById(R.id.ipNextIBtn).getVisibility() == View.VISIBLE) {
            // The arrow is used only when visible; pages that hide it are moved on by calling
            // goToNextPage directly, which needs every such page to extend BaseIntroPageActivity.
            page.findViewById(R.id.ipNextIBtn).performClick();
        } else {
            ((BaseIntroPageActivity) page).goToNextPage();
        }
        // Idling after the action lets the page start its next activity, so the caller finds it in
        // the started-activity queue.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
