/*
 * Builds one survey row for a question answered by picking from a list: bold title, description, a
 * label with the current answer and a round button. The question and its notice are read from the
 * Session singleton at position noteIndex. While the session's responsesInitialized flag is false,
 * construction starts a background insert of a placeholder response row with status 0. Tapping the
 * button copies this row's choices into Session.currentEnumAnswers and asks the host
 * SurveyIntroPage to open the SurveyQuestions screen. The picked text returns through onResult,
 * which updates the label and calls updateResponse to store the answer with status 2.
 */
package com.welvelia.activities.intropages.survey;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Notice;
import com.welvelia.model.Session;
import com.welvelia.model.SurveyQuestion;
import com.welvelia.edgellhtf.R;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.IdGenerator;

import java.util.Vector;

public class EnumQuestionView extends SurveyResultLayout {
    private SurveyQuestion q = null;
    private String responseId;
    private Session ss;
    private Vector<Notice> EnumChoices;
    /**
     * Static, so it holds the title of whichever enum row was tapped last, shared by every
     * instance.
     */
    public static String selectedLabel;
    private String ref;
    private TextView tf;
    private long questionId;

    public EnumQuestionView(final Context context, final int noteIndex, String ref, long questionId, String noteText, Vector<Notice> EnumChoices) {
        super(context);
        this.EnumChoices = EnumChoices;

        setOrientation(LinearLayout.VERTICAL);
        // A null ref is stored as an empty string, so the QuestionPublicRef column of the
        // placeholder row is never null.
        if (ref == null) {
            this.ref = "";
        } else {
            this.ref = ref;
        }

        this.questionId = questionId;
        this.ss = Session.getInstance();
        // noteIndex indexes both surveyQuestions and notices, so it must be in range for both, or
        // elementAt throws ArrayIndexOutOfBoundsException.
        this.q = ss.surveyQuestions.elementAt(noteIndex);
        this.ss = Session.getInstance();
        Notice note = ss.notices.elementAt(noteIndex);
        this.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(120)));
        /*
         * Add question title
         */
        final TextView tv1 = new TextView(context);
        tv1.setId(R.id.tvsurveyenumheader);
        tv1.setTextSize(18);
        tv1.setText(q.targetTitle);
        tv1.setTypeface(null, Typeface.BOLD);
        tv1.setTextColor(Color.BLACK);
        tv1.setGravity(Gravity.CENTER);
        addView(tv1);
        /*
         * Add question description
         */
        TextView tv = new TextView(context);
        tv.setId(R.id.tvsurveyenumdescription);
        tv.setTextSize(16);
        tv.setText(q.targetDescription);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(5), 0, 0);
        tv.setTextColor(Color.BLACK);
        addView(tv);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.RIGHT);

        tf = new TextView(context);
        tf.setTextSize(18);
        // The label's id is noteIndex + 5 and the button's id is noteIndex, so for noteIndex 2 the
        // label gets id 7 and the button id 2.
        tf.setId(noteIndex + 5);
        if (note.text != null) {
            tf.setText(note.text);
        }
        // noteText decides the shown text: null shows the make-a-selection prompt, and over 25
        // characters keeps the first 25 plus "...", so a 30-character answer shows as 28
        // characters.
        if (noteText == null) {
            tf.setText(R.string.txtMakeSelection);
            tf.setTextColor(Color.BLUE);
        } else if (noteText.length() > 25) {
            tf.setText(noteText.toString().substring(0, 25) + "...");

        } else {
            tf.setText(noteText);
        }
        tf.setTypeface(null, Typeface.BOLD);
        tf.setTextColor(Color.BLUE);
        tf.setPadding(0, ScreenDims.dp2px(8), 0, 0);
        ll.addView(tf, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The colour is chosen by comparing the shown text with this literal, ignoring case, so
        // the prompt stays blue only while the txtMakeSelection resource reads the same words; any
        // answer turns red.
        if (tf.getText().toString().equalsIgnoreCase("Make a Selection")) {
            tf.setTextColor(Color.BLUE);
        } else  {
            tf.setTextColor(Color.RED);
        }

        ImageButton ib = new ImageButton(context);
        ib.setId(noteIndex);
        ib.setImageResource(R.drawable.round);
        ib.setBackgroundResource(0);
        ll.addView(ib, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        this.addView(ll);
        /*
         * Set onClickListener for next Q button
         */
        ib.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset before the choice screen opens; updateResponse later writes lastTouchedId
                // as ResponseNumber, so 0 is stored unless the choice screen sets it.
                SurveyQuestions.lastTouchedId = 0;
                    if(q.targetTitle != null) { // Remember the question title for the next screen
                        selectedLabel = q.targetTitle;
                }
                final Context context = v.getContext();
                // Populate the shared list of enum answers, fresh for each question.
                Session.getInstance().currentEnumAnswers = new Vector<Notice>();

                Session.getInstance().currentEnumAnswers.addAll(EnumChoices);
                // The button sits in the horizontal layout, which sits in this row, so two
                // getParent calls reach this view; moving the button into another container breaks
                // the cast.
                EnumQuestionView customerView = (EnumQuestionView) v.getParent().getParent();
                ((SurveyIntroPage) context).openQuestionScreen(customerView, SurveyQuestions.class, noteIndex);
            }
        });
        // With no description, every child built above is dropped and replaced by a 100 dp blank,
        // so neither the button nor the answer label is shown for that row.
        if (q.targetDescription == null) {
            this.removeAllViews();
            TextView spacer = new TextView(context);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(100));
            this.addView(spacer, tlp);
        }
        // Each row except the last gets a 1 px divider at its bottom.
        if (noteIndex != Session.getInstance().surveyQuestions.size() - 1) {
            TextView stv = new TextView(context);
            stv.setBackgroundResource(R.drawable.bg);
            LinearLayout.LayoutParams stlp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 1);
            this.addView(stv, stlp);
        }
        // Insert a placeholder "not answered" response in the background
        if (!Session.getInstance().responsesInitialized) {
            // The flag is only read here, so each enum row built while it is false starts its own
            // insert; the insert runs alongside the UI thread.
            EnumSaveThread s = new EnumSaveThread();
            s.start();

        }
    }

    /**
     * updateResponse depends on the placeholder row already existing, because an UPDATE that
     * matches no row changes nothing. ResponseText is the label as shown, so a long answer is
     * stored truncated, and single quotes are doubled for SQL, e.g. O'Brien becomes O''Brien.
     */
    public void updateResponse() {
        String sql;
        Session session = Session.getInstance();


        sql = "UPDATE OA_SURVEYQUESTIONRESPONSE SET ResponseStatus = 2, ResponseNumber = " + SurveyQuestions.lastTouchedId + ", " +
                "ResponseText = '" + tf.getText().toString().replace("'", "''") +
                "' WHERE SurveyQuestionID = " + questionId + " AND SurveyResponseID = " + session.surveyResponseId;

        TableGateway.executeSql(sql);

        // The survey response is stamped with the current GMT time only while surveyCompleted is
        // false; the flag is set only when executeSql reports success, so a failed write is tried
        // again on the next update.
        if (!session.surveyCompleted) {
            sql = "UPDATE OA_SURVEYRESPONSE SET ResponseStatus = 2 , CompletedDateTime = '"
                    + DeviceInfo.currentGmtTimestamp()
                    + "' WHERE SurveyResponseID = "
                    + session.surveyResponseId;

            if (TableGateway.executeSql(sql)) {
                Session.getInstance().surveyCompleted = true;
            }
        }


    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        super.onResult(requestCode, resultCode, data);

        String returnValue = data.getStringExtra("result");


        if (!returnValue.equalsIgnoreCase("")) {
            // A result over 25 characters is truncated and keeps the label's earlier colour; only
            // results of 25 characters or fewer get their colour chosen again.
            if (returnValue.length() > 25) {
                tf.setText(returnValue.toString().substring(0, 25) + "...");
            } else {
                tf.setText(returnValue);

                if (tf.getText().toString().equalsIgnoreCase("Make a Selection")) {
                    tf.setTextColor(Color.BLUE);
                } else {
                    tf.setTextColor(Color.RED);
                }

            }
        } else {// when user pres back button without  choosing any value from next pages
            tf.setText(R.string.txtMakeSelection);
            tf.setTextColor(Color.BLUE);
        }
        // Runs in every branch, so backing out with an empty result still stores status 2 with the
        // prompt text as ResponseText.
        updateResponse();

    }


    /**
     * Runs saveAnswers off the UI thread; the thread is started and never joined.
     */
    final class EnumSaveThread extends Thread {
        @Override
        public void run() {
            saveAnswers();
        }
    }

    /**
     * Inserts one placeholder row: a fresh id from IdGenerator, the session's surveyResponseId,
     * QuestionType 3, status 0, number 0 and the text "not answered". A failed insert is logged
     * and not rethrown.
     */
    public void saveAnswers() {
        Session session = Session.getInstance();
        long programId = session.surveyResponseId;
        int surveyId = IdGenerator.getSurveyId();
        responseId = null;
        responseId = IdGenerator.nextSurveyQuestionResponseId();

        ContentValues values = new ContentValues();
        values.put("SurveyQuestionResponseID", responseId);
        values.put("OrganizationID", session.account.getOrganizationId());
        values.put("SurveyResponseID", programId);
        values.put("SurveyID", surveyId);
        values.put("SurveyQuestionID", questionId);
        values.put("QuestionType", 3);
        values.put("QuestionPublicRef", ref);
        values.put("ResponseStatus", 0);
        values.put("ResponseNumber", 0);
        values.put("ResponseText", "not answered");

        try {
            DatabaseHelper.getDatabase().insert("OA_SURVEYQUESTIONRESPONSE",
                    null, values);

        } catch (Exception ex) {
            Log.e("Database Error", "CustomView3,saveAnswers,line:186" + " - " + ex.getMessage());
        }

    }
    /**
     * Returns the same vector given to the constructor, as a raw Vector.
     */
    public Vector getEnumAnswers ()
    {
        return EnumChoices;
    }

}
