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
}
