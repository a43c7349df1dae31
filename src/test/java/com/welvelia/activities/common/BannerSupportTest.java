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
		AppStart.startApplication();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		PageItem banner = new PageItem();
		banner.bannerId = 9201;
		banner.clickThruUrl = "https://example.org/shop";
		banner.useEmbeddedBrowser = false;

		BannerSupport.showClickThru(screen, null, banner);

		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.org/shop", opened.getDataString());
		KeyValue[][] rows = TableGateway.queryRows("SELECT COUNT(*) FROM OA_CUSTOMERRESPONSE WHERE Value='9201'");
		assertEquals("1", rows[0][0].value.toString());
	}

	@Test
	public void tabWithABannerShowsItAndATapOpensItsLink() throws Exception {
		com.welvelia.activities.gpmenuitems.Menus2ScreensTest.installApp(9001);
		TableGateway.execSql("UPDATE CM_TAB SET ShowBanner = 1, BannerID = 9201 WHERE TabID = 9911");
		TableGateway.execSql("INSERT INTO CM_BANNER (BannerID, OrganizationID, SponsorName, BannerImageFN, ClickThruURL, UseEmbeddedBrowser, Type) "
				+ "VALUES (9201, 1001, 'Shop', 'sample.png', 'https://example.org/shop', 0, 1)");
		TableGateway.execSql("INSERT INTO CM_PROGRAM_CM_BANNER (ProgramID, BannerID) VALUES (9001, 9201)");
		com.welvelia.model.Session.getInstance().banners = null;
		com.welvelia.activities.gpmenuitems.TabBarController.clearInstance();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		com.welvelia.activities.gpmenuitems.TabBarController.open(host);

		Activity home = Robolectric.buildActivity(com.welvelia.activities.gpmenuitems.TabMenu.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		android.view.ViewGroup slot = home.findViewById(com.welvelia.edgellhtf.R.id.rlBannerBottom);
		assertEquals(android.view.View.VISIBLE, slot.getVisibility());
		assertEquals(true, slot.getChildCount() > 0);
		slot.performClick();
		assertEquals("https://example.org/shop", shadowOf(home).getNextStartedActivity().getDataString());
	}
}
