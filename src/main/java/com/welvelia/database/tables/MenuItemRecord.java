/*
 * Persists menu items in ZS_MENU_ITEM through the item field, with XCOMenuItemID as timestamp,
 * ItemId as name and JSON as payloadJson; readRow and bindValues are its two directions.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.DataRecord;

import java.util.Vector;

public class MenuItemRecord extends TableGateway implements RowBinding {
	private static final String TAG = MenuItemRecord.class.getSimpleName();

	private DataRecord item;
	private Vector<DataRecord> items;
	
	public MenuItemRecord() {
		super.setTableInfo(0, "ZS_MENU_ITEM", "XCOMenuItemID", "XCOMenuItemID, " +
				"ItemId, " +
				"JSON",
				"(XCOMenuItemID, " +
						"ItemId, " +
						"JSON) values(?,?,?)",
				"ItemId=?, " +
						"JSON=?");
	}

	@Override
	public int bindValues(SQLiteStatement statement, int index) {
		// Two values go in, matching ItemId=? and JSON=? in order; a start of 1 returns 3.
		super.bindString(index++, statement, item.name);
        super.bindJsonObject(index++, statement, item.payloadJson);
		return index;
	}

	public MenuItemRecord selectById(long value) {
        this.queryAndParse(buildSelectQuery(value), this);
		return this;
	}

	public MenuItemRecord setItem(DataRecord value) {
        this.item = value;
		return this;
	}

	@Override
	public void readRow(CursorReader cursor) {
		// A held item is overwritten rather than reset; every field it maps is assigned below.
		if (item == null) {
			item = new DataRecord();
		}

		item.timestamp = cursor.getLong("XCOMenuItemID");
        item.name = cursor.getString("ItemId");
        item.payloadJson = cursor.getJsonObject("JSON");

		if (items != null) {
			items.addElement(item);
			item = null;
		}
	}

    public void update(DataRecord value) {
        item = value;
        // The item's timestamp doubles as the key passed to insertOrReplaceRow.
        rowId = item.timestamp;
        super.insertOrReplaceRow(this);
    }
}
