/*
 * Queries stores and loads one store into this object through StoreTable. getDistinctStoreIds
 * lists the organization's store ids nearest first, and deleteStores removes that organization's
 * rows. findStoreIds looks stores up by a retailer value, and loadFirstStore loads the first of
 * those matches.
 */
package com.welvelia.content.db;

import java.util.Date;

import com.welvelia.database.tables.StoreTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;
import com.welvelia.model.Store;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class StoreQuery extends Store {
   	private static final String TAG = TourObjectQuery.class.getSimpleName();

   	// Constructors.
	public StoreQuery() {
		super();
	}

	/**
	 * The id passed here is handed to load as a store id.
	 */
	public StoreQuery(long tourObjectId) {
		load(tourObjectId);
	}
	
	// Get all store ids ordered by distance.
    public static Vector<Long> getDistinctStoreIds() {
    	Vector<Long> entityIds = new Vector<Long>();
    	
    	Session session = Session.getInstance();
    	// Stores are sorted by ascending DistanceInMeters, and null ids are skipped.
    	KeyValue[][] rows = TableGateway.queryRows("Select Distinct StoreID from CM_STORE WHERE OrganizationID=" + session.sessionState.getExpiresIn() + " ORDER BY DistanceInMeters");
    	if (rows != null) {
    		for (int i = 0; i < rows.length; i++) {
    			if (rows[i][0].value != null)
    				entityIds.add(new Long(rows[i][0].value.toString()));
    		}
    	}

    	return entityIds;
    }
    
    public static void deleteStores() {
    	Session session = Session.getInstance();
  	    TableGateway.executeSql("DELETE FROM CM_STORE WHERE OrganizationID=" + session.sessionState.getExpiresIn());
    }
    
    public Vector<Long> findStoreIds(String retailerId) {
        Vector<Long> stores;
        
        // A null retailer id gives an empty list, so the result is never null.
        if (retailerId == null) {
            stores = new Vector<Long>();
        }
        else {
            SessionState state = Session.getInstance().sessionState;

            // Double quotes are doubled to keep the retailer value inside the quoted string. This
            // lookup has no organization filter.
            String sql = "SELECT Distinct StoreID FROM CM_STORE WHERE ZSId=\"" + retailerId.replace("\"", "\"\"") + "\"";

            stores = QueryUtils.queryLongIds(sql);
        }
        return stores;
    }
    
	public boolean load(long storeId) {
		StoreTable query = new StoreTable();
		query.setStore(this).findById(storeId);
		
		// A nonzero storeId after the lookup counts as found.
		return (this.storeId != 0);
	}
	
	public boolean loadFirstStore(String retailerId) {
	    boolean result = false;
	    
	    Vector<Long> storeIds = findStoreIds(retailerId);
	    // The query has no ORDER BY, so which matching store comes first is left to the database.
	    // With no match, this object is left unchanged and false is returned.
	    if (storeIds.size() != 0) {
	        long storeId = storeIds.get(0);
	        
	        StoreTable query = new StoreTable();
	        query.setStore(this).findById(storeId);
	        
	        result = (this.storeId != 0);
	    }
	    
	    return result;
	}
    public String locationClosed;
    public String streetName;
    public String streetNumber;
    public String waitText;
    public Date waitUpdated;
}
