/*
 * Activity that receives a notification through its launch intent, copies the data.* extras into a
 * StatusInfo, and decides how to present it. It checks foreground state with ForegroundCheckTask,
 * then posts a status bar notification, finishes silently, shows NotificationDialog, or routes
 * straight through NotificationRouter. The last two get finishActivity true, so they close this
 * activity themselves.
 */
package com.welvelia.activities.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.model.Session;
import com.welvelia.model.StatusInfo;

public class XCOC2DMNotificationAlert extends Activity {
    private static final String TAG = XCOC2DMNotificationAlert.class.getSimpleName();
    private boolean finishOnResume = false;
    private StatusInfo notification;

    private void handleIntent() {
        notification = new StatusInfo();
        Intent launchIntent = getIntent();
        Bundle extras = launchIntent.getExtras();

        if ((extras != null) && (!extras.isEmpty())) {
            Log.i(TAG, "C2DM / iBeacon Notification:" + extras.toString());
            notification.type = (String)extras.get("data.xcoNType");
            notification.message = (String)extras.get("data.Alert");
            String state = extras.getString("data.xcoNState");
            // State and id are optional, but when present they must be numeric, since parseInt and
            // parseLong throw on anything else, e.g. "1" gives state 1 while "x" throws.
            if (state != null) {
                notification.state = Integer.parseInt(state);
            }
            String id = extras.getString("data.xcoNID");
            if (id != null) {
                notification.id = Long.parseLong(id);
            }
            notification.title = extras.getString("data.title");
            notification.overrideText = extras.getString("data.xcoBT");
            notification.skipInAppDialog = extras.getBoolean("data.skipInAppDialog");

            Log.e(TAG, "Notif Override text:" + notification.overrideText);

            boolean isForeground = false;
            try {
                ForegroundCheckTask checkTask = new ForegroundCheckTask();
                // get() blocks this thread until the background check finishes; any failure counts
                // as not in the foreground.
                isForeground = checkTask.execute(new Context[] { this }).get();
            } catch (Exception e) {
                Log.e(TAG, "Exception getting foreground status:" + e.getMessage());
                isForeground = false;
            }

            // The status bar path is taken when the app is not in front or no BaseMenuItem
            // instance exists, e.g. instanceCount 0 with the app in front still posts to the
            // status bar.
            if ((!isForeground) || (BaseMenuItem.instanceCount <= 0)) {
                Log.i(TAG, "Doing status bar notification, inForeground:" + isForeground + " tabbarisexec:" + BaseMenuItem.instanceCount);
                NotificationPoster.showNotification(this, notification);
                finish();
            }
            else if (!Session.tabBarInitialized) {
                finish();
            }
            else if (!notification.skipInAppDialog) {
                NotificationDialog notificationDialog = new NotificationDialog();
                notificationDialog.showNotificationDialog(this, notification, true);
            }
            else {
                NotificationRouter notificationRouter = new NotificationRouter();
                notificationRouter.routeNotification(this, notification, true);
            }
        }
        else {
            Log.e(TAG, "C2DM Notification: EMPTY");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(finishOnResume) {
            finish();
        }
    }
}
