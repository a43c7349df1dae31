/*
 * Lists a survey's page ids in PageSequence order for the current organization, and loads one page
 * into this object through SurveyPageStore.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.SurveyPageStore;
import com.welvelia.model.Reminder;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;

import java.util.Vector;

public class SurveyPageQuery extends Reminder {
   	private static final String TAG = SurveyPageQuery.class.getSimpleName();
    
    private static Vector<Long> querySurveyPageIds(String selectClause) {
        Vector<Long> pageIds = new Vector<Long>();
        SessionState state = Session.getInstance().sessionState;

        // For survey 7 this reads "... WHERE  SurveyID = 7 AND  OrganizationID=… ORDER BY
        // PageSequence". A null clause leaves only the organization condition.
        String sql = "SELECT Distinct SurveyPageID FROM CM_SURVEYPAGE WHERE " +
                      (selectClause != null ? selectClause : "") +
                      " OrganizationID=" + state.getExpiresIn() +
                      " ORDER BY PageSequence";
                     
        pageIds = QueryUtils.queryLongIds(sql);
        
        return pageIds;
    }
    
    public static Vector<Long> getPageIds(long surveyId) {
        Vector<Long> pageIds;
        
        // Survey id 0 returns an empty list without querying.
        if (surveyId == 0)
            pageIds = new Vector<Long>();
        else pageIds = querySurveyPageIds(" SurveyID = " + surveyId + " AND ");
        
        return pageIds;
        
    }
    
	public boolean load(long surveyPageId) {
		SurveyPageStore surveyPageDao = new SurveyPageStore();
		surveyPageDao.setRecord(this).loadById(surveyPageId);
		
		// SurveyPageStore fills this object; a nonzero id counts as found.
		return (this.id != 0);
	}	
    public String subtitle;
}
