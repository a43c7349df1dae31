package com.welvelia.activities.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;
import com.welvelia.activities.controls.ShowWebView;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.Main;
import com.welvelia.model.Session;
import com.welvelia.model.StatusInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Push notifications (queue, alert, poster, router) and live posts to the content server. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private HttpServer server;
    private final List<String> posts = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        com.welvelia.database.tables.DatabaseHelper.closeDatabase();
    }

    /** A tiny content server on 127.0.0.1: keeps each POST body, answers GETs with the given XML. */
    private void startServer(final String getXml) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] in = readAll(exchange.getRequestBody());
            String reply = getXml;
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.add(exchange.getRequestURI().getPath() + " " + gunzip(in));
                reply = "<PostResponses_Response><ResponseStatus><Code>OK</Code></ResponseStatus></PostResponses_Response>";
            }
            byte[] out = reply.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        Session.getInstance().settings.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        return bos.toByteArray();
    }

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
        queue.enqueueFromBundle(push);
        StatusInfo queued = queue.pollNext();
        assertEquals("Doors open at six", queued.message);

        // As the push service hands it on; no menu screen is alive, so it goes to the status bar.
        Intent alert = new Intent(context, XCOC2DMNotificationAlert.class);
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
    public void liveGameScorePostReachesTheContentServer() throws Exception {
        startServer("");
        boolean ok = new ParamLiveSender().sendRequest(RuntimeEnvironment.getApplication(),
                "dev-1", "Android", 1, 0, 1234L, "puzzle", "88");
        ShadowLooper.idleMainLooper();
        assertTrue(ok);
        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("/ContentServices/LiveGameResponse"));
        assertTrue(posts.get(0), posts.get(0).contains("88"));
    }

    @Test
    public void newsNotificationIsRefreshedFromTheServerAndOpensItsMenuItem() throws Exception {
        // As at start-up: the application settings parsed, then the app installed.
        new com.welvelia.xml.AppConfigParser(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(com.welvelia.edgellhtf.R.raw.application_settings));
        installApp(9001);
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

    /** The app installed as at start-up (database, organization, current program), by the menu screens' test set-up. */
    private static void installApp(long programId) throws Exception {
        com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(programId);
    }

    private static String orgId() {
        return Session.getInstance().sessionState.getExpiresIn();
    }
}
