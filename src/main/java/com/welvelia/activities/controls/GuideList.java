/*
 * Shows a vertical list of guide titles that can be tapped, and opens the chosen guide in
 * ShowGuide. onCreate reads a title, an optional subtitle and an array of guide IDs from the
 * intent extras and formats the inherited header. It then adds one row per ID, each with a title
 * and an arrow and followed by a separator. Each row's view ID is its index in guideIds, and its
 * title's ID is that index plus 10000; the touch listener uses these IDs to find the views and the
 * guide to open. On release, a progress dialog is shown and a worker thread builds the intent,
 * dismisses the dialog and starts the next screen.
 */
package com.welvelia.activities.controls;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.content.db.Guide;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.Section;

public class GuideList extends BaseMenuItem
{
	private static final String logTag = GuideList.class.getSimpleName();

    // Controls
    private ProgressDialog 		progressDialog3;

    /**
     * Reassigned for every row, so after onCreate it refers only to the last row's title; the
     * touch handler therefore looks titles up by ID.
     */
    private TextView			titleView2;
    private ImageView			arrowView;
    private ImageView           separatorView;

    private LinearLayout 		middleLayout3;

    // Members
    private Typeface			typeface 				= null;
    /**
     * Row i shows guide guideIds[i], and the touch handler indexes this array with the row's view
     * ID, so the array must keep its order while the rows exist.
     */
    private long[]              guideIds                = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Grab Guide Title and Guide IDs
		final String guideTitle             = getIntent().getExtras().getString("GuideTitle");
		final String guideSubtitle          = getIntent().getExtras().getString("GuideSubtitle");
		this.guideIds                       = getIntent().getExtras().getLongArray("GuideIDArray");

		// Defaults
		String subTitlePage = "";
		
		// A missing or empty subtitle falls back to the strSelectGuide string resource.
		if ((guideSubtitle != null) && (guideSubtitle.length() != 0))
		    subTitlePage = guideSubtitle;
		else
		    subTitlePage = getResources().getString(R.string.strSelectGuide);
		
        this.pageLinearLayout.setBackgroundColor(Color.WHITE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Title
        MiscFormatter mf = new MiscFormatter();
        mf.formatTitle(this.titleView, guideTitle, false, 0, settings.activeFlow);
        // Subtitle
        mf.formatSubtitle(this.subtitleView, subTitlePage, false, settings.activeFlow);

        this.middleLayout3 = (LinearLayout)findViewById(R.id.baseMiddleLL);
        this.middleLayout3.setBackgroundColor(Color.WHITE);

        // Check for no guides
        if (this.guideIds == null)
        {
            // Without the array, no rows and no bottom spacer are added, and the middle area stays
            // empty below the header.
            Log.e(logTag, "GuideIDArray is null");
        }
        else
        {
            // Loop through guides and show titles
            for (int i=0; i < this.guideIds.length; i++)
            {
                // The Guide is built here only to read targetTitle for the row; the touch handler
                // builds its own Guide for the chosen ID.
                Section section = new Guide(this.guideIds[i]);

                // Container.
                // Used to draw a background of given color when clicked to show 
                // that titleView has been selected.
                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setGravity(Gravity.CENTER_VERTICAL);
                ll.setBackgroundColor(Color.WHITE);
                // The row ID is the loop index; for example, the third row gets ID 2 and its title
                // gets 10002, which is what the touch handler depends on.
                ll.setId(i);

                // Guide Title
                this.titleView2 = new TextView(this);
                this.titleView2.setEllipsize(TextUtils.TruncateAt.END);
                this.titleView2.setSingleLine();
                this.titleView2.setText(section.targetTitle);
                this.titleView2.setTextSize(20);
                this.titleView2.setTypeface(null, Typeface.BOLD);
                this.titleView2.setTextColor(Color.BLACK);
                this.titleView2.setId(i + 10000); // Make sure no IDs collide with container above
                this.titleView2.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(5), 0, 0);
                // The title is the display width in dp minus 40 dp, converted to pixels; for
                // example, a 360 dp display gives a 320 dp title, leaving 40 dp of the row for the
                // arrow image.
                ll.addView(titleView2, new LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP-40), ScreenDims.dp2px(40)));

                // Arrow bar
                this.arrowView = new ImageView(this);
                this.arrowView.setBackgroundResource(R.drawable.gt);
                this.arrowView.setPadding(0, ScreenDims.dp2px(50), 0, 0);
                ll.addView(this.arrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                this.middleLayout3.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                
                // Apply touch actions to container and titles
                ll.setOnTouchListener(new OnTouchListener()
                {
                    // Each row gets its own listener, and v is that row's container, so v.getId()
                    // is the row index and the guideIds position.
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Importantly, the container views id corresponds with the guideIds[] array 
                        final int guideID = v.getId();
                          
                        // On press
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            ((LinearLayout)findViewById(guideID)).setBackgroundColor(Color.GRAY);
                            ((TextView)findViewById(guideID + 10000)).setTextColor(Color.WHITE);
                        }
                        // On press + release
                        else if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            // Grab current guideID
                            long  chosenGuideID = guideIds[guideID];
                            // Rebuilt from the chosen ID and kept final so the worker thread can
                            // read its title, description and guideId.
                            final Section guide = new Guide(chosenGuideID);
    
                            // progressDialog3 is read from the field when this runs, not fixed
                            // when the Runnable is created.
                            final Runnable r = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // This runs the guide
                                    Intent newActivity = new Intent(getApplicationContext(), ShowGuide.class);

                                    // Stuff Guide parameters into intent
                                    newActivity.putExtra("GuideTitle", guide.targetTitle);
                                    newActivity.putExtra("GuideSubtitle", guide.targetDescription);
                                    // GuideID carries the Guide's own guideId, not the row index.
                                    newActivity.putExtra("GuideID", guide.guideId);
                                    
                                    progressDialog3.dismiss();
                                    startActivity(newActivity);
                                    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                                }
                            };
    
                            // Show the dialog before the worker thread can dismiss it
                            progressDialog3 = new ProgressDialog(GuideList.this);
                            progressDialog3.show();

                            // The row's colors are restored right after the thread starts, without
                            // waiting for it to finish.
                            Thread thread = new Thread(r);
                            thread.start();
                            
                            ((LinearLayout)findViewById(v.getId())).setBackgroundColor(Color.TRANSPARENT);
                            ((TextView)findViewById(v.getId() + 10000)).setTextColor(Color.BLACK);
                        }
                        // On press + move out of container
                        else if (event.getAction() ==  MotionEvent.ACTION_CANCEL)
                        {
                            ((LinearLayout)findViewById(guideID)).setBackgroundColor(Color.TRANSPARENT);
                            ((TextView)findViewById(guideID + 10000)).setTextColor(Color.BLACK);
                        }
                           
                        // Consuming ACTION_DOWN is what lets the later ACTION_UP or ACTION_CANCEL
                        // reach this listener.
                        return true;
                    }
                });
                
                // Separator
                this.separatorView = new ImageView(this);
                this.separatorView.setBackgroundResource(R.drawable.line);
                // A separator follows every row, including the last one.
                this.middleLayout3.addView(this.separatorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        
            // Enable scroll to last title
            TextView empty = new TextView(this);
            // A 100 dp blank view after the last separator lets the final row scroll up clear of
            // the bottom edge.
            empty.setHeight(ScreenDims.dp2px(100));
            this.middleLayout3.addView(empty);
        }
	}
}
