/*
 * Maps CM_IBEACON rows, which hold a name, a proximity UUID, major and minor numbers, a ranging
 * flag and a linked notification id, to Stat objects. The update method sets beacon and rowId from
 * iBeaconId and calls insertOrReplaceRow, which uses bindValues. The loadById method fills beacon
 * through readRow. Because the beacons list is not assigned here, each row read replaces the
 * single beacon.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Session;
import com.welvelia.model.Stat;

import java.util.Vector;

public class IBeaconTable extends TableGateway implements RowBinding {

	private static final String TAG = IBeaconTable.class.getSimpleName();

	private Vector<Stat> beacons;
	private Stat beacon;

	public IBeaconTable() {
		super();
		// Eight columns and eight insert placeholders. The SET clause has six entries, skipping
		// iBeaconID and organizationID, and bindValues must bind in exactly that order.
		super.setTableInfo(
				Session.getInstance().sessionState.getId(),
				"CM_IBEACON",
				"iBeaconID",
				"iBeaconID, organizationID, Name, ProximityUUID, MajorNumber, MinorNumber, InTestStartRangingImmediately, IBeaconNotificationID",
				"(iBeaconID, organizationID, Name, ProximityUUID, MajorNumber, MinorNumber, InTestStartRangingImmediately, IBeaconNotificationID) values(?,?,?,?,?,?,?,?)",
				"Name=?, ProximityUUID=?, MajorNumber=?, MinorNumber=?, InTestStartRangingImmediately=?, IBeaconNotificationID=?");
	}

	@Override
	public int bindValues(SQLiteStatement sqLiteStatement, int i) {
		// The binds follow the SET order. For example, if i = 1, Name goes to 1 and
		// IBeaconNotificationID to 6, and the method returns 7.
		super.bindString(i++, sqLiteStatement, beacon.name);
		super.bindString(i++, sqLiteStatement, beacon.proximityUuid);
		super.bindInt(i++, sqLiteStatement, beacon.majorNumber);
		super.bindInt(i++, sqLiteStatement, beacon.minorNumber);
		super.bindBoolean(i++, sqLiteStatement, beacon.inTestStartRangingImmediately);
		super.bindId(i++, sqLiteStatement, beacon.iBeaconNotificationId);
		return i;
	}

	/**
	 * The value is used as the key for buildSelectQuery, and the key column is iBeaconID, whatever
	 * the parameter is called.
	 */
	public IBeaconTable loadById(long organizationId) {
		String query = buildSelectQuery(organizationId);
		queryAndParse(query, this);
		return this;
	}

	public IBeaconTable setBeacon(final Stat beacon) {
		this.beacon = beacon;
		return this;
	}

	@Override
	public void readRow(CursorReader curs) {
		if (beacon == null) {
			beacon = new Stat();
		}

		beacon.iBeaconId = curs.getLong("iBeaconID");
		beacon.organizationId = curs.getLong("OrganizationID");
		beacon.name = curs.getString("Name");
		beacon.proximityUuid = curs.getString("ProximityUUID");
		beacon.majorNumber = curs.getInt("MajorNumber");
		beacon.minorNumber = curs.getInt("MinorNumber");
		beacon.inTestStartRangingImmediately = curs.getBoolean("InTestStartRangingImmediately");
		beacon.iBeaconNotificationId = curs.getLong("iBeaconNotificationID");

		if (beacons != null) {
			beacons.addElement(beacon);
			beacon = null;
		}
	}

	public void update(Stat beacon) {
		this.beacon = beacon;
		rowId = this.beacon.iBeaconId;
		super.insertOrReplaceRow(this);
	}

}
