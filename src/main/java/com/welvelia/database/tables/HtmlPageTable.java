/*
 * Persists CM_HTMLPAGE rows, which hold a file name, HTML text, a background image and include
 * files, as HtmlPage objects. All the write paths store the object in the page field first,
 * because bindValues reads from it. The saveOrUpdate method tries insertRow and, when that fails,
 * updateRow keyed on htmlPageId. The loadById method fills page through readRow.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;

import java.util.Vector;

public class HtmlPageTable extends TableGateway implements RowBinding {

	private static final String TAG = HtmlPageTable.class.getSimpleName();

	private Vector<HtmlPage> pages;
	private HtmlPage page;

	public HtmlPageTable() {
		super();
		super.setTableInfo(Session.getInstance().sessionState.getId(), "CM_HTMLPAGE",
				"HTMLPageID",
				"HTMLPageID, organizationID,FileName, HTMLData, BackgroundImageFN, IncludeFiles",
				"(HTMLPageID, organizationID, FileName, HTMLData, BackgroundImageFN, IncludeFiles) values(?,?,?,?,?,?)",
				"FileName=?, HTMLData=?, BackgroundImageFN=?, IncludeFiles=?");
	}

	@Override
	public int bindValues(SQLiteStatement sqLiteStatement, int i) {

		super.bindString(i++, sqLiteStatement, page.fileName);
		super.bindString(i++, sqLiteStatement, page.htmlData);
		super.bindString(i++, sqLiteStatement, page.backgroundImageFn);
		super.bindString(i++, sqLiteStatement, page.includeFiles);
		return i;
	}

	public HtmlPageTable loadById(long pageId) {
		String query = buildSelectQuery(pageId);
		queryAndParse(query, this);
		return this;
	}

	public HtmlPageTable setPage(final HtmlPage page) {
		this.page = page;
		return this;
	}

	@Override
	public void readRow(CursorReader curs) {
		if (page == null) {
			page = new HtmlPage();
		}

		page.htmlPageId = curs.getLong("HTMLPageID");
		page.organizationId = curs.getLong("OrganizationID");
		page.fileName = curs.getString("FileName");
		page.htmlData = curs.getString("HTMLData");
		page.backgroundImageFn = curs.getString("BackgroundImageFN");
		page.includeFiles = curs.getString("IncludeFiles");

		if (pages != null) {
			pages.addElement(page);
			page = null;
		}
	}

	// Tries an insert first and falls back to updating the existing row.
	public boolean saveOrUpdate(Object object) {
		// Returns true if insert gives a value of 0 or more. If insert gives a negative value, it
		// returns true only when countById, which runs updateRow, reports more than 0; a result of
		// 0 or less returns false. The page field was already set by insert, so passing page keeps
		// the same object.
		boolean ret = false;
		if (insert(object) >= 0) {
			ret = true;
		} else {
			if (countById(page) > 0) {
				ret = true;
			}
		}
		return ret;
	}

	public long insert(Object object) {
		this.page = (HtmlPage) object;
		rowId = this.page.htmlPageId;
		return super.insertRow(this);
	}

	/**
	 * Despite its name, this calls updateRow with the page's htmlPageId and returns the int that
	 * updateRow gives.
	 */
	public int countById(Object object) {
		this.page = (HtmlPage) object;
		return super.updateRow(this, page.htmlPageId);
	}

	public void update(Object object) {
		this.page = (HtmlPage) object;
		rowId = this.page.htmlPageId;
		super.insertOrReplaceRow(this);
	}

}
