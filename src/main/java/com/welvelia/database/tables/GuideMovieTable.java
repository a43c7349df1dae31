/*
 * Maps rows of CM_GUIDE_CM_MOVIE, which pairs a GuideID with a MovieID, a title and a description,
 * to and from ChoiceSummary objects. The update method stores the object, copies its guideId into
 * rowId, and calls insertOrReplaceRow, which calls back into bindValues for the non-key columns.
 * For reads, loadByKey runs queryCursor for a guide id and passes each row to readRow. After
 * startNewList, the rows collect in getRecords as separate objects; without it, each row
 * overwrites the single choiceSummary field.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.ChoiceSummary;

import java.util.Vector;

public class GuideMovieTable extends TableGateway implements RowBinding {

	private static final String TAG = GuideMovieTable.class.getSimpleName();
	private static final String defaultWhere = null;

	private Vector<ChoiceSummary> records;
	private ChoiceSummary choiceSummary;

	public GuideMovieTable() {
		super();
		super.setTableInfo(0, "CM_GUIDE_CM_MOVIE", "GuideID",
				"GuideID, MovieID, TargetTitle, TargetDescription",
				"(GuideID, MovieID, TargetTitle, TargetDescription) values(?,?,?,?)",
				defaultWhere);
	}

	@Override
	public int bindValues(SQLiteStatement sqLiteStatement, int i) {

		// The binds follow the insert column order after GuideID. For example, if the caller
		// passes i = 2, the binds fill 2, 3 and 4 and the method returns 5.
		super.bindId(i++, sqLiteStatement, choiceSummary.movieId);
		super.bindString(i++, sqLiteStatement, choiceSummary.targetTitle);
		super.bindString(i++, sqLiteStatement, choiceSummary.targetDescription);
		return i;
	}

	public GuideMovieTable startNewList() {
		records = new Vector<ChoiceSummary>();
		return this;
	}

	public GuideMovieTable loadFromCursor(Cursor cursor) {
		super.fillFromCursor(cursor, this);
		return this;
	}

	public GuideMovieTable loadByKey(String guideID) {
		loadFromCursor(queryCursor(guideID));
		return this;
	}

	public void update(ChoiceSummary choiceSummary) {
		this.choiceSummary = choiceSummary;
		rowId = this.choiceSummary.guideId;
		super.insertOrReplaceRow(this);
	}

	@Override
	public void readRow(CursorReader curs) {
		if (choiceSummary == null) {
			choiceSummary = new ChoiceSummary();
		}
		choiceSummary.guideId = curs.getLong("GuideID");
		choiceSummary.movieId = curs.getLong("MovieID");
		choiceSummary.targetTitle = curs.getString("TargetTitle");
		choiceSummary.targetDescription = curs.getString("TargetDescription");
		// Clearing the field after the object is added means the next row gets its own
		// ChoiceSummary instead of changing one already in the list.
		if (records != null) {
			records.addElement(choiceSummary);
			choiceSummary = null;
		}
	}

	public Vector<ChoiceSummary> getRecords() {
		return records;
	}
}
