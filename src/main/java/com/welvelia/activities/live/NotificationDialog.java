/*
 * Shows an in-app alert for a live notification and wires its buttons into the rest of the live
 * flow. The title and positive-button label come from the notification type and, for polls, from
 * its state. The positive button hands the notification to NotificationRouter, while the negative
 * button passes it to NotificationQueue.launchNotification and can finish the host activity. The
 * fields keep the activity, notification and finish flag for the click listeners, so one instance
 * serves one dialog at a time.
 */
package com.welvelia.activities.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.Button;

import com.welvelia.edgellhtf.R;
import com.welvelia.model.Session;
import com.welvelia.model.StatusInfo;

public class NotificationDialog {
	private static final String TAG = NotificationDialog.class.getSimpleName();
	private Activity activity;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private StatusInfo notification;
	private boolean finishActivity;

	public void showNotificationDialog(Activity activity, StatusInfo notification, boolean finishActivity) {
		this.activity = activity;
		this.notification = notification;
		this.finishActivity = finishActivity;
		
		dialogBuilder = new AlertDialog.Builder(this.activity);
		String dialogTitle = null;
		if (this.notification.type.equalsIgnoreCase("LIVE_POLL")) {
			dialogTitle = this.activity.getString(R.string.strLivePoll);
		} else if (this.notification.type.equalsIgnoreCase("LIVE_NEWS")) {
			dialogTitle = this.activity.getString(R.string.strLiveNews);
		} else if (this.notification.type.equalsIgnoreCase("LIVE_PROMO")) {
			dialogTitle = this.activity.getString(R.string.strLivePromo);
		} else if (this.notification.type.equalsIgnoreCase("LIVE_iBEACON")) {
			// Beacon notifications use their own title text; unknown types fall back to the
			// generic live notification title.
			dialogTitle = this.notification.title;
		} else {
			dialogTitle = this.activity.getString(R.string.strLiveNotification);
		}

		dialogBuilder.setIcon(R.drawable.android_app_icon);
		dialogBuilder.setTitle(dialogTitle);

		dialogBuilder.setMessage(this.notification.message);

		Log.e(TAG, "Notif Override text:" + this.notification.overrideText);

		// Zero means no positive button. Poll state 1 gives Play, state 2 gives View, and any
		// other poll state leaves 0; news, promo and beacon types always get View.
		int posStringID = 0;
		if (this.notification.type.equalsIgnoreCase("LIVE_POLL")) {
			switch (this.notification.state) {
			case 1:
				posStringID = R.string.txtPlay;
				break;
			case 2:
				posStringID = R.string.txtView;
				break;
			}
		} else if (this.notification.type.equalsIgnoreCase("LIVE_NEWS")) {
			posStringID = R.string.txtView;
		} else if (this.notification.type.equalsIgnoreCase("LIVE_PROMO")) {
			posStringID = R.string.txtView;
		} else if (this.notification.type.equalsIgnoreCase("LIVE_iBEACON")) {
			posStringID = R.string.txtView;
		}

		// An override text of "ok" in any letter case gives a single OK button: the negative
		// button is relabelled OK and the positive button is never added.
		boolean onlyOKButton = (this.notification.overrideText != null) && (this.notification.overrideText.equalsIgnoreCase("ok")); 

		dialogBuilder.setNegativeButton(onlyOKButton ? R.string.txtOK : R.string.txtCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				NotificationDialog.this.dialog.dismiss();
				NotificationQueue.launchNotification(activity, notification);
				if (NotificationDialog.this.finishActivity) {
					NotificationDialog.this.activity.finish();
				}
			}
		});

		if (posStringID != 0 && !onlyOKButton) {
			String posText = this.activity.getResources().getString(posStringID);
			if (this.notification.type.equalsIgnoreCase("LIVE_iBEACON")) {
				// Only beacon notifications may replace the positive label with overrideText.
				if (this.notification.overrideText != null) {
					posText = this.notification.overrideText; // Display the override text
				}
			}

			dialogBuilder.setPositiveButton(posText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					NotificationDialog.this.dialog.dismiss();
					NotificationRouter notificationRouter = new NotificationRouter();
					notificationRouter.routeNotification(NotificationDialog.this.activity, notification, finishActivity);
				}
			});
		}

		dialog = dialogBuilder.create();
		dialog.show();

		// Set the font on the dialog buttons
		Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		// getButton returns null for a button that was never set, e.g. the positive one when only
		// OK is shown even though posStringID is non-zero.
		if (btn != null) {
			btn.setTextSize(20.0f);
			btn.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
		if (posStringID != 0) {
			btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (btn != null) {
				btn.setTextSize(20.0f);
				btn.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			}
		}

		Session settings = Session.getInstance();
		// Raised after every dialog is shown, whichever button is pressed later.
		settings.pendingRefresh = true;			
	}
}
