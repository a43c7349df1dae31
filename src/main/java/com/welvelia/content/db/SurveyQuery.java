/*
 * Finds survey ids by title for the current organization, and loads one survey into this object
 * through SurveyStore.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.SurveyStore;
import com.welvelia.model.Link;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;

import java.util.Vector;

public class SurveyQuery extends Link {
   	private static final String TAG = SurveyQuery.class.getSimpleName();

   	// Constructors.
	public SurveyQuery() {
		super();
	}

	/**
	 * Loads at construction and discards the result; the id field shows whether a row was found.
	 */
	public SurveyQuery(long nonPhotoSurveyId) {
		load(nonPhotoSurveyId);
	}
    
	public static Vector<Long> getSurveyIdsByTitle(String title) {
	    Vector<Long> surveyIds;

	    // A null or empty title returns an empty list without querying.
	    if ((title == null) || (title.length() == 0)) {
	        surveyIds = new Vector<Long>();
	    }
	    else surveyIds = querySurveyIds(" UPPER(TargetTitle) = " + "\"" + title.toUpperCase().replace("\"", "\"\"") + "\" AND ");
	    
	    return surveyIds;
	}
	
    private static Vector<Long> querySurveyIds(String selectClause) {
        Vector<Long> ids = new Vector<Long>();
        SessionState state = Session.getInstance().sessionState;

        // The caller's clause must end in AND so the organization condition can follow it.
        String sql = "SELECT Distinct SurveyID FROM CM_SURVEY WHERE " +
                      (selectClause != null ? selectClause : "") +
                      " OrganizationID=" + state.getExpiresIn() +
                      " ORDER BY TargetTitle";
                     
        ids = QueryUtils.queryLongIds(sql);
        
        return ids;
    }

	public boolean load(long surveyId) {
		SurveyStore query = new SurveyStore();
		query.setRecord(this).loadById(surveyId);
		
		// A nonzero id after loading counts as found.
		return (this.id != 0);
	}	
    public String subtitle;
}
