/*
 * Builds one survey row for a free-text question: a title with a done button, a description and a
 * text field whose keyboard opens only after a tap. Text confirmed with the done button is kept
 * per questionId in a static map, so any later view of the same question starts prefilled with it.
 * The done button also sets SurveyIntroPage.currentSelection, writes the text to the question's
 * response row with status 2 and stamps the survey response as completed while the session flag is
 * unset. While responsesInitialized is false, construction starts a background insert of a
 * placeholder row with QuestionType 2.
 */
package com.welvelia.activities.intropages.survey;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.model.SurveyQuestion;
import com.welvelia.edgellhtf.R;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.IdGenerator;

public class OpenQuestionView extends SurveyResultLayout {
    /**
     * Static, so each new instance overwrites the value seen by all others; it is in dp, converted
     * when the row's height is set.
     */
    public static int viewHeight = 200;
    /**
     * Shared by all instances and kept for as long as the class is loaded; nothing here removes an
     * entry.
     */
    private static final Map<Long, String> savedTexts = new HashMap<Long, String>();
    private String ref;
    private long questionId;
    private EditText tf;
    private Session ss;
    private String responseId;

    public OpenQuestionView(final Context context, int noteIndex, String ref,
                            long questionId, int qSize) {

        super(context);

        setOrientation(LinearLayout.VERTICAL);

        /*
         * Set view size based on the question text field size
         */
        viewHeight = 110 + (qSize <= 10 ? 30 : 100);


        if (ref == null) {
            this.ref = "";
        } else {
            this.ref = ref;
        }

        this.questionId = questionId;
        this.ss = Session.getInstance();
        SurveyQuestion q = ss.surveyQuestions.elementAt(noteIndex);

        setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(viewHeight)));


        ScrollView sv = new ScrollView(context);
        addView(sv);
        /*
         * Add question title
         */
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.RIGHT);

        TextView tvh = new TextView(context);
        tvh.setId(R.id.tvsurveyopenquestionheader);
        tvh.setTextSize(18);
        tvh.setText(q.targetTitle);
        tvh.setTypeface(null, Typeface.BOLD);
        tvh.setTextColor(Color.BLACK);
        tvh.setPadding(0, ScreenDims.dp2px(10), 0, 0);
        tvh.setGravity(Gravity.CENTER_HORIZONTAL);

        ll.addView(tvh, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Ten spaces at text size 18 put a gap between the title and the done button.
        TextView spacer = new TextView(context);
        spacer.setTextSize(18);
        spacer.setText("          ");
        ll.addView(spacer, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ImageButton iballow = new ImageButton(context);
        iballow.setImageResource(R.drawable.donebtn);
        iballow.setBackgroundResource(0);
        iballow.setId(R.id.ibsurveyopenquestiondone);
        iballow.setPadding(0, ScreenDims.dp2px(10), 0, 0);
        ll.addView(iballow, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        this.addView(ll);
        /*
         * Add question description
         */
        TextView tv = new TextView(context);
        tv.setId(R.id.tvsurveyopenquestiondescription);
        tv.setTextSize(16);
        tv.setText(q.targetDescription);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(5), 0, 0);
        tv.setTextColor(Color.BLACK);
        addView(tv);
        /*
         * Add text field
         */
        tf = new EditText(context);
        tf.setWidth(LayoutParams.FILL_PARENT);

        // Height is in pixels, 30 or 100 by the same qSize test, unlike the dp row height above.
        tf.setHeight(qSize <= 10 ? 30 : 100);
        tf.setId(R.id.tfsurveyopenquestion);
        tf.setHint(R.string.txtTouchHere);
        // The field is prefilled with the text last saved for this question.
        if (savedTexts.get(questionId) != null) {
            tf.setText(savedTexts.get(questionId));
        }
        tf.setGravity(Gravity.TOP);
        tf.setTextColor(Color.RED);
        tf.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(10), ScreenDims.dp2px(10),
                ScreenDims.dp2px(10));
        tf.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        final Context context1 = context;
        addView(tf);

        /*
         * Set onClickListener so it doesn't open keypad right away
         */

        tf.setFocusableInTouchMode(false);

        tf.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Focus is allowed and taken only here; the done button turns it off again, so
                // each edit starts with a tap.
                tf.setFocusableInTouchMode(true);
                tf.requestFocus();
                InputMethodManager mgr = (InputMethodManager) context1.getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard state, forcing it shown when hidden.
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            }
        });
        // With no description, all children, the done button and text field included, are dropped
        // for a 100 dp blank, so this question cannot be answered from this row.
        if (q.targetDescription == null) {
            this.removeAllViews();
            TextView space = new TextView(context);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(100));
            this.addView(space, tlp);
        }

        // Each row except the last gets a 1 px divider at its bottom.
        if (noteIndex != Session.getInstance().surveyQuestions.size() - 1) {
            TextView stv = new TextView(context);
            stv.setBackgroundResource(R.drawable.bg);
            LinearLayout.LayoutParams stlp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 1);
            this.addView(stv, stlp);
        }
        iballow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the text is read, so the stored value is the
                // field's content at the moment of the tap.
                mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The text is stored in the shared static and for this question before the update,
                // so a rebuilt view of this question starts from it.
                SurveyIntroPage.currentSelection = tf.getText().toString();
                savedTexts.put(questionId, SurveyIntroPage.currentSelection);
                tf.setText(SurveyIntroPage.currentSelection);

                // The full text is written, not truncated, with single quotes doubled for SQL;
                // ResponseNumber is always 0 for this type. If the placeholder row does not exist
                // yet, the UPDATE changes nothing.
                String sql = "UPDATE OA_SURVEYQUESTIONRESPONSE" +
                        " SET ResponseStatus = 2, ResponseNumber = 0, " +
                        "ResponseText = '" + tf.getText().toString().replace("'", "''") + "' " +
                        " WHERE SurveyQuestionID = " + questionId +
                        " AND SurveyResponseID = " + ss.surveyResponseId;

                TableGateway.executeSql(sql);

                // The survey response is stamped with the current GMT time only while
                // surveyCompleted is false; the flag is set only after a successful write, so a
                // failure is retried on the next confirm.
                if (!ss.surveyCompleted) {
                    sql = "UPDATE OA_SURVEYRESPONSE SET ResponseStatus = 2 , CompletedDateTime = '"
                            + DeviceInfo.currentGmtTimestamp()
                            + "' WHERE SurveyResponseID = "
                            + ss.surveyResponseId;

                    if (TableGateway.executeSql(sql)) {
                        Session.getInstance().surveyCompleted = true;
                    }
                }

                // Clearing focus and touch-mode focus puts the field back in its tap-to-edit
                // state.
                tf.clearFocus();
                tf.setFocusableInTouchMode(false);

                tf.clearFocus();
                tf.setFocusableInTouchMode(false);
            }
        });
    /* Insert a placeholder "not answered" response in the background */
        if (!Session.getInstance().responsesInitialized) {

            // The flag is only read here, so each open-question row built while it is false starts
            // its own insert.
            OpenSaveThread s = new OpenSaveThread();
            s.start();

        }
    }

    /**
     * Runs saveAnswers off the UI thread; the thread is started and never joined.
     */
    final class OpenSaveThread extends Thread {
        @Override
        public void run() {
            saveAnswers();
        }
    }

    /**
     * Inserts one placeholder row: a fresh id from IdGenerator, the session's surveyResponseId,
     * QuestionType 2, status 0, number 0 and the text "not answered".
     */
    public void saveAnswers() {
        Session session = Session.getInstance();
        long programId = session.surveyResponseId;
        int surveyId = IdGenerator.getSurveyId();
        IdGenerator.getPublicReference();
        responseId = null;


        responseId = IdGenerator.nextSurveyQuestionResponseId();

        if (tf.getText().toString() == null) {
        }


        ContentValues values = new ContentValues();
        values.put("SurveyQuestionResponseID", responseId);
        values.put("OrganizationID", session.account.getOrganizationId());
        values.put("SurveyResponseID", programId);
        values.put("SurveyID", surveyId);
        values.put("SurveyQuestionID", questionId);
        values.put("QuestionType", 2);
        values.put("QuestionPublicRef", ref);
        values.put("ResponseStatus", 0);
        values.put("ResponseNumber", 0);
        values.put("ResponseText", "not answered");

        // A failed insert is logged and not rethrown, so the row is simply missing and later
        // updates match nothing.
        try {
            DatabaseHelper.getDatabase().insert("OA_SURVEYQUESTIONRESPONSE",
                    null, values);

        } catch (Exception ex) {
            Log.e("Database Error", "CustomView3,saveAnswers,line:186" + " - " + ex.getMessage());
        }

    }

}
