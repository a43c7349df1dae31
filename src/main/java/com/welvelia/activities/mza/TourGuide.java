package com.welvelia.activities.mza;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ShowGuide;
import com.welvelia.model.EventKeys;
import com.welvelia.model.Session;
import com.welvelia.model.TourSettings;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.TourObjectQuery;
import com.welvelia.edgellhtf.R;

public class TourGuide extends ShowGuide {
	
	private static final String logTag = TourGuide.class.getSimpleName();
	
	// Create session instance
	private Session appState16 = Session.getInstance();
	
	/**
	 * Shows and wires the begin button only when the tour loaded for startGuideId enables it;
	 * otherwise the button keeps its layout state.
	 */
	public void showBeginButton(long startGuideId)	{
		
		TourSettings tourObject = new TourObjectQuery(startGuideId);
		if(tourObject.beginButtonVisible)
		{	
			// Get button from the resource file and set the text color
			Button beginTourBtn = (Button) findViewById(R.id.baseTourBtn);
			beginTourBtn.setVisibility(View.VISIBLE);
			beginTourBtn.setPadding(ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5), 0);
			// Check if text is present, if not add default text
			if(tourObject.beginButtonText==null)
				beginTourBtn.setText(R.string.txtBegin);
			else
				beginTourBtn.setText(tourObject.beginButtonText);
			beginTourBtn.setTextColor(Color.WHITE);
			beginTourBtn.setVisibility(View.VISIBLE);
			beginTourBtn.setGravity(Gravity.CENTER);
			beginTourBtn.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startTour(false);
						}
					}
					);
		}	
	}		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Initialize the argument
		if (getIntent().getExtras() != null) 		{
			// This must be set before super.onCreate, which may already read tourId while building
			// the guide.
			tourId = getIntent().getExtras().getLong("TourID");
		}
		super.onCreate(savedInstanceState);
		// Once the tour is open, save tour opened response
		if (tourId != 0) 			{
			CustomerResponseStore.saveResponseNotSent(EventKeys.TOUR_VIEW_KEY, String.valueOf(tourId));
		}			
		// Show the begin button if enabled for this tour
		showBeginButton(tourId);		
	}	
}
