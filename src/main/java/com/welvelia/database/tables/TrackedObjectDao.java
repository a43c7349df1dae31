/*
 * Maps rows of the CMMZA_TRACKED_OBJECT table to Profile objects and back, using the same
 * RowBinding pattern as TourDao. The constructor registers the table name, key column and column
 * strings under the session id. updateTrackedObject sets the current profile and rowId, then calls
 * insertOrReplaceRow, which uses bindValues. readRow fills the current profile from a CursorReader
 * and creates one when none is set.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Profile;
import com.welvelia.model.Session;

import java.util.Vector;

public class TrackedObjectDao extends TableGateway implements RowBinding {
	private static final String TAG = TrackedObjectDao.class.getSimpleName();
    /**
     * The profile being filled by readRow or written by bindValues.
     */
    private Profile trackedObject;
    /**
     * When non-null, readRow appends each row here instead of leaving it in trackedObject.
     */
    private Vector<Profile> trackedObjects;
    
	
	public TrackedObjectDao(){
        // The select and insert lists name 14 columns, and the insert has 14 placeholders. The
        // update list's 12 columns run from TargetTitle to Selected in the same order bindValues
        // uses.
        super.setTableInfo(Session.getInstance().sessionState.getId(),
                "CMMZA_TRACKED_OBJECT",
                "TrackedObjectID",
                "TrackedObjectID, organizationID,TargetTitle, TargetDescription, PublicReference, TOGroup, ObjectID, GuideID, URL, MapMenuItemID, ImageFN, TrackColor, Options, Selected",
                "(TrackedObjectID, organizationID,TargetTitle, TargetDescription, PublicReference, TOGroup, ObjectID, GuideID, URL, MapMenuItemID, ImageFN, TrackColor, Options, Selected) values(?,?,?,?,?,?,?,?,?,?, ?,?,?,?)",
                "TargetTitle=?, TargetDescription=?, PublicReference=?, TOGroup=?, ObjectID=?, GuideID=?, URL=?, MapMenuItemID=?, ImageFN=?, TrackColor=?, Options=?, Selected=?"
		);
	}
	
	
	
	public void updateTrackedObject(Profile profile) {
		// The profile is stored before insertOrReplaceRow, because bindValues reads trackedObject
		// during that call.
		trackedObject = profile;
		rowId = trackedObject.trackedObjectId;
		insertOrReplaceRow(this);
	}
	
	@Override
	public void readRow(CursorReader cursorReader) {
		// Reuses an existing profile, so outside list mode a later row overwrites the fields of an
		// earlier one.
		if (trackedObject == null)
			trackedObject = new Profile();
		
		trackedObject.trackedObjectId = cursorReader.getLong("TrackedObjectID");
		trackedObject.organizationId = cursorReader.getLong("OrganizationID");
		trackedObject.targetTitle = cursorReader.getString("TargetTitle");
		trackedObject.targetDescription = cursorReader.getString("TargetDescription");
		trackedObject.publicReference = cursorReader.getString("PublicReference");
		trackedObject.group = cursorReader.getString("TOGroup");
		trackedObject.objectId = cursorReader.getLong("ObjectID");
		trackedObject.guideId = cursorReader.getLong("GuideID");
		trackedObject.url = cursorReader.getString("URL");
		trackedObject.mapMenuItemId = cursorReader.getLong("MapMenuItemID");
		trackedObject.imageFn = cursorReader.getString("ImageFN");
		trackedObject.trackColor = cursorReader.getString("TrackColor");
		trackedObject.options = cursorReader.getString("Options");
		trackedObject.selected = cursorReader.getBoolean("Selected");
		
		// In batch mode each row becomes a new entry in the list
		if (trackedObjects != null){
			trackedObjects.addElement(trackedObject);
			// Clearing the field makes the next row allocate a new Profile rather than mutating
			// one already in the list.
			trackedObject = null;			
		}
	}

	// Binds the update columns in statement order; returns the next free index.
	@Override
	public int bindValues(SQLiteStatement sqLiteStatement, int index) {
		// For example, a call with index 1 fills placeholders 1 to 12 and returns 13.
		int currentIndex = index;
		super.bindString(currentIndex++, sqLiteStatement, trackedObject.targetTitle);
		super.bindString(currentIndex++, sqLiteStatement, trackedObject.targetDescription);
		super.bindString(currentIndex++, sqLiteStatement, trackedObject.publicReference);
		super.bindString(currentIndex++, sqLiteStatement, trackedObject.group);
		// The three id fields, objectId, guideId and mapMenuItemId, go through bindId, while the
		// other fields use the binder for their type.
		super.bindId(currentIndex++, sqLiteStatement, trackedObject.objectId);
		super.bindId(currentIndex++, sqLiteStatement, trackedObject.guideId);
		super.bindString(currentIndex++, sqLiteStatement, trackedObject.url);
		super.bindId(currentIndex++, sqLiteStatement, trackedObject.mapMenuItemId);
		super.bindString(currentIndex++, sqLiteStatement, trackedObject.imageFn);
		super.bindString(currentIndex++, sqLiteStatement, trackedObject.trackColor);
		super.bindString(currentIndex++, sqLiteStatement, trackedObject.options);
		super.bindBoolean(currentIndex++, sqLiteStatement, trackedObject.selected);
		return currentIndex;
	}

}
