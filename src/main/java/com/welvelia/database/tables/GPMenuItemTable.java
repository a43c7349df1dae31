/*
 * Maps rows of CM_GPMENUITEM to TransactionItem objects and back, on top of TableGateway. The
 * constructor registers the table's select, insert and update column lists, with the session's id
 * as the organization id. Reads go through loadById, loadWhere or loadFromCursor, which run the
 * base class's cursor loop and call readRow once per row. Writes go through assignRecord, which
 * needs a batch statement already prepared by prepareInsertStatement. The entity and records
 * fields carry state between these calls: setRecord and setRecords decide whether rows fill one
 * caller-given object or are collected into a caller-given Vector.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Vector;

import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;

public class GPMenuItemTable extends TableGateway implements RowBinding {
	/**
	 * Object that readRow fills and bindValues reads. It is set by setRecord or assignRecord, or
	 * created by readRow when it is null.
	 */
	private TransactionItem entity;
	/**
	 * When non-null, readRow appends each parsed row here instead of leaving it in entity.
	 */
	private Vector<TransactionItem> records;
	private static final String logTag = GPMenuItemTable.class.getSimpleName();

	public GPMenuItemTable() {
		// The insert list holds 54 columns: the key, the organization, then the 52 that bindValues
		// binds, in the same order as the update list. LastReloadDateTime is selected but appears
		// in neither the insert nor the update list.
		super.setTableInfo(
				Session.getInstance().sessionState.getId(),
				"CM_GPMENUITEM",
				"GPMenuItemID",
				"GPMenuItemID, OrganizationID, TargetTitle, TargetDescription, ThumbnailImageFN, Type, Type2, SubType, URL, useEmbeddedBrowser, latitude, longitude, mapSpan, List, List2, EffectiveFromDate, EffectiveToDate, GuideID, SurveyID, EventType, AudioID, MovieID, HTMLPageID, ShowBanner, BannerID, ImageFN, StartSlideShow, OnlyAllowFlickThru, IncludeDefaultSounds, LastReloadDateTime, CustomTitleBackgroundImageFN, SuppressTitleSubtitleText, ButtonBackgroundImageFN, Color, IntroPageID, PresetProgramID, RegistrationRequired, NotRegisteredRequired, ObjectID, backgroundImageFN, AllowAutoRotate, SuppressSubtitleLine, StoreSelectionRequired, OptionSelectedRequired, OptionNotSelectedRequired, OtherGPMenuItemID, ReverseNavBarColor, Tag, CarouselForegroundImageFN, CarouselBackgroundImageFN, Image2FN, PreferenceTags, WebFolderID, googleAnalyticsScreenName, OtherFN",
				"(GPMenuItemID, OrganizationID, TargetTitle, TargetDescription, ThumbnailImageFN, Type, Type2, SubType, URL, useEmbeddedBrowser, latitude, longitude, mapSpan, List, List2, EffectiveFromDate, EffectiveToDate, GuideID, SurveyID, EventType, AudioID, MovieID, HTMLPageID, ShowBanner, BannerID,  ImageFN, StartSlideShow, OnlyAllowFlickThru, IncludeDefaultSounds, CustomTitleBackgroundImageFN, SuppressTitleSubtitleText, ButtonBackgroundImageFN,  Color, IntroPageID, presetProgramID, RegistrationRequired, NotRegisteredRequired, ObjectID, BackgroundImageFN, AllowAutoRotate, SuppressSubtitleLine, StoreSelectionRequired, OptionSelectedRequired, OptionNotSelectedRequired, OtherGPMenuItemID, ReverseNavBarColor, Tag, CarouselForegroundImageFN, CarouselBackgroundImageFN, Image2FN, PreferenceTags, WebFolderID, googleAnalyticsScreenName, OtherFN) values(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?,  ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?,  ?,?,?,?)",
				"TargetTitle=?, TargetDescription=?, ThumbnailImageFN=?, Type=?, Type2=?, SubType=?, URL=?, useEmbeddedBrowser=?, latitude=?, longitude=?, mapSpan=?, List=?, List2=?, EffectiveFromDate=?, EffectiveToDate=?, GuideID=?, SurveyID=?, EventType=?, AudioID=?, MovieID=?, HTMLPageID=?, ShowBanner=?, BannerID=?, ImageFN=?, StartSlideShow=?, OnlyAllowFlickThru=?, IncludeDefaultSounds=?, CustomTitleBackgroundImageFN=?, SuppressTitleSubtitleText=?, ButtonBackgroundImageFN=?, Color=?, IntroPageID=?, PresetProgramID=?, RegistrationRequired=?, NotRegisteredRequired=?, ObjectID=?, backgroundImageFN=?, AllowAutoRotate=?, SuppressSubtitleLine=?, StoreSelectionRequired=?, OptionSelectedRequired=?, OptionNotSelectedRequired=?, OtherGPMenuItemID=?, ReverseNavBarColor=?, Tag=?, CarouselForegroundImageFN=?, CarouselBackgroundImageFN=?, Image2FN=?, PreferenceTags=?, WebFolderID=?, googleAnalyticsScreenName=?, OtherFN=?");
	}

	/**
	 * The id is appended to a SELECT on GPMenuItemID with no organization filter. If setRecord was
	 * called first, the row is written into that object; otherwise it goes into a new object held
	 * in entity, or is appended to records.
	 */
	public GPMenuItemTable loadById(long id) {
		super.queryAndParse(super.buildSelectQuery(id), this);
		return this;
	}

	@Override
	public void readRow(CursorReader reader) {
		// Reusing an existing entity lets setRecord(x).loadById(id) fill x in place. With records
		// null and several rows, each row overwrites the same object, so the last row wins.
		if (entity == null) {
			entity = new TransactionItem();
		}
		entity.gpMenuItemId = reader.getLong("GPMenuItemID");
		entity.organizationId = reader.getLong("OrganizationID");
		entity.targetTitle = reader.getString("TargetTitle");
		entity.targetDescription = reader.getString("TargetDescription");
		entity.thumbnailImageFn = reader.getString("ThumbnailImageFN");
		entity.type = reader.getInt("Type");
		entity.type2 = reader.getInt("Type2");
		entity.subType = reader.getString("SubType");
		entity.url = reader.getString("URL");
		entity.useEmbeddedBrowser = reader.getBoolean("useEmbeddedBrowser");
		entity.latitude = reader.getDouble("Latitude");
		entity.longitude = reader.getDouble("Longitude");
		entity.mapSpan = reader.getDouble("MapSpan");
		entity.list = reader.getString("List");
		entity.options = reader.getString("List2");
		entity.effectiveFromDate = reader.getString("EffectiveFromDate");
		entity.effectiveToDate = reader.getString("EffectiveToDate");
		entity.guideId = reader.getLong("GuideID");
		entity.surveyId = reader.getLong("SurveyID");
		entity.eventType = reader.getInt("EventType");
		entity.audioId = reader.getLong("AudioID");
		entity.movieId = reader.getLong("MovieID");
		entity.htmlPageId = reader.getLong("HTMLPageID");
		entity.showBanner = reader.getBoolean("ShowBanner");
		entity.bannerId = reader.getLong("BannerID");
		entity.imageFn = reader.getString("ImageFN");
		entity.startSlideShow = reader.getBoolean("StartSlideShow");
		entity.onlyAllowFlickThru = reader.getBoolean("OnlyAllowFlickThru");
		entity.includeDefaultSounds = reader
				.getBoolean("IncludeDefaultSounds");
		entity.lastReloadDateTime = reader.getString("LastReloadDateTime");
		entity.customTitleBackgroundImageFn = reader
				.getString("CustomTitleBackgroundImageFN");
		entity.suppressTitleSubtitleText = reader
				.getBoolean("SuppressTitleSubtitleText");
		entity.buttonBackgroundImageFn = reader
				.getString("ButtonBackgroundImageFN");
		entity.color = reader.getString("Color");
		entity.introPageId = reader.getLong("IntroPageID");
		entity.presetProgramId = reader.getLong("PresetProgramID");
		entity.registrationRequired = reader
				.getBoolean("RegistrationRequired");
		entity.notRegisteredRequired = reader
				.getBoolean("NotRegisteredRequired");
		entity.objectId = reader.getLong("ObjectID");
		entity.backgroundImageFn = reader.getString("BackgroundImageFN");
		entity.allowAutoRotate = reader.getBoolean("AllowAutoRotate");
		entity.suppressSubtitleLine = reader
				.getBoolean("SuppressSubtitleLine");
		entity.storeSelectionRequired = reader
				.getBoolean("StoreSelectionRequired");
		entity.optionSelectedRequired = reader
				.getBoolean("OptionSelectedRequired");
		entity.optionNotSelectedRequired = reader
				.getBoolean("OptionNotSelectedRequired");
		entity.otherGpMenuItemId = reader.getLong("OtherGPMenuItemID");
		entity.reverseNavBarColor = reader
				.getBoolean("ReverseNavBarColor");
		entity.tag = reader.getString("Tag");
		entity.carouselForegroundImageFn = reader
				.getString("CarouselForegroundImageFN");
		entity.carouselBackgroundImageFn = reader
				.getString("CarouselBackgroundImageFN");
		entity.image2Fn = reader.getString("Image2FN");
		entity.preferenceTags = reader.getString("PreferenceTags");
		entity.webFolderId = reader.getLong("WebFolderID");
		entity.googleAnalyticsScreenName = reader
				.getString("GoogleAnalyticsScreenName");
		entity.otherFn = reader.getString("OtherFN");

		// Clearing entity after each append makes the next row build a fresh TransactionItem.
		// Without it, every element in records would be the same object holding the last row.
		if (records != null) {
			records.addElement(entity);
			entity = null;
		}
	}

	/**
	 * insertOrReplaceRow binds into the shared batch statement, so prepareInsertStatement must
	 * have run first. A record that is not a TransactionItem throws ClassCastException here. The
	 * key column gets gpMenuItemId, which is bound as NULL when it is 0.
	 */
	public void assignRecord(Object record) {
		entity = (TransactionItem) record;
		super.rowId = entity.gpMenuItemId;
		super.insertOrReplaceRow(this);

	}

	/**
	 * Binds the 52 non-key columns starting at i and returns the next free position. updateRow
	 * calls it with i=1; it returns 53, and the organization and key follow. The insert paths call
	 * it with i=3, after the key and organization; it returns 55. The order must match both the
	 * insert and the update column lists. Ids of 0 bind as NULL through bindId, while type and
	 * eventType bind 0 as a number.
	 */
	@Override
	public int bindValues(SQLiteStatement stmt, int i) {
		int pos = i;
		super.bindString(pos++, stmt, entity.targetTitle);
		super.bindString(pos++, stmt, entity.targetDescription);
		super.bindString(pos++, stmt, entity.thumbnailImageFn);
		super.bindInt(pos++, stmt, entity.type);
		super.bindInt(pos++, stmt, entity.type2);
		super.bindString(pos++, stmt, entity.subType);
		super.bindString(pos++, stmt, entity.url);
		super.bindBoolean(pos++, stmt, entity.useEmbeddedBrowser);
		super.bindDouble(pos++, stmt, entity.latitude);
		super.bindDouble(pos++, stmt, entity.longitude);
		super.bindDouble(pos++, stmt, entity.mapSpan);
		super.bindString(pos++, stmt, entity.list);
		super.bindString(pos++, stmt, entity.options);
		super.bindString(pos++, stmt, entity.effectiveFromDate);
		super.bindString(pos++, stmt, entity.effectiveToDate);
		super.bindId(pos++, stmt, entity.guideId);
		super.bindId(pos++, stmt, entity.surveyId);
		super.bindInt(pos++, stmt, entity.eventType);
		super.bindId(pos++, stmt, entity.audioId);
		super.bindId(pos++, stmt, entity.movieId);
		super.bindId(pos++, stmt, entity.htmlPageId);
		super.bindBoolean(pos++, stmt, entity.showBanner);
		super.bindId(pos++, stmt, entity.bannerId);
		super.bindString(pos++, stmt, entity.imageFn);
		super.bindBoolean(pos++, stmt, entity.startSlideShow);
		super.bindBoolean(pos++, stmt, entity.onlyAllowFlickThru);
		super.bindBoolean(pos++, stmt, entity.includeDefaultSounds);
		super.bindString(pos++, stmt, entity.customTitleBackgroundImageFn);
		super.bindBoolean(pos++, stmt, entity.suppressTitleSubtitleText);
		super.bindString(pos++, stmt, entity.buttonBackgroundImageFn);
		super.bindString(pos++, stmt, entity.color);
		super.bindId(pos++, stmt, entity.introPageId);
		super.bindId(pos++, stmt, entity.presetProgramId);
		super.bindBoolean(pos++, stmt, entity.registrationRequired);
		super.bindBoolean(pos++, stmt, entity.notRegisteredRequired);
		super.bindId(pos++, stmt, entity.objectId);
		super.bindString(pos++, stmt, entity.backgroundImageFn);
		super.bindBoolean(pos++, stmt, entity.allowAutoRotate);
		super.bindBoolean(pos++, stmt, entity.suppressSubtitleLine);
		super.bindBoolean(pos++, stmt, entity.storeSelectionRequired);
		super.bindBoolean(pos++, stmt, entity.optionSelectedRequired);
		super.bindBoolean(pos++, stmt, entity.optionNotSelectedRequired);
		super.bindId(pos++, stmt, entity.otherGpMenuItemId);
		super.bindBoolean(pos++, stmt, entity.reverseNavBarColor);
		super.bindString(pos++, stmt, entity.tag);
		super.bindString(pos++, stmt, entity.carouselForegroundImageFn);
		super.bindString(pos++, stmt, entity.carouselBackgroundImageFn);
		super.bindString(pos++, stmt, entity.image2Fn);
		super.bindString(pos++, stmt, entity.preferenceTags);
		super.bindId(pos++, stmt, entity.webFolderId);
		super.bindString(pos++, stmt, entity.googleAnalyticsScreenName);
		super.bindString(pos++, stmt, entity.otherFn);
		return pos;
	}

	/**
	 * Every row of the cursor passes through readRow, and the cursor is closed afterwards.
	 */
	public GPMenuItemTable loadFromCursor(Cursor cursor) {
		super.fillFromCursor(cursor, this);
		return this;
	}

	/**
	 * The argument is run as a complete SQL statement, not as a WHERE clause. A null cursor from a
	 * failed query ends in an exception that fillFromCursor logs.
	 */
	public GPMenuItemTable loadWhere(String string) {
		this.loadFromCursor(super.queryCursor(string));
		return this;
	}

	/**
	 * The given object becomes the target of the next readRow or bindValues call.
	 */
	public GPMenuItemTable setRecord(TransactionItem gpmenuItem) {
		this.entity = gpmenuItem;
		return this;
	}

	/**
	 * After this, every loaded row is appended to the given Vector, and entity is left null after
	 * each one.
	 */
	public GPMenuItemTable setRecords(Vector<TransactionItem> records) {
		this.records = records;
		return this;
	}
}
