/*
 * Builds the survey intro page. It resets the survey state and runs queries for the survey, its
 * questions and their enum answers. It prepares a response row in OA_SURVEYRESPONSE, then adds one
 * question view per loaded question to a scrolling layout. onCreate calls setupSurvey once the
 * base page exists; openQuestionScreen starts an answer screen for result, and onActivityResult
 * returns the scroll position and hands the result to the layout that asked. The static selections
 * and selectedIndexes arrays hold one entry per question and are shared with SurveyQuestions,
 * which reads and writes them by question index. SaveResponseTask inserts the response row on its
 * own thread, and the back key marks an unfinished response with status 0.
 */
package com.welvelia.activities.intropages.survey;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.intropages.BaseIntroPageActivity;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Link;
import com.welvelia.model.Notice;
import com.welvelia.model.Session;
import com.welvelia.model.SurveyQuestion;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.SurveyEnumAnswerTable;
import com.welvelia.database.tables.SurveyQuestionStore;
import com.welvelia.database.tables.SurveyStore;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.IdGenerator;
import com.welvelia.utilities.KeyValue;
import com.welvelia.xml2.SurveyResponseSender;

import java.util.Vector;

public class SurveyIntroPage extends BaseIntroPageActivity
{
    private static final String             logTag        = SurveyIntroPage.class.getSimpleName();

    /**
     * One display label per question, indexed like session.surveyQuestions; it starts as "Make a
     * Selection" and SurveyQuestions replaces it with the chosen answer text.
     */
    public static String[]                  selections;

    public static String                    currentSelection;

    /**
     * Pixel scroll position saved by openQuestionScreen and reused in onActivityResult to return
     * near the question that was opened.
     */
    private int                             scrollOffset;

    /**
     * Type codes compared with SurveyQuestion.type in setupSurvey; they can serve as case labels
     * because they are final and initialised with constants.
     */
    public final int                        typeSingleSelect = 3;

    /**
     * Chosen answer index per question, -1 until chosen; SurveyQuestions uses it to place the tick
     * and to undo a cancelled touch.
     */
    public static int[]                     selectedIndexes;

    public final int                        typeText         = 1;

    public final int                        typeListItem     = 9;

    public final int                        typeOpenText     = 2;

    private Session                         session;

    /**
     * Layout that opened the last answer screen; onActivityResult forwards the result to it, so
     * openQuestionScreen must set it before a result arrives.
     */
    public SurveyResultLayout               resultView;

    /**
     * Reset to false in setupSurvey; while it is false, the back key may mark the response row
     * with status 0.
     */
    public static boolean                   surveySubmitted;

    /**
     * String form of the session's response id, written by SaveResponseTask; the local int of the
     * same name in setupSurvey hides it there.
     */
    public static String                    responseId;

    private ScrollView                      scrollView;

    private LinearLayout                    questionsLayout;


    private LinearLayout                    surveyFullLayout;

    /**
     * Returns the Notice entries whose surveyQuestionId equals questionId, in their original
     * order; an empty input or no match gives an empty Vector, and every element must be a Notice
     * or the cast fails.
     */
    private Vector filterAnswersByQuestion(Vector allAnswers, long questionId)
    {
        Vector answers = new Vector();
        Notice surveyEnumAnswer = new Notice();

        for (int index = 0; index < allAnswers.size(); index++)
        {
            surveyEnumAnswer = (Notice) allAnswers.elementAt(index);

            if (questionId == surveyEnumAnswer.surveyQuestionId)
                answers.addElement(surveyEnumAnswer);

            surveyEnumAnswer = new Notice();
        }
        return answers;
    }

    /**
     * Saves the scroll position and the requesting layout, then starts clazz for result with
     * request code 1; the id goes in the CustomID extra, which SurveyQuestions reads as its
     * question index.
     */
    public void openQuestionScreen(SurveyResultLayout surveyResultLayout, Class clazz, int id)
    {
        resultView = surveyResultLayout;
        Intent intent = new Intent(this, clazz);
        intent.putExtra("CustomID", id);
        scrollOffset = scrollView.getScrollY();
        startActivityForResult(intent, 1);
    }

    public void setupSurvey()
    {
    	// Runs from onCreate after the base page exists, because it looks up views and uses
    	// pageInfo and isLoaded, which this class does not declare.
    	super.updateLayout();
        

        // Both flags start false, so a back press before completion marks this response as
        // unfinished.
        Session.getInstance().surveyCompleted = false;
        SurveyIntroPage.surveySubmitted = false;
        session = Session.getInstance();
        // The answer arrays are sized for this survey at its first question.
        session.resetSelections = true;

        String sqlQryGetSurvey = "SELECT * FROM  cm_survey WHERE SurveyID = " + pageInfo.surveyId;
        new SurveyStore().beginBatch().loadByName(sqlQryGetSurvey);

        // Without links there is no survey to show, so the page moves on to the next intro page
        // and builds nothing.
        if (session.links == null || session.links.size() == 0)
        {
            IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager.getNextIntroPageDicEntry());
            return;
        }

        Link link = (Link) session.links.elementAt(0);

        if (link != null)
        {
            // Questions come from the first link's survey, limited to the session organisation and
            // ordered by page and then by question sequence; that order fixes each question's
            // index in the arrays below.
            String sqlQrySQID = "SELECT SQ.* FROM CM_SURVEYQUESTION SQ INNER JOIN CM_SURVEYPAGE SP ON SQ.SurveyPageID=SP.SurveyPageID WHERE"
                    + " SQ.OrganizationID= " + session.organization.getId() + " AND " + "SP.SurveyID= " + link.id
                    + "  ORDER BY SP.PageSequence, SQ.QuestionSequence";
            Log.i(logTag, "XCO:SurveyIntroPage: Intialize: sqlQrySQID: " + sqlQrySQID);
            new SurveyQuestionStore().beginBatch().loadByName(sqlQrySQID);
        }

        String sqlQryEnumAnswer = "SELECT * FROM " + "CM_SURVEYENUMANSWER" + " WHERE OrganizationId = "
                + Session.getInstance().organization.getId();

        // list that should contain answers for a single-select question or for a multi-select question
        SurveyEnumAnswerTable enumAnswer = new SurveyEnumAnswerTable();
        enumAnswer.initSurveyEnumAnswerList().findByName(sqlQryEnumAnswer);

        // Each setup draws a new id and stores it in the session, where SaveResponseTask and the
        // back-key update read it.
        int responseId = IdGenerator.nextSurveyResponseId();
        session.setSurveyResponseId(responseId);

        // When responses are already recorded and the id is not 10001, neither branch runs and no
        // new response row is inserted.
        if (responseId == 10001) // first survey response
        { // start a new response record

            SaveResponseTask saveTask = new SaveResponseTask();
            saveTask.start();

        }
        else if (!session.responsesRecorded)
        {
            Log.i(
                    logTag,
                    "XCO: SurveyIntroPage: constructor: Trying to delete the survey responses which remains unanswered");
            // delete old survey responses with status 0
            TableGateway.executeSql("DELETE FROM OA_SURVEYRESPONSE WHERE ResponseStatus = 0 ");
            // Collects the ids of the response rows that remain after the delete.
            String sql = "SELECT SurveyResponseID FROM OA_SURVEYRESPONSE  WHERE OrganizationId = "
                    + Session.getInstance().organization.getId();

            KeyValue[][] rows = TableGateway.queryRows(sql);
            // Starting with 0 keeps the IN list from being empty; ids 10001 and 10002 give
            // "0,10001,10002", and every question response not tied to one of them is deleted,
            // including those of the unfinished rows just removed.
            String allTableID = "0";
            if (rows != null && rows.length > 0)
            {
                for (int i = 0; i < rows.length; i++)
                {
                    allTableID += "," + rows[i][0].value.toString();
                }
            }

            String sql_question = "DELETE FROM OA_SURVEYQUESTIONRESPONSE WHERE SurveyResponseID NOT IN ( " + allTableID
                    + " )";
            TableGateway.executeSql(sql_question);

            // A fresh response row is then inserted for this session's id.
            SaveResponseTask saveTask = new SaveResponseTask();
            saveTask.start();
        }
        ((RelativeLayout) findViewById(R.id.newtextlayout)).setVisibility(View.GONE);

        // isLoaded picks which of two layouts holds the questions; both branches set scrollView
        // and questionsLayout, which the loop and onActivityResult rely on.
        if (!isLoaded)
        {
            surveyFullLayout = (LinearLayout) findViewById(R.id.surveylayoutfull);
            surveyFullLayout.setVisibility(View.VISIBLE);
            scrollView = (ScrollView) findViewById(R.id.scrollWithBanner);
            questionsLayout = (LinearLayout) findViewById(R.id.layoutSurvey);
        }
        else if (isLoaded)
        {
            ((LinearLayout) findViewById(R.id.textlayout1)).setVisibility(View.VISIBLE);
            scrollView = (ScrollView) findViewById(R.id.scroll);
            questionsLayout = (LinearLayout) findViewById(R.id.surveylayout);
        }

        if ((session.surveyQuestions != null) && (session.surveyQuestions.size() > 0))
        {
            // Running height estimate in dp: 120 per yes/no or enum view, 200 per range view and
            // OpenQuestionView.viewHeight per open view.
            int numUnits = 0;
            for (int index = 0; index < session.surveyQuestions.size(); index++)
            {

                // Only the first pass finds the flag set, so the arrays are built once and sized
                // to the question count.
                if (Session.getInstance().resetSelections)
                {
                    Session.getInstance().resetSelections = false;
                    selections = new String[session.surveyQuestions.size()];
                    selectedIndexes = new int[session.surveyQuestions.size()];
                    session.notices = new Vector<Notice>();
                    for (int i = 0; i < Session.getInstance().surveyQuestions.size(); i++)
                    {
                        selections[i] = "Make a Selection";
                        // -1 stands for no answer and matches no row index in SurveyQuestions.
                        selectedIndexes[i] = -1;
                        // One empty Notice per question keeps session.notices the same length as
                        // the question list.
                        session.notices.addElement(new Notice());
                    }
                }

                int size = session.surveyQuestions.size();
                SurveyQuestion surveyQuestion = (SurveyQuestion) session.surveyQuestions.elementAt(index);

                // Types other than 1, 2, 3 and 9 add no view and no height.
                switch (surveyQuestion.type)
                {
                    case typeText:
                    { // 1 Yes No
                        String question = surveyQuestion.publicReference;
                        long id = surveyQuestion.id;
                        SurveyYesNoView surveyYesNoView = new SurveyYesNoView(this, index, question, id);
                        questionsLayout.addView(surveyYesNoView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        numUnits += 120;
                        break;
                    }

                    case typeOpenText:
                    { // 2 Numeric
                        String openQuestiontext = surveyQuestion.publicReference;
                        long id = surveyQuestion.id;
                        int position = surveyQuestion.maxAnswer;

                        OpenQuestionView openQuestionView = new OpenQuestionView(this, index, openQuestiontext, id,
                                position);

                        questionsLayout.addView(openQuestionView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        numUnits = numUnits + OpenQuestionView.viewHeight;

                        break;
                    }
                    case typeSingleSelect:
                    { // 3 Enum
                        // Passes the label now stored for this question, which SurveyQuestions
                        // later replaces with the chosen answer.
                        String currentSelection = selections[index];

                        String enumQuestion = surveyQuestion.publicReference;
                        long id = surveyQuestion.id;

                        // The view gets only this question's answers out of the session-wide list.
                        Vector enumAnswers = filterAnswersByQuestion(session.surveyEnumAnswers, surveyQuestion.id);
                        EnumQuestionView surveyEnumQuestions = new EnumQuestionView(this, index, enumQuestion, id,
                                currentSelection, enumAnswers);
                        questionsLayout.addView(surveyEnumQuestions, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        numUnits += 120;
                        break;
                    }

                    case typeListItem:
                    { // 9 Range
                        String rangeQuestion = surveyQuestion.publicReference;
                        long id = surveyQuestion.id;

                        RangeQuestionView rangeQuestionView = new RangeQuestionView(this, index, rangeQuestion, id);
                        questionsLayout.addView(rangeQuestionView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        numUnits += 200;
                        break;
                    }
                }
            }
            // Adds 50 dp and converts to pixels; for two yes/no views and one range view numUnits
            // is 440, so the layout is 490 dp tall and 300 dp wide.
            int height = ScreenDims.dp2px(numUnits + 50);
            int width = ScreenDims.dp2px(300);
            
            questionsLayout.setLayoutParams(new LinearLayout.LayoutParams(width,height));
                
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Scrolls back near the saved position; the offset was read in pixels.
        scrollView.scrollTo(0, scrollOffset + ScreenDims.dp2px(145));
        // The layout set by openQuestionScreen decides what to do with the returned answer.
        resultView.onResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
        }
        catch (Exception ex)
        {
            // If the base setup throws, the error is logged and this page closes.
            Log.e(logTag, "Failed to create page", ex);
            finish();
            return;
        }

        // setupSurvey runs only after the base onCreate has succeeded.
        setupSurvey();

    }

    /**
     * Inserts the initial OA_SURVEYRESPONSE row on its own thread; setupSurvey starts one task per
     * new response and does not wait for it to finish.
     */
    final class SaveResponseTask extends Thread
    {
        public SaveResponseTask()
        {
        }

        @Override
        public void run()
        {
            Session session = Session.getInstance();
            // The shared static id names the new response for the acknowledgement handler.
            responseId = Integer.toString(session.surveyResponseId);

            String sql = "SELECT TargetTitle from CM_SURVEY where OrganizationId = " + session.organization.getId();
            String locRef = IdGenerator.getPublicReference();

            int surveyId = IdGenerator.getSurveyId();

            KeyValue[][] rows = TableGateway.queryRows(sql);
            // The title is the TargetTitle of the first CM_SURVEY row for the organisation; a null
            // query result leaves it null.
            String title = null;
            if (rows != null)
                title = rows[0][0].value.toString();

            // The primary key is the session's survey response id, so the back-key update below
            // targets this row.
            ContentValues values = new ContentValues();

            // Add primary key
            values.put("SurveyResponseID", session.surveyResponseId);

            // Add organization ID
            values.put("OrganizationID", session.organization.getId());

            // Add Title
            values.put("Title", title);

            // Add Response Status
            values.put("ResponseStatus", 0);

            // Add Begun Date
            values.put("BegunDate", DeviceInfo.currentDateStamp());

            // Add Begun Date Timestamp
            values.put("BegunDateTime", DeviceInfo.currentGmtTimestamp());

            // Add Complete Date Time stamp
            values.put("CompletedDateTime", "");

            // Add SurveyID
            values.put("SurveyID", surveyId);

            // Add SurveyInterviewerID
            values.put("SurveyInterviewerID", 0);

            // Add Survey Day PartID
            values.put("SurveyDayPartID", 0);

            // Add Location ID
            values.put("LocationID", 0);

            // Add Survey Public Reference
            values.put("SurveyPublicRef", locRef);

            // Add Interviewer Public Reference.
            values.put("InterviewerPublicRef", "");

            // Add Location Public Reference.
            values.put("LocationPublicRef", "");

            // Add DayPart Public Reference.
            values.put("DayPartPublicRef", "");

            // Add Latitude
            values.put("Latitude", session.getLatitude());

            // Add Longitude
            values.put("Longitude", session.getLongitude());

            // Add Number of times sent
            values.put("NumTimesSent", 0);

            // Add Last Sent date
            values.put("LastSentDateTime", "");
            
            // Add Last Sent date in milliseconds
            values.put("LastSentDateTimeInMillis", "");
            
            // Add Event State
            values.put("EventState", session.getCurrentPageIndex());

            // The row starts with ResponseStatus 0, the status that setupSurvey deletes on a later
            // run when responses are not recorded; an insert error is only logged, so the session
            // keeps an id with no row behind it.
            try
            {
                // Now insert into SurveyResponse table.
                DatabaseHelper.getDatabase().insert("OA_SURVEYRESPONSE", null, values);
            }
            catch (Exception ex)
            {
                Log.e(logTag, "Database Error, CustomView3,saveAnswers,line:186 - " + ex.getMessage());
            }

        }
    }

    /**
     * Moving on posts the completed surveys, as the other intro pages post their responses.
     */
    @Override
    public void goToNextPage()
    {
        SurveyResponseSender.sendPendingResponses();
        super.goToNextPage();
    }

    /*
     * Back key handling for unfinished survey
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The database is touched only for an unsubmitted, uncompleted survey; the key still goes
        // to the base handler, so back navigation proceeds either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && (!surveySubmitted))
        {
            if (Session.getInstance().surveyCompleted == false)
            {
                // Update Survey Response status to 0.
                TableGateway.executeSql("UPDATE OA_SURVEYRESPONSE"
                        + " SET ResponseStatus = 0 " + "WHERE SurveyResponseID = " + session.surveyResponseId);
                }
        }
        return super.onKeyDown(keyCode, event);
    }

}
