/*
 * Maps Reminder objects to rows of the CM_SURVEYPAGE table through the TableGateway base. The
 * constructor registers the table name, key column, select list, insert template and update SET
 * clause. bindValues fills the SET clause's placeholders from the current record, and readRow
 * copies one cursor row back into a Reminder. insert and update first store their argument in the
 * record field, because bindValues reads that field rather than taking a parameter.
 */
package com.welvelia.database.tables;

import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Reminder;
import com.welvelia.model.Session;

import java.util.Vector;

/**
 * ======================================================
 * SurveyPageStore
 * <p/>
 * Survey Page storer
 */

public class SurveyPageStore extends TableGateway implements RowBinding {

    private static final String TAG = SurveyPageStore.class.getSimpleName();
    Reminder record;
    private Vector<Reminder> records;

    public SurveyPageStore() {
        super.setTableInfo(Session.getInstance().sessionState.getId(),
                "CM_SURVEYPAGE",
                "SurveyPageID",
                "SurveyPageID, organizationID, TargetTitle, TargetDescription, PageSequence, SurveyID",
                "(SurveyPageID, organizationID, TargetTitle, TargetDescription, PageSequence, SurveyID) values(?,?,?,?,?,?)",
                "TargetTitle=?, TargetDescription=?, PageSequence=?, SurveyID=?");
    }

    /**
     * Binds the four non-key values starting at the index the caller passes and returns the next
     * free index. The order must follow the SET clause (TargetTitle, TargetDescription,
     * PageSequence, SurveyID), so starting at 1 this fills positions 1 to 4 and returns 5.
     */
    @Override
    public int bindValues(SQLiteStatement stmt, int index) {
        super.bindString(index++, stmt,	            record.targetTitle );
        super.bindString(index++, stmt,	            record.targetDescription );
        super.bindInt   (index++, stmt,	            record.pageSequence );
        super.bindId    (index++, stmt,	            record.surveyId );
        return index; }

    public SurveyPageStore loadById(long id) {
        super.queryAndParse(buildSelectQuery(id), this);
        return this; }

    public SurveyPageStore setRecord(Reminder record) {
        this.record = record;
        return this; }

    @Override
    public void readRow(CursorReader cursor) {
        // With no record set through setRecord, a fresh Reminder is created; otherwise the row
        // overwrites the caller's object in place.
        if (record == null)
            record = new Reminder();

        //Set Database Values to record values
        record.id				= cursor.getLong(   "SurveyPageID");
        record.organizationId	    = cursor.getLong(   "OrganizationID");
        record.targetTitle		= cursor.getString( "TargetTitle");
        record.targetDescription = cursor.getString( "TargetDescription");
        record.pageSequence		= cursor.getInt(    "PageSequence");
        record.surveyId	            = cursor.getLong(   "SurveyID");

        if (records != null) {
            records.addElement(record);
            record = null;
        }
    }

    public boolean saveOrUpdate(Reminder record) {
        // update runs only when insert returns a negative value, since || stops at the first true
        // operand; an insert returning 7 counts as success without any update.
        return insert(record) >= 0 || update(record) > 0;
    }

    public long insert(Reminder record){
        this.record = record;
        rowId = this.record.id;
        return super.insertRow(this); }

    public int update(Reminder record){
        this.record = record;
        return super.updateRow(this, this.record.id); }

}
