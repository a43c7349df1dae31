/*
 * Runs the full start-up of Main against a local ContentServer serving the sample content, then
 * opens menu item 5008 in HTMLPageMenuItem. The test polls the screen until a WebView has loaded a
 * URL and checks that the URL points at the server's RSS reader with the news feed address. It
 * then fetches that URL and checks the rendered page for the feed's items. The server is stopped
 * and the database closed even when an assertion fails.
 */
package com.welvelia.activities.gpmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.edgellhtf.Main;
import com.welvelia.edgellhtf.StartupTest;
import com.welvelia.standin.content.ContentServer;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The news feed item (type 8) of the synced sample content: the RSS reader page that the control file names, built from the feed. */
@RunWith(RobolectricTestRunner.class)
public class HTMLPageMenuItemTest {

    @Test
    public void newsFeedOpensTheRssPageOfTheFeed() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.start(0);
        try {
            StartupTest.useContentServer(server);
            // The start-up syncs content from the server until Main moves on to its next screen;
            // 60 is the limit given to runUntilNextScreen.
            StartupTest.runUntilNextScreen(Robolectric.buildActivity(Main.class).setup().get(), 60);
            // After the sync, the RSS prefix setting must be the server's own base URL.
            assertEquals(server.getBaseUrl(), SystemSettings.getRssUrlPrefix());

            Activity news = Robolectric.buildActivity(HTMLPageMenuItem.class, new Intent().putExtra("MenuItemID", 5008L)).setup().get();
            WebView page = null;
            // Polls up to 40 rounds, each advancing the main looper 250 ms and sleeping 20 ms of
            // real time, until the window holds a WebView with a loaded URL.
            for (int i = 0; i < 40 && (page == null || shadowOf(page).getLastLoadedUrl() == null); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(20);
                page = find(news.getWindow().getDecorView(), WebView.class);
            }
            String url = shadowOf(page).getLastLoadedUrl();
            // The expected form is base + '/rss/?URL=' + base + '/ContentServices/News&xcoparms=',
            // followed by parameters not checked here.
            assertTrue(url, url.startsWith(server.getBaseUrl() + "/rss/?URL=" + server.getBaseUrl() + "/ContentServices/News&xcoparms="));
            // The '\A' delimiter makes the Scanner return the whole response as one token.
            Scanner reader = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
            String html = reader.next();
            reader.close();
            assertTrue(html, html.contains("New wing opens") && html.contains("Late opening on Fridays"));
        } finally {
            server.stop();
            DatabaseHelper.closeDatabase();
        }
    }

    /**
     * Depth-first search that returns the first view of the given type in child order, or null if
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
