/*
 * Reads and updates beacon notification rows in CM_IBEACONNOTIFICATION. A notification is loaded
 * into the inherited fields through IBeaconNotificationTable. The notification IDs for one beacon
 * are listed with a query on iBeaconID. Dwell and last-notification timestamps are written back
 * with direct UPDATE statements through TableGateway.executeSql, and toListItem turns a loaded
 * notification into a StatusInfo entry for display lists.
 */
package com.welvelia.content.db;

import android.util.Log;

import com.welvelia.database.tables.IBeaconNotificationTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.StatusInfo;
import com.welvelia.model.SurveySettings;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class BeaconNotification extends SurveySettings {
	private static final String TAG = BeaconNotification.class.getSimpleName();

	public BeaconNotification() {
		super();
	}

	public BeaconNotification(long notificationID) {
		loadNotification(notificationID);
	}

	public boolean loadNotification(long id) {
		IBeaconNotificationTable it = new IBeaconNotificationTable();
		it.setNotification(this).loadById(id);
		// Success means the loader set a non-zero iBeaconNotificationId.
		return iBeaconNotificationId != 0;
	}	

	/**
	 * This updater targets the row named by the notificationID argument, not this object's loaded
	 * ID, so it can be called on an instance that was never loaded.
	 */
	public boolean updateLastNotificationTime(long notificationID, long notifTime) {
		String s = "UPDATE CM_IBEACONNOTIFICATION set lastNotificationTimeInMillis=" + notifTime + " WHERE IBeaconNotificationID="+notificationID;
		return TableGateway.executeSql(s);
	}

	public Vector<Long> getNotificationIds(long beaconID) {
		Vector<Long> nids = new Vector<Long>(); 

		String sql = "SELECT IBeaconNotificationID FROM CM_IBEACONNOTIFICATION where iBeaconID=" + beaconID;
		Log.e(TAG, "Query:" + sql);
		KeyValue rows[][] = TableGateway.queryRows(sql);
		Log.e(TAG, "Beacon Notifications:" + rows);
		if(rows != null) {
			for(int i=0; i < rows.length; i++) {
				if( rows[i][0].value != null)
					nids.add(new Long(rows[i][0].value.toString()));
			}
		}	
		return nids;
	}

	/**
	 * The WHERE clause uses this object's iBeaconNotificationId, so the instance must be loaded
	 * first for the right row to change.
	 */
	public boolean updateDwellStartTime(long notifTime) {
		String s = "UPDATE CM_IBEACONNOTIFICATION set dwellStartTimeInMillis=" + notifTime + " WHERE IBeaconNotificationID="+iBeaconNotificationId;
		return TableGateway.executeSql(s);
	}

	public boolean updateDwellLastDetected(long notifTime) {
		String s = "UPDATE CM_IBEACONNOTIFICATION set dwellTimeLastDetectedTimeInMillis=" + notifTime + " WHERE IBeaconNotificationID="+iBeaconNotificationId;
		return TableGateway.executeSql(s);
	}
	
	/**
	 * The argument is used as a notification ID. A fresh notification is loaded with it, and its
	 * title, message, description and detail are copied into the item, which is tagged with
	 * content type LIVE_iBEACON.
	 */
	public StatusInfo toListItem(long categoryID) {
		SurveySettings bn = new BeaconNotification(categoryID);
		StatusInfo ct = new StatusInfo();
		if(bn != null) {
			ct.itemId = categoryID; 
			ct.contentType = "LIVE_iBEACON";
			ct.title = bn.title;
			ct.message = bn.message;
			ct.description = bn.description;
			ct.detail = bn.detail;
		}

		return ct;
	}

    public String analyticsLabel;
    public String category;
    public String config;
    public int dwellLastDetected;
    public int dwellSecs;
    public int dwellStartTime;
    public long lastNotificationTime;
    public long notificationId;
    public int promoId;
    public int suppressSecs;
    public String triggerType;
    public int wayfindId;

	/**
	 * Delegates to the inherited getDwellTimeMaxIntervalInSecs.
	 */
	public int getDwellMaxIntervalInSecs() {
		return getDwellTimeMaxIntervalInSecs();
	}
}
