/*
 * Maps survey answer-choice rows of CM_SURVEYENUMANSWER to Notice objects and back. After
 * initSurveyEnumAnswerList, readRow appends every parsed row to the session's surveyEnumAnswers
 * list; without it, lookups fill the single working record. Writes are inserts only:
 * insertSurveyEnumAnswer sets the key from surveyEnumAnswerId before the gateway binds the
 * remaining columns through bindValues.
 */
package com.welvelia.database.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.model.Notice;
import com.welvelia.model.Session;

import java.util.Vector;

public class SurveyEnumAnswerTable extends TableGateway implements RowBinding {
	private static final String TAG = SurveyEnumAnswerTable.class.getSimpleName();

	/**
	 * Null until initSurveyEnumAnswerList is called, then the same Vector as
	 * Session.surveyEnumAnswers.
	 */
	private Vector<Notice> surveyEnumAnswers;		
	/**
	 * Package-private working record, read by bindValues and filled by readRow.
	 */
	Notice surveyEnumAnswer;


	/**
	 * Constructs the SurveyEnumAnswer Table.
	 */
	public SurveyEnumAnswerTable() {		
		// There are five update placeholders and seven insert ones. The leading SurveyEnumAnswerID
		// and organizationID are not bound by bindValues.
		super.setTableInfo(Session.getInstance().sessionState.getId(),
				"CM_SURVEYENUMANSWER",
				"SurveyEnumAnswerID",  // primary key
				"SurveyEnumAnswerID, organizationID, EnumAnswer, PreviousResponseCondition, ResponseNumber," +
				" JumpOnAnswer, surveyQuestionID", 
				"(SurveyEnumAnswerID, organizationID, EnumAnswer, PreviousResponseCondition, ResponseNumber," +
				" JumpOnAnswer, surveyQuestionID) values(?,?,?,?,?,?,?)",
				"EnumAnswer=?, PreviousResponseCondition=?, ResponseNumber=?," +
				" JumpOnAnswer=?, surveyQuestionID=?");
	}
	
	
	@Override
	public int bindValues(SQLiteStatement st, int i) {
		// Binds five values from index i and returns i + 5; e.g. starting at 1, it fills 1 through
		// 5 and returns 6.
		super.bindString(i++, st, surveyEnumAnswer.enumAnswer);
		super.bindString(i++, st, surveyEnumAnswer.previousResponseCondition);
		super.bindInt(i++, st, surveyEnumAnswer.responseNumber);
		super.bindBoolean(i++, st, surveyEnumAnswer.jumpOnAnswer);
		super.bindLong(i++, st, surveyEnumAnswer.surveyQuestionId);
		
	    return i;
	}
		
	public SurveyEnumAnswerTable initSurveyEnumAnswerList() {
		// The session list is created once and then cleared on each call, so one query's answers
		// replace the previous ones for every holder of that Vector.
		if (Session.getInstance().surveyEnumAnswers == null) Session.getInstance().surveyEnumAnswers = new Vector<Notice>();
		else Session.getInstance().surveyEnumAnswers.clear();
		
		surveyEnumAnswers = Session.getInstance().surveyEnumAnswers;
		
		return this;
	}
	
	// database - call
	public SurveyEnumAnswerTable findById(long surveyEnumAnswerId) {
		super.queryAndParse(super.buildSelectQuery(surveyEnumAnswerId), this);
		return this;
	}
	
	// database - call
	public SurveyEnumAnswerTable queryCursor(Cursor cursor) {
		// Parses a cursor the caller has already opened through readRow. Results land in the list
		// or in the working record, depending on how the table was set up before the call.
		super.fillFromCursor(cursor, this);
		return this;
	}
	
	public SurveyEnumAnswerTable setSurveyEnumAnswer(Notice surveyEnumAnswer) {
		this.surveyEnumAnswer = surveyEnumAnswer;
		return this;
	}
	
	// database - call
	public SurveyEnumAnswerTable findByName(String answer) {
		// Runs the given query and parses all matches through readRow.
		queryCursor(searchCursor(answer));
		return this;
	}
		
	@Override
	public void readRow(CursorReader cr) {
		// Without a list, each row overwrites the same record. A Notice given to
		// setSurveyEnumAnswer is filled in place.
		if (surveyEnumAnswer == null) surveyEnumAnswer = new Notice();
		
		surveyEnumAnswer.surveyEnumAnswerId = cr.getLong("SurveyEnumAnswerID");
		surveyEnumAnswer.organizationId = cr.getLong("OrganizationID");
		surveyEnumAnswer.enumAnswer = cr.getString("EnumAnswer");
		surveyEnumAnswer.previousResponseCondition = cr.getString("PreviousResponseCondition");
		surveyEnumAnswer.responseNumber = cr.getInt("ResponseNumber");
		surveyEnumAnswer.jumpOnAnswer = cr.getBoolean("JumpOnAnswer");
		surveyEnumAnswer.surveyQuestionId = cr.getLong("SurveyQuestionID");
	
	    
	    if (surveyEnumAnswers != null) {
	    	surveyEnumAnswers.addElement(surveyEnumAnswer);
	    	// Reset so the next row is parsed into a new Notice.
	    	surveyEnumAnswer = null;
	    }
	}
	
			
	// database - call
	public long insertSurveyEnumAnswer(Notice surveyEnumAnswer) {        
        this.surveyEnumAnswer = surveyEnumAnswer;
        // surveyEnumAnswerId becomes rowId, the key for the insert.
        super.rowId = this.surveyEnumAnswer.surveyEnumAnswerId;        
        return super.insertRow(this);
	}
	
	

}
