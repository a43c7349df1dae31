/*
 * Activity that lists every program in the session so the user can pick one. Each row shows the
 * program's welcome image, its title and its subtitle. Touching a row sets the session program id,
 * reloads the intro-page sequence for it and starts the activity for the first page's type,
 * closing this screen. The back key ends the whole process.
 */
package com.welvelia.activities.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.intropages.GetEmailIntroPage;
import com.welvelia.activities.intropages.GetSeatIntroPage;
import com.welvelia.activities.intropages.GuideIntroPage;
import com.welvelia.activities.intropages.InfoIntroPage;
import com.welvelia.activities.intropages.OptInIntroPage;
import com.welvelia.activities.intropages.PromoIntroPage;
import com.welvelia.activities.intropages.VisitLengthIntroPage;
import com.welvelia.activities.intropages.WelcomePage;
import com.welvelia.activities.intropages.map.MapIntroPage;
import com.welvelia.activities.intropages.survey.SurveyIntroPage;
import com.welvelia.model.AppConfig;
import com.welvelia.model.Session;
import com.welvelia.database.tables.ProgramTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.KeyValue;

public class MultiProgram extends Activity {

    /**
     * Builds the list in code inside the multiscreen layout. It puts a top shape before the first
     * row, a one-pixel black divider between rows and a bottom shape after the last row; with no
     * programs, neither shape is added.
     */
    private void initilisecontrols() {
        TextView tvTitle = (TextView) findViewById(R.id.mpTitleTV);
        TextView tvSubTitle = (TextView) findViewById(R.id.mpSubtitleTV);

        tvTitle.setText(R.string.txtPrograms);
        tvSubTitle.setText(R.string.txtChooseAProgram);

        LinearLayout ll = (LinearLayout) findViewById(R.id.mpTextLL);
        ll.setBackgroundResource(R.drawable.bg);

        // Get Multi screen linear-layout from xml
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.multiscreen);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Loads the programs when the session has none; the loop below reads the list from the
        // session afterwards.
        if (Session.getInstance().programs == null) {
            ProgramTable programTable = new ProgramTable();
            programTable.resetList().loadByName("SELECT * FROM CM_PROGRAM");
        }
        for (int i = 0; i < Session.getInstance().programs.size(); i++) {
            final AppConfig multipleorganisation = Session.getInstance().programs.elementAt(i);

            // Add header shape image
            if (i == 0) {
                ImageView title = new ImageView(this);
                title.setBackgroundResource(R.drawable.multiscreentopshape);
                title.setPadding(ScreenDims.dp2px(20), 0, 0, 0);
                linearLayout.addView(title);
            }

            LinearLayout horizontal = new LinearLayout(this);
            horizontal.setClickable(true);
            horizontal.setOrientation(LinearLayout.HORIZONTAL);
            horizontal.setBackgroundColor(Color.WHITE);
            horizontal.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10));
            ImageView img = new ImageView(this);

            // Each row's icon is the program's welcome image, found by its programId.
            KeyValue[][] kv = TableGateway
                    .queryRows("select localimagedata from cm_image where imageid=" + "(select welcomeimageid"
                            + " from cm_program where programid = "
                            + multipleorganisation.programId + ")");
            if ((kv != null) && (kv.length > 0)) {

                BitmapDrawable bitmapDrawable = (BitmapDrawable) (BitmapDrawable.createFromPath(kv[0][0].value
                        .toString()));
                img.setBackground(bitmapDrawable);
            }

            horizontal.addView(img, new ViewGroup.LayoutParams(ScreenDims.dp2px(57), ScreenDims.dp2px(57)));

            LinearLayout lltext = new LinearLayout(this);
            lltext.setOrientation(LinearLayout.VERTICAL);
            lltext.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
            TextView tvitem = new TextView(this);

            tvitem.setText(multipleorganisation.title);
            tvitem.setTextColor(Color.BLACK);
            tvitem.setTextSize(16);
            lltext.addView(tvitem);
            tvitem = new TextView(this);
            // The literal text "null" is treated like a missing subtitle and shown as an empty
            // line, keeping two lines per row.
            if ((multipleorganisation.subtitle != null)
                    && (!multipleorganisation.subtitle.equalsIgnoreCase("null")))
                tvitem.setText(multipleorganisation.subtitle);
            else
                tvitem.setText("");
            tvitem.setTextColor(Color.BLACK);
            tvitem.setTextSize(16);
            lltext.addView(tvitem);

            horizontal.addView(lltext, new ViewGroup.LayoutParams(ScreenDims.dp2px(165), ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout imggrp = new LinearLayout(this);
            imggrp.setPadding(ScreenDims.dp2px(20), ScreenDims.dp2px(10), 0, 0);
            ImageButton imgbtn = new ImageButton(this);
            imgbtn.setBackgroundResource(R.drawable.round);
            // The button's view id is the program id narrowed to int.
            imgbtn.setId((int) multipleorganisation.programId);
            imggrp.addView(imgbtn);
            horizontal.addView(imggrp);
            // A press (ACTION_DOWN) highlights the row, then switches program and navigates at
            // once, before release. Release restores white. Returning true consumes every touch
            // event on the row.
            horizontal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundColor(Color.LTGRAY);
                        Session.getInstance().setProgramId(multipleorganisation.programId);
                        Log.e("Program", "Program=" + multipleorganisation.programId);
                        AfterParsing();

                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setBackgroundColor(Color.WHITE);
                    }
                    return true;
                }
            });

            linearLayout.addView(horizontal, new ViewGroup.LayoutParams(ScreenDims.dp2px(300), ViewGroup.LayoutParams.WRAP_CONTENT));
            // Every row but the last is followed by a divider; the last gets the footer shape
            // instead.
            if (i != Session.getInstance().programs.size() - 1) {
                TextView line = new TextView(this);
                line.setBackgroundColor(Color.BLACK);
                line.setPadding(0, ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10));
                linearLayout.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
            } else {
                // Add footer shape image
                ImageView footer = new ImageView(this);
                footer.setBackgroundResource(R.drawable.multiscreenbottomshape);
                footer.setPadding(ScreenDims.dp2px(20), 0, 0, 0);
                linearLayout.addView(footer);
            }

        }
    }

    /**
     * Resets the index to -1 and loads the new program's regular pages, so the next-entry call
     * yields the first page, or a TABBAR entry when the program has none. The entry's type then
     * picks the activity; only the ten listed types start one.
     */
    public void AfterParsing() {
        KeyValue temp;
        IntroPageNavigationManager.currentPageIndex = -1;
        IntroPageNavigationManager.initTargetSeq();
        temp = IntroPageNavigationManager.getNextIntroPageDicEntry();
        int screenCode = IntroPageNavigationManager.pushScreenReturnType(temp);
        // finish only marks this activity to close, so startActivity below still launches from
        // this context.
        this.finish();
        System.gc();
        switch (screenCode) {
            case IntroPageType.WELCOME:
                startActivity(new Intent(this, WelcomePage.class));
                break;
            case IntroPageType.OPT_IN:
                startActivity(new Intent(this, OptInIntroPage.class));
                break;
            case IntroPageType.GET_EMAIL_ADDRESS:
                startActivity(new Intent(this, GetEmailIntroPage.class));
                break;
            case IntroPageType.VISIT_LENGTH:
                startActivity(new Intent(this, VisitLengthIntroPage.class));
                break;
            case IntroPageType.TEAM_GET_SEAT:
                startActivity(new Intent(this, GetSeatIntroPage.class));
                break;
            case IntroPageType.SURVEY:
                startActivity(new Intent(this, SurveyIntroPage.class));
                break;
            case IntroPageType.MAP:
                startActivity(new Intent(this, MapIntroPage.class));
                break;
            case IntroPageType.INFORMATION:
                startActivity(new Intent(this, InfoIntroPage.class));
                break;
            case IntroPageType.PROMOTION:
                startActivity(new Intent(this, PromoIntroPage.class));
                break;
            case IntroPageType.GUIDE:
                startActivity(new Intent(this, GuideIntroPage.class));
                break;
        }

        // Applies the slide animations to the transition just started.
        overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.multiprogram);
        initilisecontrols();

    }


    public boolean onTouch(View v, MotionEvent event) {
        return false;

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity and ends the process with System.exit instead of returning
        // to an earlier screen; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            this.finish();
            System.exit(0);
            return true;

        } else
            return super.onKeyDown(keyCode, event);
    }
}
