/*
 * Maps rows of the CMMZA_TOUR table to TourSettings objects and back, acting as the RowBinding
 * that the TableGateway base calls for each row. The constructor registers the table name, key
 * column and the select, insert and update column strings under the session id. loadById,
 * loadByKey and loadFromCursor all route each row through readRow. Without startBatch the row
 * fills the single tour field; after startBatch each row is appended to the session's shared tour
 * list. updateTour sets the current tour and rowId, then asks the base to insert or replace the
 * row, which calls back into bindValues.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Session;
import com.welvelia.model.TourSettings;

import java.util.Vector;

public class TourDao extends TableGateway implements RowBinding{
	private static final String TAG = TourDao.class.getSimpleName();

	/**
	 * When non-null this is the same vector as Session.tours, so rows appended here are visible
	 * through the session.
	 */
	private Vector<TourSettings> tours;
    
	/**
	 * The tour being filled by readRow or written by bindValues. It is reused across single-row
	 * reads.
	 */
	private TourSettings tour;

	public TourDao(){
        // The select and insert lists each name 17 columns, and the insert has 17 placeholders.
        // The update list omits TourID and organizationID, and its 15 columns follow the order
        // bindValues binds them in.
        super.setTableInfo(Session.getInstance().sessionState.getId(),
                "CMMZA_TOUR",
                "TourID",
                "TourID, organizationID, TargetTitle, TargetDescription, EstimatedTourLength, Tags, Latitude, Longitude, ActiveZoneRadius, GuideID, MenuItemStyle, Options, CustomTitleBackgroundImageFN, BackgroundImageFN, SuppressTitleSubtitleText, SuppressSubtitleLine, MapOverlayImageFN",
                "(TourID, organizationID, TargetTitle, TargetDescription, EstimatedTourLength, Tags, Latitude, Longitude, ActiveZoneRadius, GuideID, MenuItemStyle, Options, CustomTitleBackgroundImageFN, BackgroundImageFN, SuppressTitleSubtitleText, SuppressSubtitleLine, MapOverlayImageFN) values(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?)",
                "TargetTitle=?, TargetDescription=?, EstimatedTourLength=?, Tags=?, Latitude=?, Longitude=?, ActiveZoneRadius=?, GuideID=?, MenuItemStyle=?, Options=?, CustomTitleBackgroundImageFN=?, BackgroundImageFN=?, SuppressTitleSubtitleText=?, SuppressSubtitleLine=?, MapOverlayImageFN=?"
		);
	}
   
	// Rows read after this call are collected into the session's shared (cleared) tour list.
	public TourDao startBatch(){
        // Clearing the existing vector instead of replacing it keeps other holders of
        // Session.tours pointing at the list that will be refilled.
        if (Session.getInstance().tours == null)
            Session.getInstance().tours = new Vector<TourSettings>();
        else
        	Session.getInstance().tours.clear();
        tours = Session.getInstance().tours;
		return this;
	}
    
    public TourDao loadById(long tourId){
        // Passes this object as the row binding, so each row returned for the id goes through
        // readRow.
        queryAndParse(buildSelectQuery(tourId), this);
        return this;
    }

    public TourDao loadFromCursor(Cursor cursor){
        fillFromCursor(cursor, this);
        return this;
    }
    public TourDao setTour(TourSettings t){
    	this.tour = t;
    	return this;
    }
    
    
	@Override
	public void readRow(CursorReader cursorReader) {
		// Outside batch mode an existing tour, such as one passed to setTour, is overwritten in
		// place. If several rows arrive, the last one wins.
		if (tour == null)
			tour = new TourSettings();
		
		tour.tourId = cursorReader.getLong("TourID");
		tour.organizationId = cursorReader.getLong("OrganizationID");
		tour.targetTitle = cursorReader.getString("TargetTitle");
		tour.targetDescription = cursorReader.getString("TargetDescription");
		tour.estimatedTourLength = cursorReader.getInt("EstimatedTourLength");
		tour.tags = cursorReader.getString("Tags");
		tour.latitude = cursorReader.getDouble("Latitude");
		tour.longitude = cursorReader.getDouble("Longitude");
		tour.activeZoneRadius = cursorReader.getInt("ActiveZoneRadius");
		tour.guideId = cursorReader.getLong("GuideID");
		tour.menuItemStyle = cursorReader.getString("MenuItemStyle");
		tour.context = cursorReader.getString("Options");
		tour.customTitleBackgroundImageFn = cursorReader.getString("CustomTitleBackgroundImageFN");
		tour.backgroundImageFn = cursorReader.getString("BackgroundImageFN");
		tour.suppressTitleSubtitleText = cursorReader.getBoolean("SuppressTitleSubtitleText");
		tour.suppressSubtitleLine = cursorReader.getBoolean("SuppressSubtitleLine");
		tour.mapOverlayImageFn = cursorReader.getString("MapOverlayImageFN");
	

		// In batch mode each row becomes a new entry in the list
		if (tours != null){
			tours.addElement(tour);
			// Resetting the field makes the next row allocate a fresh TourSettings, so each list
			// entry is a distinct object.
			tour = null;			
		}
	}

	// Binds the update columns in statement order; returns the next free index.
	@Override
	public int bindValues(SQLiteStatement sqLiteStatement, int index) {
		// For example, a call with index 1 fills placeholders 1 to 15 and returns 16.
		int currentIndex = index;
		super.bindString(currentIndex++, sqLiteStatement, tour.targetTitle);
		super.bindString(currentIndex++, sqLiteStatement, tour.targetDescription);
		super.bindInt(currentIndex++, sqLiteStatement, tour.estimatedTourLength);
		super.bindString(currentIndex++, sqLiteStatement, tour.tags);
		super.bindDouble(currentIndex++, sqLiteStatement, tour.latitude);
		super.bindDouble(currentIndex++, sqLiteStatement, tour.longitude);
		super.bindInt(currentIndex++, sqLiteStatement, tour.activeZoneRadius);
		super.bindId(currentIndex++, sqLiteStatement, tour.guideId);
		super.bindString(currentIndex++, sqLiteStatement, tour.menuItemStyle);
		super.bindString(currentIndex++, sqLiteStatement, tour.context);
		super.bindString(currentIndex++, sqLiteStatement, tour.customTitleBackgroundImageFn);
		super.bindString(currentIndex++, sqLiteStatement, tour.backgroundImageFn);
		super.bindBoolean(currentIndex++, sqLiteStatement, tour.suppressTitleSubtitleText);
		super.bindBoolean(currentIndex++, sqLiteStatement, tour.suppressSubtitleLine);
		super.bindString(currentIndex++, sqLiteStatement, tour.mapOverlayImageFn);
		return currentIndex;
	}

	
	public TourDao loadByKey(String tourKey) {
		// The cursor for the key is handed to loadFromCursor, so its rows are read through readRow
		// the same way as in loadById.
		Cursor curs = queryCursor(tourKey);
		loadFromCursor(curs);
		return this;
	}

	public void updateTour ( TourSettings tourSettings) {
		// The tour must be assigned before insertOrReplaceRow, because bindValues reads its fields
		// during that call.
		tour = tourSettings;
		rowId = tour.tourId;
		insertOrReplaceRow(this);		
	}
	
	
}
