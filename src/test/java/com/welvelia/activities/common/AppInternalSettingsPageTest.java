/*
 * Checks the hidden settings page end to end. After the shared start-up it opens the page and
 * confirms it shows the device id that startApplication set. It then enters "1002:NEWKEY" and taps
 * Refresh. It expects Main to be started with EnableAllRefresh, with "1002" and "NEWKEY" split at
 * the colon into the override settings, and the session's organization id switched with a refresh
 * pending.
 */
package com.welvelia.activities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.welvelia.AppStart;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.edgellhtf.Main;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.Session;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The hidden settings page: the device id shown, a new "organization:app key" entry and Refresh restart Main for a full refresh. */
@RunWith(RobolectricTestRunner.class)
public class AppInternalSettingsPageTest {

	@Test
	public void newOrganizationAndRefreshRestartMainForAFullRefresh() throws Exception {
		AppStart.startApplication();
		// Main measures the screen before it opens this page
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		ScreenDims.init(main, main.getWindowManager().getDefaultDisplay());
		Activity page = Robolectric.buildActivity(AppInternalSettingsPage.class).setup().get();
		// the device id that start-up read
		assertTrue(((android.widget.TextView) page.findViewById(R.id.tvSimulatorID)).getText().toString().endsWith(" a1b2c3d4e5f60718"));

		((EditText) page.findViewById(R.id.etNewId)).setText("1002:NEWKEY");
		page.findViewById(R.id.btnRefresh).performClick();
		// Three seconds of looper time let the refresh's work run before the started intent and
		// the stored settings are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("EnableAllRefresh", false));
		assertEquals("1002", SystemSettings.getSystemString("ASOverrideOrganizationID"));
		assertEquals("NEWKEY", SystemSettings.getSystemString("ASOverrideAppKey"));
		assertEquals("1002", Session.getInstance().settings.getOrganizationId());
		assertTrue(Session.getInstance().status.isRefreshRequired());
	}
}
