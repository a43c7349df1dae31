/*
 * Maps ProgramItem objects to and from rows of the CM_ACTIVITY table through the TableGateway
 * helpers. The constructor registers the table, its ActivityID key, and the select, insert and
 * update column lists. bindValues fills statement parameters from the current activity, and
 * readRow fills an activity from a cursor row. saveRecord sets the current activity and its key,
 * then inserts or replaces the row; loadById, loadByKey and readCursor read rows back. After
 * startBatch, each row read is appended to the session's shared activity list instead of staying
 * in the single current activity.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.ProgramItem;
import com.welvelia.model.Session;

import java.util.Vector;

public class ActivityWriter extends TableGateway implements RowBinding {
	private static final String TAG = ActivityWriter.class.getSimpleName();		
	
	/**
	 * The item being bound or filled. readRow creates one when this is null; otherwise readRow
	 * overwrites the fields of the item already held.
	 */
	private ProgramItem activity;
	/**
	 * Assigned only by startBatch, to the session's activity list. Nothing here sets it back to
	 * null, so every later readRow on this writer appends and then clears activity.
	 */
	private Vector<ProgramItem> pendingActivities;

	/**
	 * The update clause and the insert list after ActivityID and organizationID name the same 38
	 * columns, in the order bindValues binds them. The insert has 40 placeholders for its 40
	 * columns, so adding, dropping or moving a column means changing both strings and bindValues
	 * together.
	 */
	public ActivityWriter() {
		super.setTableInfo(
				Session.getInstance().sessionState.getId(),
				"CM_ACTIVITY",
				"ActivityID",
				"ActivityID, organizationID, TargetTitle, TargetDescription, ThumbnailImageFN, " +
				"BackgroundImageFN, Tags, BackgroundColor, OverrideTextColor, EventType, Selected, " +
				"ImportedIntoCalendar, LocationID, GuideID, TourID, URL, TicketURL, UseEmbeddedBrowser, " +
				"StartTime, EndTime, RecurringDays_SMTWTFS, InactiveFromDate, InactiveToDate, " +
				"ActivityDate, Latitude, Longitude, ActiveZoneRadius, " +
				"EffectiveFromDate, EffectiveToDate, SuppressText, OverrideDateTimeText, NumDays, " +
				"IsPrivate, TwitterHashTag, ObjectID, PublicReference, UserField1, UserField2, " +
				"UserField3, UserField4",
				"(ActivityID, organizationID, TargetTitle, TargetDescription, ThumbnailImageFN, " +
				"BackgroundImageFN, Tags, BackgroundColor, OverrideTextColor, EventType, Selected, " +
				"ImportedIntoCalendar, LocationID, GuideID, TourID, URL, TicketURL, UseEmbeddedBrowser, " +
				"StartTime, EndTime, RecurringDays_SMTWTFS, InactiveFromDate, InactiveToDate, " +
				"ActivityDate, Latitude, Longitude, ActiveZoneRadius, " +
				"EffectiveFromDate, EffectiveToDate, SuppressText,OverrideDateTimeText, NumDays, " +
				"IsPrivate, TwitterHashTag, ObjectID, PublicReference, UserField1, UserField2, " +
				"UserField3, UserField4) " +
				"values" +
				"(?,?,?,?,?,?,?,?,?,?, " +
				"?,?,?,?,?,?,?,?,?,?, " +
				"?,?,?,?,?,?,?,?,?,?, " +
				"?,?,?,?,?,?,?,?,?,?)",
				"TargetTitle=?, TargetDescription=?, ThumbnailImageFN=?, " +
				"BackgroundImageFN=?, Tags=?, BackgroundColor=?, OverrideTextColor=?, EventType=?, Selected=?, " +
				"ImportedIntoCalendar=?, LocationID=?, GuideID=?, TourID=?, URL=?, TicketURL=?, UseEmbeddedBrowser=?, " +
				"StartTime=?, EndTime=?, RecurringDays_SMTWTFS=?," +
				" InactiveFromDate=?, InactiveToDate=?,  ActivityDate=?, Latitude=?, Longitude=?, ActiveZoneRadius=?, " +
				"EffectiveFromDate=?, EffectiveToDate=?, SuppressText=?, OverrideDateTimeText=?, NumDays=?, " +
				"IsPrivate=?, TwitterHashTag=?, ObjectID=?, PublicReference=?, UserField1=?, UserField2=?, " +
				"UserField3=?, UserField4=?"
		);
	}

	/**
	 * Binds the 38 non-key columns at consecutive indexes starting at len and returns the next
	 * free index. For example, len 3 puts TargetTitle at 3 and UserField4 at 40, and returns 41.
	 * activity must be set first, or the first field read throws NullPointerException.
	 */
	@Override
	public int bindValues(SQLiteStatement statement, int len) {
		super.bindString(len++, statement, activity.targetTitle);
		super.bindString(len++, statement, activity.targetDescription);
		super.bindString(len++, statement, activity.thumbnailImageFn);
		super.bindString(len++, statement, activity.backgroundImageFn);
		super.bindString(len++, statement, activity.tags);
		super.bindString(len++, statement, activity.backgroundColor);
		super.bindString(len++, statement, activity.overrideTextColor);
		super.bindInt(len++, statement, activity.eventType);
		// Each typed binder pairs with the getter readRow uses for the same column: bindBoolean
		// with getBoolean, bindId with getLong and bindDouble with getDouble.
		super.bindBoolean(len++, statement, activity.selected);
		super.bindBoolean(len++, statement, activity.importedIntoCalendar);
		super.bindId(len++, statement, activity.locationId);
		super.bindId(len++, statement, activity.guideId);
		super.bindId(len++, statement, activity.tourId);
		super.bindString(len++, statement, activity.url);
		super.bindString(len++, statement, activity.ticketUrl);
		super.bindBoolean(len++, statement, activity.useEmbeddedBrowser);
		super.bindString(len++, statement, activity.startTime);
		super.bindString(len++, statement, activity.endTime);
		super.bindInt(len++, statement, activity.recurringDaysSmtwtfs);
		super.bindString(len++, statement, activity.inactiveFromDate);
		super.bindString(len++, statement, activity.inactiveToDate);
		super.bindString(len++, statement, activity.activityDate);
		super.bindDouble(len++, statement, activity.latitude);
		super.bindDouble(len++, statement, activity.longitude);
		super.bindInt(len++, statement, activity.activeZoneRadius);
		super.bindString(len++, statement, activity.effectiveFromDate);
		super.bindString(len++, statement, activity.effectiveToDate);
		super.bindBoolean(len++, statement, activity.suppressText);
		super.bindString(len++, statement, activity.overrideDateTimeText);
		super.bindInt(len++, statement, activity.numDays);
		super.bindBoolean(len++, statement, activity.isPrivate);
		super.bindString(len++, statement, activity.twitterHashTag);
		super.bindId(len++, statement, activity.objectId);
		super.bindString(len++, statement, activity.publicReference);
		super.bindString(len++, statement, activity.userField1);
		super.bindString(len++, statement, activity.userField2);
		super.bindString(len++, statement, activity.userField3);
		super.bindString(len++, statement, activity.userField4);
		return len;
	}
	
	/**
	 * Points pendingActivities at the session's activityList, creating the list on first use and
	 * emptying it otherwise, so the next read refills it from scratch. The same Vector object is
	 * reused, so any other code holding it also sees it cleared and refilled.
	 */
	public ActivityWriter startBatch(){
		if (Session.getInstance().activityList == null) {
			Session.getInstance().activityList = new Vector<ProgramItem>();
		} else {
			Session.getInstance().activityList.clear();
		}
		this.pendingActivities = Session.getInstance().activityList;
		return this;
	}
	
	/**
	 * Builds a select for one ActivityID and passes this to queryAndParse as the row handler.
	 * Results land in activity or the pending list, not in the return value, which is this for
	 * chaining.
	 */
	public ActivityWriter loadById(long id){
		super.queryAndParse(buildSelectQuery(id),this);
		return this;
	}
	
	/**
	 * Passes this to fillFromCursor as the row handler, so rows end up in activity or, after
	 * startBatch, in the session list.
	 */
	public ActivityWriter readCursor(Cursor cursor){
		super.fillFromCursor(cursor, this);
		return this;
	}
	
	/**
	 * Sets the item that bindValues reads from. If it is set before a read, readRow fills this
	 * same instance rather than a new one.
	 */
	public ActivityWriter setActivity(ProgramItem myPoiObject){
		this.activity = myPoiObject;
		return this;
	}
	
	/**
	 * Follows the readCursor path, with the cursor coming from queryCursor for the given key
	 * string.
	 */
	public ActivityWriter loadByKey(String id){
		this.readCursor(this.queryCursor(id));
		return this;
	}
	@Override
	public void readRow(CursorReader cursorReader) {
		if (this.activity == null) {
			this.activity = new ProgramItem();
		}
		this.activity.activityId = cursorReader.getLong("ActivityID");
		this.activity.organizationId = cursorReader.getLong("OrganizationID");
		this.activity.targetTitle = cursorReader.getString("TargetTitle");
		this.activity.targetDescription = cursorReader.getString("TargetDescription"); 
		this.activity.thumbnailImageFn = cursorReader.getString("ThumbnailImageFN"); 
		this.activity.backgroundImageFn = cursorReader.getString("BackgroundImageFN");
		this.activity.tags = cursorReader.getString("Tags"); 
		this.activity.backgroundColor = cursorReader.getString("BackgroundColor"); 
		this.activity.overrideTextColor = cursorReader.getString("OverrideTextColor"); 
		this.activity.eventType = cursorReader.getInt("EventType"); 
		this.activity.selected = cursorReader.getBoolean("Selected");
		this.activity.importedIntoCalendar = cursorReader.getBoolean("ImportedIntoCalendar");
		this.activity.locationId = cursorReader.getLong("LocationID"); 
		this.activity.guideId = cursorReader.getLong("GuideID"); 
		this.activity.tourId = cursorReader.getLong("TourID"); 
		this.activity.url = cursorReader.getString("URL"); 
		this.activity.ticketUrl = cursorReader.getString("TicketURL");
		this.activity.useEmbeddedBrowser = cursorReader.getBoolean(
				"UseEmbeddedBrowser");
		this.activity.startTime = cursorReader.getString("StartTime"); 
		this.activity.endTime = cursorReader.getString("EndTime"); 
		this.activity.recurringDaysSmtwtfs = cursorReader.getInt("RecurringDays_SMTWTFS"); 
		this.activity.inactiveFromDate = cursorReader.getString("InactiveFromDate"); 
		this.activity.inactiveToDate = cursorReader.getString("InactiveToDate");
		this.activity.activityDate = cursorReader.getString("ActivityDate");
		this.activity.latitude = cursorReader.getDouble("Latitude");
		this.activity.longitude = cursorReader.getDouble("Longitude"); 
		this.activity.activeZoneRadius = cursorReader.getInt("ActiveZoneRadius"); 
		this.activity.effectiveFromDate = cursorReader.getString("EffectiveFromDate"); 
		this.activity.effectiveToDate = cursorReader.getString("EffectiveToDate"); 
		this.activity.suppressText = cursorReader.getBoolean("SuppressText");
		this.activity.overrideDateTimeText = cursorReader.getString("OverrideDateTimeText");
		this.activity.numDays = cursorReader.getInt("NumDays"); 
		this.activity.isPrivate = cursorReader.getBoolean("IsPrivate"); 
		this.activity.twitterHashTag = cursorReader.getString("TwitterHashTag");
		this.activity.objectId = cursorReader.getLong("ObjectID");
		this.activity.publicReference = cursorReader.getString("PublicReference"); 
		this.activity.userField1 = cursorReader.getString("UserField1"); 
		this.activity.userField2 = cursorReader.getString("UserField2"); 
		this.activity.userField3 = cursorReader.getString("UserField3"); 
		this.activity.userField4 = cursorReader.getString("UserField4"); 
		// In batch mode the filled item goes into the list and the field is cleared, so the next
		// row creates a new item instead of overwriting the one just stored. Outside batch mode,
		// activity keeps the last row read.
		if (this.pendingActivities != null) {
			this.pendingActivities.addElement(this.activity);
			this.activity = null;
		}
	}
	/**
	 * The cast throws ClassCastException for anything other than a ProgramItem, and a null
	 * argument fails when activityId is read. rowId must be set from activityId before
	 * insertOrReplaceRow receives this as the binder.
	 */
	public void saveRecord(Object temp){
		this.activity = (ProgramItem)temp;
		this.rowId = activity.activityId;
		super.insertOrReplaceRow(this);
	}
}
