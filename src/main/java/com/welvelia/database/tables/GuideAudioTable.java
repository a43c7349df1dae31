/*
 * Maps rows of the CM_GUIDE_CM_AUDIO table, which pairs a GuideID with an AudioID, a title and a
 * description, to and from Choice objects. The update method stores the Choice and copies its
 * guideId into rowId, then calls insertOrReplaceRow, which calls back into bindValues for the
 * other columns. The loadByKey and loadFromCursor methods feed each row to readRow. Calling
 * startNewList first makes rows collect in getRecords; otherwise only the single choice field is
 * filled.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Choice;

import java.util.Vector;

public class GuideAudioTable extends TableGateway implements RowBinding {

	private static final String TAG = GuideAudioTable.class.getSimpleName();
	private static final String defaultWhere = null;

	private Vector<Choice> records;
	private Choice choice;

	public GuideAudioTable() {
		super();
		super.setTableInfo(0, "CM_GUIDE_CM_AUDIO", "GuideID",
				"GuideID, AudioID, TargetTitle, TargetDescription",
				"(GuideID, AudioID, TargetTitle, TargetDescription) values(?,?,?,?)",
				defaultWhere);
	}

	@Override
	public int bindValues(SQLiteStatement sqLiteStatement, int i) {

		// GuideID is not bound here, because update has already put it in rowId. These three binds
		// fill AudioID, TargetTitle and TargetDescription from index i, and the method returns i +
		// 3.
		super.bindId(i++, sqLiteStatement, choice.audioId);
		super.bindString(i++, sqLiteStatement, choice.targetTitle);
		super.bindString(i++, sqLiteStatement, choice.targetDescription);
		return i;
	}

	public GuideAudioTable startNewList() {
		records = new Vector<Choice>();
		return this;
	}
	
	public GuideAudioTable loadFromCursor(Cursor cursor) {
		super.fillFromCursor(cursor, this);
		return this;
	}
	
	public GuideAudioTable loadByKey(String guideID) {
		loadFromCursor(queryCursor(guideID));
		return this;
	}
	
	public void update(Choice choice) {
		this.choice = choice;
		rowId = this.choice.guideId;
		super.insertOrReplaceRow(this);
	}
	
	@Override
	public void readRow(CursorReader curs) {
		if(choice == null) {
			choice = new Choice();
		}
		choice.guideId = curs.getLong("GuideID");
		choice.audioId = curs.getLong("AudioID");
		choice.targetTitle = curs.getString("TargetTitle");
		choice.targetDescription = curs.getString("TargetDescription");
		// Setting choice back to null makes the next row build a new Choice; otherwise every entry
		// in the list would be the same object.
		if (records != null) {
			records.addElement(choice);
			choice = null;
		}
	}
	
	public Vector<Choice> getRecords() {
		return records;
	}
}
