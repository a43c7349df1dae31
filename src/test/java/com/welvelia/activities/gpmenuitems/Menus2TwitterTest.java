/*
 * Exercises the tweet compose screen and the Twitter menu item under Robolectric. One
 * TwitterStandIn server is started for the whole class and configured for Twitter4j before any
 * test runs. Before each test Menus2ScreensTest.installApp is run, and after each test the
 * database is closed, so the database does not carry over between tests. The server's tweet list
 * does carry over, which is why the compose test compares counts with a baseline. The compose test
 * drives the OAuth round trip by hand: it takes the authorize intent the screen starts and feeds a
 * verifier back as the activity result.
 */
package com.welvelia.activities.gpmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.gpmenuitems.twitter.SendNewReplyOrReTweet;
import com.welvelia.activities.gpmenuitems.twitter.ViewTweet;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.edgellhtf.R;
import com.welvelia.standin.twitter.TwitterStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Twitter item (type 21) and its compose screen, against the Twitter API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Menus2TwitterTest {

    @Before
    public void install() throws Exception {
        Menus2ScreensTest.installApp(9001);
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    private static TwitterStandIn twitter;

    @BeforeClass
    public static void startStandIn() throws Exception {
        twitter = TwitterStandIn.start();
        twitter.configureTwitter4j();
    }

    @AfterClass
    public static void stopStandIn() {
        twitter.stop();
    }

    @Test
    public void newTweetIsPostedAfterAuthorizingAndAnEmptyTweetIsRejected() throws Exception {
        // This is the baseline count, because the shared server may already hold tweets from
        // earlier tests.
        final int before = twitter.getTweets().size();
        // The screen opens with empty Content, SendTweetFunction "New" and a null ScreenName.
        // setup() takes it through create, start and resume before any click.
        final SendNewReplyOrReTweet compose = Robolectric.buildActivity(SendNewReplyOrReTweet.class, new Intent()
                .putExtra("Content", "").putExtra("SendTweetFunction", "New").putExtra("ScreenName", (String) null))
                .setup().get();

        compose.findViewById(R.id.baseTourBtn).performClick();
        // An empty tweet is answered only with this toast. The count check that follows proves
        // nothing reached the server.
        assertEquals(compose.getString(R.string.txtNothingToTweet),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
        assertEquals(before, twitter.getTweets().size());

        Menus2ScreensTest.find(compose.getWindow().getDecorView(), EditText.class, null).setText("Gate 4 opens now");
        compose.findViewById(R.id.baseTourBtn).performClick();

        final ShadowActivity shadow = shadowOf(compose);
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the found intent back.
        final Intent[] authorize = new Intent[1];
        // The condition is polled because the authorize intent may be started after the click has
        // returned.
        Menus2ScreensTest.await(() -> (authorize[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, authorize[0].getAction());
        assertTrue(authorize[0].getDataString().startsWith(twitter.getBaseUrl() + "oauth/authorize"));

        // The test stands in for the browser here. The result carries the oauth_verifier, and a
        // single new tweet is then expected on the server.
        shadow.receiveResult(authorize[0], Activity.RESULT_OK, new Intent().putExtra("oauth_verifier", "verified"));
        Menus2ScreensTest.await(() -> twitter.getTweets().size() == before + 1);
        // The new tweet sits at index before, the first position past the baseline.
        assertEquals("Gate 4 opens now", twitter.getTweets().get(before).text);
        Menus2ScreensTest.await(compose::isFinishing);
    }

    @Test
    public void twitterItemListsTheTweetsOfItsTagAndOpensOne() throws Exception {
        // Menu item 9801 is stored with type 21 and its Tag column set to 'Doors'. Exactly one of
        // the server's tweets is expected to come back for it.
        Menus2ScreensTest.menuItem(9801, 21, "Our news", ", Tag", ", 'Doors'");
        final TwitterMenuItem item = Robolectric.buildActivity(TwitterMenuItem.class,
                new Intent().putExtra("MenuItemID", 9801L).putExtra("PreviousTitle", "Home")).setup().get();
        Menus2ScreensTest.await(() -> item.tweets.size() == 1);

        // The tweet rows are read from the last child of middleLinearLayout.
        LinearLayout list = (LinearLayout) item.middleLinearLayout.getChildAt(item.middleLinearLayout.getChildCount() - 1);
        TextView row = (TextView) list.getChildAt(0);
        assertTrue(row.getText().toString().contains("Doors open at 9 today"));
        row.performClick();
        Intent view = shadowOf(item).getNextStartedActivity();
        assertEquals(ViewTweet.class.getName(), view.getComponent().getClassName());
        // The row only has to contain the sentence, but the intent must carry the whole text,
        // hashtag included.
        assertEquals("Doors open at 9 today #guide", view.getStringExtra("Content"));
        assertNotNull(view.getStringExtra("ScreenName"));
    }
}
