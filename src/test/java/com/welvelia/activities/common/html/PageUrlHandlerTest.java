package com.welvelia.activities.common.html;

import com.welvelia.database.TestDatabase;

import android.app.Application;
import android.content.Context;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.utilities.CacheDirs;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.welvelia.activities.common.Macro;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Links tapped in the app's HTML pages: mail, phone and xco://AppCall commands. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageUrlHandlerTest {

    /**
     * Every test gets a freshly installed test database and the cache directories before any
     * handler is built.
     */
    @Before
    public void installDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);
        CacheDirs.createDirectories("");
    }

    /**
     * The database opened in the set-up is closed after each test.
     */
    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    /**
     * JUnit makes a new test instance for each test, so this list starts empty in every test.
     */
    private final List<XCOHTMLCommand> consumed = new ArrayList<XCOHTMLCommand>();

    /**
     * The consumer only records the commands it receives, so a test can check what the handler
     * passed on.
     */
    private XCOHTMLPageURLRequestHandler handler(Activity activity) {
        return new XCOHTMLPageURLRequestHandler(activity, new XCOHTMLCommandConsumer() {
            @Override
            public void xcoHTMLCommandExecute(XCOHTMLCommand command) {
                consumed.add(command);
            }
        });
    }

    @Test
    public void screenCommandGoesToThePageConsumer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XCOHTMLPageURLRequestHandler handler = handler(activity);
        WebView webView = new WebView(activity);

        // 'playAudio=42' is split into the command name 'playAudio' and the long value 42.
        // Returning true means the WebView must not load the URL itself.
        assertTrue(handler.shouldOverrideUrlLoading(webView, "xco://AppCall?playAudio=42"));
        assertEquals(1, consumed.size());
        assertEquals("playAudio", consumed.get(0).command);
        assertEquals(42, consumed.get(0).longValue);

        // A plain http link returns false, which leaves loading to the WebView, and nothing
        // reaches the consumer.
        assertFalse(handler.shouldOverrideUrlLoading(webView, "http://127.0.0.1/page.html"));
        assertEquals(1, consumed.size());
    }

    @Test
    public void mailAndPhoneLinksStartTheirApps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XCOHTMLPageURLRequestHandler handler = handler(activity);
        WebView webView = new WebView(activity);

        // The mailto address becomes the first entry of EXTRA_EMAIL, and the subject query
        // parameter becomes EXTRA_SUBJECT on an ACTION_SEND intent.
        assertTrue(handler.shouldOverrideUrlLoading(webView, "mailto:info@example.invalid?subject=Visit"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@example.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Visit", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(handler.shouldOverrideUrlLoading(webView, "tel:5550100"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:5550100", call.getDataString());

        // A page whose options forbid calls swallows the link
        handler.doesItAllowPhoneCalls(false);
        assertTrue(handler.shouldOverrideUrlLoading(webView, "sms:5550100"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void macroWithOnePairIsKeptForTheNextScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XCOHTMLCommand command = new XCOHTMLCommand();

        // 'showGuide;5' is one key/value pair. It is kept in the Macro singleton, and parse
        // reports VALID_MACRO_COMMAND.
        assertEquals(XCOHTMLCommand.VALID_MACRO_COMMAND, command.parse(activity, "xco://AppCall?macro=showGuide;5"));
        assertEquals(1, Macro.getInstance().macro.size());
        assertEquals("showGuide", Macro.getInstance().macro.get(0).key);

        // The same parser classifies an ordinary page address as HTML_REQUEST.
        assertEquals(XCOHTMLCommand.HTML_REQUEST, command.parse(activity, "http://127.0.0.1/index.html"));
    }
}
