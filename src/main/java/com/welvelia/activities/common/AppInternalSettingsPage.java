/*
 * Shows an internal settings screen where the organization id (optionally with an app key after a
 * colon), app type, server host, device opt-in and geofence state are chosen and a refresh or a
 * cache clear is started. Each choice is written to the shared Session's AppConfig and mirrored
 * into the XCO_SYSTEM row with SystemID 1 by updateXCOSystemTable. onCreate reads the resource
 * strings, places the panels for the screen height, wires every listener and finally preselects
 * buttons from the stored config. Most handlers end with changeTextOnFocus, so text still typed in
 * the new-id box is applied before anything else happens. Refresh waits two seconds, runs
 * doRefreshProcess and then hands control to Main with EnableAllRefresh set.
 */
package com.welvelia.activities.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.model.AppConfig;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.Main;
import com.welvelia.edgellhtf.R;
import com.welvelia.content.db.ProgramQueries;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.KeyValue;
import com.welvelia.utilities.CacheDirs;

public class AppInternalSettingsPage  extends Activity
   {
	 
	 /**
	  * Log tag, taken from the class's simple name.
	  */
	 private static final String TAG = AppInternalSettingsPage.class.getSimpleName();
	   boolean deleted;
	   boolean success;
	   private TextView tvcurrentId;
	   private EditText tvNewId;
	   private TextView tvAppKey;
	   
	   private LinearLayout firstLayout, secondLayout, thirdLayout,fourthLayout;
	   RelativeLayout.LayoutParams params;
	   
	   private Button 	  testBtn,demoBtn,liveBtn;
	   private Button 	  mzaBtn,otherBtn,sportsBtn;
	   private Button 	  yesBtn,noBtn;
	   private Button 	  geoFenceBtn;
	   private Button 	  refreshBtn;
	   
	   /**
	    * strType and strUrl are filled by setFocusToFields and the type and host buttons;
	    * strAppKey starts from the config and changes only when an entry contains a colon. All
	    * three are written by updateXCOSystemTable.
	    */
	   private String	  strType,strUrl, strAppKey;
	   /**
	    * 1 means yes and 0 means no; it is read only when the refresh runnable calls
	    * doRefreshProcess.
	    */
	   private int 	  	  intYesNo;
	   
	   /**
	    * Loaded from string resources in onCreate and compared case-insensitively with the stored
	    * server URL in setFocusToFields.
	    */
	   private String strLiveHostUrl, strDemoHostUrl, strTestHostUrl; 
	   private String strAppTypeMZA,  strAppTypeOTHER, strAppTypeTEAM;
	   
	   /**
	    * Created in onCreate on the UI thread, so the posted refresh runnable also runs on that
	    * thread and may touch views.
	    */
	   private Handler handlerRefresh;
	   private Runnable refreshing;
	   /**
	    * Holds the ProgramQueries object built in onCreate; the geofence button hands it to the
	    * session when switching on.
	    */
	   private AppConfig geoFenceProgram;
	    
	    boolean isAppsettingsVisited = false;
		
		/**
		 * Singleton captured once; several methods fetch Session.getInstance() again into a local
		 * of the same name.
		 */
		private final Session appData = Session.getInstance();
		
		 

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// These strings must be loaded before setFocusToFields and the button handlers run, since
		// both compare against or assign them.
		strAppTypeTEAM = getResources().getString(R.string.strAppTypeTEAM);
		strAppTypeMZA = getResources().getString(R.string.strAppTypeMZA);
		strAppTypeOTHER = getResources().getString(R.string.strAppTypeOTHER);
		strLiveHostUrl = getResources().getString(R.string.strLiveHostURL);
	 	strDemoHostUrl = getResources().getString(R.string.strDemoHostURL);
	 	strTestHostUrl = getResources().getString(R.string.strTestHostURL);
	 	
	 	// Read up front so tvAppKey shows the stored key and updateXCOSystemTable writes it even
	 	// if no key is entered.
	 	strAppKey = appData.appConfig.getAppKey();
	 	 

		// Window features must be requested before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appsettings);
		
		// set position of the four layouts when screen height is 480 or more
	 	firstLayout=(LinearLayout)findViewById(R.id.FirstLayout);
		secondLayout=(LinearLayout)findViewById(R.id.SecondLayout);
		thirdLayout = (LinearLayout)findViewById(R.id.ThirdLayout);
		fourthLayout = (LinearLayout)findViewById(R.id.bottomLayout);
		// Example for a 640 dip tall screen: the panels start at 50, 155, 290 and 420 dp, and the
		// bottom panel is 640 - 430 = 210 dp high. Screens shorter than 480 dip keep the positions
		// from the XML layout.
		if( ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP > 480){
		 	TextView blankText = (TextView)findViewById(R.id.spacetext);
		 	TextView blankText2 = (TextView)findViewById(R.id.spacetext2);
		 	blankText.setVisibility(View.VISIBLE);
		 	blankText2.setVisibility(View.VISIBLE);
		 	params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		 	params.leftMargin=0;
		 	params.topMargin= ScreenDims.dp2px(50); 
		 	firstLayout.setLayoutParams(params);
		 	
		 	params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		 	params.leftMargin=0;
		 	params.topMargin= ScreenDims.dp2px(155);
		 	secondLayout.setLayoutParams(params);
		 	
		 	params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		 	params.leftMargin=0;
		 	params.topMargin= ScreenDims.dp2px(290);
		 	thirdLayout.setLayoutParams(params);
		 	
		 	params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
		 						   				    ScreenDims.dp2px(( ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP-430))
		 			  );   
		 	params.leftMargin=0;
		 	params.topMargin= ScreenDims.dp2px(420);
		 	fourthLayout.setLayoutParams(params);			
		}
		else if( ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP == 480){
			
			// For exactly 480 dip the third panel sits at 480 - 200 = 280 dp and the 70 dp bottom
			// panel at 480 - 90 = 390 dp.
			params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		 	params.leftMargin=0;
		 	params.topMargin= ScreenDims.dp2px(45); 
		 	firstLayout.setLayoutParams(params);
			
		 	params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		 	params.leftMargin=0;
		 	params.topMargin= ScreenDims.dp2px(145);
		 	secondLayout.setLayoutParams(params);
	
		 	params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		 	params.leftMargin=0;
		 	params.topMargin= ScreenDims.dp2px( ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP-200);
		 	thirdLayout.setLayoutParams(params);
		 	
		 	
		 	params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
		 											ScreenDims.dp2px(70)
		 										
		 		                    );   
		 	params.leftMargin=0;
		 	params.topMargin= ScreenDims.dp2px( ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP-90);
		 	fourthLayout.setLayoutParams(params);
		}
	 	
	 	/// Start appkey text change in appsettings page
	 	
		tvcurrentId = (TextView) findViewById(R.id.tvCurrentId);
		tvNewId = (EditText) findViewById(R.id.etNewId);
		// The new-id box must take focus so the Enter key listener below receives key events.
		tvNewId.setFocusable(true);
		
		handlerRefresh = new Handler();
		
		// Only the Enter key-down is handled and returns true, which consumes it; every other key,
		// and the Enter key-up, returns false and reaches the EditText. Before the text is
		// applied, the soft keyboard is hidden.
		tvNewId.setOnKeyListener(new View.OnKeyListener(){
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	boolean rslt = false;
	            // If the event is a key-down event on the "enter" button  
	            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
	              // Close the Keypad  
	            	final Session appData = Session.getInstance();
	            	InputMethodManager imm = (InputMethodManager)getSystemService(
	                        Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		       
	                if (tvNewId.getText().toString().equalsIgnoreCase("")){
		           	    
	                	 //restore the organizationid
	                	tvcurrentId.setText(appData.appConfig.getOrganizationId());
		                
		            }
		            else
		           	{
		            	 processEnteredOrganizationIDString(tvNewId.getText().toString());
		            }
	                rslt = true;
	            }
	            return rslt;
	        }
	    });

		
	    	
		// End appkey text change in appsettings page
		
		// Start  Simulator text change in appsettings page
		tvAppKey = (TextView) findViewById(R.id.etAppKey);
		
		TextView settingsText = (TextView) findViewById(R.id.settings);
		TextView tvSimulator = (TextView) findViewById(R.id.tvSimulator);
		TextView tvSimulatorId = (TextView) findViewById(R.id.tvSimulatorID);
		// End Simulator text change in appsettings page
		tvAppKey.setText(strAppKey);
		String emulatorId = getResources().getString(R.string.EmulatorDeviceID);
	
		// The null test runs first so equalsIgnoreCase is never called on a null build string; a
		// match selects the emulator wording, otherwise "Android" plus the version and a labelled
		// device id are shown.
		if(DeviceInfo.buildDisplay!= null && DeviceInfo.buildDisplay.equalsIgnoreCase(emulatorId))
		{
			tvSimulator.setText(DeviceInfo.osVersion+ (getResources().getString(R.string.txtEmulatorId)));
			tvSimulatorId.setText(DeviceInfo.buildDisplay);
			}	
		else
		{
			tvSimulator.setText("Android "+ DeviceInfo.osVersion);
			tvSimulatorId.setText(getResources().getString(R.string.txtDeviceID)+ " "  + DeviceInfo.buildDisplay);

		}
        // First button "GeoFence" placed here
		int iScreenWidth=ScreenDims.DEVICE_DISPLAY_WIDTH_DIP ;
	    int iScreenHeight=ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP ;
	   
	    geoFenceBtn = (Button) findViewById(R.id.btnGeoFence);
	    ProgramQueries programObj = new ProgramQueries() ;
		programObj.hasEventLocation();
		geoFenceProgram = programObj;
		
			if (geoFenceProgram != null) { //GeoFence program detection
						geoFenceBtn.setVisibility(View.VISIBLE);
						geoFenceBtn.setText(appData.hasOffset() ? R.string.txtGeoFenceOn : R.string.txtGeoFenceOff);
						// Each click flips the session's geofence program between null and
						// geoFenceProgram, based on hasOffset().
						geoFenceBtn.setOnClickListener( new View.OnClickListener() {
							public void onClick(View v) {
								if (appData.hasOffset()) {
									appData.setGeoFenceProgram(null);
								} else {
									appData.setGeoFenceProgram(geoFenceProgram);
								}
								
								// The label is read back from hasOffset() after the change instead
								// of assuming the toggle worked, so it always matches the session
								// state.
								geoFenceBtn.setText(appData.hasOffset() ? R.string.txtGeoFenceOn : R.string.txtGeoFenceOff);
							}
						});
				
			}
		
	    
	    // End here
		refreshBtn= (Button)findViewById(R.id.btnRefresh);
		Button clearBtn= (Button)findViewById(R.id.btnClear);
		
		/**
		* Program refresh button
		*/		
		refreshBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {

				// The dialog only shows progress; the real work is the runnable posted below,
				// which finishes this activity when it runs.
				final ProgressDialog refreshProgress = new ProgressDialog(AppInternalSettingsPage.this,R.style.ProgressDialog);
				refreshProgress.setMessage(getResources().getString(R.string.txtRefreshing));
				refreshProgress.setIndeterminate(true);
				refreshProgress.setCancelable(true);
				// Order matters: the pending id is applied first so doRefreshProcess queries the
				// new organization id, and the page is finished only after Main has been started.
				refreshing = new Runnable() {
					@Override
					public void run() {
						//Apply any organization id still pending in the text box before refreshing
						if (tvNewId != tvcurrentId){
							changeTextOnFocus();
						}
						doRefreshProcess();
							// Main receives EnableAllRefresh true, and finish() removes this page
							// from the back stack.
							Intent intentAppSettings = new Intent(AppInternalSettingsPage.this, Main.class);
							intentAppSettings.putExtra("EnableAllRefresh", true);
							startActivity(intentAppSettings);
							finish();
					}
				};
				// Each click overwrites the refreshing field and posts a new runnable with a 2000
				// ms delay.
				handlerRefresh.postDelayed(refreshing, 2000);
				refreshProgress.show();
			}
		});
				
		// Start On Focus out of EdittextSettingsPage
		RelativeLayout showlayOut = (RelativeLayout)findViewById(R.id.AppSettingsLayout);
		// A tap on the page background acts as leaving the text box and applies whatever id was
		// typed.
		showlayOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTextOnFocus();
			}
		});
		// End Event for onFocus
		// Start Clear database
		
		clearBtn.setOnTouchListener(new View.OnTouchListener() 
		{
			   // Returning true consumes every touch event, so the button's background only
			   // changes to the hover drawable on ACTION_DOWN and the clear runs on ACTION_UP.
			   public boolean onTouch(View v, MotionEvent event) 
			   {
			    	if (event.getAction() == MotionEvent.ACTION_DOWN) 
			    	{
				    	clearBtn.setBackgroundResource(R.drawable.clear_hover);
			    	}
					if (event.getAction() == MotionEvent.ACTION_UP) 
					{
						// The organization id is set to null before the cache is cleared; the
						// popup that follows ends the process.
						final Session appData =  Session.getInstance();
						//Empty the organization ID
					    appData.appConfig.setOrganizationId(null);
						CacheDirs.clearCache();
			    		showContentClearedPopup();
			    	}
					return true;   			    
			    }
		});
		
		// End Clear database
		 
		// Start Types Button
		
		mzaBtn = (Button) findViewById(R.id.btnmza);
		mzaBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				mzaBtn.setBackgroundResource(R.drawable.mza_sel);
				sportsBtn.setBackgroundResource(R.drawable.sports);
				otherBtn.setBackgroundResource(R.drawable.other);
				
				// updateXCOSystemTable runs before changeTextOnFocus. If text is still pending,
				// processEnteredOrganizationIDString writes the row a second time with the new id.
				strType = strAppTypeMZA;
				Session.getInstance().appConfig.setType(strType);
				updateXCOSystemTable();
				changeTextOnFocus();
			}
		});
		
		sportsBtn = (Button) findViewById(R.id.btnsports);
		sportsBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				mzaBtn.setBackgroundResource(R.drawable.mza);
				sportsBtn.setBackgroundResource(R.drawable.sports_sel);
				otherBtn.setBackgroundResource(R.drawable.other);
				
				strType = strAppTypeTEAM;
				Session.getInstance().appConfig.setType(strType);
				updateXCOSystemTable();
				changeTextOnFocus();
			}
		});
		
		otherBtn = (Button) findViewById(R.id.btnother);
		otherBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				mzaBtn.setBackgroundResource(R.drawable.mza);
				sportsBtn.setBackgroundResource(R.drawable.sports);
				otherBtn.setBackgroundResource(R.drawable.other_sel);
				
				strType = strAppTypeOTHER;
				Session.getInstance().appConfig.setType(strType);
				updateXCOSystemTable();
				changeTextOnFocus();
			}
		});
		
		// End Types Button
		
		//Start Hosts Button
		
		liveBtn = (Button) findViewById(R.id.btnLive);
		// The host buttons follow the same pattern as the type buttons: highlight one, reset the
		// other two, store the URL in the config, write XCO_SYSTEM, then apply the pending id.
		liveBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				liveBtn.setBackgroundResource(R.drawable.liveselected);
				demoBtn.setBackgroundResource(R.drawable.demo);
				testBtn.setBackgroundResource(R.drawable.test);
				
				strUrl = strLiveHostUrl;
				Session.getInstance().appConfig.setServerUrl(strUrl);
				updateXCOSystemTable();
				changeTextOnFocus();
			}
		});
		
		demoBtn = (Button) findViewById(R.id.btnDemo);
		demoBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				liveBtn.setBackgroundResource(R.drawable.live);
				demoBtn.setBackgroundResource(R.drawable.demoselected);
				testBtn.setBackgroundResource(R.drawable.test);
				
				strUrl = strDemoHostUrl;
				Session.getInstance().appConfig.setServerUrl(strUrl);

				updateXCOSystemTable();
				changeTextOnFocus();
			}
		});
		
		testBtn = (Button) findViewById(R.id.btnTest);
		testBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				liveBtn.setBackgroundResource(R.drawable.live);
				demoBtn.setBackgroundResource(R.drawable.demo);
				testBtn.setBackgroundResource(R.drawable.testselected);
				
				strUrl = strTestHostUrl;
				Session.getInstance().appConfig.setServerUrl(strUrl);

				updateXCOSystemTable();
				changeTextOnFocus();
			}
		});
		
		//End Hosts Button
		
		// Start Deviceoptin "YES" or "NO" Button
		 
		yesBtn = (Button) findViewById(R.id.btnYesSetting);
		yesBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				 yesBtn.setBackgroundResource(R.drawable.yesbtnhover);
				 noBtn.setBackgroundResource(R.drawable.nobtn1);
				 // The opt-in choice is kept only in intYesNo and is not written to the config
				 // until doRefreshProcess runs.
				 intYesNo = 1;
				 changeTextOnFocus();
			}
		});	
		
		noBtn = (Button) findViewById(R.id.btnNoSetting);
		noBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				 yesBtn.setBackgroundResource(R.drawable.yesbtn);
				 noBtn.setBackgroundResource(R.drawable.nobtnhover);
				 intYesNo = 0;
				 changeTextOnFocus();
			}
		});	
		
		// Runs last because it sets backgrounds on buttons that are only assigned above.
		setFocusToFields();
	}
	
	// Start onkey event function
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{			
			finish();
			// After finish(), the whole process is ended; returning true stops the default back
			// handling.
			System.exit(0);
			return true;		 
		}
		
		return super.onKeyDown(keyCode, event);
	}
	// End onkey event function
	
	private void doRefreshProcess(){
		// Decides whether a content refresh is flagged. It marks the device registered for a yes
		// choice, reloads the GPS opt-in state, then looks up the current organization id in
		// CM_PROGRAM.
		final Session appData = Session.getInstance();

		if (intYesNo ==  1)
			appData.appConfig.markRegistered();
		else
			appData.appConfig.getRegistered();
		
		appData.dataLoaded = false;
		
		// DeviceInfo.gpsLocationOptInState is refreshed from XCO_SYSTEM before the refresh starts.
		setGPSState();
		String currentOid=  null;
		    
			// For a null organization id, toSqlLiteral yields NULL, and "= NULL" matches no row in
			// SQL. The count is then 0, currentOid stays null and a refresh is started.
			KeyValue[][] kvResult = TableGateway.queryRows("select count(OrganizationId), OrganizationId from CM_PROGRAM WHERE OrganizationId = " + toSqlLiteral(appData.appConfig.getOrganizationId()));
			
			// Example: id "12" with three program rows gives kvResult[0] = {3, "12"}, so
			// currentOid becomes "12"; a count of 0 leaves it null.
			if (kvResult != null && kvResult.length > 0) {
				if(Integer.parseInt(kvResult[0][0].value.toString()) > 0){
					currentOid = kvResult[0][1].value.toString();
				}
			}
	
			//Compare the entered organization id with the stored program's organization id

			if (currentOid == null) {
				// No stored program belongs to this organization, so a refresh is flagged.
				startRefreshProcess();
			} else {

				int paramLC = Integer.parseInt(appData.appConfig.getParamLifecycle());
				
				boolean yesToDevice = false;
				long existingDateTime = -1;
				if (intYesNo == 1)
					yesToDevice = true;

				// The newest ProgramConfig request time for this organization; existingDateTime
				// stays -1 when there is no row or the max is null.
				String sql = "SELECT max(requestDateTimeInMillis) FROM OA_REQUESTLOG WHERE requestName = 'ProgramConfig' and organizationid = "
						+ toSqlLiteral(appData.appConfig.getOrganizationId());
				kvResult = TableGateway.queryRows(sql);
				if (kvResult != null && kvResult.length > 0 && kvResult[0][0].value != null) 
					existingDateTime = Long.parseLong(kvResult[0][0].value.toString());

				// When currentOid is non-null, the second and third branches together cover both
				// values of yesToDevice, so startRefreshProcess runs in every such case.
				if (currentOid != null && ! appData.appConfig.getOrganizationId().equalsIgnoreCase(currentOid)) {
					// case: new OID then start refresh
					startRefreshProcess();
				} else if (currentOid != null  && ((yesToDevice)) ) {
					// case: yes to device ID, then start refresh
					startRefreshProcess();
				} else if (currentOid != null && ! yesToDevice) {
					startRefreshProcess();
				} 
				Log.e(TAG,getResources().getString(R.string.NetworkError));
			}
			
			
	}
	
	/**
	 *  Start appkey  function method
	 *  Handles the entered organization id text
	 * 
	 *  id:   in Format organization number : AppKey
	 **/
	private void processEnteredOrganizationIDString(String editTextBoxString)
	{
		// Parses the text at its first colon and stores the results in the config, the labels and
		// XCO_SYSTEM.
		String newOid="";
		
		// Example: "1234:abcd" gives id "1234" and key "abcd"; "1:a:b" keeps later colons, giving
		// key "a:b"; "1234" with no colon leaves the app key as it was.
		int flag=editTextBoxString.indexOf(":");
		if(flag>=0)
		{
			newOid=editTextBoxString.substring(0, flag);
			if (flag < editTextBoxString.length()) {
				
				// The key is saved in the config right away, so it lasts even if the refresh is
				// never started.
				strAppKey = editTextBoxString.substring(flag+1,editTextBoxString.length());
				
				//set to cache
				appData.appConfig.setAppKey(strAppKey);
			}
			
		}
		else
		{
			// With no colon, the whole entry becomes the organization id.
			newOid=editTextBoxString;
   		}
		 
		//Set new organization id
		appData.appConfig.setOrganizationId(newOid);
		 
		// Clearing the box makes later changeTextOnFocus calls only redisplay the id. tvcurrentId
		// must be set before updateXCOSystemTable, which reads the id from that label rather than
		// from the config.
		tvNewId.setText("");
		tvcurrentId.setText(newOid);
		tvAppKey.setText(strAppKey );
		updateXCOSystemTable();	
	}	

	// Refresh buttons setting here
	
		
		public void changeTextOnFocus()
		{
			// Called from many handlers: an empty box just redisplays the stored id, anything else
			// is parsed as "id" or "id:key".
			if (tvNewId.getText().toString().equalsIgnoreCase(""))
		    {
				final Session appData = Session.getInstance();
				tvcurrentId.setText(appData.appConfig.getOrganizationId());
			}
			else
		   	{
				processEnteredOrganizationIDString(tvNewId.getText().toString());
		    }
			
		}
	
	

	/**
	 * Preselects the controls from the stored config each time the page opens: yes is highlighted
	 * with intYesNo set to 1, and the type and host buttons matching getType() and getServerUrl()
	 * are highlighted. A type that matches neither known value falls back to other, and a URL that
	 * matches neither test nor live falls back to demo. Both getters must return non-null, since
	 * equalsIgnoreCase is called on their results.
	 */
	private void setFocusToFields()
	{
		int organizationFlagVal;
		final Session appData = Session.getInstance();
		appData.appConfig.getRegistered();
		organizationFlagVal = 1;
		
		if(organizationFlagVal==1)
			{
				yesBtn.setBackgroundResource(R.drawable.yesbtnhover);
				noBtn.setBackgroundResource(R.drawable.nobtn1);
				intYesNo = 1;
			}

		tvcurrentId.setText(appData.appConfig.getOrganizationId());
		
		String strKey = appData.appConfig.getType();
		if (strKey.equalsIgnoreCase(strAppTypeMZA))
			{
				mzaBtn.setBackgroundResource(R.drawable.mza_hover);
				strType = strAppTypeMZA;
			}
		else if (strKey.equalsIgnoreCase(strAppTypeTEAM))
			{
				sportsBtn.setBackgroundResource(R.drawable.sports_sel);
				strType = strAppTypeTEAM;
			}
		else 
			{
				otherBtn.setBackgroundResource(R.drawable.other_hover);
				strType = strAppTypeOTHER;
			}
		
		strKey = appData.appConfig.getServerUrl();
		if (strKey.equalsIgnoreCase(strTestHostUrl))
			{
				testBtn.setBackgroundResource(R.drawable.testselected);
				strUrl = strTestHostUrl;
			}
		else if (strKey.equalsIgnoreCase(strLiveHostUrl))
			{
				liveBtn.setBackgroundResource(R.drawable.liveselected);
				strUrl = strLiveHostUrl;
			}
		 else 
			{
				demoBtn.setBackgroundResource(R.drawable.demoselected);
				strUrl = strDemoHostUrl;
			}
		
		
			
	}
	// region of methods to be put in a utility class
	private static String toSqlLiteral(String value)
	{
		// Null becomes an unquoted NULL; otherwise quotes are doubled and the value wrapped, for
		// example O'Brien becomes 'O''Brien'.
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Rewrites the four override columns of the single XCO_SYSTEM row with SystemID 1 from the
	 * shown id, strType, strUrl and strAppKey. strType and strUrl come from resources and are
	 * inserted without escaping, and a null app key is written as SQL NULL.
	 */
	private void updateXCOSystemTable() 
	{
		StringBuffer sbSql = new StringBuffer();
		
		// single quotes in user-entered values are doubled to keep the SQL literal intact
		sbSql.append("UPDATE XCO_SYSTEM SET")
			.append(" ASOverrideOrganizationID = '" + tvcurrentId.getText().toString().replace("'", "''") + "'")
			.append(" , ASOverrideAppType = '" + strType + "'")
			.append(" , ASOverrideServerURL = '" + strUrl + "'");
		
		// A null key is written as NULL instead of the text 'null' that string concatenation would
		// produce.
		if(strAppKey != null){
			sbSql.append(" , ASOverrideAppKey = '" + strAppKey.replace("'", "''") + "'");
		}else{
			sbSql.append(" , ASOverrideAppKey = NULL ");
		}
		sbSql.append(" WHERE SystemID = 1");

		TableGateway.executeSql(sbSql.toString());

	}

	
	
	/**
	 * Clears every session override first, then sets the refresh flag, so the refresh started
	 * after this runs without the old overrides.
	 */
	private void startRefreshProcess() {

		// reset all overrides
		resetToIntialState();

		//Set new refresh flag
		final Session appData = Session.getInstance();
		// Only sets a flag after clearing overrides. Main (EnableAllRefresh) and ContentRefreshTask
		// read it as "refresh required / refresh all".
		appData.status.setRefreshContent(true);
	}

	/**
	 * Resets the opt-in state to 0, then copies GPSLocationOptInState from the XCO_SYSTEM row with
	 * SystemID 1.
	 */
	private void setGPSState() {
		DeviceInfo.gpsLocationOptInState = 0;
		KeyValue[][]  kvResult =  TableGateway.queryRows("SELECT GPSLocationOptInState FROM XCO_SYSTEM WHERE SystemID=1");
		if (kvResult != null && kvResult.length > 0) {
			// Any exception here, such as a null value or text that is not a number, is swallowed
			// and the state stays 0.
			try {
				DeviceInfo.gpsLocationOptInState = Integer.parseInt(kvResult[0][0].value.toString());
			} catch (Exception ignore) {
			}
		}
	}
	/*
	 * This method is used to show the content cleared popup
	 */

	// Clear database  related functions

	private void showContentClearedPopup() {
	
		// Shows a focusable 220 by 250 dp popup confirming that the content was cleared.
		LayoutInflater layoutInflater = (LayoutInflater) getLayoutInflater();
	    final View popupView = layoutInflater.inflate(R.layout.cleardatabasepopup, (ViewGroup) findViewById(R.id.clearPopupLL));
	    final PopupWindow mPopupWindow = new PopupWindow(popupView,
																ScreenDims.dp2px(220),
																ScreenDims.dp2px(250),
																true);
        
	    mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
	    int iScreenHeight=ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP;
	    // Vertically centred: on a 640 dip screen the top offset is (640 - 250) / 2 = 195 dp.
	    mPopupWindow.showAtLocation(popupView, Gravity.TOP, 0,ScreenDims.dp2px(((iScreenHeight-250)/2)));
	
	    Button clearBtn = (Button) popupView.findViewById(R.id.btnClear);
	    clearBtn.setOnClickListener(new View.OnClickListener() 
	    {
	    	@Override
	    	public void onClick(View v) 
	    	{
	    		// The popup is dismissed before the activity finishes and the process exits, so
	    		// nothing on this page runs after the confirmation.
	    		mPopupWindow.dismiss();
	    		finish();
	    		System.exit(0);
			   
	    	}
	    });
	}
	
	/**
	 * Public; startRefreshProcess calls it to set every override field listed below on the Session
	 * singleton back to null.
	 */
	public void resetToIntialState() {

		final Session appData = Session.getInstance();
		appData.overrideFragment = null;
		appData.overrideRatio = null;
		appData.overrideHeaderColor = null;
		appData.overrideLinkColor = null;
		appData.overrideAccentColor = null;
		appData.overrideTextColor = null;
		appData.overrideClientFlag = null;
		appData.overrideBgColor = null;
		appData.overrideStylistFlag = null;
		appData.overrideSettingsPath = null;
		appData.overrideMode = null;
		appData.overrideMode2 = null;
		appData.overrideOptions = null;
		appData.overrideRegistered = null;
		appData.overrideFlagS = null;
		appData.overrideFlagO = null;
		appData.overrideFlagR = null;
		appData.overrideFlagP = null;
		appData.overrideFlagQ = null;
		appData.overrideFlagT = null;
		appData.overrideMaxTime = null;
		appData.overrideScale = null;
		appData.overrideIconSet = null;
		appData.overrideMinTime = null;                  
		appData.overrideFlagU = null;      
		appData.overrideCacheKey = null;                 
	}

	
	//End clear database function
	
		
	}
