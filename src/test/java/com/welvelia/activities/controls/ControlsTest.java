/*
 * Drives the guide, menu-item, in-app browser, audio, movie and PDF screens under Robolectric.
 * Before each test the app is installed with a database, and after each test that database is
 * closed. Tests seed rows with raw SQL through TableGateway and write the files those rows name.
 * They register durations with ShadowMediaPlayer so the shadow players can prepare and reach the
 * end. Work a screen posts moves on only as a test advances the main looper with idleMainLooper.
 * Tests then check the intent a screen started or the URL its WebView last loaded.
 */
package com.welvelia.activities.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.welvelia.assets.AssetTypes;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.edgellhtf.XCOApplication;
import com.welvelia.edgellhtf.R;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.standin.content.ContentServer;
import com.welvelia.utilities.CacheDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

/** Guide page, menu item routing, in-app browser, the inline audio player, the movie player and PDFs. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** The app installed as at start-up (database, organization, current program), by the menu screens' test set-up. */
    @org.junit.Before
    public void startUp() throws Exception {
        com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(9001L);
    }

    /**
     * Releases the database the installation opened, before the next test installs again.
     */
    @org.junit.After
    public void closeDatabase() {
        com.welvelia.database.tables.DatabaseHelper.closeDatabase();
    }

    /**
     * Value written into the OrganizationID column of seeded rows. It is read from the session
     * state's getExpiresIn, which the installation sets up, so it is only meaningful after startUp
     * has run.
     */
    private static String orgId() {
        return Session.getInstance().sessionState.getExpiresIn();
    }

    /**
     * Creates any missing parent directories, then writes the text, replacing an existing file.
     * Returns the same File so callers can chain getAbsolutePath.
     */
    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /**
     * Seeds a CM_AUDIO row marked local (IsAudioDataLocal 1) that points at localFile. It also
     * registers a 3000 ms duration for that exact path, so a shadow player given this source can
     * prepare and later complete.
     */
    private static void audioRow(long audioId, String localFile) {
        TableGateway.execSql("INSERT INTO CM_AUDIO (AudioID, OrganizationID, TargetTitle, IsAudioDataLocal, LocalAudioData) VALUES ("
                + audioId + ", " + orgId() + ", 'Track', 1, '" + localFile + "')");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(localFile), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Guide 501 is linked to HTML page 601 and, through CM_GUIDE_CM_AUDIO, to audio 701, so the
     * guide screen must both load the page and show the audio button.
     */
    @Test
    public void guidePageLoadsItsHtmlAndPlaysTheChosenAudioTrack() throws Exception {
        // The file name matches the FileName of HTML page 601 below; the guide's WebView must end
        // up loading this file.
        write(new File(CacheDirs.htmlDir + "guide601.html"), "<html><body>Guide</body></html>");
        TableGateway.execSql("INSERT INTO CM_HTMLPAGE (HTMLPageID, OrganizationID, FileName) VALUES (601, " + orgId() + ", 'guide601.html')");
        TableGateway.execSql("INSERT INTO CM_GUIDE (GuideID, OrganizationID, TargetTitle, TargetDescription, HTMLPageID) VALUES (501, "
                + orgId() + ", 'East Wing', 'Paintings', 601)");
        TableGateway.execSql("INSERT INTO CM_GUIDE_CM_AUDIO (GuideID, AudioID, TargetTitle) VALUES (501, 701, 'Intro')");
        // The content is one byte. Only the path matters, because playback is shadowed and the
        // duration comes from audioRow.
        File mp3 = write(new File(CacheDirs.htmlDir, "intro701.mp3"), "x");
        audioRow(701, mp3.getAbsolutePath());

        ShowGuide guide = Robolectric.buildActivity(ShowGuide.class,
                new Intent().putExtra("GuideID", 501L)).setup().get();
        // The page renders after a background load that posts back to the UI thread.
        WebView page = pageOf(guide);
        assertNotNull(page);
        // The loaded URL is also the assertion message, so a failure shows what was loaded
        // instead.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("guide601.html"));
        View audioButton = guide.findViewById(R.id.audico);
        assertEquals(View.VISIBLE, audioButton.getVisibility());

        audioButton.performClick();
        // One second of looper time lets the work posted by the click run. The 3000 ms track is
        // still playing then, so the expected state is 2, the value play gives in the inline audio
        // test, not 3 as after the end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The guide's track (audio 701) is what plays, not a record with id 0.
        assertEquals(2, guide.audioController.getState());
    }

    /**
     * Needs no rows: the template comes from the MediaOnDemandServerURL setting written here.
     * Trace: path "tours" fills %p. "tiny.wav" supplies "tiny" for %f and "wav" for %e. Quality
     * "hd" joins the base name as "_hd", giving tours/tiny_hd.wav.
     */
    @Test
    public void mediaServerStreamGetsTheQualitySuffixBeforeTheExtension() {
        // A media server template with the extension token, as the sample's control file gives it
        SystemSettings.updateStringField("MediaOnDemandServerURL", "http://media.test/%p/%f.%e");
        assertEquals("http://media.test/tours/tiny_hd.wav",
                com.welvelia.utilities.MediaSourceResolver.buildVideoUrl("tours", "tiny.wav", "hd"));
    }

    @Test
    public void guideAudioNotYetStoredIsFetchedAndPlaysAndTheMovieButtonComesBack() throws Exception {
        // Serves the files under stubs/content. Every URL the test uses is built from getBaseUrl
        // after start, so the settings follow whatever address the server got.
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.start(0);
        try {
            // Points the app's content fetches at this server, whose recorded requests are checked
            // below.
            com.welvelia.edgellhtf.StartupTest.useContentServer(server);
            // The media server template, as the sample's control file gives it.
            SystemSettings.updateStringField("MediaOnDemandServerURL", server.getBaseUrl() + "/CS2/1001/2001/AndroidHD/%f.%e");
            // Registers a 2000 ms duration for the URL the template yields for file tiny with
            // extension wav, so the fetched track can prepare and finish.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getBaseUrl() + "/CS2/1001/2001/AndroidHD/tiny.wav"),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
            TableGateway.execSql("INSERT INTO CM_GUIDE (GuideID, OrganizationID, TargetTitle) VALUES (503, " + orgId() + ", 'West Wing')");
            // Audio 9901 is the stand-in's audio row; the app has no CM_AUDIO row of it yet.
            TableGateway.execSql("INSERT INTO CM_GUIDE_CM_AUDIO (GuideID, AudioID, TargetTitle) VALUES (503, 9901, 'Welcome')");
            // Guide 503 also links movie 9902, so the screen has a movie button to check once the
            // audio is done.
            TableGateway.execSql("INSERT INTO CM_GUIDE_CM_MOVIE (GuideID, MovieID, TargetTitle) VALUES (503, 9902, 'Film')");
            final ShowGuide guide = Robolectric.buildActivity(ShowGuide.class,
                    new Intent().putExtra("GuideID", 503L)).setup().get();

            guide.findViewById(R.id.audico).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // The fetch behind the click completes later, so one idle is not enough; await polls
            // until the player reports state 2.
            com.welvelia.activities.gpmenuitems.Menus2ScreensTest.await(() -> guide.audioController.getState() == 2);
            // The request list shows the audio was fetched from the server; it also serves as the
            // failure message.
            assertTrue(server.getRequests().toString(), server.getRequests().toString().contains("ContentType=AUDIO"));

            // Three seconds passes the end of the 2000 ms track, after which the movie button must
            // be visible.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(View.VISIBLE, guide.findViewById(R.id.movico).getVisibility());
        } finally {
            // Runs even when an assertion fails, so the server does not keep running into later
            // tests.
            server.stop();
        }
    }

    /**
     * Depth-first search in child order. Returns v itself if it is a WebView, otherwise the first
     * WebView among its descendants. Returns null when there is none, including when v is null,
     * since instanceof is false for null.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /**
     * Polls up to 100 rounds. Each round advances the main looper 300 ms and sleeps 20 ms of real
     * time so a background load can post back. It stops once a WebView under baseMiddleLL has a
     * loaded URL. After the last round it returns whatever it found, possibly null or a page with
     * no URL yet, leaving the check to the caller.
     */
    private static WebView pageOf(Activity screen) throws InterruptedException {
        WebView page = null;
        for (int i = 0; i < 100 && (page == null || shadowOf(page).getLastLoadedUrl() == null); i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // Looked up again each round, since the WebView may not be in the layout on earlier
            // rounds.
            page = findWebView(screen.findViewById(R.id.baseMiddleLL));
            Thread.sleep(20);
        }
        return page;
    }

    @Test
    public void htmlPageMenuItemsShowTheirLocalOrHostedPage() throws Exception {
        write(new File(CacheDirs.htmlDir + "page602.html"), "<html><body>Visit</body></html>");
        TableGateway.execSql("INSERT INTO CM_HTMLPAGE (HTMLPageID, OrganizationID, FileName) VALUES (602, " + orgId() + ", 'page602.html')");
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, TargetDescription, Type, HTMLPageID) VALUES (9103, "
                + orgId() + ", 'Visit', 'Opening hours', 33, 602)");
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, URL) VALUES (9104, "
                + orgId() + ", 'News', 32, 'http://127.0.0.1/news')");

        Activity local = Robolectric.buildActivity(com.welvelia.activities.gpmenuitems.HTMLPageMenuItem.class,
                new Intent().putExtra("MenuItemID", 9103L)).setup().get();
        String url = shadowOf(pageOf(local)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("page602.html"));

        Activity hosted = Robolectric.buildActivity(com.welvelia.activities.gpmenuitems.HTMLPageMenuItem.class,
                new Intent().putExtra("MenuItemID", 9104L)).setup().get();
        assertEquals("http://127.0.0.1/news", shadowOf(pageOf(hosted)).getLastLoadedUrl());
    }

    /**
     * The link item exists only in memory, with no database row. It is run on a BaseMenuItem that
     * is built but not set up. With useEmbeddedBrowser true, the dispatcher must start
     * ShowWebView.
     */
    @Test
    public void linkMenuItemOpensTheInAppBrowserWhoseDoneButtonCloses() {
        TransactionItem link = new TransactionItem();
        link.gpMenuItemId = 9105;
        link.type = 5;
        link.url = "http://127.0.0.1/map";
        link.useEmbeddedBrowser = true;
        com.welvelia.activities.gpmenuitems.BaseMenuItem menu =
                Robolectric.buildActivity(com.welvelia.activities.gpmenuitems.BaseMenuItem.class).get();

        menu.executeMenuItem(link, "Home", 0, false, false, null);

        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShowWebView.class.getName(), next.getComponent().getClassName());
        // The started intent drives a real ShowWebView, so its extras are checked through what the
        // browser actually loads.
        ShowWebView browser = Robolectric.buildActivity(ShowWebView.class, next).setup().get();
        assertEquals("http://127.0.0.1/map", shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        // The done button must finish the browser screen.
        browser.findViewById(R.id.donebutton).performClick();
        assertTrue(browser.isFinishing());
    }

    /**
     * A type 10 row with a URL, launched by id from a plain Activity host rather than from a menu
     * screen.
     */
    @Test
    public void webLinkMenuItemOpensTheInAppBrowserOnItsUrl() {
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, URL) VALUES (9101, "
                + orgId() + ", 'Tickets', 10, 'http://127.0.0.1/tickets')");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        MenuItemNavigator.launchMenuItem(host, 9101, 1, false);

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ShowWebView.class.getName(), next.getComponent().getClassName());
        ShowWebView browser = Robolectric.buildActivity(ShowWebView.class, next).setup().get();
        WebView web = (WebView) browser.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/tickets", shadowOf(web).getLastLoadedUrl());

        // by its id alone, as the terms links launch a menu item
        MenuItemNavigator.launchMenuItemById(host, 9101, 1);
        // The id-only launch must reach the same URL, which the browser receives as its WebContent
        // extra.
        assertEquals("http://127.0.0.1/tickets", shadowOf(host).getNextStartedActivity().getStringExtra("WebContent"));
    }

    /**
     * The row's URL, background image and an audio media type must travel as extras to
     * XCOMediaPlayer; the player screen itself is not started here.
     */
    @Test
    public void streamMenuItemOpensTheMediaPlayerAsAudio() {
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, URL, BackgroundImageFN, StartSlideShow) VALUES (9102, "
                + orgId() + ", 'Radio', 12, 'http://127.0.0.1/radio.mp3', 'radio.png', 1)");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        MenuItemNavigator.launchMenuItem(host, 9102, 1, false);

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(XCOMediaPlayer.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1/radio.mp3", next.getStringExtra("StreamURL"));
        assertEquals("radio.png", next.getStringExtra("BackgroundImageFN"));
        assertEquals("audio", next.getStringExtra("MediaType"));
    }

    /**
     * Drives AudioPlayer directly, without a database row. loadUrl must report the source ready
     * once, and play moves the state to 2. Past the end of the 3000 ms media the state becomes 3,
     * with exactly one stop callback.
     */
    @Test
    public void inlineAudioPlayerPlaysToTheEndAndReportsTheStop() throws Exception {
        File mp3 = write(new File(CacheDirs.htmlDir, "clip702.mp3"), "x");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Counters live in an array because the anonymous class can only capture effectively final
        // locals. Index 0 counts onSourceReady; index 1 counts onPlaybackStopped.
        final int[] calls = new int[2];
        PlayerCallbacks cb = new PlayerCallbacks() {
            public void onSourceReady() { calls[0]++; }
            public void onPlaybackStopped() { calls[1]++; }
        };
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AudioPlayer player = new AudioPlayer(host, host, cb, new PlayerControlView(host, true));

        assertTrue(player.loadUrl(mp3.getAbsolutePath()));
        assertEquals(1, calls[0]);
        assertTrue(player.play());
        assertEquals(2, player.getState());

        // Four seconds of looper time passes the registered 3000 ms duration, so the shadow player
        // completes.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(3, player.getState());
        assertEquals(1, calls[1]);
    }

    @Test
    public void mediaPlayerScreenPlaysAMovieStreamAndClosesAtItsEnd() {
        String url = "http://127.0.0.1/movies/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        XCOMediaPlayer screen = Robolectric.buildActivity(XCOMediaPlayer.class,
                new Intent().putExtra("StreamURL", url).putExtra("MediaType", "movie")).setup().get();
        android.view.SurfaceView surface = (android.view.SurfaceView) screen.findViewById(R.id.surface);

        // surfaceCreated is called by hand with the layout's SurfaceView holder, which is what
        // starts playback of the 2000 ms clip.
        screen.surfaceCreated(surface.getHolder());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After 500 ms of the 2000 ms clip the screen must still be open.
        assertTrue(!screen.isFinishing());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Three more seconds pass the clip's end, at which point the screen must be finishing.
        assertTrue(screen.isFinishing());
    }

    /** The app's file provider as the manifest declares it (authority <package>.fileprovider, paths in res/xml), and a cached PDF. */
    public static String fileProviderWithCachedPdf(Activity host, String pdf) throws Exception {
        // Registers a provider entry with the shadow package manager so FileProvider can resolve
        // the authority and its paths resource when building a content URI.
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = XCOApplication.packageName + ".fileprovider";
        provider.name = android.support.v4.content.FileProvider.class.getName();
        provider.packageName = host.getPackageName();
        provider.metaData = new android.os.Bundle();
        // The paths resource FileProvider reads. It must cover the directory the PDF is written to
        // below, or no content URI can be made for that file.
        provider.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        shadowOf(host.getPackageManager()).addOrUpdateProvider(provider);
        // The PDF goes into the AssetTypes.Other cache directory under its bare name, where
        // PdfOpener is given it by name.
        write(new File(AssetTypes.getCacheDirectory(AssetTypes.Other) + pdf), "%PDF-1.4 floor plan");
        return provider.authority;
    }

    /**
     * PdfOpener runs synchronously here. It must start a viewer with a content URI under the app's
     * own authority and the PDF type, not with a file path.
     */
    @Test
    public void pdfOpensInAViewerThroughTheAppFileProvider() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String authority = fileProviderWithCachedPdf(host, "floorplan.pdf");

        new PdfOpener(host, "floorplan.pdf", null).run();

        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals(authority, view.getData().getAuthority());
    }
}
