/*
 * Reads and writes one CM_GUIDE row as a Section. The eighteen columns cover titles, type, tags, a
 * URL, an image file name, an HTML page id, and slide-show and display flags. The guide field is
 * shared between the calls: setGuide or update places a Section there for bindValues, and readRow
 * fills that same field during loadById. Writes go through update, which takes rowId from guideId
 * before insertOrReplaceRow. The guides list is not assigned here, so readRow writes each row into
 * the single guide field.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Section;
import com.welvelia.model.Session;

import java.util.Vector;

public class GuideTable extends TableGateway implements RowBinding {

	private static final String TAG = GuideTable.class.getSimpleName();

	private Vector<Section> guides;
	private Section guide;

	public GuideTable() {
		super();
		// The insert clause has 18 placeholders, one for each selected column. The SET clause has
		// 16 assignments, which leave out guideID and organizationID, and their order must stay
		// the same as the bind order in bindValues.
		super.setTableInfo(Session.getInstance().sessionState.getId(), "CM_GUIDE", "GuideID",
				"guideID, organizationID, targetTitle, targetDescription, type, tags, showURL, useEmbeddedBrowser, imageFN, htmlPageID, StartSlideShow, OnlyAllowFlickThru, OverrideSlideShowDelay, AllowAutoRotate, CustomTitleBackgroundImageFN, SuppressTitleText, AndroidRenderInFullPage, ButtonBackgroundImageFN",
				"(guideID, organizationID, targetTitle, targetDescription, type, tags, showURL, useEmbeddedBrowser, imageFN, htmlPageID, StartSlideShow, OnlyAllowFlickThru, OverrideSlideShowDelay, AllowAutoRotate, CustomTitleBackgroundImageFN, SuppressTitleText, AndroidRenderInFullPage, ButtonBackgroundImageFN) values(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?)",
				
				"targetTitle=?, targetDescription=?, type=?, tags=?, showURL=?, useEmbeddedBrowser=?, imageFN=?, htmlPageID=?, StartSlideShow=?, OnlyAllowFlickThru=?, OverrideSlideShowDelay=?, AllowAutoRotate=?, CustomTitleBackgroundImageFN=?, SuppressTitleText=?, AndroidRenderInFullPage=?, ButtonBackgroundImageFN=?");
	}

	@Override
	public int bindValues(SQLiteStatement sqLiteStatement, int i) {
		// There are sixteen binds, in the SET clause order. For example, if the caller passes i =
		// 3, the values fill indexes 3 through 18 and the method returns 19. OrganizationID is
		// read in readRow but never bound here.
		super.bindString(i++, sqLiteStatement, guide.targetTitle);
		super.bindString(i++, sqLiteStatement, guide.targetDescription);
		super.bindInt(i++, sqLiteStatement, guide.type);
		super.bindString(i++, sqLiteStatement, guide.tags);
		super.bindString(i++, sqLiteStatement, guide.showUrl);
		super.bindBoolean(i++, sqLiteStatement, guide.useEmbeddedBrowser);
		super.bindString(i++, sqLiteStatement, guide.imageFn);
		super.bindId(i++, sqLiteStatement, guide.htmlPageId);

		super.bindBoolean(i++, sqLiteStatement, guide.startSlideShow);
		super.bindBoolean(i++, sqLiteStatement, guide.onlyAllowFlickThru);
		super.bindDouble(i++, sqLiteStatement,
				guide.overrideSlideShowDelay);
		super.bindBoolean(i++, sqLiteStatement, guide.allowAutoRotate);
		super.bindString(i++, sqLiteStatement,
				guide.customTitleBackgroundImageFn);
		super.bindBoolean(i++, sqLiteStatement, guide.suppressTitleText);
		super.bindBoolean(i++, sqLiteStatement,
				guide.androidRenderInFullPage);
		super.bindString(i++, sqLiteStatement,
				guide.buttonBackgroundImageFn);

		return i;
	}

	/**
	 * The argument is passed as the key to buildSelectQuery, whose key column is GuideID.
	 */
	public GuideTable loadById(long guideId) {
		String query = buildSelectQuery(guideId);
		queryAndParse(query, this);
		return this;
	}

	/**
	 * Returns this so that calls can be chained. It only stores the Section for a later bindValues
	 * and does not write anything to the database.
	 */
	public GuideTable setGuide(final Section guide) {
		this.guide = guide;
		return this;
	}

	@Override
	public void readRow(CursorReader curs) {
		if (guide == null) {
			guide = new Section();
		}

		guide.guideId = curs.getLong("GuideID");
		guide.organizationId = curs.getLong("OrganizationID");
		guide.targetTitle = curs.getString("TargetTitle");
		guide.targetDescription = curs.getString("TargetDescription");
		guide.type = curs.getInt("Type");
		guide.showUrl = curs.getString("ShowURL");
		guide.useEmbeddedBrowser = curs.getBoolean("UseEmbeddedBrowser");
		guide.tags = curs.getString("Tags");
		guide.imageFn = curs.getString("ImageFN");
		guide.htmlPageId = curs.getLong("HTMLPageID");

		guide.startSlideShow = curs.getBoolean("StartSlideShow");
		guide.onlyAllowFlickThru = curs.getBoolean("OnlyAllowFlickThru");
		guide.overrideSlideShowDelay = curs.getDouble("OverrideSlideShowDelay");
		guide.allowAutoRotate = curs.getBoolean("AllowAutoRotate");
		guide.customTitleBackgroundImageFn = curs.getString("CustomTitleBackgroundImageFN");
		guide.suppressTitleText = curs.getBoolean("SuppressTitleText");
		guide.androidRenderInFullPage = curs.getBoolean("AndroidRenderInFullPage");
		guide.buttonBackgroundImageFn = curs.getString("ButtonBackgroundImageFN");

		// While guides is null, this branch is skipped and guide keeps the last row read, which is
		// how loadById returns its result through the guide field.
		if (guides != null) {
			guides.addElement(guide);
			guide = null;
		}
	}

	public void update(Section guide) {
		this.guide = guide;
		rowId = this.guide.guideId;
		super.insertOrReplaceRow(this);
	}

}
