/*
 * Starts the whole app under Robolectric against a local content server that serves the files in
 * stubs/content, and follows Main from the splash screen to the first real screen. setUp starts
 * the server and points the app's settings at it. runUntilNextScreen drives the main looper and
 * taps through the welcome page. The tests then check the synced tables, the number of content
 * requests the server logged, and the offline message.
 */
package com.welvelia.edgellhtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.welvelia.AppStart;
import com.welvelia.activities.intropages.WelcomePage;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Session;
import com.welvelia.network.request.ApiConfig;
import com.welvelia.standin.content.ContentServer;
import com.welvelia.utilities.KeyValue;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: XCOApplication set-up, Main's connectivity check, first sync from the content server stand-in, offline start. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * One server per test: its request log is what the tests count, and tearDown stops it.
	 */
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		server = new ContentServer(new File("stubs/content"));
		server.start(0);
		useContentServer(server);
	}

	/** The application set up as at start-up, its own settings naming the content server stand-in. */
	public static void useContentServer(ContentServer server) throws Exception {
		AppStart.startApplication();
		// Both content server URLs and the session's server URL are set to the same base URL, so
		// every fetch reaches this server.
		SystemSettings.updateStringField("StaticContentServerURL", server.getBaseUrl());
		SystemSettings.updateStringField("DynamicContentServerURL", server.getBaseUrl());
		Session.getInstance().settings.setServerUrl(server.getBaseUrl());
		// the asset base URL is read once a process; a test's own server is a new one
		org.robolectric.util.ReflectionHelpers.setStaticField(com.welvelia.assets.AssetUtils.class, "cloudBaseUrl", null);
	}

	/** A copy of the sample content, for a test that edits it as the content server would send it. */
	public static java.nio.file.Path sampleContentCopy() throws java.io.IOException {
		// Copies every regular file under stubs/content into a new temporary folder with the same
		// relative paths, creating subfolders as needed. The source folder itself is never
		// written.
		java.nio.file.Path from = new File("stubs/content").toPath(), folder = java.nio.file.Files.createTempDirectory("content");
		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(from)) {
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.filter(java.nio.file.Files::isRegularFile)::iterator) {
				java.nio.file.Path to = folder.resolve(from.relativize(f).toString());
				java.nio.file.Files.createDirectories(to.getParent());
				java.nio.file.Files.copy(f, to);
			}
		}
		return folder;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Runs the loopers until Main starts its next screen (or the time is up); the welcome page is tapped through
	 * straight to the tabs, as a visitor does, and the screen it opens is returned.
	 */
	public static Intent runUntilNextScreen(Activity main, int seconds) throws Exception {
		// The deadline is in wall-clock time: 60 seconds gives an end 60,000 ms from now. Each
		// pass advances the main looper by 250 ms of looper time and sleeps 20 ms so that
		// background work can progress.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next == null) {
				// the tab menu is started as a new task, through the application
				next = shadowOf(main.getApplication()).getNextStartedActivity();
			}
			// When the welcome page comes next, it is built and passed, and the wait restarts from
			// it with a fresh full budget, so the total wait can exceed the given seconds.
			if (next != null && next.getComponent().getClassName().equals(WelcomePage.class.getName())) {
				Activity welcome = Robolectric.buildActivity(WelcomePage.class, next).setup().get();
				AppStart.passWelcomePage(welcome);
				return runUntilNextScreen(welcome, seconds);
			}
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		// null means no screen was started before the deadline.
		return null;
	}

	/**
	 * Counts only requests whose path contains /CS2/ and ignores anything else the server logs.
	 */
	private int countContentRequests() {
		int n = 0;
		for (String r : server.getRequests()) {
			if (r.contains("/CS2/")) {
				n++;
			}
		}
		return n;
	}

	private static int count(String table) {
		KeyValue[][] rows = TableGateway.queryRows("SELECT COUNT(*) FROM " + table);
		// COUNT(*) comes back as one row with one column.
		return Integer.parseInt(rows[0][0].value.toString());
	}

	@Test
	public void firstStartSyncsContentAndOpensTheFirstScreen() throws Exception {
		// The database must already exist from the application's start-up before Main runs.
		assertTrue("database installed from assets", DatabaseHelper.databaseFileExists());
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		Intent next = runUntilNextScreen(main, 60);

		assertNotNull("a screen after the splash", next);
		// past the welcome page, straight to the tab menu of program 2001
		assertEquals("com.welvelia.activities.gpmenuitems.TabMenu", next.getComponent().getClassName());
		assertEquals(2001, Session.getInstance().selectedProgramId);
		// The request list is used as the failure message, so a missing control file request shows
		// what was actually fetched.
		assertTrue(server.getRequests().toString(), server.getRequests().toString().contains("/CS2/1001/ContentControl_"));
		// the museum program and the stylists' program
		assertEquals(2, count("CM_PROGRAM"));
		assertTrue(count("CM_GPMENUITEM") > 20);
		assertEquals(6, count("CM_TAB"));
		assertEquals(3, count("CMMZA_OBJECT"));
		// the welcome page set up the organization's account service from the synced control file
		assertEquals("http://127.0.0.1:8766", ApiConfig.getInstance().getAppIdentifier());
		assertEquals("brand1", ApiConfig.getInstance().getBrandId());
	}

	@Test
	public void laterStartWithinTheRefreshIntervalRunsOnLocalData() throws Exception {
		runUntilNextScreen(Robolectric.buildActivity(Main.class).setup().get(), 60);
		// The requests served by the first start; the second start must not add to them.
		int served = countContentRequests();

		Activity again = Robolectric.buildActivity(Main.class).setup().get();
		// A shorter wait is enough, since no download is expected.
		Intent next = runUntilNextScreen(again, 10);

		assertNotNull(next);
		assertEquals("no content fetched", served, countContentRequests());
	}

	@Test
	public void tabMenuRefreshesTheContentOnceTheIntervalIsOver() throws Exception {
		Intent tabMenu = runUntilNextScreen(Robolectric.buildActivity(Main.class).setup().get(), 60);
		// Sets the last refresh to a fixed time in the past, so the refresh interval counts as
		// over.
		TableGateway.execSql("UPDATE XCO_SYSTEM SET LastRefreshDateTime='2026-01-01T00:00:00+00:00' WHERE SystemID=1");
		// Splitting the logged requests on the control file path gives one more piece than the
		// number of such requests. For example, one earlier fetch gives 2 pieces, so a new fetch
		// raises it to 3.
		int controlFiles = server.getRequests().toString().split("/CS2/1001/ContentControl_").length;

		Robolectric.buildActivity(com.welvelia.activities.gpmenuitems.TabMenu.class, tabMenu).setup();
		// Waits at most 100 passes, each of 250 ms looper time plus a 20 ms sleep, for that count
		// to change.
		for (int i = 0; i < 100 && server.getRequests().toString().split("/CS2/1001/ContentControl_").length == controlFiles; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(20);
		}
		// the periodic refresh asks for the organization's control file again
		assertEquals(controlFiles + 1, server.getRequests().toString().split("/CS2/1001/ContentControl_").length);
		// the refresh runs to its end (no more requests) before the next test starts
		for (int quiet = 0, served = -1; quiet < 10; quiet = served == server.getRequests().size() ? quiet + 1 : 0) {
			// The loop ends after ten passes in a row add no request. Each pass records the count,
			// lets the looper and background work run, and then the loop step compares the counts.
			// Any new request resets quiet to 0.
			served = server.getRequests().size();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(100);
		}
	}

	@Test
	public void noNetworkAndNoDatabaseShowsTheMessage() throws Exception {
		// Closed first, so the file is not deleted while the app still holds it open.
		DatabaseHelper.closeDatabase();
		new File(DatabaseHelper.getDatabasePath()).delete();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity manager report no connection.
		shadowOf(cm).setActiveNetworkInfo(null);

		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		// One second of looper time lets Main decide what to do and show its dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals(main.getString(R.string.noConnectivityNoDatabase), shadowOf(dialog).getMessage().toString());
		// No content was requested, since there was no network.
		assertEquals(0, countContentRequests());
	}
}
