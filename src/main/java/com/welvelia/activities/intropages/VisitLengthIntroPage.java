/*
 * Builds one row per visit-length option from a pipe-separated list of label:value pairs. It falls
 * back to DeviceInfo.waitTimeOptions when the configured list is missing or contains "null". Rows,
 * labels and ticks get view ids computed from the row index. onTouch rebuilds those ids to
 * highlight the touched row, save its value under VISIT_LENGTH_KEY and reset the other rows.
 */
package com.welvelia.activities.intropages;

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
import com.welvelia.edgellhtf.R;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.EventKeys;
import com.welvelia.model.Session;
import com.welvelia.utilities.GeneralUtils;

/**
 * Single-choice list of visit lengths; the choice is held in the static selectedIndex so it
 * survives recreating the activity, and its value is saved as a customer response.
 */
public class VisitLengthIntroPage extends BaseIntroPageActivity implements View.OnTouchListener
{
    /**
     * Parallel arrays: answerOptions holds the raw label:value entries, and answerValues holds the
     * space-stripped value at the same index.
     */
    String[] answerOptions, answerValues;
    private TextView answerLabel;
    private LinearLayout answersContainer;
    private ImageView tickImage;
    private LinearLayout separatorLayout;
    /**
     * -1 means nothing is chosen, so no tick is shown when the rows are built.
     */
    public static int selectedIndex = -1;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        super.updateLayout();

        // Set default wait time string:
        if (pageInfo.visitLengthOverrideList==null || pageInfo.visitLengthOverrideList.equalsIgnoreCase("null") || pageInfo.visitLengthOverrideList.indexOf("null") != -1)
            pageInfo.visitLengthOverrideList = DeviceInfo.waitTimeOptions;

        // For example, "Short:30|Long:90" gives two entries, and each is later split on its colon.
        answerOptions = GeneralUtils.split(pageInfo.visitLengthOverrideList, "|");

        // Setup text layout:
        RelativeLayout textLayout = (RelativeLayout) findViewById(R.id.newtextlayout);
        // The text layout is hidden, and the answer list takes the screen instead.
        textLayout.setVisibility(View.GONE);
        // showBanner picks which of two answer containers is used.
        if (pageInfo.showBanner)
        {
            answersContainer = (LinearLayout) findViewById(R.id.surveyansfull);
            answersContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            answersContainer = (LinearLayout) findViewById(R.id.surveyans);
            answersContainer.setVisibility(View.VISIBLE);
        }

        answersContainer.setMinimumHeight(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP);

        LinearLayout answersLayout = (LinearLayout) findViewById(R.id.surveyanswers);
        answersLayout.setBackgroundColor(Color.TRANSPARENT);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        answerValues = new String[answerOptions.length];

        for (int i = 0; i < answerOptions.length; i++) {
            // options[0] is the label and options[1] the value, so every entry must split into at
            // least two parts or the read of options[1] throws.
            String [] options = GeneralUtils.split(answerOptions[i],":");

            LinearLayout answersLl = new LinearLayout(this);
            answersLl.setBackgroundColor(Color.WHITE);
            answersLl.setOrientation(LinearLayout.HORIZONTAL);
            // The row id is (i+100)*10, so row 2 gets 1020. onTouch rebuilds the same number from
            // the label id to find the row.
            answersLl.setId(((i+100)*10) + 0);

            answerLabel = new TextView(this);
            answerLabel.setText(options[0]);

            // Spaces are stripped only from the value, so " 30 min" is saved as "30min" while the
            // label keeps its text.
            String temp = options[1].replace(" ", "");
            answerValues[i] = temp;

            answerLabel.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(10), 0, 0);
            // The label id is the plain index, which onTouch uses both as the row number and as
            // selectedIndex.
            answerLabel.setId(i);
            answerLabel.setTypeface(null, Typeface.BOLD);
            answerLabel.setTextColor(Color.BLACK);
            answerLabel.setTextSize(18);
            answerLabel.setSingleLine(true);
            answerLabel.setClickable(true);
            answerLabel.setOnTouchListener(this);
            answersLl.addView(answerLabel, new ViewGroup.LayoutParams(ScreenDims.dp2px(270), ScreenDims.dp2px(50)));

            tickImage = new ImageView(this);
            tickImage.setBackgroundResource(R.drawable.tick);
            // The tick id is (i+5)*10, so row 2 gets 70.
            tickImage.setId(((i+5) * 10)+ 0);
            tickImage.setPadding(0, ScreenDims.dp2px(50), 0, 0);
            tickImage.setVisibility(View.GONE);

            // Restores the tick for a choice made before the page was rebuilt.
            if (selectedIndex == i)
            {
                tickImage.setVisibility(View.VISIBLE);
                answerLabel.setTextColor(Color.BLACK);
            }
            answersLl.addView(tickImage,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(50)));

            answersLayout.addView(answersLl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(50)));
            // Separators go between rows only, with none after the last row.
            if (i != answerOptions.length - 1)
            {
                separatorLayout = new LinearLayout(this);
                separatorLayout.setBackgroundResource(R.drawable.line);
                answersLayout.addView(separatorLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        isLoaded = super.showBannerForScreen(pageInfo.showBanner, 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On press, the touched row turns grey with white text and a white tick, and its value is
        // saved at once. Every other row is reset to white, black text and no tick.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            ((LinearLayout) findViewById(((v.getId()+100)*10) + 0)).setBackgroundColor(Color.GRAY);
            ((TextView) findViewById(v.getId())).setTextColor(Color.WHITE);
            ((ImageView) findViewById(((v.getId()+5)*10)+ 0)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(((v.getId()+5)*10)+ 0)).setBackgroundResource(R.drawable.tick_white);
            // The label id is the row index, so it doubles as the selection; its value is stored
            // as the visit length response.
            selectedIndex = v.getId();
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.VISIT_LENGTH_KEY, answerValues[selectedIndex], Session.getInstance().getValidProgramId(), false);

            for (int count=0; count<answerOptions.length; count++)
            {
                if (count!=v.getId())
                {
                    ((LinearLayout) findViewById(((count+100)*10) + 0)).setBackgroundColor(Color.WHITE);
                    ((TextView) findViewById(count)).setTextColor(Color.BLACK);
                    ((ImageView) findViewById(((count+5)*10)+ 0)).setVisibility(View.GONE);
                }
            }

        }
        // On release, the touched row returns to white with black text and a black tick, leaving
        // the tick as the mark of the saved choice.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            for (int count=0; count<answerOptions.length; count++)
            {
                if (count==v.getId())
                {
                    ((LinearLayout) findViewById(((count+100)*10) + 0)).setBackgroundColor(Color.WHITE);
                    ((TextView) findViewById(count)).setTextColor(Color.BLACK);
                    ((ImageView) findViewById(((count+5)*10)+ 0)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(((count+5)*10)+ 0)).setBackgroundResource(R.drawable.tick);
                }
            }
        }
        // A cancelled gesture restores the row's white background and black text. The response
        // saved on press is kept, and the tick stays visible.
        if(event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            ((LinearLayout) findViewById(((v.getId()+100)*10) + 0)).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(selectedIndex)).setTextColor(Color.BLACK);
        }

        // Returning true for ACTION_DOWN is what makes Android deliver the later UP or CANCEL
        // events to this listener.
        return true;
    }
}
