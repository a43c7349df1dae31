/*
 * Reads enumerated survey answers. getAnswerIds lists a question's answer ids in ResponseNumber
 * order for the current organization. getAnswerText loads each answer through
 * SurveyEnumAnswerTable into one reused object and joins their enumAnswer values with commas. A
 * question id of 0, or a question with no answers, gives null text.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.SurveyEnumAnswerTable;
import com.welvelia.model.Notice;
import com.welvelia.model.Session;
import com.welvelia.model.SessionState;

import java.util.Iterator;
import java.util.Vector;

public class SurveyAnswerQuery extends Notice {
   	private static final String TAG = SurveyPageQuery.class.getSimpleName();

    public SurveyAnswerQuery() {
    }
    
    /**
     * Example: answers "Yes" and then one with a null enumAnswer give "Yes,". The null adds an
     * empty entry but still adds its comma.
     */
    public static String getAnswerText(long questionId) {
        Vector<Long> answerIds = getAnswerIds(questionId);
        
        String result;
        if (answerIds.size() == 0)
            result = null;
        else {
            Iterator<Long> iter = answerIds.iterator();
            // A single object is reloaded for each id, so its fields are overwritten on every
            // pass.
            SurveyAnswerQuery query = new SurveyAnswerQuery();
            
            StringBuffer answerText = new StringBuffer();
            while (iter.hasNext()) {
                long answerId = iter.next();                
                query.load(answerId);
                
                if (answerText.length() > 0)
                    answerText.append(",");
                answerText.append((query.enumAnswer != null) ? query.enumAnswer : "");
            }
            
            result = answerText.toString();
        }
        return result;
    }
    
    public static Vector<Long> getAnswerIds(long questionId) {
        Vector<Long> answerIds;
        
        if (questionId == 0)
            answerIds = new Vector<Long>();
        else
            answerIds = querySurveyAnswerIds(" SurveyQuestionID = " + questionId + " AND ");
        
        return answerIds;
    }
    
    private static Vector<Long> querySurveyAnswerIds(String selectClause) {
        Vector<Long> pageIds = new Vector<Long>();
        SessionState state = Session.getInstance().sessionState;

        // For question 9 this reads "... WHERE  SurveyQuestionID = 9 AND  OrganizationID=… ORDER
        // BY ResponseNumber". A null clause leaves only the organization condition.
        String sql = "SELECT Distinct SurveyEnumAnswerID FROM CM_SURVEYENUMANSWER WHERE " +
                      (selectClause != null ? selectClause : "") +
                      " OrganizationID=" + state.getExpiresIn() +
                      " ORDER BY ResponseNumber";
                     
        pageIds = QueryUtils.queryLongIds(sql);
        
        return pageIds;
    }

	public boolean load(long answerId) {
		SurveyEnumAnswerTable query = new SurveyEnumAnswerTable();
		query.setSurveyEnumAnswer(this).findById(answerId);
		
		// A nonzero id after the lookup counts as found.
		return (this.surveyEnumAnswerId != 0);
	}	
}
