/*
 * Builds one survey row for a 0 to 10 rating question: title, description, the current number, a
 * SeekBar, a scale line and min and max labels read from CM_SURVEYQUESTION. The row registers
 * itself as the SeekBar's listener, so each progress change sets the number, stores it in
 * Session.lastRangeValue and, unless a restore is running, writes it to the response row. The
 * start position comes from lastRangeValue, a single session value shared by every range row.
 * While responsesInitialized is false, construction starts a background insert of a placeholder
 * row with QuestionType 9.
 */
package com.welvelia.activities.intropages.survey;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.model.SurveyQuestion;
import com.welvelia.edgellhtf.R;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.IdGenerator;
import com.welvelia.utilities.KeyValue;

public class RangeQuestionView extends SurveyResultLayout implements
        SeekBar.OnSeekBarChangeListener {
    private TextView tf, sl;
    private String ref;
    private long questionId;
    private String responseId;
    /**
     * Read when the field initialisers run, before the constructor body, so a new range row starts
     * at the value last set on any range row.
     */
    private int lastValue = Session.getInstance().lastRangeValue;
    /**
     * False while a non-zero value is restored, so the setProgress call in the constructor does
     * not write an update. After that, every change is saved.
     */
    private boolean saveOnChange = true;

    public RangeQuestionView(Context context, int noteIndex, String ref,
                             long questionId) {

        super(context);
        setOrientation(LinearLayout.VERTICAL);
        if (ref == null) {
            this.ref = "";
        } else {
            this.ref = ref;
        }
        this.setId(R.id.llsurveyrangequestion);

        this.questionId = questionId;
        Session s = Session.getInstance();
        SurveyQuestion q = s.surveyQuestions.elementAt(noteIndex);


        // The row is read at [0][0] for the min label and [0][1] for the max label, following the
        // SELECT order, so the query must return at least one row with both columns, or the array
        // access throws.
        KeyValue maxminlabel[][] = TableGateway
                .queryRows("SELECT MInAnswerLabel, MaxAnswerLabel"
                        + " FROM CM_SURVEYQUESTION"
                        + " WHERE ORGANIZATIONID"
                        + " and SurveyQuestionID"
                        + "=" + questionId);

        String minlabel = "";
        String maxlabel = "";

        // A null label stays an empty string in the label line.
        if (maxminlabel[0][0].value != null)
            minlabel = maxminlabel[0][0].value.toString();
        if (maxminlabel[0][1].value != null)
            maxlabel = maxminlabel[0][1].value.toString();

        this.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(200)));
        /*
         * Add question title
         */
        final TextView tv1 = new TextView(context);
        tv1.setId(R.id.tvsurveyrangequestionheader);
        tv1.setTextSize(18);
        tv1.setText(q.targetTitle);
        tv1.setPadding(0, ScreenDims.dp2px(10), 0, 0);
        tv1.setTypeface(null, Typeface.BOLD);
        tv1.setTextColor(Color.BLACK);
        tv1.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(tv1);
        /*
         * Add question description
         */
        TextView tv = new TextView(context);
        tv.setId(R.id.tvsurveyrangequestiondescription);
        tv.setTextSize(16);
        tv.setText(q.targetDescription);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(5), 0, 0);
        tv.setTextColor(Color.BLACK);
        addView(tv);

        /*
         * Add result TextView & SeekBar
         */
        this.tf = new TextView(context);
        this.tf.setTextSize(23);
        this.tf.setText("0");
        this.tf.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
        this.tf.setTextColor(Color.RED);
        this.tf.setId(R.id.tvsurveyrangequestionresult);
        this.tf.setGravity(Gravity.CENTER_HORIZONTAL);

        SeekBar sb = new SeekBar(context);
        sb.setPressed(true);
        sb.setProgress(0);
        // The maximum is fixed at 10, matching the labels that read 0 to 10.
        sb.setMax(10);
        sb.setId(0);
        sb.setPadding(ScreenDims.dp2px(50), 0, 0, 0);
        // The listener is attached before the restore below. setProgress only calls back when the
        // value changes, so restoring 0 triggers nothing, while restoring e.g. 7 calls
        // onProgressChanged, which sets the text to "7" and lastRangeValue to 7 but writes no SQL,
        // as saveOnChange is false.
        sb.setOnSeekBarChangeListener(this);

        if (lastValue == 0) {
            tf.setText("0");
            saveOnChange = true;
            sb.setProgress(0);

        } else {
            tf.setText("" + lastValue);
            saveOnChange = false;
            sb.setProgress(lastValue);
            saveOnChange = true;
        }

        this.addView(tf);
        this.addView(sb, new LinearLayout.LayoutParams(ScreenDims.dp2px(250), LayoutParams.WRAP_CONTENT));

        this.sl = new TextView(context);
        this.sl.setPadding(ScreenDims.dp2px(50), 0, 0, 0);
        this.sl.setTextSize(16);
        this.sl.setTextColor(Color.BLACK);
        // The spaces place 0 and 10 near the ends of the 250 dp bar; the spacing is fixed text and
        // does not follow the bar's width.
        this.sl.setText("0                                            10");

        /*
         * Add scale labels
         */

        this.addView(sl);
        TextView tsl = new TextView(context);
        tsl.setTextSize(16);
        // Min and max labels are separated by a fixed run of spaces, so long labels push the max
        // label to the right or onto another line.
        tsl.setText(minlabel + "                  " + maxlabel);
        tsl.setPadding(ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5), 0);
        tsl.setTextColor(Color.BLACK);
        addView(tsl);
        // With no description, all children, the SeekBar included, are dropped for a 100 dp blank,
        // so the rating cannot be changed from this row.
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
            // The flag is only read here, so each range row built while it is false starts its own
            // insert.
            RangeSaveThread saveThread = new RangeSaveThread();
            saveThread.start();

        }
    }

    final class RangeSaveThread extends Thread {
        @Override
        public void run() {
            saveAnswers();
        }
    }

    /**
     * ResponseNumber is the label's text placed into the SQL, always the digits onProgressChanged
     * wrote, e.g. "7" gives ResponseNumber = 7. ResponseText is not set, so the placeholder's "not
     * answered" text stays. The survey response is then stamped completed while surveyCompleted is
     * false.
     */
    public void updateResponse() {
        Session session = Session.getInstance();
        String sql = "UPDATE OA_SURVEYQUESTIONRESPONSE SET "
                + "ResponseStatus = 2, ResponseNumber"
                + " = " + tf.getText().toString() + " WHERE "
                + "SurveyQuestionID = " + questionId
                + " AND SurveyResponseID = "
                + session.surveyResponseId;

        TableGateway.executeSql(sql);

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


    /**
     * Inserts one placeholder row: a fresh id from IdGenerator, the session's surveyResponseId,
     * QuestionType 9, status 0, number 0 and the text "not answered"; a failure is logged and not
     * rethrown.
     */
    public void saveAnswers() {
        Session session = Session.getInstance();

        long programId = session.surveyResponseId;
        int surveyId = IdGenerator.getSurveyId();
        IdGenerator.getPublicReference();
        responseId = null;

        responseId = IdGenerator.nextSurveyQuestionResponseId();

        ContentValues values = new ContentValues();
        values.put("SurveyQuestionResponseID", responseId);
        values.put("OrganizationID", session.account.getOrganizationId());
        values.put("SurveyResponseID", programId);
        values.put("SurveyID", surveyId);
        values.put("SurveyQuestionID", questionId);
        values.put("QuestionType", 9);
        values.put("QuestionPublicRef", ref);
        values.put("ResponseStatus", 0);
        values.put("ResponseNumber", 0);
        values.put("ResponseText", "not answered");

        try {
            DatabaseHelper.getDatabase().insert("OA_SURVEYQUESTIONRESPONSE",
                    null, values);

        } catch (Exception e) {
            Log.e("Database Error", "CustomView3,saveAnswers,line:186" + " - " + e.getMessage());
        }
    }

    /**
     * fromUser is ignored, so user drags and later programmatic changes are handled alike. Each
     * reported step runs updateResponse on the UI thread, so a drag from 0 to 10 can issue up to
     * ten pairs of updates.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        tf.setText("" + progress);
        Session.getInstance().lastRangeValue = progress;
        if (saveOnChange) {
            updateResponse();
            saveOnChange = true;
        }
    }

    /**
     * Tracking start and stop need no action, since each progress change is handled as it happens.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
