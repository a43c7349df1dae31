package com.welvelia.activities.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;
import com.welvelia.activities.controls.ShowWebView;
import com.welvelia.activities.gpmenuitems.ContestLivePollMenuItem;
import com.welvelia.activities.gpmenuitems.ContestLivePollPage2;
import com.welvelia.activities.gpmenuitems.ContestLivePollPage3;
import com.welvelia.activities.gpmenuitems.Menus2ScreensTest;
import com.welvelia.activities.gpmenuitems.NoiseMakerMenuItem;
import com.welvelia.activities.gpmenuitems.ParticipantDetail;
import com.welvelia.activities.gpmenuitems.ParticipantsMenuItem;
import com.welvelia.activities.gpmenuitems.PlayerDetails;
import com.welvelia.activities.gpmenuitems.PlayerRosterMenuItem;
import com.welvelia.activities.gpmenuitems.PromoMenuItem;
import com.welvelia.activities.gpmenuitems.SettingsIBeaconLog;
import com.welvelia.activities.gpmenuitems.ShowNotificationsMenuItem;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.activities.gpmenuitems.TabMenu;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.Main;
import com.welvelia.edgellhtf.StartupTest;
import com.welvelia.edgellhtf.services.GcmIntentService;
import com.welvelia.model.Session;
import com.welvelia.model.StatusInfo;
import com.welvelia.standin.content.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Push notifications (receiver, service, queue, alert, poster, router), live posts to the content server, and the live
 * screens: contest poll, noise maker, participants, players and the notification history.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Null unless startServer ran, which is why stopServer checks it.
     */
    private HttpServer server;
    /**
     * One entry per POST the local server received, each as the request path, a space, then the
     * body (gunzipped when possible).
     */
    private final List<String> posts = new ArrayList<>();
    /**
     * The TabMenu controller some tests keep open; it is held here so stopServer can destroy it.
     */
    private org.robolectric.android.controller.ActivityController<?> menuScreen;
    /**
     * Set by startContentServer or by the background-tap test; null in tests that use neither.
     */
    private ContentServer content;

    @After
    public void stopServer() {
        if (menuScreen != null) menuScreen.destroy();
        if (server != null) server.stop(0);
        if (content != null) content.stop();
        com.welvelia.database.tables.DatabaseHelper.closeDatabase();
    }

    /** A tiny content server on 127.0.0.1: keeps each POST body, answers GETs with the given XML. */
    private void startServer(final String getXml) throws Exception {
        // Port 0 lets the system choose a free port, read back below for the server URL; backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read for every method, so the request is fully drained before the reply,
            // even on GETs where it is ignored.
            byte[] in = readAll(exchange.getRequestBody());
            String reply = getXml;
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.add(exchange.getRequestURI().getPath() + " " + gunzip(in));
                // Any POST gets an OK acknowledgement whatever XML was passed in; only GETs
                // receive getXml.
                reply = "<PostResponses_Response><ResponseStatus><Code>OK</Code></ResponseStatus></PostResponses_Response>";
            }
            byte[] out = reply.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // The length is the UTF-8 byte count, not the string length, so multi-byte characters
            // do not cut off the reply.
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        // Points the app at the port actually bound, so every request in the test reaches this
        // server.
        Session.getInstance().settings.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        return bos.toByteArray();
    }

    /**
     * Posted bodies are gzip-compressed. When decompression fails for any reason, the raw bytes
     * are returned as a string in the platform charset, so a plain body is still recorded.
     */
    private static String gunzip(byte[] data) {
        try {
            return new String(readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(data))), "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    @Test
    public void pushInTheBackgroundBecomesAStatusBarNotificationOpeningMain() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        push.putString("xcoNType", "LIVE_NEWS");
        push.putString("Alert", "Doors open at six");
        push.putString("xcoNID", "41");
        NotificationQueue queue = new NotificationQueue(context);
        // The queue reads the push's Bundle keys; pollNext hands back a StatusInfo whose message
        // is the Alert text.
        queue.enqueueFromBundle(push);
        StatusInfo queued = queue.pollNext();
        assertEquals("Doors open at six", queued.message);

        // As the push service hands it on; the app is in the background, so it goes to the status bar.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), 1, null);
        // IMPORTANCE_CACHED makes the app look backgrounded to ActivityManager, which sends the
        // alert to the status bar instead of a dialog.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        Intent alert = new Intent(context, XCOC2DMNotificationAlert.class);
        // The alert expects the extras with a "data." prefix; the id travels as a string and is
        // read back as the long 41 on the content intent.
        alert.putExtra("data.xcoNType", queued.type);
        alert.putExtra("data.Alert", queued.message);
        alert.putExtra("data.xcoNID", Long.toString(queued.id));
        Robolectric.buildActivity(XCOC2DMNotificationAlert.class, alert).setup();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Doors open at six", shadowOf(n).getContentText().toString());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertEquals(41L, opens.getLongExtra("NotificationID", 0));
        assertEquals("LIVE_NEWS", opens.getStringExtra("NotificationType"));
    }

    @Test
    public void pushTappedInTheBackgroundOpensItsScreenOnceTheAppIsBack() throws Exception {
        java.nio.file.Path folder = StartupTest.sampleContentCopy();
        content = new ContentServer(folder.toFile());
        content.start(0);
        StartupTest.useContentServer(content);
        StartupTest.runUntilNextScreen(Robolectric.buildActivity(Main.class).setup().get(), 60);

        // The server pushes a poll: its notification feed lists it and the control file raises the feed's revision.
        java.nio.file.Path control = folder.resolve("CS2/1001/ContentControl.xml");
        // Puts a <Not>2</Not> element ahead of the first <Rfrsh> tag, so the control file reports
        // a notification revision.
        java.nio.file.Files.write(control, new String(java.nio.file.Files.readAllBytes(control), "UTF-8")
                .replace("<Rfrsh>", "<Not>2</Not><Rfrsh>").getBytes("UTF-8"));
        java.nio.file.Files.write(folder.resolve("ContentServices/Notifications.xml"), ("<GetNotificationConfig_Response>"
                + "<ResponseStatus><Code>OK</Code></ResponseStatus><Notifications><Notification><ID>301</ID><NT>LIVE_POLL</NT>"
                + "<A>Vote now</A><State>1</State></Notification></Notifications></GetNotificationConfig_Response>").getBytes("UTF-8"));
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        // setPackage keeps the broadcast within the app's own receiver, just as GCM delivers it.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        push.putExtra("xcoNType", "LIVE_POLL");
        push.putExtra("xcoNID", "301");
        push.putExtra("xcoNState", "1");
        push.putExtra("Alert", "Vote now");
        context.sendOrderedBroadcast(push, null);
        // Lets the receiver run. The service it starts is only recorded by Robolectric, so the
        // test builds it and calls handleIntent itself.
        ShadowLooper.idleMainLooper();
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf((android.app.Application) context).getNextStartedService())
                .create().handleIntent();
        // The service started the alert screen; setting it up with the process still cached posts
        // the status-bar notification read below.
        Robolectric.buildActivity(XCOC2DMNotificationAlert.class, shadowOf((android.app.Application) context).getNextStartedActivity()).setup();
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);

        // The tap starts the app again, which comes to the tab menu and offers the poll.
        Intent tabs = StartupTest.runUntilNextScreen(Robolectric.buildActivity(Main.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get(), 60);
        menuScreen = Robolectric.buildActivity(TabMenu.class, tabs).setup();
        // Two seconds of main-looper time let delayed posts run, so the poll offer dialog is up
        // before it is read.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vote now", shadowOf(offer).getMessage().toString());
        // Accepting the offer starts the contest screen for poll 301 from the tab menu.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(menuScreen.get()).getNextStartedActivity();
        assertEquals(ContestLivePollMenuItem.class.getName(), next.getComponent().getClassName());
        assertEquals(301L, next.getLongExtra("LivePollID", 0));
    }

    @Test
    public void liveGameScorePostReachesTheContentServer() throws Exception {
        startServer("");
        // The sender returns true and makes exactly one POST to the LiveGameResponse path, whose
        // body carries the "88" passed as the last argument.
        boolean ok = new ParamLiveSender().sendRequest(RuntimeEnvironment.getApplication(),
                "dev-1", "Android", 1, 0, 1234L, "puzzle", "88");
        ShadowLooper.idleMainLooper();
        assertTrue(ok);
        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("/ContentServices/LiveGameResponse"));
        assertTrue(posts.get(0), posts.get(0).contains("88"));
    }

    @Test
    public void pollAnswerSentInTheBackgroundReportsThisPostsAcknowledgement() throws Exception {
        startServer("");
        // A stale "ERR" is set first, so a true result can only come from the OK acknowledgement
        // this POST received.
        Session.getInstance().responseCode = "ERR";

        assertTrue(new LiveMenuRefresher().sendLiveMenuItem(RuntimeEnvironment.getApplication(), 301, 3012, null));
        assertEquals(1, posts.size());
    }

    @Test
    public void newsNotificationIsRefreshedFromTheServerAndOpensItsMenuItem() throws Exception {
        installApp(9001);
        // The live news item 77 names MID 9301; the menu item added next is a URL item for that
        // id, so routing ends in ShowWebView with its URL as WebContent.
        startServer("<GetLiveNewsConfig_Response><ResponseStatus><Code>OK</Code></ResponseStatus>"
                + "<LiveNewsItems><LiveNews><ID>77</ID><OID>" + orgId() + "</OID><TT>Tonight</TT><TD>News</TD>"
                + "<MID>9301</MID><HID>7701</HID><HTMLPage><ID>7701</ID><OID>" + orgId() + "</OID><FileName>news7701.html</FileName>"
                + "<HTMLData>&lt;p&gt;Tonight&lt;/p&gt;</HTMLData></HTMLPage></LiveNews></LiveNewsItems>"
                + "</GetLiveNewsConfig_Response>");
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, URL) VALUES (9301, "
                + orgId() + ", 'Schedule', 10, 'http://127.0.0.1/schedule')");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StatusInfo news = new StatusInfo();
        news.type = "LIVE_NEWS";
        news.id = 77;

        assertTrue(new NotificationRouter().routeNotification(host, news, false));

        Intent next = shadowOf(host).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ShowWebView.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1/schedule", next.getStringExtra("WebContent"));
    }

    @Test
    public void livePollPushWithTheAppInFrontOpensTheContestScreenFromTheDialog() throws Exception {
        installApp(9001);
        // Type 30 item 9330; the contest intent must carry this MenuItemID along with the poll id.
        menuItem(9330, 30, "Contest", null);
        // skipDialog false leaves the in-app dialog up, and its positive button starts the contest
        // screen.
        Activity alert = deliverPush("LIVE_POLL", "301", "1", false);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(alert).getNextStartedActivity();
        assertEquals(ContestLivePollMenuItem.class.getName(), next.getComponent().getClassName());
        assertEquals(301L, next.getLongExtra("LivePollID", 0));
        assertEquals(9330L, next.getLongExtra("MenuItemID", 0));
    }

    @Test
    public void livePromoPushIsRefreshedFromTheServerAndStartsItsPromo() throws Exception {
        installApp(9001);
        startServer("<GetLivePromos_Response><ResponseStatus><Code>OK</Code></ResponseStatus><LivePromo><LivePromoID>401"
                + "</LivePromoID><OrganizationID>" + orgId() + "</OrganizationID><TargetTitle>Half time</TargetTitle>"
                + "<PromoIntroPageID>21</PromoIntroPageID></LivePromo></GetLivePromos_Response>");
        // The intro page that the live promo's PromoIntroPageID 21 refers to; the promo screen
        // receives it as IntroPageID.
        TableGateway.execSql("INSERT INTO CM_INTROPAGE (IntroPageID, OrganizationID, Type) VALUES (21, " + orgId() + ", 8)");
        // skipDialog true, so the alert starts the promo at once and no dialog is clicked.
        Activity alert = deliverPush("LIVE_PROMO", "401", null, true);

        Intent next = shadowOf(alert).getNextStartedActivity();
        assertEquals(PromoMenuItem.class.getName(), next.getComponent().getClassName());
        assertEquals(21L, next.getLongExtra("IntroPageID", 0));
    }

    @Test
    public void contestVoteChosenOnPage2IsPostedToTheContentServerFromPage3() throws Exception {
        installApp(9001);
        startContentServer();
        menuItem(9330, 30, "Contest", null);
        TableGateway.execSql("INSERT INTO CT_LIVEPOLL (LivePollID, OrganizationID, TargetTitle, State, Type) VALUES (301, "
                + orgId() + ", 'Who wins?', 1, 2)");
        // Each string splits at its comma, so "3012, 'Blue'" gives the id "3012" and the value "
        // 'Blue'", a quoted SQL literal.
        for (String answer : new String[] {"3011, 'Red'", "3012, 'Blue'"}) {
            TableGateway.execSql("INSERT INTO CT_LIVEPOLLENUMANSWER (LivePollEnumAnswerID, OrganizationID, LivePollID, "
                    + "EnumAnswer) VALUES (" + answer.split(",")[0] + ", " + orgId() + ", 301," + answer.split(",")[1] + ")");
        }
        ContestLivePollPage2 page2 = Robolectric.buildActivity(ContestLivePollPage2.class, new Intent(RuntimeEnvironment
                .getApplication(), ContestLivePollPage2.class).putExtra("MenuItemID", 9330L).putExtra("LivePollID", 301L))
                .setup().get();

        View send = page2.findViewById(com.welvelia.edgellhtf.R.id.page2_mc_send_answer);
        // The send button stays hidden until an answer is picked; choosing "Blue" shows it.
        assertEquals(View.GONE, send.getVisibility());
        shown(page2, "Blue").performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        Intent page3 = shadowOf(page2).getNextStartedActivity();
        assertEquals(ContestLivePollPage3.class.getName(), page3.getComponent().getClassName());
        Robolectric.buildActivity(ContestLivePollPage3.class, page3).setup();

        Menus2ScreensTest.await(() -> !content.getPosts().isEmpty());
        String vote = content.getPosts().get(0);
        assertTrue(vote, vote.contains("<LPID>301</LPID>") && vote.contains("<EAID>3012</EAID>"));
    }

    @Test
    public void noiseMakerPlaysItsBuiltInSoundOnADoubleTapAndOnAShake() throws Exception {
        installApp(9001);
        menuItem(9331, 31, "Noise", null);
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Every media source reports a duration of 1000 and no preparation delay, and each new
        // player's shadow is collected in played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the screen opens, so the screen can register for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        NoiseMakerMenuItem screen = open(NoiseMakerMenuItem.class, 9331);
        Gallery gallery = (Gallery) lastContent(screen);

        // A single tap plays nothing; the second tap on the same item starts one player, so a
        // double tap is what plays the sound.
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        assertEquals(0, played.size());
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        assertEquals(1, played.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());

        // A reading of 30 on the x axis counts as a shake and creates a second player.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {30, 0, 0}).build());
        assertEquals(2, played.size());
    }

    @Test
    public void participantsAreSyncedByTheirScreenAndTheirDetailMailsAndCalls() throws Exception {
        syncSampleContent();
        ParticipantsMenuItem list = open(ParticipantsMenuItem.class, 5048);
        Menus2ScreensTest.await(() -> {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS); // the screen starts its refresh after 750 ms
            return shown(list, "Lee") != null;
        });
        // Participant 602 from the synced sample content is stored as private.
        assertTrue(new com.welvelia.content.db.ParticipantDao(602).isParticipantInfoPrivate);

        ListView rows = (ListView) lastContent(list);
        // Position 0 holds a letter header, so position 1 is the first person, sent as
        // "Speakers,601".
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals("Speakers,601", detail.getStringExtra("ParticipantInfo"));

        ParticipantDetail person = Robolectric.buildActivity(ParticipantDetail.class, detail).setup().get();
        overlayOf(person, "Email").performClick();
        Intent mail = shadowOf(person).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("ann@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        overlayOf(person, "Phone").performClick();
        Intent call = shadowOf(person).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }

    @Test
    public void participantsSegmentStartsAtAllAgainAndASingleNameHitOpensOneDetail() throws Exception {
        installApp(9001);
        menuItem(9348, 48, "People", "1:Speakers:Speakers|2:Guides:Guides");
        for (String row : new String[] {"611, 1, 'Lee', 'Ann'", "612, 2, 'Moss', 'Ben'", "613, 1, '', 'Cy'"}) {
            // replaceFirst puts the organization and program after the first comma: "611, 1,
            // 'Lee', 'Ann'" becomes "611, <org>, 9001, 1, 'Lee', 'Ann'".
            TableGateway.execSql("INSERT INTO CT_LIVEPARTICIPANT (ParticipantID, OrganizationID, ProgramID, Type, LastName, FirstName)"
                    + " VALUES (" + row.replaceFirst(",", ", " + orgId() + ", 9001,") + ")");
        }
        ParticipantsMenuItem list = open(ParticipantsMenuItem.class, 9348);
        shown(list, "Guides").performClick();
        assertEquals(2, ((ListView) lastContent(list)).getAdapter().getCount()); // M, Moss
        // Finishing and reopening checks that the Guides filter is not kept: the new screen starts
        // on All with its hover background.
        list.finish();

        ParticipantsMenuItem again = open(ParticipantsMenuItem.class, 9348);
        assertEquals(4, ((ListView) lastContent(again)).getAdapter().getCount()); // L, Lee, M, Moss: no row for Cy
        assertEquals(com.welvelia.edgellhtf.R.drawable.left_sc_bg_hover,
                shadowOf(shown(again, "All").getBackground()).getCreatedFromResId());

        // Search type 2 with "Ann,Lee" matches only participant 611, so the screen opens that
        // detail at once.
        ParticipantsMenuItem search = Robolectric.buildActivity(ParticipantsMenuItem.class, new Intent(RuntimeEnvironment
                .getApplication(), ParticipantsMenuItem.class).putExtra("MenuItemID", 9348L).putExtra("PresetSearchType", 2)
                .putExtra("PresetSearchText", "Ann,Lee")).setup().get();
        assertEquals("Speakers,611", shadowOf(search).getNextStartedActivity().getStringExtra("ParticipantInfo"));
        // Finishing the refresh must not open the same detail a second time.
        search.onSynchDone(2, null); // the screen's refresh completes
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }

    /** The tap overlay of a participant detail row, found by the row's label. */
    private static View overlayOf(Activity screen, String label) {
        // The label's grandparent holds the row, and its first child is the overlay that takes the
        // tap.
        View text = shown(screen, label);
        return ((ViewGroup) text.getParent().getParent()).getChildAt(0);
    }

    @Test
    public void playerRosterListsTheSyncedPlayersByPositionAndOpensTheirDetails() throws Exception {
        syncSampleContent();
        PlayerRosterMenuItem roster = open(PlayerRosterMenuItem.class, 5009);

        assertNotNull(shown(roster, "Goalkeepers"));
        // The row text is the number, two spaces, then the name; the click goes to its parent, the
        // row view.
        View sam = shown(roster, "1  Sam Keeper");
        ((View) sam.getParent()).performClick();
        Intent details = shadowOf(roster).getNextStartedActivity();
        assertEquals(9101L, details.getLongExtra("PlayerID", 0));
        PlayerDetails player = Robolectric.buildActivity(PlayerDetails.class, details).setup().get();
        assertNotNull(shown(player, "Sam Keeper"));
        ((View) org.robolectric.util.ReflectionHelpers.getField(player, "tweetButton")).performClick();
        assertEquals("https://example.org/blog/sam", shadowOf(player).getNextStartedActivity().getStringExtra("WebContent"));
    }

    @Test
    public void notificationHistoryRefreshesItsLiveNewsAndListsThem() throws Exception {
        installApp(9001);
        startContentServer();
        menuItem(9335, 35, "Alerts", null);
        ShowNotificationsMenuItem history = open(ShowNotificationsMenuItem.class, 9335);

        assertNotNull(shown(history, "New wing"));
    }

    @Test
    public void beaconLogStopsRefreshingOnceItsScreenCloses() throws Exception {
        installApp(9001);
        org.robolectric.android.controller.ActivityController<SettingsIBeaconLog> screen = Robolectric.buildActivity(
                SettingsIBeaconLog.class, new Intent(RuntimeEnvironment.getApplication(), SettingsIBeaconLog.class)
                        .putExtra("MenuItemID", 0L)).setup();
        // The log TextView is found by its header text; after one second it holds just that header
        // line.
        TextView log = (TextView) shown(screen.get(), "Latest");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("  ----------------------- Latest -------------\n", log.getText().toString());

        // After the screen is destroyed, three more seconds of looper time must leave the text
        // unchanged.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("  ----------------------- Latest -------------\n", log.getText().toString());
    }

    /** The first view of the screen showing the text (Android's own search: visible views, case-insensitive). */
    private static View shown(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The view search is Android's own; it fills the list in tree order, so the first entry is
        // the first match.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The last view the screen added to its content area (the base screen's middle layout). */
    private static View lastContent(Activity screen) {
        ViewGroup middle = screen.findViewById(com.welvelia.edgellhtf.R.id.baseMiddleLL);
        // The most recently added child of baseMiddleLL; with no children, getChildAt(-1) returns
        // null.
        return middle.getChildAt(middle.getChildCount() - 1);
    }

    /** A menu item of the installed app, as the sync stores it. */
    private static void menuItem(long id, int type, String title, String list) {
        // A null list becomes SQL NULL; any other value is wrapped in single quotes.
        TableGateway.execSql("INSERT INTO CM_GPMENUITEM (GPMenuItemID, OrganizationID, TargetTitle, Type, List) VALUES (" + id
                + ", " + orgId() + ", '" + title + "', " + type + ", " + (list == null ? "NULL" : "'" + list + "'") + ")");
    }

    /** Opens a menu item's screen as the menus do (extra MenuItemID) and lets its posted work run. */
    private static <T extends Activity> T open(Class<T> screen, long menuItemId) {
        T shown = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("MenuItemID", menuItemId)).setup().get();
        // Runs the work the screen posted during setup, so its content is in place when the caller
        // inspects it.
        ShadowLooper.idleMainLooper();
        return shown;
    }

    /** The content server stand-in on 127.0.0.1 serving the sample content, set as the app's server. */
    private void startContentServer() throws Exception {
        // A relative path, resolved against the test run's working directory.
        content = new ContentServer(new java.io.File("stubs/content"));
        content.start(0);
        Session.getInstance().settings.setServerUrl(content.getBaseUrl());
    }

    /** The sample app (program 2001) as its first start syncs it from the content server stand-in, as a team app (players). */
    private void syncSampleContent() throws Exception {
        startContentServer();
        StartupTest.useContentServer(content);
        // Set before Main starts, so the first-start sync runs as a team app and brings down
        // players.
        Session.getInstance().sessionState.setApplicationType("TEAM");
        StartupTest.runUntilNextScreen(Robolectric.buildActivity(Main.class).setup().get(), 60);
    }

    /**
     * With the tab menu up, hands a push to GcmBroadcastReceiver as GCM would, runs the service it starts and
     * brings up the notification screen the service opens.
     */
    private Activity deliverPush(String type, String id, String state, boolean skipDialog) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TabBarController.open(host);
        menuScreen = Robolectric.buildActivity(TabMenu.class, shadowOf(host).getNextStartedActivity()).setup();
        // Drains the activities that opening the tab bar started, so the call at the end returns
        // the alert that the service started.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        push.putExtra("xcoNType", type);
        push.putExtra("xcoNID", id);
        if (state != null) push.putExtra("xcoNState", state);
        push.putExtra("Alert", "Now live");
        // Passed on to the alert: true skips the in-app dialog, false shows it.
        push.putExtra("skipInAppDialog", skipDialog);
        app.sendOrderedBroadcast(push, null);
        ShadowLooper.idleMainLooper();
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        return Robolectric.buildActivity(XCOC2DMNotificationAlert.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The app installed as at start-up (application settings, database, organization, current program), by the menu screens' test set-up. */
    private static void installApp(long programId) throws Exception {
        // Building the parser over the raw application settings resource is the whole step; the
        // object is not kept.
        new com.welvelia.xml.AppConfigParser(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(com.welvelia.edgellhtf.R.raw.application_settings));
        Menus2ScreensTest.installApp(programId);
    }

    private static String orgId() {
        // Returns whatever sessionState.getExpiresIn() holds after installApp; the tests use it as
        // OrganizationID in every row they insert.
        return Session.getInstance().sessionState.getExpiresIn();
    }
}
