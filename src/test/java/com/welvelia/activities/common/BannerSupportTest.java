/*
 * Tests banner handling in BannerSupport in three ways. Calling showClickThru directly checks the
 * outside-browser launch and the stored click record. A tab configured with a banner is opened
 * through the tab bar controller, and a tap on the banner slot is checked. Banner and live-news
 * XML is parsed into the database and then shown in a layout. Each test builds its own database
 * state and resets session caches before building screens.
 */
package com.welvelia.activities.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welvelia.AppStart;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.PageItem;
import com.welvelia.utilities.KeyValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tap on a banner records the click and opens its click-through link. */
@RunWith(RobolectricTestRunner.class)
public class BannerSupportTest {

	@Test
	public void clickThroughOpensTheLinkOutsideTheAppAndRecordsTheClick() throws Exception {
		// The start-up supplies the database that the click record is written to and later
		// queried.
		AppStart.startApplication();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		PageItem banner = new PageItem();
		banner.bannerId = 9201;
		banner.clickThruUrl = "https://example.org/shop";
		// With the embedded browser off, the expected result is an ACTION_VIEW intent for the
		// link, not an in-app screen.
		banner.useEmbeddedBrowser = false;

		BannerSupport.showClickThru(screen, null, banner);

		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.org/shop", opened.getDataString());
		// The click is stored as an OA_CUSTOMERRESPONSE row whose Value is the banner id as text,
		// so one tap must yield exactly one row with '9201'.
		KeyValue[][] rows = TableGateway.queryRows("SELECT COUNT(*) FROM OA_CUSTOMERRESPONSE WHERE Value='9201'");
		assertEquals("1", rows[0][0].value.toString());
	}

	@Test
	public void tabWithABannerShowsItAndATapOpensItsLink() throws Exception {
		com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(9001);
		// The banner is enabled on tab 9911 and joined to program 9001 through
		// CM_PROGRAM_CM_BANNER, so the program's tab screen has a banner to place.
		TableGateway.execSql("UPDATE CM_TAB SET ShowBanner = 1, BannerID = 9201 WHERE TabID = 9911");
		TableGateway.execSql("INSERT INTO CM_BANNER (BannerID, OrganizationID, SponsorName, BannerImageFN, ClickThruURL, UseEmbeddedBrowser, Type) "
				+ "VALUES (9201, 1001, 'Shop', 'sample.png', 'https://example.org/shop', 0, 1)");
		TableGateway.execSql("INSERT INTO CM_PROGRAM_CM_BANNER (ProgramID, BannerID) VALUES (9001, 9201)");
		// Both the session's banner list and the tab bar controller instance are reset, so the
		// screens built below start from the rows just written rather than from earlier state.
		com.welvelia.model.Session.getInstance().banners = null;
		com.welvelia.activities.gpmenuitems.TabBarController.clearInstance();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		com.welvelia.activities.gpmenuitems.TabBarController.open(host);

		// The tab menu is built from the intent the controller started on the host, as the app
		// would launch it.
		Activity home = Robolectric.buildActivity(com.welvelia.activities.gpmenuitems.TabMenu.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		// Work posted to the main thread, such as filling the banner slot, runs before the slot is
		// inspected.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		android.view.ViewGroup slot = home.findViewById(com.welvelia.edgellhtf.R.id.rlBannerBottom);
		assertEquals(android.view.View.VISIBLE, slot.getVisibility());
		// A visible but empty slot would fail here, so this checks that banner content was
		// actually added.
		assertEquals(true, slot.getChildCount() > 0);
		slot.performClick();
		assertEquals("https://example.org/shop", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void liveNewsBannerShowsTheNewsPushedToIt() throws Exception {
		com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(9001);
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// The banner row comes through the same XML parser the sync uses, not through a direct
		// insert.
		com.welvelia.database.TestDatabase.parse("<CS2Payload><Banner><ID>9202</ID><OID>1001</OID><SN>News</SN><BIFN>sample.png</BIFN>"
				+ "<Type>1</Type><DR>1</DR></Banner></CS2Payload>", new com.welvelia.xml.BannerXmlParser(context));
		TableGateway.execSql("INSERT INTO CM_PROGRAM_CM_BANNER (ProgramID, BannerID) VALUES (9001, 9202)");
		// The live news item refers to banner 9202 through BID, and its LDT is stamped with the
		// current time from DateUtils2.nowIso.
		com.welvelia.database.TestDatabase.parse("<GetLiveNewsConfig_Response><ResponseStatus><Code>OK</Code></ResponseStatus><LiveNewsItems>"
				+ "<LiveNews><ID>77</ID><OID>1001</OID><TT>Doors open</TT><TD>Gate 4 from six</TD><ET>1</ET><LDT>"
				+ com.welvelia.content.db.DateUtils2.nowIso() + "</LDT><BID>9202</BID></LiveNews></LiveNewsItems></GetLiveNewsConfig_Response>",
				new com.welvelia.xml.LiveNewsParser(context));
		com.welvelia.model.Session.getInstance().banners = null;
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

		PageItem banner = new BannerSupport().getBannerForCurrentScreen(true, 0);
		android.widget.RelativeLayout slot = new android.widget.RelativeLayout(screen);
		BannerSupport.showBanner(screen, banner, slot);

		assertEquals(9202, banner.bannerId);
		// In the filled slot, child 1 holds the news title (TT) and child 2 its text (TD).
		assertEquals("Doors open", ((android.widget.TextView) slot.getChildAt(1)).getText().toString());
		assertEquals("Gate 4 from six", ((android.widget.TextView) slot.getChildAt(2)).getText().toString());
	}
}
