package com.welvelia.activities.mza;

import android.app.ProgressDialog;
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
import com.welvelia.database.tables.TableGateway;
import com.welvelia.database.tables.TourDao;
import com.welvelia.edgellhtf.R;

/**
 * Lists the tours of the current organisation whose tags contain the "TourTag" extra; tapping a
 * row opens TourGuide with that tour's id.
 */
public class ToursList extends BaseMenuItem {

	// Create session instance
	private Session appState17 = Session.getInstance();

	// Declare variables
	private String tourTag = null;
	private String title = null;
	
	// Views
	private TextView titleView12, descriptionView, durationView;
	private ImageView arrowView, dividerView;
	private ProgressDialog loadingDialog;
	
	// Typeface declaration
	private Typeface titleTypeface = null;
	private TourSettings selectedTour = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the values passed as arguments here
		tourTag = getIntent().getExtras().getString("TourTag");
		title=getIntent().getExtras().getString("Title");

		// Set the background color
		pageLinearLayout.setBackgroundColor(Color.WHITE);
		// Lock the orientation
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Show the title and subtitle
		setHeaderTitle(title);
		setHeaderSubtitle(tourTag);

		// Change the background for middle layout
		middleLinearLayout.setBackgroundColor(Color.WHITE);

		// Escape quotes so the tag stays inside the LIKE literal
		String tagPattern = String.valueOf(tourTag).replace("'", "''");
		// The organisation id is concatenated unquoted and this query has no ordering, so rows
		// appear in database order.
		String toursQuery = "select * from CMMZA_TOUR where OrganizationID=" + appState17.organization.getId() + " and Tags like '%" + tagPattern +"%'";

		TableGateway.queryRows(toursQuery);
		// Fills appState17.tours, which the loop reads; the null check in the loop covers a load
		// that leaves it unset.
		new TourDao().startBatch().loadByKey(toursQuery);

		for(int i=0; appState17.tours != null && i<appState17.tours.size();i++)
		{
			selectedTour = appState17.tours.get(i);				
			// Create the LinearLayout
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setLayoutParams(new  LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			// The row id is the list index and the title uses i+101; the touch listener relies on
			// both offsets.
			layout.setId(i);

			// Create the Tour title knowing that there will a tour description as well
			LinearLayout layout2 = new LinearLayout(this);
			layout2.setOrientation(LinearLayout.VERTICAL);
			titleView12 = new TextView(this);
			titleView12.setText(selectedTour.targetTitle);
			titleView12.setTextColor(Color.BLACK);
			titleView12.setLayoutParams(new LayoutParams(ScreenDims.dp2px(255), ScreenDims.dp2px(27)));
			titleView12.setTextSize(20);
			titleView12.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
			titleView12.setTypeface(titleTypeface, Typeface.BOLD);
			// Id i+101 of row i equals id 101+i of row i, but row i+1's own id is i+1, so row ids
			// below 101 do not collide with titles until there are more than 101 rows.
			titleView12.setId(i+101);
			layout2.addView(titleView12);
			
			// Tour description is not always present
			descriptionView = new TextView(this);
			if(selectedTour.targetDescription != null)
			{
				descriptionView.setText(selectedTour.targetDescription);
			}
			descriptionView.setTextSize(12);
			descriptionView.setTextColor(Color.DKGRAY);
			descriptionView.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
			layout2.addView(descriptionView);

			layout.addView(layout2);

			durationView = new TextView(this);
			durationView.setTextSize(11);
			durationView.setPadding(0, ScreenDims.dp2px(5), 0, 0);
			// Minutes; 120 shows as "2" plus the hours text, 60 or 90 as minutes.
			int lengthInMinutes = selectedTour.estimatedTourLength;
			
			if(lengthInMinutes % 60 == 0 && lengthInMinutes > 60)
			{
				int lengthInHours = lengthInMinutes/60;
				// The resource text is set first only so it can be read back and appended to the
				// number.
				durationView.setText(R.string.txtHours);
				String hours = lengthInHours + durationView.getText().toString();
				durationView.setText(hours);
			}
			else
			{
				durationView.setText(R.string.txtMins);
				String mins = lengthInMinutes + durationView.getText().toString();
				durationView.setText(mins);
			}
			// The fixed 38dp width keeps the arrow aligned whatever the duration text length.
			layout.addView(durationView, new LayoutParams(ScreenDims.dp2px(38), LayoutParams.WRAP_CONTENT));

			// Add navigation arrow
			arrowView = new ImageView(this);
			arrowView.setBackgroundResource(R.drawable.gt);
			layout.addView(arrowView);

			middleLinearLayout.addView(layout, new LayoutParams(LayoutParams.FILL_PARENT, ScreenDims.dp2px(46)));

			layout.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if(event.getAction()==MotionEvent.ACTION_DOWN)	{
						// Set the background color
						LinearLayout layout = (LinearLayout)findViewById(v.getId());
						layout.setBackgroundColor(Color.GRAY);  
						// Set the text color
						TextView title = (TextView)findViewById(v.getId()+101);
						title.setTextColor(Color.WHITE);
					}
					if(event.getAction()==MotionEvent.ACTION_UP)	{
						// Set the selected tour if user selects tour
						Session.tourSelected = true;
						// selectedTour is a field that the loop left pointing at the last tour, so
						// it must be reassigned here before the thread reads it.
						selectedTour = appState17.tours.get(v.getId());
						
						// Start spinning
						loadingDialog = new ProgressDialog(ToursList.this);
						loadingDialog.show();						

						// Create thread to process anything needed after starting progress bar
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Start the tour view
								Intent intent = new Intent(getApplicationContext(), TourGuide.class);
								intent.putExtra("GuideTitle", selectedTour.targetTitle);
								intent.putExtra("GuideSubtitle", selectedTour.targetTitle);
								intent.putExtra("GuideID", selectedTour.guideId);
								intent.putExtra("TourID", selectedTour.tourId);
								// Close the progress dialog before starting activity
								loadingDialog.dismiss();
								startActivity(intent);
								overridePendingTransition(R.anim.slide_left, R.anim.slide_right);								
							}
						}).start();
				
						// Set the background color
						LinearLayout layout = (LinearLayout)findViewById(v.getId());
						layout.setBackgroundColor(Color.TRANSPARENT);
						// Set the text color
						TextView title = (TextView)findViewById(v.getId()+101);
						title.setTextColor(Color.BLACK);
					}
					if(event.getAction()==MotionEvent.ACTION_CANCEL)	{
						// Set the background color
						LinearLayout layout = (LinearLayout)findViewById(v.getId());
						layout.setBackgroundColor(Color.TRANSPARENT);
						// Set the text color
						TextView title = (TextView)findViewById(v.getId()+101);
						title.setTextColor(Color.BLACK);
					}
						
					return true;
				}
			});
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
