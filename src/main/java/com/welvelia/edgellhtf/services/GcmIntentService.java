/*
 * Handles each incoming cloud message intent on the IntentService worker thread. Send errors and
 * deleted-message notices are only logged. A regular message's extras go into a NotificationQueue,
 * the next queued notification is taken out, and its fields are passed as extras to
 * XCOC2DMNotificationAlert, started in a new task. Both normal exits release the wake lock held
 * through GcmBroadcastReceiver.
 */
package com.welvelia.edgellhtf.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welvelia.activities.live.NotificationQueue;
import com.welvelia.activities.live.XCOC2DMNotificationAlert;
import com.welvelia.model.StatusInfo;
import com.welvelia.edgellhtf.GcmBroadcastReceiver;

public class GcmIntentService extends IntentService {
	private static final String TAG = GcmIntentService.class.getSimpleName();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		NotificationQueue queue = null;
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// An empty bundle skips every branch and goes straight to releasing the wake lock.
		if (!extras.isEmpty()) {
			if ("send_error".equals(messageType)) {
				Log.e(TAG, "Send error: " + extras.toString());
			} else if ("deleted_messages".equals(messageType)) {
				Log.e(TAG, "Deleted messages on server: " + extras.toString());
			} else if ("gcm".equals(messageType)) {
				Log.i(TAG, "GC Message:" + extras.toString());
				if (!extras.isEmpty()) {
					queue = new NotificationQueue(this);
					queue.enqueueFromBundle(extras);

					StatusInfo msg = queue.pollNext();
					// This return skips the release at the end, so the wake lock has to be
					// released here.
					if (msg == null) {
						GcmBroadcastReceiver.completeWakefulIntent(intent);
						return;
					}

					Intent i = new Intent(GcmIntentService.this, XCOC2DMNotificationAlert.class);
					i.putExtra("data.xcoNType", msg.type);
					i.putExtra("data.Alert", msg.message);
					// State and id are turned into strings, unlike skipInAppDialog, which is
					// passed as its own type.
					i.putExtra("data.xcoNState", Integer.toString(msg.state));
					i.putExtra("data.xcoNID", Long.toString(msg.id));

					// The override text extra is added only when one is present.
					if (msg.overrideText != null) {
						i.putExtra("data.xcoBT", msg.overrideText);
					}
					i.putExtra("data.title", msg.title);
					i.putExtra("data.skipInAppDialog", msg.skipInAppDialog);
					// Required because the activity is started from a service rather than an
					// activity context.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
