/*
 * Reads and writes ZS_MENU_CATEGORY rows through the shared category field, mapping the key column
 * to timestamp, CategoryId to name and JSON to payloadJson.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.DataEntry;

import java.util.Vector;

public class MenuCategoryRecord extends TableGateway implements RowBinding {
	private static final String TAG = MenuCategoryRecord.class.getSimpleName();

	private DataEntry category;
	private Vector<DataEntry> categories;
	
	public MenuCategoryRecord() {
		super.setTableInfo(0, "ZS_MENU_CATEGORY", "XCOMenuCategoryID", "XCOMenuCategoryID, " +
				"CategoryId, " +
				"JSON",
				"(XCOMenuCategoryID, " +
						"CategoryId, " +
						"JSON) values(?,?,?)",
				"CategoryId=?, " +
						"JSON=?");
	}

	@Override
	public int bindValues(SQLiteStatement statement, int index) {
		// Binds name then payload in update-clause order; from index 1 it returns 3.
		super.bindString(index++, statement, category.name);
        super.bindJsonObject(index++, statement, category.payloadJson);
		return index;
	}

	public MenuCategoryRecord selectById(long value) {
        this.queryAndParse(buildSelectQuery(value), this);
		return this;
	}

	public MenuCategoryRecord setCategory(DataEntry value) {
        this.category = value;
		return this;
	}

	@Override
	public void readRow(CursorReader cursor) {
		// An existing object is not reset, but all three fields are assigned below, so nothing
		// stale survives a read.
		if (category == null) {
			category = new DataEntry();
		}

		category.timestamp = cursor.getLong("XCOMenuCategoryID");
        category.name = cursor.getString("CategoryId");
        category.payloadJson = cursor.getJsonObject("JSON");

        // A list, when set, collects every row, and the field is cleared so each row gets its own
        // object.
        if (categories != null) {
            categories.addElement(category);
            category = null;
        }
	}

    public void update(DataEntry value) {
        category = value;
        // timestamp is used as the row key for the insert-or-replace.
        rowId = category.timestamp;
        super.insertOrReplaceRow(this);
    }
}
