/*
 * Loads an HTML page record by ID through HtmlPageTable, which fills the inherited fields;
 * loadRecord reports success when htmlPageId ends up non-zero.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.HtmlPageTable;
import com.welvelia.model.HtmlPage;

public class ContentRecord extends HtmlPage {
	private static final String TAG = ContentRecord.class.getSimpleName();

	public ContentRecord() {
		super();
	}

	public ContentRecord(long id) {
		loadRecord(id);
	}

	public boolean loadRecord(long id) {
		HtmlPageTable gt = new HtmlPageTable();
		gt.setPage(this).loadById(id);
		return htmlPageId != 0;
	}	
}
