/*
 * Shows the answers of one enum question as tappable rows and records the tapped answer in
 * SurveyIntroPage's shared arrays. onCreate reads the question index from the CustomID extra,
 * builds one row per Session.currentEnumAnswers entry and ticks the answer already stored for that
 * index. onTouch highlights a row on press, stores its text as the selection and sets it as the
 * activity result. It then settles the highlight on release and brings back the earlier choice on
 * cancel. Rows, labels and ticks are found again through computed view ids rather than through
 * kept references.
 */
package com.welvelia.activities.intropages.survey;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.intropages.BaseIntroPageActivity;
import com.welvelia.model.Notice;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;

public class SurveyQuestions extends BaseIntroPageActivity implements View.OnTouchListener
{
    /**
     * Static, so it outlives each screen; a press sets it to the touched id plus one and a cancel
     * puts back the earlier value.
     */
    public static int lastTouchedId = 0;

    public static int actionIndex   = 1;

    public static int noSelection   = -1;

    int selectedIndex               = -1;

    /**
     * Index into SurveyIntroPage.selections and selectedIndexes, taken from the CustomID extra;
     * those arrays must already be sized by setupSurvey.
     */
    int questionIndex;

    int answerCount;

    TextView currentLabel;

    Notice currentAnswer;

    ImageView separator;

    String[] answerTexts;

    private LinearLayout answersLayout;

    private LinearLayout currentRow;

    /**
     * Snapshot taken on press, so that a cancelled touch can restore the index, the label and
     * lastTouchedId.
     */
    private int previousIndex       = -1;

    private String previousSelection;

    private int previousTouchedId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.updateLayout();

        Bundle extras = getIntent().getExtras();
        questionIndex = extras.getInt("CustomID");

        nextButton.setVisibility(View.INVISIBLE);
        subtitleText.setText(R.string.txtChooseResponse);
        subtitleText.setHeight(37);
        titleText.setText(EnumQuestionView.selectedLabel);

        // Back returns the label stored for this question as the result extra; if nothing was
        // chosen, it is still the initial label.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                System.gc();

                Intent intent = new Intent();
                intent.putExtra("result", SurveyIntroPage.selections[questionIndex]);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        ((RelativeLayout) findViewById(R.id.newtextlayout)).setVisibility(View.GONE);
        LinearLayout surveyAnswersLayout = (LinearLayout) findViewById(R.id.surveyans);
        surveyAnswersLayout.setVisibility(View.VISIBLE);
        surveyAnswersLayout.setMinimumHeight(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP));
        answersLayout = (LinearLayout) findViewById(R.id.surveyanswers);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Each answer is a Notice, and its enumAnswer text labels the row.
        answerCount = Session.getInstance().currentEnumAnswers.size();
        answerTexts = new String[answerCount];

        for (int index = 0; index < answerCount; index++)
        {
            currentAnswer = (Notice) Session.getInstance().currentEnumAnswers.elementAt(index);
            answerTexts[index] = currentAnswer.enumAnswer;

            currentRow = new LinearLayout(this);
            currentRow.setBackgroundColor(Color.WHITE);
            currentRow.setOrientation(LinearLayout.HORIZONTAL);
            // Id scheme: label = index, tick = (index + 5) * 10, row = (index + 100) * 10; for
            // index 2 that gives 2, 70 and 1020. The three ranges stay apart for up to 50 answers.
            currentRow.setId((index + 100) * 10);

            currentLabel = new TextView(this);
            currentLabel.setTypeface(null, Typeface.BOLD);
            currentLabel.setText(answerTexts[index]);
            currentLabel.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(10), 0, 0);
            currentLabel.setTextColor(Color.BLACK);
            currentLabel.setTextSize(18);
            currentLabel.setId(index);
            currentLabel.setSingleLine(true);
            currentLabel.setClickable(true);
            currentLabel.setOnTouchListener(this);

            currentRow.addView(currentLabel, new ViewGroup.LayoutParams(ScreenDims.dp2px(270),
                    ScreenDims.dp2px(50)));

            ImageView currentTick = new ImageView(this);
            currentTick.setBackgroundResource(R.drawable.tick);
            currentTick.setId((index + 5) * 10);
            currentTick.setPadding(0, ScreenDims.dp2px(50), 0, 0);
            // Ticks start hidden; only the stored answer's tick is shown below.
            currentTick.setVisibility(View.GONE);
            currentRow.addView(currentTick, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            answersLayout.addView(currentRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Reopening a question shows the black tick on the stored answer; -1 matches no index,
            // so no tick shows.
            if (SurveyIntroPage.selectedIndexes[questionIndex] == index)
            {
                ((LinearLayout) findViewById((SurveyIntroPage.selectedIndexes[questionIndex] + 100) * 10))
                        .setBackgroundColor(Color.WHITE);

                ((TextView) findViewById(SurveyIntroPage.selectedIndexes[questionIndex])).setTextColor(Color.BLACK);

                ((ImageView) findViewById((SurveyIntroPage.selectedIndexes[questionIndex] + 5) * 10)).setVisibility(View.VISIBLE);

                ((ImageView) findViewById((SurveyIntroPage.selectedIndexes[questionIndex] + 5) * 10))
                        .setBackgroundResource(R.drawable.tick);
            }

            // Separators go only between rows, never after the last one.
            if (index != (answerCount - 1))
            {
                separator = new ImageView(this);
                separator.setBackgroundResource(R.drawable.line);
                answersLayout.addView(separator);
            }

        }

        super.onResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // The state from before this press is saved for ACTION_CANCEL.
            previousIndex = SurveyIntroPage.selectedIndexes[questionIndex];
            previousSelection = SurveyIntroPage.selections[questionIndex];
            previousTouchedId = lastTouchedId;
            // A label's id equals its answer index, so it is stored directly as the selected
            // index.
            SurveyIntroPage.selectedIndexes[questionIndex] = v.getId();
            lastTouchedId = v.getId() + 1;
        }

        // On press, the touched row turns gray with white text and a white tick, and every other
        // row is reset.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            TextView lastActionTextView = ((TextView) findViewById(noSelection));
            ((LinearLayout) findViewById((v.getId() + 100) * 10)).setBackgroundColor(Color.GRAY);

            ((TextView) findViewById(v.getId())).setTextColor(Color.WHITE);

            ((ImageView) findViewById((SurveyIntroPage.selectedIndexes[questionIndex] + 5) * 10)).setVisibility(View.VISIBLE);

            ((ImageView) findViewById((SurveyIntroPage.selectedIndexes[questionIndex] + 5) * 10))
                    .setBackgroundResource(R.drawable.tick_white);

            for (int index = 0; index < answerCount; index++)
            {
                if (index != v.getId())
                {
                    ((ImageView) findViewById((index + 5) * 10)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById((index + 100) * 10)).setBackgroundColor(Color.WHITE);
                    ((TextView) findViewById(index)).setTextColor(Color.BLACK);
                }

            }
            // The selection and the result are set on press, so leaving by any route returns this
            // answer.
            SurveyIntroPage.selections[questionIndex] = ((TextView) v).getText().toString();

            Intent intent = new Intent();
            intent.putExtra("result", SurveyIntroPage.selections[questionIndex]);
            setResult(RESULT_OK, intent);
        }

        // On release every row goes back to white with black text, and only the touched row keeps
        // a tick, now the black one.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            for (int index = 0; index < answerCount; index++)
            {
                if (index != v.getId())
                {
                    ((ImageView) findViewById((index + 5) * 10)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById((index + 100) * 10)).setBackgroundColor(Color.WHITE);
                    ((TextView) findViewById(index)).setTextColor(Color.BLACK);
                }
                else
                {
                    ((ImageView) findViewById((index + 5) * 10)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById((index + 5) * 10)).setBackgroundResource(R.drawable.tick);
                    ((LinearLayout) findViewById((index + 100) * 10)).setBackgroundColor(Color.WHITE);
                    ((TextView) findViewById(index)).setTextColor(Color.BLACK);
                }
            }
        }

        // Cancel undoes the press: with answer 1 stored and answer 3 pressed, selectedIndexes goes
        // back to 1, only tick 1 shows, and the result goes back to the earlier label.
        if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            ((LinearLayout) findViewById((v.getId() + 100) * 10)).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(v.getId())).setTextColor(Color.BLACK);

            SurveyIntroPage.selectedIndexes[questionIndex] = previousIndex;
            SurveyIntroPage.selections[questionIndex] = previousSelection;
            lastTouchedId = previousTouchedId;
            for (int index = 0; index < answerCount; index++)
            {
                ((ImageView) findViewById((index + 5) * 10)).setVisibility(index == previousIndex ? View.VISIBLE : View.GONE);
                ((ImageView) findViewById((index + 5) * 10)).setBackgroundResource(R.drawable.tick);
            }

            Intent intent = new Intent();
            intent.putExtra("result", SurveyIntroPage.selections[questionIndex]);
            setResult(RESULT_OK, intent);
        }

        // Consuming every event keeps the UP or CANCEL that follows a press coming to this
        // listener.
        return true;
    }
}
