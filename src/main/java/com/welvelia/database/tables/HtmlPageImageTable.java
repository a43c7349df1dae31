/*
 * Writes rows of CM_HTMLPAGE_CM_IMAGE, which pairs an HTMLPageID with an image file name. Both
 * update and insert take their key from pageId.htmlPageId into rowId; bindValues supplies only the
 * imageFN value.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.PageId;

public class HtmlPageImageTable extends TableGateway implements RowBinding {

	private static final String defaultWhere = null;

	private PageId pageId;

	public HtmlPageImageTable() {
		super();
		super.setTableInfo(0, "CM_HTMLPAGE_CM_IMAGE", "HTMLPageID",
				"htmlPageID, imageFN", "(htmlPageID, imageFN) values(?,?)",
				defaultWhere);
	}

	@Override
	public int bindValues(SQLiteStatement sqLiteStatement, int i) {

		super.bindString(i++, sqLiteStatement, pageId.imageFn);
		return i;
	}

	public void update(PageId pageId) {
		this.pageId = pageId;
		rowId = this.pageId.htmlPageId;
		super.insertOrReplaceRow(this);
	}

	/**
	 * Returns the long result of insertRow without changing it, while update returns nothing.
	 */
	public long insert(PageId pageId) {
		this.pageId = pageId;
		rowId = this.pageId.htmlPageId;
		return super.insertRow(this);
	}

	@Override
	public void readRow(CursorReader curs) {

	}
}
