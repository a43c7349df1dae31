/*
 * Debug screen that shows the recent beacon log and redraws it once a second. A Handler created in
 * onCreate runs refreshTask, which rebuilds the text when live is true and always reposts itself.
 * The Freeze/Live button only flips live, so a frozen screen keeps its last text while the loop
 * keeps ticking. onDestroy removes the pending callback, which is the only thing that ends the
 * loop.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.beacon.BeaconLog;
import com.welvelia.model.Session;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;

import java.util.Vector;

public class SettingsIBeaconLog extends BaseMenuItem {
	private Handler refreshHandler;
	private TextView logView;
	private Button freezeButton;
	/**
	 * Shared by the button's click handler and refreshTask; both run on the main thread, so no
	 * locking is involved.
	 */
	private boolean live = true;
	private int refreshDelay=0;
	/**
	 * Flipped on every redraw, so the header moves between two layouts each second even when the
	 * log itself hasn't changed.
	 */
	private boolean latestToggle = false;
	private Session appSettings = Session.getInstance(); 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	this.backgroundType = 0;
		Intent intent = getIntent();
 	    Bundle b = intent.getExtras();
 	    long menuItemId = (long) b.getLong("MenuItemID");
 	    GpMenuItem menuItem = new GpMenuItem(menuItemId);
    	if (menuItem != null){
    		super.loadMenuItemData(menuItem);
    	}

		super.onCreate(savedInstanceState);
		
        super.setTitle2(this.getString(R.string.txtIBeaconLog));
		
		// Reuses the base layout's baseTourBtn as the Freeze/Live toggle and makes it visible.
		freezeButton = (Button)this.findViewById(R.id.baseTourBtn);
		freezeButton.setVisibility(LinearLayout.VISIBLE);
		freezeButton.setText(R.string.txtBeaconFreeze);
		freezeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (live){
					live = false;
					freezeButton.setText(R.string.txtBeaconLive);
				}else{
					live = true;
					freezeButton.setText(R.string.txtBeaconFreeze);
				}
				
			}
		});
		
        super.hideSubtitleLayout();
        this.middleLinearLayout.setPadding(0, 0, 0, ScreenDims.TAB_HEIGHT_PX);

  	    logView = new TextView(this);
  	    logView.setTextColor(Color.BLACK);
  	    logView.setBackgroundColor(0x00000000);
  	    
  	    // A Handler made on the UI thread posts to the main looper, so each refresh may update
  	    // logView directly.
  	    refreshHandler = new Handler();
		refreshDelay = 1000;
  	  	// The first run is immediate; each run schedules the next after refreshDelay, 1000 ms,
  	  	// until onDestroy removes the callback.
  	  	refreshTask.run();
  	  			
		this.middleLinearLayout.addView(logView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
	    
	}

		/**
		 * Initialised with the object, but it uses refreshHandler, so it must not run before
		 * onCreate assigns the handler.
		 */
		Runnable refreshTask = new Runnable() {
        public void run() {
        	if (live){
        		onSourceReady();
        	}
			// Reposted on every run, even while frozen, so resuming takes effect within one delay.
			refreshHandler.postDelayed(refreshTask, refreshDelay);
        }
    };
    
    private void onSourceReady(){
    	StringBuffer strBuf = new StringBuffer();
    	// A null vector produces just the header line.
    	Vector<String> items = BeaconLog.getRecentLog();
    	if (latestToggle){
    		strBuf.append("  ----------------------- Latest -------------\n");	
    	}else{
    		strBuf.append("  ---------- Latest --------------------------\n");	
    	}
    	latestToggle = !latestToggle;
    	
       	if (items != null){
    		// Walks the vector from its last element to its first; items [a, b, c] are shown as c,
    		// b, a, one per line with a leading space.
    		for (int k = items.size()-1; k >= 0 ; k--){
        		strBuf.append(" " + items.get(k) + "\n");
    		}
    	}
    	logView.setText(strBuf.toString());
    }

	@Override
	public void onDestroy() {
		// Removes the queued run so no refresh touches the views after the activity is destroyed.
		refreshHandler.removeCallbacks(refreshTask);
		super.onDestroy();
	}
}
