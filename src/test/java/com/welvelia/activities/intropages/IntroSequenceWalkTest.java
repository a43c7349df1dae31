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
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.start(0);
        try {
            StartupTest.useContentServer(server);
            Intent synced = StartupTest.runUntilNextScreen(Robolectric.buildActivity(Main.class).setup().get(), 90);
            assertEquals(TabMenu.class.getName(), synced.getComponent().getClassName());
            // the welcome page was tapped straight to the tabs at start; its sequence is started here again, as Main does
            IntroPageNavigationManager.currentPageIndex = -1;
            IntroPageNavigationManager.initTargetSeq();
            IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager.getNextIntroPageDicEntry());
            Activity page = Robolectric.buildActivity(WelcomePage.class).setup().get();
            List<String> walked = new ArrayList<String>();
            for (int i = 0; i < 15 && !(page instanceof TabMenu); i++) {
                walked.add(page.getClass().getSimpleName());
                forward(page);
                Intent next = shadowOf(page).getNextStartedActivity();
                if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertNotNull(walked.toString(), next);
                page = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            walked.add(page.getClass().getSimpleName());
            assertEquals("[WelcomePage, InfoIntroPage, PromoIntroPage, OptInIntroPage, RegisterIntroPage, VisitLengthIntroPage,"
                    + " GetSeatIntroPage, SurveyIntroPage, MapIntroPage, GuideIntroPage, SearchForStoreIntroPage, TabMenu]", walked.toString());
        } finally {
            server.stop();
        }
    }

    /** What the visitor does to move on: the welcome popup's button, "yes" to the opt-in, else the next arrow. */
    private static void forward(Activity page) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        if (page instanceof WelcomePage) {
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.firstbtn).performClick();
        } else if (page instanceof OptInIntroPage) {
            ((OptInIntroPage) page).yesButton.performClick();
        } else if (page.findViewById(R.id.ipNextIBtn).getVisibility() == View.VISIBLE) {
            page.findViewById(R.id.ipNextIBtn).performClick();
        } else {
            ((BaseIntroPageActivity) page).goToNextPage();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
