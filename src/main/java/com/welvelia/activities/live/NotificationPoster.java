/*
 * Builds and posts one status-bar notification for a StatusInfo item. The item's message becomes
 * the ticker and body text, and the app name becomes the title. Tapping the notification opens
 * Main with the item's id and type as extras. The item id is used as both the PendingIntent
 * request code and the notification id, so posting again with the same id replaces the earlier
 * entry instead of adding one.
 */
package com.welvelia.activities.live;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welvelia.model.StatusInfo;
import com.welvelia.edgellhtf.Main;
import com.welvelia.edgellhtf.R;

public class NotificationPoster {
	private static final String CHANNEL_ID = "notifications";
	
	/**
	 * Put the notification into the status bar
	 */
	public static void showNotification( Context context, StatusInfo notification )
	{
	    //get the notification manager object
	    NotificationManager mNotificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE);
	    
	    CharSequence from = notification.message;
		@SuppressWarnings("unused")
		long timestamp = System.currentTimeMillis();
		// The id and type travel as extras so the activity opened from the notification can
		// receive them.
		Intent notificationIntent = new Intent(context, Main.class);
		notificationIntent.putExtra("NotificationID", notification.id);
		notificationIntent.putExtra("NotificationType", notification.type);
		
		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = notification.message ;

		// The request code matches the notification id, so each notification keeps its own
		// PendingIntent; a repost with the same id updates its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, (int) notification.id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		// From API 26 notifications are shown only through a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			// Re-creating a channel that already exists under this id does not reset the
			// importance or other settings the user has changed, so calling it on every post is
			// harmless.
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder( context, CHANNEL_ID );
		} else {
			builder = new Notification.Builder( context );
		}
		builder.setAutoCancel(false);
		builder.setTicker(from);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setSmallIcon(R.drawable.android_app_icon);
		builder.setContentIntent(contentIntent);
		// Ongoing keeps the entry in the shade so the user cannot swipe it away.
		builder.setOngoing(true);
		builder.setLights(0xff00ff00, 400, 400); //ARGB
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

		Notification mNotification = builder.build();

		// These flags are OR-ed into the built notification, so FLAG_AUTO_CANCEL ends up set
		// whatever the earlier setAutoCancel(false) chose.
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		// The cast keeps only the low 32 bits of the id, so two ids that differ only above those
		// bits share one notification slot.
		mNotificationManager.notify((int) notification.id, mNotification);
	}


}
