/*
 * Maps PoiDetails objects to and from rows of the CMMZA_OBJECT table through the TableGateway
 * helpers. The constructor registers the table, its ObjectID key, and the select, insert and
 * update column lists. bindValues fills statement parameters from the current object, and readRow
 * fills an object from a cursor row. saveObject sets the current object and its key, then inserts
 * or replaces the row; loadById, loadByKey and readCursor read rows back. While a list is supplied
 * through setPendingList, each row read is appended to it instead of staying in the single current
 * object.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.PoiDetails;
import com.welvelia.model.Session;

import java.util.Vector;

public class ObjectWriter extends TableGateway implements RowBinding {
	private static final String TAG = ObjectWriter.class.getSimpleName();		
	
	/**
	 * The object being bound or filled. readRow creates one when this is null; otherwise readRow
	 * overwrites the fields of the object already held.
	 */
	private PoiDetails object;
	/**
	 * A caller-supplied list that collects every object read while it is non-null. When it is
	 * null, reads stay in object.
	 */
	private Vector<PoiDetails> pendingObjects;

	/**
	 * The update clause and the insert list after ObjectID and organizationID name the same 43
	 * columns, in the order bindValues binds them. The insert has 45 placeholders for its 45
	 * columns, so a column change must touch both strings and bindValues together.
	 */
	public ObjectWriter() {
		super.setTableInfo(
				Session.getInstance().sessionState.getId(),
				"CMMZA_OBJECT",
				"ObjectID",
				"ObjectID, organizationID," +
				"targetTitle, targetDescription, publicReference, tags, latitude, longitude, activeZoneRadius, " +
				"guideID, locationID, artistID, Dates, ThumbnailImageFN, ImageFN, " +
				"OtherInfo, Medium, Size, SuppressDefaultLabels, " +
				"ObjectPageCustomTitle, AlternateImageFN, HTMLPageID, Directions, IsInMyTour, " +
				"SortBy, PDFFN, BackgroundColor, CustomTitleBackgroundImageFN, " +
				"suppressSubtitleLine, movieID, audioID, AutoPlayAudio, AutoPlayMovie, " +
				"Options, SuppressPageTitleText, AndroidRenderInFullPage,ReverseNavBarColor, " +
				"startSlideShow, OnlyAllowFlickThru, " +
				"OverrideSlideShowDelay, AllowAutoRotate, SearchTerms, " +
				"DoNotIncludeInMapObjectList, googleAnalyticsEventLabel, ButtonBackgroundImageFN",
				"(ObjectID, organizationID, " +
				"targetTitle, targetDescription, publicReference, tags, latitude, longitude, activeZoneRadius, " +
				"guideID, locationID, artistID, Dates, ThumbnailImageFN, ImageFN, " +
				"OtherInfo, Medium, Size, SuppressDefaultLabels, " +
				"ObjectPageCustomTitle, AlternateImageFN, HTMLPageID, Directions, IsInMyTour, " +
				"SortBy, PDFFN, BackgroundColor, CustomTitleBackgroundImageFN, " +
				" suppressSubtitleLine, movieID, audioID, AutoPlayAudio, AutoPlayMovie, " +
				"Options, SuppressPageTitleText, AndroidRenderInFullPage, ReverseNavBarColor, " +
				"startSlideShow, OnlyAllowFlickThru, " +
				"OverrideSlideShowDelay, AllowAutoRotate, SearchTerms, " +
				"DoNotIncludeInMapObjectList, googleAnalyticsEventLabel, ButtonBackgroundImageFN) " +
				"values" +
				"(?,?,?,?,?,?,?,?,?,?,  " +
				"?,?,?,?,?,?,?,?,?,?,  " +
				"?,?,?,?,?,?,?,?,?,?, " +
				"?,?,?,?,?,?,?,?,?,?,  " +
				"?,?,?,?,?)",
				"targetTitle=?, targetDescription=?, publicReference=?, tags=?, latitude=?, " +
				"longitude=?, activeZoneRadius=?, " +
				"guideID=?, locationID=?, artistID=?, Dates=?, ThumbnailImageFN=?, ImageFN=?, " +
				"OtherInfo=?, Medium=?, Size=?, SuppressDefaultLabels=?, " +
				"ObjectPageCustomTitle=?, AlternateImageFN=?, HTMLPageID=?, Directions=?, IsInMyTour=?, " +
				"SortBy=?, PDFFN=?, BackgroundColor=?, CustomTitleBackgroundImageFN=?, " +
				"suppressSubtitleLine=?, movieID=?, audioID=?, AutoPlayAudio=?, AutoPlayMovie=?, " +
				"Options=?, SuppressPageTitleText=?, AndroidRenderInFullPage=?,ReverseNavBarColor=?, " +
				"startSlideShow=?, OnlyAllowFlickThru=?, " +
				"OverrideSlideShowDelay=?, AllowAutoRotate=?, SearchTerms=?, " +
				"DoNotIncludeInMapObjectList=?, googleAnalyticsEventLabel=?, ButtonBackgroundImageFN=?"
		);
	}

	/**
	 * Binds the 43 non-key columns at consecutive indexes starting at len and returns the next
	 * free index. For example, len 3 puts targetTitle at 3, OverrideSlideShowDelay at 40 and
	 * ButtonBackgroundImageFN at 45, and returns 46. object must be set first, or the first field
	 * read throws NullPointerException.
	 */
	@Override
	public int bindValues(SQLiteStatement statement, int len) {
		super.bindString(len++, statement, object.targetTitle);
		super.bindString(len++, statement, object.targetDescription);
		super.bindString(len++, statement, object.publicReference);
		super.bindString(len++, statement, object.tags);
		// latitude, longitude and OverrideSlideShowDelay are bound as doubles and read back with
		// getDouble. The id fields go through bindId and come back through getLong.
		super.bindDouble(len++, statement, object.latitude);
		super.bindDouble(len++, statement, object.longitude);
		super.bindInt(len++, statement, object.activeZoneRadius);
		super.bindId(len++, statement, object.guideId);
		super.bindId(len++, statement, object.locationId);
		super.bindId(len++, statement, object.artistId);
		super.bindString(len++, statement, object.dates);
		super.bindString(len++, statement, object.thumbnailImageFn);
		super.bindString(len++, statement, object.imageFn);
		super.bindString(len++, statement, object.otherInfo);
		super.bindString(len++, statement, object.medium);
		super.bindString(len++, statement, object.size);
		super.bindBoolean(len++, statement, object.suppressDefaultLabels);
		super.bindString(len++, statement, object.objectPageCustomTitle);
		super.bindString(len++, statement, object.alternateImageFn);
		super.bindId(len++, statement, object.htmlPageId);
		super.bindString(len++, statement, object.directions);
		super.bindBoolean(len++, statement, object.isInMyTour);
		super.bindString(len++, statement, object.sortBy);
		super.bindString(len++, statement, object.pdfFn);
		super.bindString(len++, statement, object.backgroundColor);
		super.bindString(len++, statement, object.customTitleBackgroundImageFn);
		super.bindBoolean(len++, statement, object.suppressSubtitleLine);
		super.bindId(len++, statement, object.movieId);
		super.bindId(len++, statement, object.audioId);
		super.bindBoolean(len++, statement, object.autoPlayAudio);
		super.bindBoolean(len++, statement, object.autoPlayMovie);
		super.bindString(len++, statement, object.options);
		super.bindBoolean(len++, statement, object.suppressPageTitleText);
		super.bindBoolean(len++, statement, object.androidRenderInFullPage);
		super.bindBoolean(len++, statement, object.reverseNavBarColor);
		super.bindBoolean(len++, statement, object.startSlideShow);
		super.bindBoolean(len++, statement, object.onlyAllowFlickThru);
		super.bindDouble(len++, statement, object.overrideSlideShowDelay);
		// AllowAutoRotate is written here and read back in readRow.
		super.bindBoolean(len++, statement, object.allowAutoRotate);
		super.bindString(len++, statement, object.searchTerms);
		super.bindBoolean(len++, statement, object.doNotIncludeInMapObjectList);
		super.bindString(len++, statement, object.googleAnalyticsEventLabel);
		super.bindString(len++, statement, object.buttonBackgroundImageFn);
		return len;
	}
	
	/**
	 * Builds a select for one ObjectID and passes this to queryAndParse as the row handler.
	 * Results land in object or the pending list, not in the return value, which is this for
	 * chaining.
	 */
	public ObjectWriter loadById(long id){
		super.queryAndParse(buildSelectQuery(id),this);
		return this;
	}
	
	/**
	 * Passes this to fillFromCursor as the row handler, so rows end up in object or in the pending
	 * list.
	 */
	public ObjectWriter readCursor(Cursor cursor){
		super.fillFromCursor(cursor, this);
		return this;
	}
	
	/**
	 * Sets the object that bindValues reads from. If it is set before a read, readRow fills this
	 * same instance rather than a new one.
	 */
	public ObjectWriter setObject(PoiDetails myPoiObject){
		this.object = myPoiObject;
		return this;
	}
	
	/**
	 * Follows the readCursor path, with the cursor coming from queryCursor for the given key
	 * string.
	 */
	public ObjectWriter loadByKey(String id){
		this.readCursor(this.queryCursor(id));
		return this;
	}
	
	/**
	 * Collecting mode starts when a non-null list is passed and ends only when null is passed
	 * again. Rows are appended to whatever the list already holds, because it is used as given and
	 * not cleared.
	 */
	public ObjectWriter setPendingList(Vector<PoiDetails> myPendingObjects){
		this.pendingObjects = myPendingObjects;
		return this;
	}
	
	@Override
	public void readRow(CursorReader cursorReader) {
		if (this.object == null) {
			this.object = new PoiDetails();
		}
		// Each field is looked up by column name, so the order here does not have to follow
		// bindValues; Size, for instance, is read before Medium.
		this.object.objectId = cursorReader.getLong("ObjectID");
		this.object.organizationId = cursorReader.getLong("OrganizationID");
		this.object.targetTitle = cursorReader.getString("TargetTitle");
		this.object.targetDescription = cursorReader.getString("TargetDescription");
		this.object.publicReference = cursorReader.getString("PublicReference");
		this.object.tags = cursorReader.getString("Tags");
		this.object.latitude = cursorReader.getDouble("Latitude");
		this.object.longitude=cursorReader.getDouble("Longitude");
		this.object.activeZoneRadius=cursorReader.getInt("ActiveZoneRadius");
		this.object.guideId = cursorReader.getLong("GuideID"); 
		this.object.locationId = cursorReader.getLong("LocationID"); 
		this.object.artistId = cursorReader.getLong("ArtistID"); 
		this.object.dates = cursorReader.getString("Dates"); 
		this.object.size = cursorReader.getString("Size"); 
		this.object.medium = cursorReader.getString("Medium"); 
		this.object.thumbnailImageFn = cursorReader.getString("ThumbnailImageFN"); 
		this.object.imageFn = cursorReader.getString("ImageFN"); 
		this.object.otherInfo =cursorReader.getString("OtherInfo"); 
		this.object.suppressDefaultLabels = cursorReader.getBoolean("SuppressDefaultLabels");
		this.object.objectPageCustomTitle = cursorReader.getString("ObjectPageCustomTitle");
		this.object.alternateImageFn = cursorReader.getString("AlternateImageFN"); 
		this.object.htmlPageId = cursorReader.getLong("HTMLPageID"); 
		this.object.directions = cursorReader.getString("Directions");
		this.object.isInMyTour =  cursorReader.getBoolean("IsInMyTour");
		this.object.sortBy = cursorReader.getString("SortBy"); 
		this.object.pdfFn = cursorReader.getString("PDFFN"); 
		this.object.backgroundColor = cursorReader.getString("BackgroundColor");
		this.object.customTitleBackgroundImageFn = cursorReader.getString("CustomTitleBackgroundImageFN");
		this.object.suppressSubtitleLine = cursorReader.getBoolean("SuppressSubtitleLine");
		this.object.movieId =cursorReader.getLong("MovieID"); 
		this.object.audioId = cursorReader.getLong("AudioID"); 
		this.object.autoPlayAudio = cursorReader.getBoolean( "AutoPlayAudio");
		this.object.autoPlayMovie = cursorReader.getBoolean( "AutoPlayMovie");
		this.object.options = cursorReader.getString("Options"); 
		this.object.suppressPageTitleText=cursorReader.getBoolean("SuppressPageTitleText");
		this.object.androidRenderInFullPage=cursorReader.getBoolean("AndroidRenderInFullPage");
		this.object.reverseNavBarColor = cursorReader.getBoolean("ReverseNavBarColor");
		this.object.startSlideShow = cursorReader.getBoolean("StartSlideShow");
		this.object.onlyAllowFlickThru = cursorReader.getBoolean("OnlyAllowFlickThru");
		this.object.overrideSlideShowDelay = cursorReader.getDouble("OverrideSlideShowDelay");
		this.object.allowAutoRotate = cursorReader.getBoolean("AllowAutoRotate");
		this.object.searchTerms = cursorReader.getString("SearchTerms"); 
		this.object.doNotIncludeInMapObjectList = cursorReader.getBoolean("DoNotIncludeInMapObjectList");
		this.object.googleAnalyticsEventLabel = cursorReader.getString("GoogleAnalyticsEventLabel");
		this.object.buttonBackgroundImageFn = cursorReader.getString("ButtonBackgroundImageFN");

		// When collecting, the filled object goes into the list and the field is cleared, so the
		// next row creates a new object instead of overwriting the stored one. Otherwise object
		// keeps the last row read.
		if (this.pendingObjects != null) {
			this.pendingObjects.addElement(this.object);
			this.object = null;
		}
	}
	
	/**
	 * rowId comes from objectId and must be set before insertOrReplaceRow receives this as the
	 * binder. A null argument fails when objectId is read.
	 */
	public void saveObject(PoiDetails temp){
		this.object = temp;
		this.rowId = this.object.objectId;
		super.insertOrReplaceRow(this);
	}
}
