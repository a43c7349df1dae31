/*
 * Lists the object ids attached to a tour in target-sequence order, and loads a tour's settings
 * through TourDao, loading its options only when a tour was found.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.TableGateway;
import com.welvelia.database.tables.TourDao;
import com.welvelia.model.Session;
import com.welvelia.model.TourSettings;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class TourObjectQuery extends TourSettings {
   	private static final String TAG = TourObjectQuery.class.getSimpleName();

   	// Constructors.
	public TourObjectQuery() {
		super();
	}

	/**
	 * Loads at construction and discards the result; tourId stays the signal for success.
	 */
	public TourObjectQuery(long tourObjectId) {
		load(tourObjectId);
	}
	
	// Get tour object Ids based on the tourId.
    public static Vector<Long> getTourObjectIds(long tourId) {
    	Vector<Long> entityIds = new Vector<Long>();
    	
    	Session session = Session.getInstance();
    	// Objects are joined to the tour through the link table and sorted by the link's
    	// targetSequence; null ids are skipped.
    	KeyValue[][] rows = TableGateway.queryRows("Select Distinct CO.objectID from CMMZA_OBJECT CO inner join CMMZA_TOUR_CMMZA_OBJECT CTCO on CO.ObjectId = CTCO.ObjectId  WHERE CO.OrganizationID=" + session.sessionState.getExpiresIn() + " and CTCO.TourId = " + tourId + " ORDER BY CTCO.targetSequence");
    	if (rows != null) {
    		for (int i = 0; i < rows.length; i++) {
    			if (rows[i][0].value != null)
    				entityIds.add(new Long(rows[i][0].value.toString()));
    		}
    	}

    	return entityIds;
    }
    
	public boolean load(long tourObjectId) {
		TourDao query = new TourDao();
		query.setTour(this).loadById(tourObjectId);
		
		// loadOptions runs only after TourDao has found a tour with a nonzero id.
		if (this.tourId != 0)
		    loadOptions();
		
		return (this.tourId != 0);
	}
}
