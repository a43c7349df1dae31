/*
 * Maps Link objects to rows of CM_SURVEY through TableGateway. Loads by id, by name or from a
 * cursor all hand this store to the gateway for reading. readRow fills one current Link or, after
 * beginBatch, appends a new Link per row to the session's links list. insert and update set the
 * current record so bindValues can read it.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Link;
import com.welvelia.model.Session;

import java.util.Vector;

/**
 * ======================================================
 * SurveyStore
 * <p/>
 * Survey storer
 */

public class SurveyStore extends TableGateway implements RowBinding {

    private static final String TAG = SurveyStore.class.getSimpleName();

	private Link record;
	private Vector<Link> records;

	public SurveyStore() {
		super.setTableInfo(Session.getInstance().sessionState.getId(),
				"CM_SURVEY",
				"SurveyID",
				"SurveyID, organizationID,TargetTitle, TargetDescription, PublicReference, ExcludeFromList, EffectiveFromDate, EffectiveToDate, GuideID",
				"(SurveyID, organizationID, TargetTitle, TargetDescription, PublicReference, ExcludeFromList, EffectiveFromDate, EffectiveToDate, GuideID) values(?,?,?,?,?,?,?,?,?)",
				"TargetTitle=?, TargetDescription=?, PublicReference=?, ExcludeFromList=?, EffectiveFromDate=?, EffectiveToDate=?, GuideID=?");
    }

    /**
     * Binds the seven SET-clause values in order. ExcludeFromList goes through bindBoolean and is
     * read back with getBoolean, and GuideID goes through bindId; starting at 1 this returns 8.
     */
    @Override
	public int bindValues(SQLiteStatement stmt, int index) {
		super.bindString (index++, stmt,	record.targetTitle);
		super.bindString (index++, stmt,	record.targetDescription);
        super.bindString (index++, stmt,	record.publicReference);
        super.bindBoolean(index++, stmt,	record.excludeFromList);
        super.bindString (index++, stmt,	record.effectiveFromDate);
        super.bindString (index++, stmt,	record.effectiveToDate);
        super.bindId     (index++, stmt,	record.guideId);
		return index; }

	/**
	 * Clearing the list instead of replacing it keeps the session's existing Vector object, so
	 * code already holding a reference to Session.links sees the new batch.
	 */
	public SurveyStore beginBatch() {
		if (Session.getInstance().links == null) {
			Session.getInstance().links = new Vector<>();
		} else {
			Session.getInstance().links.clear(); }
		records = Session.getInstance().links;
		return this; }

	public SurveyStore loadById(long id) {
		super.queryAndParse(buildSelectQuery(id), this);
		return this; }

	public SurveyStore loadFromCursor(Cursor c){
		super.fillFromCursor(c, this);
		return this;
	}

	public SurveyStore setRecord(Link record) {
		this.record = record;
		return this; }

	public SurveyStore loadByName(String name){
		loadFromCursor( queryCursor(name) );
		return this; }

	@Override
	public void readRow(CursorReader cursor) {
		if (record == null)
			record = new Link();

		//Set Database Values to record values
		record.id					= cursor.getLong(    "SurveyID");
		record.organizationId		= cursor.getLong(    "OrganizationID");
		record.targetTitle			= cursor.getString(  "TargetTitle");
		record.targetDescription    = cursor.getString(  "TargetDescription");
		record.publicReference		= cursor.getString(  "PublicReference");
        record.excludeFromList	    = cursor.getBoolean( "ExcludeFromList");
        record.effectiveFromDate	= cursor.getString( "EffectiveFromDate");
		record.effectiveToDate		= cursor.getString( "EffectiveToDate");
		record.guideId              = cursor.getLong(    "GuideID");

		// Clearing record after adding it makes the next row create a new Link; keeping it would
		// put the same object into the list for every row.
		if (records != null) {
			records.addElement(record);
			record = null;
		}
	}

    /**
     * update is attempted only if insert returns a negative value.
     */
    public boolean saveOrUpdate(Link record) {
        return insert(record) >= 0 || update(record) > 0;
    }

	public long insert(Link record) {
		this.record = record;
		rowId = this.record.id;
		return super.insertRow(this);
	}

	public int update(Link record){
		this.record = record;
		return super.updateRow(this, this.record.id); }
}
