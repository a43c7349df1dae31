/*
 * Tests that PostResponseThread posts gzipped XML and stores the acknowledgement code in the
 * Session, and that ImageUploader PUTs a JPEG and turns the HTTP status into true or false. Before
 * each test a database is installed and a JDK HttpServer is started on a free port of 127.0.0.1.
 * Its handler records each request's method, Content-Type and body in three parallel lists, so
 * index 0 is the test's first request. It answers every request with the same acknowledgement XML
 * and with whatever code the status field holds.
 */
package com.welvelia.net;

import com.welvelia.database.TestDatabase;

import android.app.Application;
import android.content.Context;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.utilities.CacheDirs;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welvelia.model.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Posting XML to the content server and uploading images, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostAndUploadTest {

    /**
     * Each test starts from the database TestDatabase installs in the Robolectric application, and
     * the After method closes it so the next test installs its own.
     */
    @Before
    public void installDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);
        CacheDirs.createDirectories("");
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    /**
     * JUnit makes a new instance for every test, so these lists start empty and status starts at
     * 200 in each test.
     */
    private HttpServer server;
    private final List<String> methods = new ArrayList<String>();
    private final List<byte[]> bodies = new ArrayList<byte[]>();
    private final List<String> contentTypes = new ArrayList<String>();
    private int status = 200;

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system pick a free port; url() reads the chosen port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                methods.add(ex.getRequestMethod());
                contentTypes.add(ex.getRequestHeaders().getFirst("Content-Type"));
                // The whole request body is read before the reply is sent, so the client has
                // finished writing when it gets the acknowledgement.
                bodies.add(read(ex.getRequestBody()));
                byte[] ack = "<PostCustomerResponses_Response><Code>OK-1</Code></PostCustomerResponses_Response>".getBytes("UTF-8");
                // The length is fixed to the acknowledgement's byte count, and the code comes from
                // the status field, which the upload test sets to 201 and then 500.
                ex.sendResponseHeaders(status, ack.length);
                ex.getResponseBody().write(ack);
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Copies the stream in 4096-byte chunks until read reports the end, and returns every byte
     * read.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toByteArray();
    }

    @Test
    public void postSendsGzippedXmlAndReadsTheAck() throws Exception {
        String xml = "<PostCustomerResponses_Request><R>1</R></PostCustomerResponses_Request>";
        // Clears any code an earlier test left in the shared Session singleton, so the check below
        // can pass only if this post sets it.
        Session.getInstance().responseCode = "";

        // run() is called directly instead of start(), so the post runs on the test thread and has
        // finished when the next line reads the recorded lists.
        new PostResponseThread(url("/ContentServices/CustomerResponses"), xml).run();

        assertEquals("POST", methods.get(0));
        assertEquals("text/xml", contentTypes.get(0));
        // The recorded body is gzip data: it is unzipped and decoded as UTF-8, and the thread is
        // expected to add one trailing newline to the XML.
        String posted = new String(read(new GZIPInputStream(new java.io.ByteArrayInputStream(bodies.get(0)))), "UTF-8");
        assertEquals(xml + "\n", posted);
        assertEquals("OK-1", Session.getInstance().responseCode);
        assertFalse(PostResponseThread.running);
    }

    @Test
    public void imageUploadPutsJpegAndReportsTheStatus() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        status = 201;
        // Status 201 must count as success, while 500 below must give false for the same upload.
        assertTrue(new ImageUploader().uploadBitmap(url("/upload/photo.jpg"), "photo.jpg", bitmap));
        assertEquals("PUT", methods.get(0));
        assertEquals("image/jpeg", contentTypes.get(0));
        assertTrue(bodies.get(0).length > 0);

        status = 500;
        assertFalse(new ImageUploader().uploadBitmap(url("/upload/photo.jpg"), "photo.jpg", bitmap));
    }
}
