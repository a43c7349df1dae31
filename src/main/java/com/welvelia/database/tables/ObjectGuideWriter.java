/*
 * Writes one row linking an object to a guide, built from a TimeSlot. setGuide uses startId as the
 * ObjectID key, binds endId and slot for the next two columns, and inserts immediately. readRow
 * does nothing, so this class only writes.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.TimeSlot;

public class ObjectGuideWriter extends TableGateway implements RowBinding {
	private static final String TAG = null;
	
	private TimeSlot guide;
	
	public ObjectGuideWriter() { 		
		super.setTableInfo(
				0,
				"CMMZA_OBJECT_GUIDE",
				"ObjectID",
				"ObjectID, GuideID, TargetSequence",
				"(ObjectID, GuideID, TargetSequence) " +
				"values" +
				"(?,?,?)",
				TAG
		);
	}
	
	@Override
	public int bindValues(SQLiteStatement statement, int len) {
		super.bindId(len++,statement, guide.endId);
		super.bindInt(len++,statement , guide.slot);
		return len;
	}
	
	public void setGuide(TimeSlot myObject) {
		this.guide = myObject ;
		this.rowId = guide.startId;
		super.insertOrReplaceRow(this);
	}
	
	@Override
	public void readRow(CursorReader cursorReader) {}

}
