/*
 * Queries and updates point-of-interest rows in CMMZA_OBJECT, and ObjectWriter fills the inherited
 * PoiDetails fields on load. The static id searches all go through queryObjectIds, which inserts
 * an optional filter fragment before the organisation condition taken from the shared Session
 * state. Tour membership lives in the isInMyTour column and is mirrored on this instance when it
 * holds the same object. Guide and location listings read their link tables directly and return
 * ids in the stated sort order.
 */
package com.welvelia.content.db;

import com.welvelia.activities.gpmenuitems.GalleryQueryBuilder;
import com.welvelia.database.tables.ObjectWriter;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.PoiDetails;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

/**
 * Model a point of interest from the database
 */
public class ObjectDao extends PoiDetails {
    private static final String TAG = ObjectDao.class.getSimpleName();

    public ObjectDao() {
    }

    /**
     * Construct by loading a specific object record
     * @param recordId the object's object id
     */
    public ObjectDao(long recordId) {
        load(recordId);
    }

    public static Vector<Long> findObjectIdsByPublicReference(String target) {
        // A null or empty reference returns an empty list rather than every object.
        if (target == null || target.length() == 0) {
            return new Vector<Long>();
        }
        // Double quotes inside the reference are doubled so it stays one SQL literal. The trailing
        // AND joins it to the OrganizationID condition that queryObjectIds appends.
        String filter = " publicReference = \"" + target.replace("\"", "\"\"") + "\" AND ";
        return (queryObjectIds(filter));
    }

    public static Vector<Long> findObjectIdsByFilters(String[] filterStrings) {
        // The builder's fragment is inserted as-is before OrganizationID, so it must be empty or
        // end with AND.
        String newFilters = GalleryQueryBuilder.buildTagFilter(filterStrings);
        return (queryObjectIds(newFilters));
    }

    public static Vector<Long> listAllObjectIds() {
        // A null filter leaves only the organisation condition, so every object of the
        // organisation is listed.
        return (queryObjectIds(null));
    }

    /**
     * Return the ids of the organisation's objects, optionally narrowed by a filter that ends with AND
     */
    private static Vector<Long> queryObjectIds(String filter) { // Load the object id only
        Vector<Long> records = new Vector<Long>();

        SessionState sessionState = Session.getInstance().sessionState;

        // For example, filter ' publicReference = "A1" AND ' gives ... WHERE publicReference =
        // "A1" AND OrganizationID=<id> ORDER BY SortBy.
        StringBuilder query = new StringBuilder()
                .append("SELECT Distinct ObjectID FROM CMMZA_OBJECT WHERE ")
                .append(filter == null ? "" : filter)
                .append(" OrganizationID=")
                .append(sessionState.getExpiresIn())
                .append(" ORDER BY SortBy");
        KeyValue[][] rowSet = TableGateway.queryRows(query.toString());
        if (rowSet != null) {
            for (int i = 0; i < rowSet.length; i++) {
                if (rowSet[i][0].value != null) {
                    records.add(new Long(rowSet[i][0].value.toString()));
                }
            }
        }
        return records;
    }

    public static boolean objectExists(long object) {
        String query = "SELECT * from CMMZA_OBJECT where ObjectID = " + object;
        // True when at least one row has this ObjectID.
        return (QueryUtils.hasRows(query));
    }


    /**
     * Load the POI details for a point of interest from the object table
     */
    public boolean load(long poiId) {
        // ObjectWriter fills this object, and an objectId still 0 afterwards means not found.
        new ObjectWriter().setObject(this).loadById(poiId);
        return (objectId != 0L);
    }

    public boolean setInMyTour(boolean inTourState, long poiId) {
        // The in-memory flag changes only when this instance holds poiId. The row is updated
        // either way, and the return value reflects only the UPDATE.
        if (objectId == poiId) {
            isInMyTour = inTourState;
        }
        String query = "UPDATE CMMZA_OBJECT set isInMyTour=" + ((inTourState) ? "1" : "0") +
                " WHERE ObjectID=" + poiId;
        return (TableGateway.executeSql(query));
    }

    /**
     * List the object's own guide id followed by all GuideIDs in which this object is present
     */
    public long[] listGuideIdsWithObject(PoiDetails tmpObject) {
        long[] guides = null;
        String query = "SELECT GuideID FROM CMMZA_OBJECT_GUIDE " +
                "WHERE ObjectID=" + tmpObject.objectId +
                " ORDER BY TargetSequence";
        KeyValue[][] rowSet = TableGateway.queryRows(query);
        if (rowSet != null && rowSet.length != 0) {
            // Index 0 is reserved for the object's own guide, so guide rows shift by one. With
            // rows 7 and 9 the result is {guideId, 7, 9}.
            guides = new long[rowSet.length + 1];
            for (int i = 0; i < rowSet.length; i++) {
                if (rowSet[i][0].value != null) {
                    // A null GuideID leaves its slot at 0.
                    guides[i + 1] = new Long(rowSet[i][0].value.toString()).longValue();
                }
            }
        } else {
            // With no linked guides the result is still a one-element array holding the object's
            // own guide id.
            guides = new long[1];
        }
        guides[0] = tmpObject.guideId; // First item always in its own tour

        return guides;
    }

    /**
     * List all object ids for the given location id
     */
    public Vector<Long> listObjectIdsByLocation(long locationId) {
        Vector<Long> records = new Vector<Long>();
        SessionState sessionState = Session.getInstance().sessionState;

        String query = "SELECT Distinct ObjectID FROM CMMZA_OBJECT WHERE LocationID=" + locationId +
                " AND OrganizationID=" + sessionState.getExpiresIn() +
                " ORDER BY TargetTitle";
        KeyValue[][] rowSet = TableGateway.queryRows(query);
        if (rowSet != null) {
            for (int i = 0; i < rowSet.length; i++) {
                if (rowSet[i][0].value != null) {
                    records.add(new Long(rowSet[i][0].value.toString()));
                }
            }
        }
        return records;
    }

    public boolean isObjectInMyTour(long objectId) {
        // The load overwrites whatever this instance held, so the answer comes from the stored row
        // rather than the field's previous value.
        load(objectId);  // Load the object
        return isInMyTour;
    }
    public String content;
    public int detailId;
}
