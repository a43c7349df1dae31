/*
 * Lists the definition choices as white rows inside the base class's middle layout, one per label,
 * each with a bold label, a tick image and divider images between rows. Views get computed ids so
 * that onTouch can find a row's parts from the touched label alone: row (i+1)*100, label i*10,
 * tick i*10+1. A press greys the row and moves the single tick from selectedIndex to the touched
 * index. The base Back button is rebound to save and open SettingsMenuItem, then finish this page.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.TransactionItem;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;

/**
 * Picker for the movie definition index (0 to 2). Touching a row stores the index in
 * DeviceInfo.movieDownloadDefinition, and the Back button saves it.
 */
public class SettingsMovieDefinition extends BaseMenuItem implements View.OnTouchListener {
    private TextView Text;

    /**
     * Index whose tick is showing. It starts from DeviceInfo.movieDownloadDefinition and is
     * updated on each ACTION_DOWN.
     */
    private int selectedIndex;

    /**
     * Index of the label last touched, derived from its view id.
     */
    private int touchedIndex;

    private ImageView line;

    private ImageView tick;

    private Session settings3 = Session.getInstance();

    /**
     * Array order fixes the stored index: 0 is Automatic, 1 medium, 2 highest.
     */
    private final static int[] qualityLabels = new int[] { R.string.Automatic, R.string.MediumDef,
            R.string.HighestDef };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.backgroundType = 0;

        // A missing MenuItemID key makes getLong return 0, and a record with id 0 skips
        // loadMenuItemData.
        long menuItemId = getIntent().getExtras().getLong("MenuItemID");

        TransactionItem menuItem = new GpMenuItem(menuItemId);

        if ((menuItem != null) && (menuItem.gpMenuItemId != 0L)) {
            super.loadMenuItemData(menuItem);
        }
        // backButton and middleLinearLayout are used only after this call.
        super.onCreate(savedInstanceState);

        this.selectedIndex = DeviceInfo.movieDownloadDefinition;

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemSettings.saveSystemOverrides();

                // This intent carries no MenuItemID, so SettingsMenuItem falls back to its static
                // id from the last launch.
                Intent settings_menuitem = new Intent(SettingsMovieDefinition.this, SettingsMenuItem.class);

                startActivity(settings_menuitem);
                finish();
                overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
            }
        });

        super.setTitle2(getString(R.string.MovieDefinition));
        super.hideSubtitleLayout();

        this.middleLinearLayout.setBackgroundResource(R.drawable.bg);
        // The minimum height is the display height less 88 dp, converted to px.
        this.middleLinearLayout.setMinimumHeight(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 88));
        this.middleLinearLayout.setPadding(ScreenDims.dp2px(20), ScreenDims.dp2px(10), ScreenDims.dp2px(2),
                ScreenDims.TAB_HEIGHT_PX);
        for (int i = 0; i < qualityLabels.length; i++) {

            LinearLayout subLayouts = new LinearLayout(this);
            subLayouts.setOrientation(LinearLayout.HORIZONTAL);
            subLayouts.setBackgroundColor(Color.WHITE);
            // For example, i = 2 gives row id 300, label id 20 and tick id 21.
            subLayouts.setId((i + 1) * 100);

            this.Text = new TextView(this);
            this.Text.setText(qualityLabels[i]);
            this.Text.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(10), 0, 0);
            this.Text.setId(i * 10);
            this.Text.setTypeface(null, Typeface.BOLD);
            this.Text.setTextColor(Color.BLACK);
            this.Text.setOnTouchListener(this);
            this.Text.setTextSize(15);
            this.Text.setClickable(true);
            subLayouts.addView(this.Text, new ViewGroup.LayoutParams(ScreenDims.dp2px(250), ScreenDims.dp2px(40)));

            this.tick = new ImageView(this);
            this.tick.setBackgroundResource(R.drawable.tick);
            this.tick.setId((i * 10) + 1);
            this.tick.setPadding(0, ScreenDims.dp2px(40), 0, 0);
            // Only the tick of the stored index starts visible.
            if (DeviceInfo.movieDownloadDefinition != i) {
                this.tick.setVisibility(View.GONE);
            }

            subLayouts.addView(this.tick, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));

            this.middleLinearLayout.addView(subLayouts);

            this.line = new ImageView(this);

            // Dividers appear only between rows. With three labels, lines follow rows 0 and 1, and
            // the last row still gets an ImageView with no background.
            if (i < (qualityLabels.length - 1)) {
                this.line.setBackgroundResource(R.drawable.line);
            }

            this.middleLinearLayout.addView(this.line, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent action) {
        int id = view.getId();

        // Integer division maps a label id back to its index, for example 20 / 10 = 2. The stored
        // definition changes on every touch event, before the action is checked.
        this.touchedIndex = view.getId() / 10;
        DeviceInfo.movieDownloadDefinition = this.touchedIndex;

        if (action.getAction() == MotionEvent.ACTION_DOWN) {
            LinearLayout subLayouts = ((LinearLayout) findViewById((this.touchedIndex + 1) * 100));
            subLayouts.setBackgroundColor(Color.GRAY);

            TextView text = ((TextView) findViewById(id));
            text.setTextColor(Color.WHITE);

            // Hides the old tick and then shows the new one. Touching the row that is already
            // selected hides and re-shows the same tick.
            ImageView tickPrev = ((ImageView) findViewById((this.selectedIndex * 10) + 1));
            tickPrev.setVisibility(View.GONE);

            ImageView tick = ((ImageView) findViewById((this.touchedIndex * 10) + 1));
            tick.setVisibility(View.VISIBLE);

            this.selectedIndex = this.touchedIndex;

        }
        // On release the row is white again, the text black again, and the tick stays visible.
        if (action.getAction() == MotionEvent.ACTION_UP) {
            LinearLayout subLayouts = ((LinearLayout) findViewById((this.touchedIndex + 1) * 100));
            subLayouts.setBackgroundColor(Color.WHITE);

            TextView text = ((TextView) findViewById(id));
            text.setTextColor(Color.BLACK);

            ImageView tick = ((ImageView) findViewById((this.touchedIndex * 10) + 1));
            tick.setVisibility(View.VISIBLE);
        }

        // Cancel only restores the colours. The tick moved on ACTION_DOWN stays where it is.
        if (action.getAction() == MotionEvent.ACTION_CANCEL) {
            LinearLayout subLayouts = ((LinearLayout) findViewById((this.touchedIndex + 1) * 100));
            subLayouts.setBackgroundColor(Color.WHITE);

            TextView text = ((TextView) findViewById(id));
            text.setTextColor(Color.BLACK);
        }

        // Returning true consumes ACTION_DOWN, which keeps ACTION_UP and ACTION_CANCEL coming to
        // this listener.
        return true;
    }
}
