/*
 * Lists the tours whose tags contain a menu item's tag, one tappable row per tour, and opens
 * TourGuide for the tapped one. onCreate reads the menu item id from the intent, builds a
 * GpMenuItem for the header text and the tag, and runs a tour query through TourDao. It then
 * builds rows from the tour list held by the shared Session. Each row's id is its list index, and
 * its title and description use that index plus 100 and 101. The touch listener finds them by
 * those offsets and reads the selected tour back from the same list by index.
 */
package com.welvelia.activities.mza;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.model.Session;
import com.welvelia.model.TourSettings;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.database.tables.TourDao;
import com.welvelia.edgellhtf.R;

/**
 * Relies on BaseMenuItem for pageLinearLayout, middleLinearLayout and the header setters used in
 * onCreate.
 */
public class TourByPresetTourTag extends BaseMenuItem {
	
	// Create session instance
	private Session appState15 = Session.getInstance();
	// Typeface declaration
	Typeface titleTypeface = null;
	// Views
	TextView titleView11, descriptionView, durationView;
	/**
	 * Reassigned on each loop pass, so after onCreate they point only at the last row's views.
	 */
	ImageView arrowView, dividerView;

	TransactionItem menuItem;
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lock the orientation
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Set the background color
		pageLinearLayout.setBackgroundColor(Color.WHITE);

		// getExtras must not be null. A missing "MenuItemID" gives 0, the Bundle default.
		long menuItemID =  getIntent().getExtras().getLong("MenuItemID");
		
		// The GpMenuItem supplies the header title, subtitle and tag.
		menuItem = new GpMenuItem(menuItemID);

		super.setHeaderTitle(menuItem.targetTitle);
		super.setHeaderSubtitle(menuItem.targetDescription);

		// Escape quotes so the tag stays inside the LIKE literal
		String tagPattern = String.valueOf(menuItem.tag).replace("'", "''");
		// Joins tours to their program link, keeps those of the session's valid program whose Tags
		// contain the tag, and sorts by estimated length, shortest first. For example, the tag
		// kid's becomes kid''s, giving LIKE '%kid''s%'.
		String toursQuery = "select A.TourID, A.TargetTitle, A.TargetDescription,A.GuideID,A.EstimatedTourLength from CMMZA_TOUR A, CM_PROGRAM_CMMZA_TOUR B where A.TourID = B.TourID and B.ProgramID = "+ appState15.getValidProgramId() + " and A.Tags LIKE '%"+tagPattern+"%' order by estimatedTourLength";
		// Runs the query before the loop reads the session's tour list.
		new TourDao().startBatch().loadByKey(toursQuery);

		for(int i=0; i<appState15.tours.size();i++)
		{
			final TourSettings selectedTour = appState15.tours.get(i);				
			// Create the LinearLayout
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setLayoutParams(new  LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			// The row id is the list index. The listener uses it with offsets 100 and 101 to find
			// the title and description, and to fetch the tour.
			layout.setId(i);

			// Create the Tour title knowing that there will a tour description as well
			LinearLayout layout2 = new LinearLayout(this);
			layout2.setOrientation(LinearLayout.VERTICAL);
			titleView11 = new TextView(this);
			titleView11.setText(selectedTour.targetTitle);
			titleView11.setTextColor(Color.BLACK);
			// Fixed 260 by 26 dp box, so a long title is cut to that space.
			titleView11.setLayoutParams(new LayoutParams(ScreenDims.dp2px(260), ScreenDims.dp2px(26)));
			titleView11.setTextSize(20);
			titleView11.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
			// With a null typeface, setTypeface picks the default font in bold.
			titleView11.setTypeface(titleTypeface, Typeface.BOLD);
			layout2.addView(titleView11);
			titleView11.setId(i+100);

			// Tour description is not always present
			descriptionView = new TextView(this);

			// Skip descriptions stored as the text "null"
			if(!selectedTour.targetDescription.equalsIgnoreCase("null"))				{
				descriptionView.setText(selectedTour.targetDescription);
			}
			descriptionView.setTextSize(15);
			descriptionView.setTextColor(Color.DKGRAY);
			descriptionView.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
			descriptionView.setId(i+101);
			layout2.addView(descriptionView);

			layout.addView(layout2);

			durationView = new TextView(this);
			durationView.setTextSize(11);
			int lengthInMinutes = selectedTour.estimatedTourLength;
			
			// Shows hours only for exact multiples of 60 above 60. For example, 120 gives "2" plus
			// txtHours, while 60 gives "60" plus txtMins and 90 gives "90" plus txtMins.
			if(lengthInMinutes % 60 == 0 && lengthInMinutes > 60)
			{
				int lengthInHours = lengthInMinutes/60;
				String measureHours = getResources().getString(R.string.txtHours);
				String hours = String.valueOf(lengthInHours) + measureHours;
				durationView.setText(hours);
			}
			else
			{
				String measureMins = getResources().getString(R.string.txtMins);
				String mins = String.valueOf(lengthInMinutes) + measureMins;
				durationView.setText(mins);
			}
			
			layout.addView(durationView);
			

			// Add navigation arrow
			arrowView = new ImageView(this);
			arrowView.setBackgroundResource(R.drawable.gt);
			layout.addView(arrowView);

			// Every row is 46 dp high and as wide as its parent.
			middleLinearLayout.addView(layout, new LayoutParams(LayoutParams.FILL_PARENT, ScreenDims.dp2px(46)));

			// Returns true for every event, so the row gets the whole gesture: down highlights it,
			// up restores it and opens the tour, cancel only restores it.
			layout.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if(event.getAction()==MotionEvent.ACTION_DOWN)	{
						// Set the background color
						LinearLayout layout = (LinearLayout)findViewById(v.getId());
						layout.setBackgroundColor(Color.GRAY);  
						// Set the title text color
						TextView title = (TextView)findViewById(v.getId()+100);
						title.setTextColor(Color.WHITE);
						// Set the description text color
						TextView description = (TextView)findViewById(v.getId()+101);
						// The description stays dark gray in every state; only the background and
						// the title change.
						description.setTextColor(Color.DKGRAY);
					}
					if(event.getAction()==MotionEvent.ACTION_UP)	{
						// Set the background color
						LinearLayout layout = (LinearLayout)findViewById(v.getId());
						layout.setBackgroundColor(Color.TRANSPARENT);
						// Set the title text color
						TextView title = (TextView)findViewById(v.getId()+100);
						title.setTextColor(Color.BLACK);
						// Set the description text color
						TextView description = (TextView)findViewById(v.getId()+101);
						description.setTextColor(Color.DKGRAY);

						// Set the selected tour if user selects tour
						Session.tourSelected = true;
						final TourSettings selectedTour = appState15.tours.get(v.getId());
						Session.selectedTourId = selectedTour.tourId;
						Session.selectedTitle = selectedTour.targetTitle;
						Session.selectedSubtitle = selectedTour.targetTitle;
						Session.selectedBody = selectedTour.targetDescription;
						
						// Title and subtitle extras are empty. TourGuide reads TourID from the
						// extras in its onCreate, before calling super.
						Intent intent = new Intent(getApplicationContext(), TourGuide.class);
						intent.putExtra("GuideTitle","");
						intent.putExtra("GuideSubtitle", "");
						intent.putExtra("GuideID",selectedTour.guideId);
						intent.putExtra("TourID",selectedTour.tourId);
						
						startActivity(intent);
					    // Runs right after startActivity, so the new screen uses the slide
					    // animations.
					    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
					}
					// A cancelled touch, for example when the list scrolls, restores the colours
					// without opening a tour.
					if(event.getAction()==MotionEvent.ACTION_CANCEL)	{
						// Set the background color
						LinearLayout layout = (LinearLayout)findViewById(v.getId());
						layout.setBackgroundColor(Color.TRANSPARENT);
						// Set the title text color
						TextView title = (TextView)findViewById(v.getId()+100);
						title.setTextColor(Color.BLACK);
						// Set the description text color
						TextView description = (TextView)findViewById(v.getId()+101);
						description.setTextColor(Color.DKGRAY);
					}

					/* Consume the touch event */

					return true;
				}

			});
			// A divider follows every row, including the last one.
			dividerView = new ImageView(this);
			dividerView.setBackgroundResource(R.drawable.line);
			middleLinearLayout.addView(dividerView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		}	
		// Add some space so that user can scroll the screen
		TextView textBottom2 = new TextView(this);
		textBottom2.setHeight(ScreenDims.dp2px(100));
		middleLinearLayout.addView(textBottom2);
	}
}
