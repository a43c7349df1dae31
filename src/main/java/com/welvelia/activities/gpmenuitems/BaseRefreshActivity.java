/*
 * Runs a content refresh on a timer while the activity is in the foreground. onCreate loads the
 * last refresh time and the interval into static fields that every instance shares. When
 * refreshEnabled is true on Lollipop or newer, it posts a polling Runnable to a main-thread
 * Handler. Every few seconds the Runnable checks whether the interval has passed and the activity
 * is resumed; if both hold, it starts a ContentRefreshTask whose progress view is attached to the
 * tab bar. The task reports to onSynchDone, which reloads the refresh time and restarts polling
 * unless the response is 2.
 */
package com.welvelia.activities.gpmenuitems;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.AppConfig;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;
import com.welvelia.edgellhtf.XCOApplication;
import com.welvelia.download.ContentRefreshTask;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.ToastHelper;

import java.util.Date;

public class BaseRefreshActivity extends FragmentActivity implements OnSynchDoneListener{
	public TabBarController syncManager;
	private static final String TAG = BaseRefreshActivity.class.getSimpleName();
	private Thread refreshThread;
	/**
	 * Static, so the last refresh time and the interval outlive any single activity instance and
	 * are loaded from SystemSettings only while still unset.
	 */
	private static Date lastRefreshDate;
	private Handler handler;
	private static long refreshIntervalMs;
	private static long retryDelayMs=5000;  //5 secs
	private static long initialDelayMs=2000; //2 secs
	private static long minIntervalMs=120000; // 2 minute min refresh interval
	private static long maxIntervalMs=86400000; // 1 day in ms max refresh interval
	private static long defaultIntervalMs=600000;  // 10 minute default refresh interval.
	protected String activityName;
	protected boolean refreshEnabled;
	protected boolean syncEnabled=true;
	protected Session appState = Session.getInstance();
	protected AppConfig settings;
	private boolean resumed;
	/**
	 * Cleared in onDestroy; the polling Runnable reads it first and posts nothing further once it
	 * is false.
	 */
	private volatile boolean running=true;
	/**
	 * Clears the sync flag and hides the shared tab bar; resumeSync sets the flag and shows the
	 * tab bar again.
	 */
	protected void pauseSync()
	{
		syncEnabled=false;
		syncManager.hideTabBar();
	}
	protected void resumeSync()
	{
		syncEnabled=true;
		syncManager.showTabBar();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		settings = appState.getProgram(this);
		syncManager = TabBarController.getInstance();
		resumed=true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (lastRefreshDate==null) lastRefreshDate = SystemSettings.getLastRefreshDateTime();
		// The stored interval is in seconds, and values outside 2 minutes to 1 day fall back to 10
		// minutes. For example, 300 s gives 300000 ms and is kept, while 0 s or 60 s gives 600000
		// ms.
		if (refreshIntervalMs == 0){
			refreshIntervalMs = SystemSettings.getRefreshIntervalSecs()*1000L;
			if (refreshIntervalMs < minIntervalMs || refreshIntervalMs > maxIntervalMs) refreshIntervalMs=defaultIntervalMs;
		}
		
		//////////// This is for testing contentrefresh
		if (XCOApplication.isContentReviewBuild() && settings.getTestRefreshInSecs() > 0){
			// Unlike the stored interval, this override is applied on every onCreate. Values under
			// 10 s are raised to 10 s, so 5 gives 10000 ms and 30 gives 30000 ms.
			if (settings.getTestRefreshInSecs() < 10)
				refreshIntervalMs = 10000;		
			else
				refreshIntervalMs = settings.getTestRefreshInSecs() * 1000L;
		}
		// If the superclass setup throws, the activity finishes and the refresh setup below is
		// skipped.
		try{
			super.onCreate(savedInstanceState);
		}catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		// Refresh type 3 turns background refresh off, replacing any value set before this point.
		if (SystemSettings.getRefreshType() == 3) refreshEnabled = false;
		Log.i(TAG,"Enable Content Refresh:" + refreshEnabled);
		Log.i(TAG,"test refresh in secs:"+settings.getTestRefreshInSecs());
		if (refreshEnabled && AndroidVersion.isAtLeastLollipop())   //run refresh background thread
		{	
			// The Handler binds to the thread running onCreate. refreshThread is only posted to it
			// and never started, so its run() executes on that same main thread.
			handler = new Handler();
		    refreshThread = new Thread() {
		        @Override
		        public void run() {
		        	if (running)
		        	{
		        		// With no refresh stored yet, one is due at once.
		        		long nextRefresh = (lastRefreshDate == null ? 0 : lastRefreshDate.getTime()) + refreshIntervalMs;
		        		Date currentDate = new Date();
		        		// Zero or negative means a refresh is due. For example, a last refresh 9
		        		// minutes ago with a 10-minute interval leaves 60000 ms.
		        		long interval = nextRefresh - currentDate.getTime();
			        		
		        		Log.i(TAG,activityName+": Check Refresh, time before next refresh:" + (interval / 1000) + " secs");

			        	// A due refresh waits while the activity is paused. Once a refresh starts,
			        	// nothing is reposted here, so polling resumes only from onSynchDone.
			        	if (interval <= 0 && resumed)  {//refresh now
			        		appState.syncState.markRefreshStarted();
		                	runOnUiThread(new Runnable() {			      
		                		@Override
		                		public void run() {
		                			Log.e(TAG, "************** Refresh Start: "
											+ DateUtils2.nowIso()
											+ "**************************");
		                			
		                			// Inflated without a parent and handed to the tab bar
		                			// controller to host the refresh progress bar and texts.
		                			RelativeLayout baseRefreshContainer = (RelativeLayout) LayoutInflater.from(BaseRefreshActivity.this).inflate(R.layout.baserefreshprogress, null);
		                			syncManager.attachTabBar(baseRefreshContainer);
		                			
		                			long lSessionId = Session.getInstance().status.getId();
		                			// This activity is passed both as the context and as the
		                			// OnSynchDoneListener, and onSynchDone handles the result.
		                			ContentRefreshTask refresh = new ContentRefreshTask(BaseRefreshActivity.this,BaseRefreshActivity.this,0,lSessionId,true);
		                			refresh.bindViews(baseRefreshContainer, 
		                					(ProgressBar)baseRefreshContainer.findViewById(R.id.pbBaseProgressBar), 
		                					(TextView)baseRefreshContainer.findViewById(R.id.tvBaseProgressTitle), 
		                					(TextView)baseRefreshContainer.findViewById(R.id.tvBaseProgressSubtitle));
		                			refresh.execute(new Void[]{});
		        				
		                			
		                		}
		                	});
			        	}
			        	else {			        		
			        		// If not due yet or paused, check again after 5 seconds, which keeps
			        		// the loop going until onDestroy clears running.
			        		handler.postDelayed(refreshThread, retryDelayMs);
			        	}
		        	}
		        }
		    };
		    // The first check runs 2 seconds after creation.
		    handler.postDelayed(refreshThread, initialDelayMs);
		 }
		
	}
	@Override
	protected void onDestroy() {
		// Stops the polling loop at its next tick; a callback that is already posted still runs
		// once but posts nothing.
		running = false;
		Log.i(TAG, "Destroy " + activityName + " baseRefresh");	
		super.onDestroy();
	}	
	@Override
	protected void onPause() {	
		super.onPause();		
		// While this is false, an overdue refresh is deferred rather than started.
		resumed = false;
	}
	@Override
	protected void onResume() {
		super.onResume();	
		Log.i(TAG,"Resume for ClassName:"+getLocalClassName());
		resumed=true;
	}
	@Override
	public void onSynchDone(int lResponse, String sError) {
		Log.i(TAG, "************** Synch Done: " + DateUtils2.nowIso() + "**************************");
		// Re-read from settings so the next due time is based on the time the refresh stored.
		lastRefreshDate = SystemSettings.getLastRefreshDateTime();
		switch (lResponse)
		{
		// Response 0 shows sError as a short toast, and 2 closes this activity and reopens through
		// TabBarController. Any other value only reschedules.
		case 0:
			ToastHelper.showToastText(this,sError,Toast.LENGTH_SHORT);
			break;
		case 2:
			finish();
			TabBarController.open(this);
			break;
		}
		// Restart polling after any result other than 2; on 2 the activity is finishing, so no
		// check is posted.
		if (lResponse!=2) handler.postDelayed(refreshThread, retryDelayMs);
	}
}
