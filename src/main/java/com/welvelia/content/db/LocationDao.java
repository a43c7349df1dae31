/*
 * Reads and updates location rows in the CM_LOCATION table, with the record fields inherited from
 * RouteSettings. LocationTable fills this object when a single record is loaded. The id queries
 * build SQL text and read the first column of each row returned by TableGateway.queryRows.
 * Organisation-scoped queries take their OrganizationID from the shared Session state through
 * getExpiresIn. The title lookup searches only an in-memory list, so loadLocationCache must run
 * before findLocationByTitle.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.LocationTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.PlaceRecord;
import com.welvelia.model.RouteSettings;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;
import com.welvelia.utilities.KeyValue;
import com.welvelia.utilities.LocationTracker;

import java.util.Iterator;
import java.util.Vector;

/**
 * Model a location record from the CM_LOCATION device table
 */
public class LocationDao extends RouteSettings {
    private static final String TAG = LocationDao.class.getSimpleName();

    /**
     * Starts as null and is filled only by loadLocationCache, so findLocationByTitle has the
     * precondition that the cache has been loaded.
     */
    private Vector<PlaceRecord>      locationCache           = null;

    public LocationDao() {
    }

    /**
     * Construct by loading a given record
     * @param locationId
     */
    public LocationDao(long locationId) {
        // The boolean from load is dropped here, so callers check startTime afterwards to learn
        // whether a row was found.
        load(locationId);
    }


    public Vector<Long> findLocationIdsByTitle(String title) {   // Find records with matching title or public reference
        // The title is upper-cased to match the trim(upper(...)) comparisons, and single quotes
        // are doubled so that O'Hara becomes O''HARA inside the SQL literal.
        String tUp = title.toUpperCase().replace("'", "''");
        Vector<Long> records = new Vector<Long>();
        SessionState sessionState = Session.getInstance().sessionState;

        String query = "SELECT Distinct LocationID FROM CM_LOCATION " +
                "WHERE (trim(upper(TargetTitle))='" + tUp + "' OR trim(upper(PublicReference))='" + tUp + "') AND " +
                "OrganizationID=" + sessionState.getExpiresIn() +
                 " ORDER BY TargetTitle";
        KeyValue[][] rowSet = TableGateway.queryRows(query);
        // When queryRows returns null the result is an empty Vector, never null.
        if (rowSet != null) {
            for (int i = 0; i < rowSet.length; i++) {
                if (rowSet[i][0].value != null) {
                    // Rows whose id column is null are skipped rather than added as zero.
                    records.add(new Long(rowSet[i][0].value.toString()));
                }
            }
        }
        return records;
    }

    /**
     * Stores each tracker's distance on its location and returns the location ids in the order
     * given.
     */
    public Vector<Long> updateDistances(Vector<LocationTracker> coverage) {
        Vector<Long> locationIds = new Vector<Long>();
        for (LocationTracker locationTracker : coverage) {
            // Each tracker's minDistance is written as the distance and its minTimeMs is used as
            // the LocationID, both here and in the returned list. One UPDATE runs per tracker, and
            // its result is not checked.
            String query = "UPDATE CM_Location SET distanceFromLocation=" + locationTracker.minDistance +
                        " WHERE LocationID=" + locationTracker.minTimeMs;
            TableGateway.executeSql(query);
            locationIds.add(Long.valueOf(locationTracker.minTimeMs));
        }
        return locationIds;
    }

    public boolean load(long locationId) {
        // LocationTable fills this object's fields. A startTime of 0 afterwards is taken to mean
        // no row, and initOptions runs only for a loaded record.
        new LocationTable().setEntry(this).loadById(locationId);
        if (startTime != 0L) {
            initOptions();
        }
        return (startTime != 0L);
    }

    public PlaceRecord findLocationByTitle(String locationName) {
        // Matching is case-insensitive on name, and the first match in cache order wins. A null
        // name or an empty cache gives null.
        if (locationCache.size() == 0 || locationName == null) {
            return null;
        }
        Iterator<PlaceRecord> iterator = locationCache.iterator();
        while (iterator.hasNext()) {
            PlaceRecord l = iterator.next();
            if (l.name.equalsIgnoreCase(locationName)) {
                return l;
            }
        }
        return null;

    }

    /**
     *  Find a unique list of location ids used by objects in a guided tour
     */
    public Vector<Long> listLocationIdsForTour(long pathId) {
        Vector<Long> tmp = new Vector<Long>();
        // The join to the tour link table keeps only objects in tour pathId, and DISTINCT
        // collapses a location shared by several of them. No organisation filter applies here.
        String query = "SELECT DISTINCT O.LocationID FROM CMMZA_OBJECT O INNER JOIN " +
                "CMMZA_TOUR_CMMZA_OBJECT T ON T.ObjectID = O.ObjectID WHERE T.TourID=" + pathId;
        KeyValue[][] rowSet = TableGateway.queryRows(query);
        if (rowSet != null) {
            for (int i = 0; i < rowSet.length; i++) {
                if (rowSet[i][0].value != null) {
                    tmp.add(new Long(rowSet[i][0].value.toString()));
                }
            }
        }
        return (tmp);
    }

    // Cache id, title and pin image of all the organisation's locations
    public void loadLocationCache() {
        // A new Vector replaces any earlier cache, so repeated calls do not pile up entries.
        locationCache = new Vector<PlaceRecord>();
        SessionState sessionState = Session.getInstance().sessionState;

        String query = "SELECT LocationID, TargetTitle, PinImageFN FROM CM_LOCATION " +
                "WHERE OrganizationID=" + sessionState.getExpiresIn();
        KeyValue[][] rowSet = TableGateway.queryRows(query);
        if (rowSet != null) {
            for (int i = 0; i < rowSet.length; i++) {
                if (rowSet[i][0].value != null) {
                    PlaceRecord tmp = new PlaceRecord();
                    tmp.id = Long.parseLong(rowSet[i][0].value.toString());
                    tmp.name = rowSet[i][1].value.toString();
                    // The PinImageFN column is kept in the record's address field, and it is null
                    // when the column is null.
                    tmp.address = (rowSet[i][2].value != null) ? rowSet[i][2].value.toString() : null;
                    locationCache.add(tmp);
                }
            }
        }
    }

    public String description;
    public String homePinImageFN;
    public Vector<LocationTracker> linkedLocations;
    public int locationId;
    public double mapSpan;
    public String name;
}
