/*
 * Loads beacon records from CM_IBEACON and looks up beacon IDs, either all of them or those
 * matching a proximity UUID with major and minor numbers. Loading is handed to IBeaconTable, which
 * fills this object's inherited fields. The ID lookups read column 0 of each row from
 * TableGateway.queryRows and skip null values.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.IBeaconTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Stat;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class Beacon2 extends Stat {
	private static final String TAG = Beacon2.class.getSimpleName();
	public Beacon2() {
		super();
	}

	/**
	 * The load result is dropped, so a caller checks iBeaconId to learn whether a row was found.
	 */
	public Beacon2(long beaconID) {
		loadBeacon(beaconID);
	}
		
	public Vector<Long> getAllBeaconIds() {
		Vector<Long> bids = new Vector<Long>(); 

		String sql = "SELECT IBeaconID FROM CM_IBEACON";
		KeyValue rows[][] = TableGateway.queryRows(sql);
		if(rows != null) {
			for(int i=0; i < rows.length; i++) {
				if( rows[i][0].value != null)
					bids.add(new Long(rows[i][0].value.toString()));
			}
		}	
		return bids;		
	}
	
	public Vector<Long> findBeaconIds(String proximityUUID, int majorNumber, int minorNumber) {
		Vector<Long> bids = new Vector<Long>(); 
		
		// The UUID is matched case-insensitively by applying UPPER to both sides, while the major
		// and minor numbers must match exactly.
		String sql = "SELECT IBeaconID FROM CM_IBEACON where UPPER(ProximityUUID)=UPPER(\"" + proximityUUID + "\") AND MajorNumber=" + majorNumber + " AND MinorNumber=" + minorNumber;
		KeyValue rows[][] = TableGateway.queryRows(sql);
		if(rows != null) {
			for(int i=0; i < rows.length; i++) {
				if( rows[i][0].value != null)
					bids.add(new Long(rows[i][0].value.toString()));
			}
		}	
		return bids;		
	}

	public boolean loadBeacon(long id) {
		IBeaconTable it= new IBeaconTable();
		it.setBeacon(this).loadById(id);

		// Success means the table loader left a non-zero iBeaconId on this object.
		return iBeaconId != 0;
	}	
    public long beaconId;
    public boolean hasFlag;
    public String uniqueId;
}
