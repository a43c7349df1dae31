/*
 * Lists every question id of a survey across its pages, and loads one question into this object
 * through SurveyQuestionStore.
 */
package com.welvelia.content.db;

import com.welvelia.database.tables.SurveyQuestionStore;
import com.welvelia.model.Session;
import com.welvelia.model.SurveyQuestion;

import java.util.Vector;

public class SurveyQuestionQuery extends SurveyQuestion {
    private static final String TAG = SurveyQuestionQuery.class.getSimpleName();

    public static Vector<Long> getQuestionIds(long surveyId) {
        Vector<Long> questionIds = null;
        
        // Survey id 0 returns an empty list without querying.
        if (surveyId == 0)
            questionIds = new Vector<Long>();
        else {
            // Questions reach the survey through their page. Ordering by page sequence and then
            // question sequence gives the survey's reading order. The organization filter applies
            // to the question table.
            String sql = "SELECT surveyQuestionID " +
                          "FROM CM_SURVEYQUESTION SQ " +
                          "INNER JOIN CM_SURVEYPAGE SP ON SQ.SurveyPageID=SP.SurveyPageID " +
                          "WHERE SQ.OrganizationID=" + Session.getInstance().sessionState.getExpiresIn() + " AND SP.SurveyID=" + surveyId +
                          " ORDER BY SP.PageSequence, SQ.QuestionSequence";

            questionIds = QueryUtils.queryLongIds(sql);
        }
        return questionIds;
    }
    
    public boolean load(long surveyQuestionId) {
        SurveyQuestionStore surveyQuestionDao = new SurveyQuestionStore();
        surveyQuestionDao.setRecord(this).loadById(surveyQuestionId);
        
        // A nonzero id after loading counts as found.
        return (this.id != 0);
    }
}
