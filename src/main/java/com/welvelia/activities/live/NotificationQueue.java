/*
 * Manages live notifications (polls, news and promos) through the shared Session singleton, whose
 * pendingNotifications vector is the queue. enqueueFromBundle turns push extras into a StatusInfo
 * and appends it. pollNext takes items from the head, dropping nulls and items that
 * isAlreadyProcessed finds handled in the local database. refreshNotifications and fetchHistory
 * parse the server feeds with NotificationXmlHandler and judge success by the responseCode left in
 * Session. launchNotification records a cancel row for a selected item, according to its type.
 */
package com.welvelia.activities.live;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.welvelia.model.Session;
import com.welvelia.model.StatusInfo;
import com.welvelia.content.db.LiveNews;
import com.welvelia.content.db.PollDao;
import com.welvelia.content.db.PromoDao;
import com.welvelia.xml.NotificationXmlHandler;
import com.welvelia.download.UrlBuilder;
import com.welvelia.utilities.xml.XmlFeedLoader;
import com.welvelia.utilities.xml.XmlParserFactory;

import java.util.List;
import java.util.Vector;

public class NotificationQueue {

	private static final String logTag = NotificationQueue.class.getSimpleName();
	/**
	 * The queue and the last response code live here, so every NotificationQueue instance and the
	 * feed handler share them.
	 */
	private Session appState = Session.getInstance();
	/**
	 * Holds the last item pollNext took off the queue, including items it then skipped.
	 */
	private StatusInfo currentNotification;

	private Context context;
	
	public NotificationQueue(Context context) {
		this.context = context;
	}
	/**
	 * Handles a notification item selected by the user, depending on its type
	 */
	public static void launchNotification (Activity activity, StatusInfo item) {

		Session appState = Session.getInstance();
		// The cancel rows are keyed by account id, not by organization id.
		long orgId = appState.organization.getAccountId();

		// Types are matched without regard to case, and any other type leaves the database
		// unchanged.
		if ( item.type.equalsIgnoreCase( "LIVE_POLL" ) ) {
			new PollDao().cancelPollRow(item.id, orgId, activity);
		}
		else if ( item.type.equalsIgnoreCase( "LIVE_NEWS" ) ) {
			new LiveNews().markCancelled(item.id, orgId, activity);
		}
		else if ( item.type.equalsIgnoreCase( "LIVE_PROMO" ) ) {
			PromoDao.insertCancelRow(item.id, orgId, activity);
		}
	}


	/**
	 * Returns true when the local row for the item shows it was handled. A poll with state 1
	 * counts as handled once its row's state is not 1 or it has been answered; states 2 and 3 count
	 * as handled when no open poll (state 1) row exists. News and promo items count as handled
	 * when the row id is non-zero.
	 */
	public static boolean isAlreadyProcessed (StatusInfo item) {
		boolean processed = false;

		if ( item.type.equalsIgnoreCase( "LIVE_POLL" ) ) {
			// A livePollId of 0 is treated as meaning there is no local row for this poll.
			PollDao poll = new PollDao (item.id);

			if ( item.state == 1 ) {
				if ( poll.livePollId != 0 && ( poll.state != 1 || poll.answeredDateTime != null ) ) {
					processed = true;
				}
				else {
					Log.i( logTag, "Live poll participate not processed");

				}
			}
			else if (item.state == 2 || item.state == 3) {
				if ( poll.livePollId == 0 || poll.state != 1 ) {
					processed = true;
				}
			}
		}
		else if ( item.type.equalsIgnoreCase( "LIVE_NEWS" ) ) {
			LiveNews newsRow = new LiveNews(item.id);
			processed = ( newsRow.id != 0 );
		}
		else if ( item.type.equalsIgnoreCase( "LIVE_PROMO" ) ) {
			PromoDao promoRow = new PromoDao (item.id);
			processed = ( promoRow.livePromoId != 0 );
		}
		// Any type other than the three above yields false, so pollNext hands such items out.
		return ( processed );
	}

	/**
	 * Always returns true; the success flag is only logged. The status code is checked even after
	 * a parse exception, so appState.responseCode must not be null.
	 */
	public boolean refreshNotifications () {
		// Fetch the notifications feed
		boolean success = false;

		XmlFeedLoader xfl = XmlParserFactory.create(XmlParserFactory.ParserType.ANDROID_SAX);
		String feedUrl = UrlBuilder.getInstance().getNotificationsUrl();

		Log.i( logTag, "Refresh Notification Q" );

		// parse the feed with the notification handler
		try {
			xfl.parse(feedUrl, new NotificationXmlHandler(context), context);
			success = true;

		} catch (Exception e) {
			success = false;
			Log.e(logTag,  "XCO: XCONotificationSupport: Error: " + e.toString() );
		}
		if ( !appState.responseCode.startsWith("OK") ) {
			success = false;
			Log.e(logTag, "Refresh not successful: status code:" + appState.responseCode);
		}
		Log.i( logTag, "Finished refreshing notification Q with success=" + success );
		return ( true );
	}


	@SuppressWarnings("unused")
	public boolean enqueueFromBundle (Bundle extras) {
		StatusInfo notification = new StatusInfo();

		// Every extra value must be non-null here, because toString is called on each one.
		for (String key : extras.keySet()) {
			Object valueData = extras.get(key);
			String logMessage = String.format("Add notification extraKey:<%s> Value:<%s> (%s)", key, valueData.toString(), valueData.getClass().getName());
			Log.i( logTag, logMessage);
		}

		// These casts assume the type and alert extras are Strings; any other type throws
		// ClassCastException.
		notification.type = (String) extras.get("xcoNType");
		notification.message = (String) extras.get("Alert");
		// State and id arrive as strings. If one is missing, the field keeps its default. If it is
		// not numeric, the parse throws NumberFormatException.
		String value = extras.getString("xcoNState");
		if ( value != null ) {
			notification.state = Integer.parseInt(value);
		}
		value = extras.getString( "xcoNID" );
		if ( value != null ) {
			notification.id = Long.parseLong(value);
		}
		notification.title = extras.getString("title");
		// getBoolean gives false when the key is absent.
		notification.skipInAppDialog = extras.getBoolean("skipInAppDialog");
		
		notification.overrideText = extras.getString("xcoBT");

		Session appInstance = Session.getInstance();

		// notification can never be null at this point, so only the type decides. An untyped item
		// is dropped, but the method still returns true.
		if ( notification != null && notification.type != null ) {
			// Only queue notifications that carry a type
			if ( appInstance.pendingNotifications == null ) {
				// The queue vector is created on the first enqueue.
				appInstance.pendingNotifications = new Vector<StatusInfo> ();
			}
			appInstance.pendingNotifications.addElement(notification);
		}
		return ( true );
	}

	public List<StatusInfo>  fetchHistory () {
		// Get the list of notifications
		boolean success = false;

		XmlFeedLoader xfl = XmlParserFactory.create(XmlParserFactory.ParserType.ANDROID_SAX);
		String feedUrl = UrlBuilder.getInstance().getNotificationsHistoryUrl();

		Log.i( logTag, "Get Notification History" );

		// parse the feed with the notification handler
		try {
			xfl.parse(feedUrl, new NotificationXmlHandler(context, true), context);
			success = true;

		} catch (Exception e) {
			success = false;
			Log.e(logTag,  "XCO: XCONotificationSupport: Error: " + e.toString() );
		}
		if ( !appState.responseCode.startsWith("OK") ) {
			success = false;
			Log.e(logTag, "Refresh not successful: status code:" + appState.responseCode);
		}
		Log.i( logTag, "Finished refreshing notification Q with success=" + success );

		// The result is null after a parse exception or a non-OK status. Otherwise it is the list
		// returned by NotificationXmlHandler.initDefaults().
		List<StatusInfo> listOfNotifications = null;
		if ( success) {
			listOfNotifications = NotificationXmlHandler.initDefaults();
		}

		return ( listOfNotifications );
	}

	/**
	 * A missing vector counts as empty, the same as a vector with no elements.
	 */
	public boolean isQueueEmpty () {
		int notificationsCount = 0;
		boolean queueIsEmpty = false;

		if (appState.pendingNotifications != null) {
			notificationsCount = appState.pendingNotifications.size();
		}
		Log.i( logTag, "Is Q Empty - Q size:" + notificationsCount );

		if ( appState.pendingNotifications == null || 
				appState.pendingNotifications.size() == 0 ) {
			queueIsEmpty = true;
		}

		return ( queueIsEmpty );
	}


	/**
	 * FIFO take with skipping. For example, the queue [null, handled news, open poll] recurses
	 * twice and returns the poll, leaving the queue empty. Each skipped item adds one level of
	 * recursion. The result is null once the queue runs out.
	 */
	public StatusInfo pollNext () {
		StatusInfo lowestItem = null;

		if ( isQueueEmpty() ) {
			lowestItem = null;
		}
		else {
			currentNotification = appState.pendingNotifications.elementAt(0);
			// The item is removed before it is checked, so skipped items are discarded for good.
			appState.pendingNotifications.remove(0);

			Log.i( logTag, "number of notifications remaining:" + appState.pendingNotifications.size() );

			if ( currentNotification == null ) {
				lowestItem = pollNext();
			}
			else if ( isAlreadyProcessed(currentNotification) ) {
				Log.i( logTag, "Notification:" + currentNotification.type + " has already been processed" );
				lowestItem = pollNext();
			}
			else {
				Log.i( logTag, "Next notification type:" + currentNotification.type + " ID:" + currentNotification.id + " is:" + currentNotification.message + " overrideButtonLabel:" + currentNotification.overrideText);
				lowestItem = currentNotification;
			}
		}
		return ( lowestItem );
	}

}
