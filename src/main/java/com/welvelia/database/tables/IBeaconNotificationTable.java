/*
 * Stores CM_IBEACONNOTIFICATION rows as SurveySettings objects. There are twenty-six columns:
 * dates, text, linked ids, an Options text, proximity and frequency settings, dwell-time fields
 * and an analytics label. The update method puts the object in the notification field, copies
 * iBeaconNotificationId into rowId, and calls insertOrReplaceRow, which calls back into
 * bindValues. For reads, loadById feeds rows to readRow, which fills the same notification field.
 * The notifications list is not assigned here, so readRow fills that single field row by row.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Session;
import com.welvelia.model.SurveySettings;

import java.util.Vector;

public class IBeaconNotificationTable extends TableGateway implements RowBinding {

	private static final String TAG = IBeaconNotificationTable.class.getSimpleName();

	private Vector<SurveySettings> notifications;
	private SurveySettings notification;

	public IBeaconNotificationTable() {
		super();
		// Counts: 26 selected columns, 26 insert placeholders, and 24 SET assignments. The SET
		// clause leaves out iBeaconNotificationID and organizationID, and the 24 binds in
		// bindValues must line up with it one for one.
		super.setTableInfo(
				Session.getInstance().sessionState.getId(),
				"CM_IBEACONNOTIFICATION",
				"iBeaconNotificationID",
				"iBeaconNotificationID, organizationID, TargetTitle, EffectiveFromDate, EffectiveToDate, NotificationCategory, NotificationText, iBeaconID, LocationID, Options, BannerID, PromoIntroPageID, MenuItemID, HTMLPageID, ObjectID,"
						+ " WebPageURL, ProximityType, MaxFrequencyInSecs, LastNotificationTimeInMillis, OverrideViewButtonLabel, SkipNotifDialogIfInApp, DwellTimeInSecs, DwellStartTimeInMillis, DwellTimeLastDetectedTimeInMillis, NumSecsPromoValid, "
						+ "googleAnalyticsEventLabel",
				"(iBeaconNotificationID, organizationID, TargetTitle, EffectiveFromDate, EffectiveToDate, NotificationCategory, NotificationText, iBeaconID, LocationID, Options, BannerID, PromoIntroPageID, MenuItemID, HTMLPageID, ObjectID,"
						+ " WebPageURL, ProximityType, MaxFrequencyInSecs, LastNotificationTimeInMillis, OverrideViewButtonLabel,  SkipNotifDialogIfInApp, DwellTimeInSecs, DwellStartTimeInMillis, DwellTimeLastDetectedTimeInMillis, NumSecsPromoValid,"
						+ " googleAnalyticsEventLabel) values(?,?,?,?,?,?,?,?,?,?,  ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?)",
				"TargetTitle=?, EffectiveFromDate=?, EffectiveToDate=?, NotificationCategory=?, NotificationText=?, iBeaconID=?, LocationID=?, Options=?, BannerID=?, PromoIntroPageID=?, MenuItemID=?, HTMLPageID=?, ObjectID=?,"
						+ " WebPageURL=?, ProximityType=?, MaxFrequencyInSecs=?, LastNotificationTimeInMillis=?, OverrideViewButtonLabel=?,  SkipNotifDialogIfInApp=?, DwellTimeInSecs=?, DwellStartTimeInMillis=?, DwellTimeLastDetectedTimeInMillis=?, NumSecsPromoValid=?,"
						+ " googleAnalyticsEventLabel=?");
	}

	@Override
	public int bindValues(SQLiteStatement sqLiteStatement, int i) {
		// These are 24 binds in the SET clause order. For example, starting at i = 3, TargetTitle
		// goes to 3 and googleAnalyticsEventLabel to 26, and the method returns 27. The Options
		// column is written from the json field.
		super.bindString(i++, sqLiteStatement, notification.targetTitle);
		super.bindString(i++, sqLiteStatement, notification.effectiveFromDate);
		super.bindString(i++, sqLiteStatement, notification.effectiveToDate);
		super.bindString(i++, sqLiteStatement, notification.notificationCategory);
		super.bindString(i++, sqLiteStatement, notification.notificationText);

		super.bindId(i++, sqLiteStatement, notification.iBeaconId);
		super.bindId(i++, sqLiteStatement, notification.locationId);
		super.bindString(i++, sqLiteStatement, notification.json);
		super.bindId(i++, sqLiteStatement, notification.bannerId);
		super.bindId(i++, sqLiteStatement, notification.promoIntroPageId);
		super.bindId(i++, sqLiteStatement, notification.menuItemId);
		super.bindId(i++, sqLiteStatement, notification.htmlPageId);
		super.bindId(i++, sqLiteStatement, notification.objectId);

		super.bindString(i++, sqLiteStatement, notification.webPageUrl);
		super.bindInt(i++, sqLiteStatement, notification.proximityType);
		super.bindInt(i++, sqLiteStatement, notification.maxFrequencyInSecs);
		super.bindLong(i++, sqLiteStatement, notification.lastNotificationTimeInMillis);
		super.bindString(i++, sqLiteStatement, notification.overrideViewButtonLabel);

		super.bindBoolean(i++, sqLiteStatement, notification.skipNotifDialogIfInApp);
		super.bindInt(i++, sqLiteStatement, notification.dwellTimeInSecs);
		super.bindLong(i++, sqLiteStatement, notification.dwellStartTimeInMillis);
		super.bindLong(i++, sqLiteStatement, notification.dwellTimeLastDetectedTimeInMillis);
		super.bindInt(i++, sqLiteStatement, notification.numSecsPromoValid);

		super.bindString(i++, sqLiteStatement, notification.googleAnalyticsEventLabel);

		return i;
	}

	/**
	 * The argument goes straight to buildSelectQuery as the key. In the constructor that key
	 * column is iBeaconNotificationID, whatever the parameter is called.
	 */
	public IBeaconNotificationTable loadById(long organizationId) {
		String query = buildSelectQuery(organizationId);
		queryAndParse(query, this);
		return this;
	}

	public IBeaconNotificationTable setNotification(final SurveySettings notification) {
		this.notification = notification;
		return this;
	}

	@Override
	public void readRow(CursorReader curs) {
		if (notification == null) {
			notification = new SurveySettings();
		}

		notification.iBeaconNotificationId = curs.getLong("iBeaconNotificationID");
		notification.organizationId = curs.getLong("OrganizationID");
		notification.targetTitle = curs.getString("TargetTitle");
		notification.effectiveFromDate = curs.getString("EffectiveFromDate");
		notification.effectiveToDate = curs.getString("EffectiveToDate");
		notification.notificationCategory = curs.getString("NotificationCategory");
		notification.notificationText = curs.getString("NotificationText");
		notification.iBeaconId = curs.getLong("iBeaconID");
		notification.locationId = curs.getLong("LocationID");
		// The json field holds the raw Options text, the same field that bindValues writes back.
		// The initOptions method is called right after this row's text is stored and before the
		// later columns are read.
		notification.json = curs.getString("Options");
		notification.initOptions();
		notification.bannerId = curs.getLong("BannerID");
		notification.promoIntroPageId = curs.getLong("PromoIntroPageID");
		notification.menuItemId = curs.getLong("MenuItemID");
		notification.htmlPageId = curs.getLong("HTMLPageID");
		notification.objectId = curs.getLong("ObjectID");

		notification.webPageUrl = curs.getString("WebPageURL");
		notification.proximityType = curs.getInt("ProximityType");
		notification.maxFrequencyInSecs = curs.getInt("MaxFrequencyInSecs");
		notification.lastNotificationTimeInMillis = curs.getLong("LastNotificationTimeInMillis");
		notification.overrideViewButtonLabel = curs.getString("OverrideViewButtonLabel");

		notification.skipNotifDialogIfInApp = curs.getBoolean("SkipNotifDialogIfInApp");
		notification.dwellTimeInSecs = curs.getInt("DwellTimeInSecs");
		// DwellStartTimeInMillis is bound on write and read here, so a loaded object keeps the
		// stored value.
		notification.dwellStartTimeInMillis = curs.getLong("DwellStartTimeInMillis");
		notification.dwellTimeLastDetectedTimeInMillis =
				curs.getLong("DwellTimeLastDetectedTimeInMillis");
		notification.numSecsPromoValid = curs.getInt("NumSecsPromoValid");

		notification.googleAnalyticsEventLabel = curs.getString("GoogleAnalyticsEventLabel");

		// Clearing notification after it is added gives the next row a fresh object instead of
		// changing one already in the list.
		if (notifications != null) {
			notifications.addElement(notification);
			notification = null;
		}
	}

	/**
	 * The key comes from iBeaconNotificationId, so an object whose id matches an existing row goes
	 * through insertOrReplaceRow for that same id.
	 */
	public void update(SurveySettings notification) {
		this.notification = notification;
		rowId = this.notification.iBeaconNotificationId;
		super.insertOrReplaceRow(this);
	}

}
