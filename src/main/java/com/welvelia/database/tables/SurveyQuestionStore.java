/*
 * Maps SurveyQuestion objects to rows of CM_SURVEYQUESTION through TableGateway. Loads by id, by
 * name or from an existing cursor all pass this store to the gateway, whose rows reach readRow.
 * readRow either fills the single current record or, after beginBatch, appends one new object per
 * row to the session's shared surveyQuestions list. Writes go through insert, update or
 * saveOrUpdate, which set the current record so that bindValues can read it while the gateway runs
 * the statement.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Session;
import com.welvelia.model.SurveyQuestion;

import java.util.Vector;

/**
 * ======================================================
 * SurveyQuestionStore
 * <p/>
 * Survey Question storer
 */

public class SurveyQuestionStore extends TableGateway implements RowBinding {

    // Private variable
    private static final String TAG = SurveyQuestionStore.class.getSimpleName();

    // Private storer variables
	private SurveyQuestion record;
	/**
	 * When non-null this is the same Vector object as Session.getInstance().surveyQuestions, so
	 * rows appended here are visible to any code reading the session, with no copy step.
	 */
	private Vector<SurveyQuestion> records;

    // Public Constructor
	public SurveyQuestionStore() {
		// The insert template names 26 columns with 26 placeholders. The SET clause lists the last
		// 24 of them and leaves out SurveyQuestionID and organizationID.
		super.setTableInfo(Session.getInstance().sessionState.getId(),
				"CM_SURVEYQUESTION",
				"SurveyQuestionID",
				"SurveyQuestionID, organizationID,"
                + "TargetTitle, TargetDescription, publicReference, exportPublicReference, "
                + "type, subType, formatStyle, maxAnswer, maxAnswerLabel, minAnswer, "
                + "minAnswerLabel, enumeratedAnswers, skipButtonLabel,  questionSequence, effectiveFromDate, effectiveToDate, jumpOnAnswers, "
                + "surveyPageID, guideID, jumpToSurveyQuestionID, jumpToSurveyPageID, skipToSurveyQuestionID, skipToSurveyPageID, Options",
                "(SurveyQuestionID, organizationID, " + "TargetTitle, TargetDescription, publicReference, exportPublicReference, "
                + "type, subType, formatStyle, maxAnswer, maxAnswerLabel, minAnswer, "
                + "minAnswerLabel, enumeratedAnswers, skipButtonLabel,  questionSequence, effectiveFromDate, effectiveToDate, jumpOnAnswers, "
                + "surveyPageID, guideID, jumpToSurveyQuestionID, jumpToSurveyPageID, skipToSurveyQuestionID, skipToSurveyPageID, Options) "
                + "values(?,?,?,?,? ,?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?,? )",
                "TargetTitle=?, TargetDescription=?, publicReference=?, exportPublicReference=?, "
                + "type=?, subType=?, formatStyle=?, maxAnswer=?, maxAnswerLabel=?, minAnswer=?, "
                + "minAnswerLabel=?, enumeratedAnswers=?, skipButtonLabel=?,  questionSequence=?, effectiveFromDate=?, effectiveToDate=?, "
                + "jumpOnAnswers=?, surveyPageID=?, guideID=?, jumpToSurveyQuestionID=?, jumpToSurveyPageID=?, skipToSurveyQuestionID=?, skipToSurveyPageID=?, Options=?");
    }

    /**
     * Binds 24 values in exactly the SET clause order, starting at the caller's index and
     * returning the index after the last. maxAnswer comes before minAnswer here, matching the
     * column list; reordering either list without the other shifts every later value into the
     * wrong column. Starting at 1, Options lands at 24 and 25 is returned.
     */
    @Override
    public int bindValues(SQLiteStatement stmt, int index) {
        super.bindString(index++, stmt,	            record.targetTitle);
        super.bindString(index++, stmt,	            record.targetDescription);
        super.bindString(index++, stmt,	            record.publicReference);
        super.bindString(index++, stmt,	            record.exportPublicReference);
        super.bindInt   (index++, stmt,	            record.type);
        super.bindString(index++, stmt,	            record.subType);
        super.bindString(index++, stmt,	            record.formatStyle);
        super.bindInt   (index++, stmt,	            record.maxAnswer);
        super.bindString(index++, stmt,	            record.maxAnswerLabel);
        super.bindInt   (index++, stmt,	            record.minAnswer);
        super.bindString(index++, stmt,	            record.minAnswerLabel);
        super.bindString(index++, stmt,	            record.enumeratedAnswers);
        super.bindString(index++, stmt,	            record.skipButtonLabel);
        super.bindInt   (index++, stmt,	            record.questionSequence);
        super.bindString(index++, stmt,	            record.effectiveFromDate);
        super.bindString(index++, stmt,	            record.effectiveToDate);
        super.bindString(index++, stmt,	            record.jumpOnAnswers);
        super.bindId    (index++, stmt,	            record.surveyPageId);
        super.bindId    (index++, stmt,	            record.guideId);
        super.bindId    (index++, stmt,	            record.jumpToSurveyQuestionId);
        super.bindId    (index++, stmt,	            record.jumpToSurveyPageId);
        super.bindId    (index++, stmt,	            record.skipToSurveyQuestionId);
        super.bindId    (index++, stmt,	            record.skipToSurveyPageId);
        super.bindString(index++, stmt,	            record.options);
        return index; }

    /**
     * Points records at the session's surveyQuestions list, creating it on first use and emptying
     * it otherwise, so each batch replaces the previous one instead of adding to it. After this
     * call records stays set for the life of the store, so every later load on the same instance
     * also appends to the session list.
     */
    public SurveyQuestionStore beginBatch() {
        if (Session.getInstance().surveyQuestions == null) {
            Session.getInstance().surveyQuestions = new Vector<>();
        } else {
            Session.getInstance().surveyQuestions.clear(); }
        records = Session.getInstance().surveyQuestions;
        return this; }

    public SurveyQuestionStore loadById(long id) {
        super.queryAndParse(buildSelectQuery(id), this);
        return this; }

    /**
     * Passes the cursor and this store to the gateway's fillFromCursor; this store's readRow is
     * what turns the rows into SurveyQuestion objects.
     */
    public SurveyQuestionStore loadFromCursor(Cursor c){
        super.fillFromCursor(c, this);
        return this;
    }

    public SurveyQuestionStore setRecord(SurveyQuestion record) {
        this.record = record;
        return this; }

    public SurveyQuestionStore loadByName(String name){
        loadFromCursor( queryCursor(name) );
        return this; }

    @Override
	public void readRow(CursorReader cursor) {
        // Outside batch mode this reuses the object given to setRecord, insert or update, or
        // creates one when none is set; a second load then overwrites that same object.
        if (record == null)
            record = new SurveyQuestion();

        //Set Database Values to record values
        record.id				        = cursor.getLong(   "SurveyQuestionID");
        record.organizationId	        = cursor.getLong(   "OrganizationID");
        record.targetTitle		        = cursor.getString( "TargetTitle");
        record.targetDescription        = cursor.getString( "TargetDescription");
        record.publicReference	        = cursor.getString( "PublicReference");
        record.exportPublicReference    = cursor.getString( "ExportPublicReference");
        record.type						= cursor.getInt   ( "Type");
        record.subType					= cursor.getString( "SubType");
        record.formatStyle				= cursor.getString( "FormatStyle");
        record.minAnswer				= cursor.getInt   ( "MinAnswer");
        record.minAnswerLabel			= cursor.getString( "MinAnswerLabel");
        record.maxAnswer				= cursor.getInt   ( "MaxAnswer");
        record.maxAnswerLabel			= cursor.getString( "MaxAnswerLabel");
        record.enumeratedAnswers		= cursor.getString( "EnumeratedAnswers");
        record.questionSequence		    = cursor.getInt   ( "QuestionSequence");
        record.effectiveFromDate	    = cursor.getString( "EffectiveFromDate");
        record.effectiveToDate		    = cursor.getString( "EffectiveToDate");
        record.jumpOnAnswers		    = cursor.getString( "JumpOnAnswers");
        record.skipButtonLabel		    = cursor.getString( "SkipButtonLabel");


		// Foreign keys
		record.surveyPageId         = cursor.getLong( "SurveyPageID");
        record.guideId              = cursor.getLong( "GuideID");
        record.jumpToSurveyQuestionId = cursor.getLong( "JumpToSurveyQuestionID");
        record.jumpToSurveyPageId   = cursor.getLong( "JumpToSurveyPageID");
        record.skipToSurveyQuestionId = cursor.getLong( "SkipToSurveyQuestionID");
        record.skipToSurveyPageId   = cursor.getLong( "SkipToSurveyPageID");

		record.options				    = cursor.getString( "Options");
		
		// In batch mode the filled object is added to the list and the field is cleared, so the
		// next row starts a new SurveyQuestion. Without the reset, every list entry would be the
		// same object holding the last row.
		if (records != null) {
			records.addElement(record);
			record = null;
		}
	}

    /**
     * insert runs first and update only if insert returns a negative value. For example, an insert
     * returning 12 ends the call as success, while -1 leads to an update that succeeds only if at
     * least one row changed.
     */
    public boolean saveOrUpdate(SurveyQuestion record) {
        return insert(record) >= 0 || update(record) > 0;
    }

	/**
	 * Stores the argument in the record field and copies its id into the inherited rowId before
	 * calling insertRow, since bindValues reads the field and not a parameter.
	 */
	public long insert(SurveyQuestion record){
		this.record=record;
		rowId=this.record.id;
		return super.insertRow(this); }

	public int update(SurveyQuestion record){
		this.record=record;
		return super.updateRow(this, this.record.id); }
}
