/*
 * Builds, in code, a rental management screen where an operator enters an access code to unlock
 * controls for ending the rental, renaming the device and cycling the refresh mode, with each
 * change saved through SystemSettings. onCreate reads the menu item id from the intent, loads its
 * GpMenuItem, runs the base setup, then adds every view to the inherited layouts. accessLevel
 * starts at 0, and the access code listener raises it to 1 or 2; onPlaybackStopped then reveals
 * the matching controls. A GoogleApiClient is connected at start, any location fix it delivers is
 * copied into Session, and the client is disconnected in onDestroy. Ending a rental reports the
 * session, resets the system table and, a second later, returns to TabMenu with an EXIT extra.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.location.PlayServicesHelper;
import com.welvelia.utilities.SessionHelper;
import com.welvelia.utilities.ToastHelper;

/**
 * This menu item is used for rental management.
 */
public class SettingsRentalManagementMenuItem extends BaseMenuItem 
							implements GoogleApiClient.ConnectionCallbacks, 
								   GoogleApiClient.OnConnectionFailedListener,
								   LocationListener
{
	/** Tag use in the LogCat. */
	private final static String logTag = SettingsRentalManagementMenuItem.class.getSimpleName();

	/**
	 * The EditText field to enter access code.
	 */
	private EditText accessCodeEdit;
	
	/**
	 * The EditText field to show device name.
	 */
	private EditText deviceNameEdit;
	
	/**
	 * Command used to finish rental session.
	 */
	private Button finishRentalButton;
	
	/**
	 * Button used to change device name.
	 */
	private Button changeDeviceNameButton;
	
	/**
	 * Button used to change refresh mode.
	 */
	private Button changeRefreshModeButton;
	
	/**
	 * Refresh mode text.
	 */
	private TextView refreshModeText;
	
	/**
	 * Logo image view.
	 */
	private ImageView logoImage;
	
    /** private copy of application configuration. */
    private Session appConfig = Session.getInstance();
    
    private long menuItemId;
    
    /** The dialog builder for confirm view. */
    private AlertDialog.Builder dialogBuilder;
    
    /** The dialog to confirm whether to end the session. */
    private AlertDialog dialog;
    
    /** Access level. */
    private int accessLevel;
    
    /** Refresh mode. */
    private int refreshMode;
    
    /** Rental device name. */
    private String deviceName;
    
    /** last location. */
    private Location lastLocation;
    
    /** Entry point to Google play client api. */
    private GoogleApiClient apiClient3;
    
    /** Logo file path. */
    private String logoPath = null;
    
    /** Support button. */
    private ImageButton supportButton;

    /** Copyright button. */
    private ImageButton copyrightButton;
    
 
    
	/**
	 * Update label for refresh mode.
	 */
	private void updateRefreshModeLabel()
	{
		// Stays null when refreshMode is outside 0..3, in which case string concatenation makes
		// the label read "Refresh: null".
		String refreshModeDesc = null;
		
		// Maps the stored refresh type 0..3 to its label; the change button's click handler keeps
		// the value in this range by wrapping 4 back to 0.
		switch(refreshMode)
		{
		case 0:
			refreshModeDesc = getString(R.string.txtRefreshNormal);
			break;
		case 1:
			refreshModeDesc = getString(R.string.txtRefreshNormalEmbed);
			break;
		case 2:
			refreshModeDesc = getString(R.string.txtRefreshNotDev);
			break;
		case 3:
			refreshModeDesc = getString(R.string.txtRefreshDisable);
			break;
		}
		
		refreshModeText.setText("Refresh: " + refreshModeDesc);
	}
	
	/**
	 * Save current location to settings.
	 */
	private void saveLocation()
	{
		// Before any fix arrives nothing is written, so Session keeps whatever coordinates it
		// already held.
		if(lastLocation != null)
		{
			// Writes to the Session singleton, the same instance held in appConfig.
			Session.getInstance().setLatitude(lastLocation.getLatitude());
			Session.getInstance().setLongitude(lastLocation.getLongitude());
		}
	}

	/**
	 * Show the controls allowed for the current access level.
	 */
	private void onPlaybackStopped()
	{
		// Only adds visibility and never hides a control again, so level 1 shows just the finish
		// button while level 2 also shows the rename, refresh and support controls; level 0 or any
		// other value changes nothing.
		if(accessLevel == 1)
		{
			accessCodeEdit.setVisibility(View.GONE);
			finishRentalButton.setVisibility(View.VISIBLE);
		}
		else if(accessLevel == 2)
		{
			accessCodeEdit.setVisibility(View.GONE);
			finishRentalButton.setVisibility(View.VISIBLE);
			changeDeviceNameButton.setVisibility(View.VISIBLE);
			changeRefreshModeButton.setVisibility(View.VISIBLE);
			supportButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Show finish rental confirm dialog.
	 */
	private void showFinishRentalDialog()
	{
		// A new builder and dialog are made on every call, and the dialog field is reassigned, so
		// both button listeners dismiss the dialog most recently shown.
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIcon(R.drawable.android_app_icon);
		dialogBuilder.setTitle(R.string.txtRentalManagement);

	    dialogBuilder.setMessage(R.string.txtFinishRentalSession);

	    /* cancel button. */
	    dialogBuilder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dlg, int sumthin) {
	        	dialog.dismiss();
	        }
	    });

	    /* ok button. */
	    dialogBuilder.setPositiveButton(R.string.txtFinishRental, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dlg, int sumthin) {
				// The rental is ended before the dialog is dismissed and the toast shown, so the
				// toast only follows a completed reset.
				endRentalSession();
				
	        	dialog.dismiss();

	    		ToastHelper.showToastText(SettingsRentalManagementMenuItem.this, getResources().getString(R.string.txtRentalFinished), Toast.LENGTH_SHORT);
				
	    		// Return to the tab menu and exit after a short delay.
	    		Handler handler = new Handler();
				// The return to TabMenu runs 1000 ms after the toast is posted on this thread's
				// handler.
				handler.postDelayed(new Runnable() {

					@Override
					public void run()
					{
				        Intent intent = new Intent(getApplicationContext(), TabMenu.class);
				        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing TabMenu in
				        // the task, and the EXIT=true extra is left for TabMenu to act on.
				        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        intent.putExtra("EXIT", true);
				        startActivity(intent);
					}
				}, 1000);
	        	
	        }
	    });
	    
		dialog = dialogBuilder.create();
		
		// show it.
	    dialog.show();
	}

	/**
	 * End rental session. 
	 */
	private void endRentalSession(){
		// The session report runs before the system table is reset, so it runs while the stored
		// settings are still in place.
		SessionHelper.reportSession(false);
		SystemSettings.resetSystemTable();
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		// Stores the fix, copies it into Session, then unregisters this listener, so each
		// registration yields a single fix.
		lastLocation = location;
		saveLocation();
		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient3, this);
	}

	/**
	 * Nothing is requested on connection here, so onLocationChanged only runs if updates are
	 * requested elsewhere.
	 */
	@Override
	public void onConnected(Bundle bundle) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failed connection is only logged; no retry or resolution is attempted.
		Log.e(logTag, "GoogleApiClient connection has failed");
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.i(logTag, "GoogleApiClient connection has been suspend");
	}

	/**
	 * Disconnects the location client on finalization.
	 */
	@Override
	public void finalize() {
		// Updates are removed and the client is released only when it exists and is connected.
		if(null != apiClient3 && apiClient3.isConnected()) {
			// Updates are removed before disconnecting because removal needs a connected client.
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient3, this);
			apiClient3.disconnect();
		}
	}

	/**
	 * Disconnects the location client when the screen is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Unlike finalize, the client is disconnected even while not yet connected, which also
		// stops a connection still in progress.
		if(null != apiClient3) {
			if(apiClient3.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(apiClient3, this);
			}
			apiClient3.disconnect();
		}
		// The base teardown runs last, after the location client is released.
		super.onDestroy();
	}
	
    /**
     * Shows a one-button dialog with the given text; the button, labelled continue, only dismisses
     * it.
     */
    void showMessageDialog(String msg)
    {
        final AlertDialog alert = new AlertDialog.Builder(this).create();

        alert.setTitle(R.string.txtRentalManagement);
        alert.setMessage(msg);
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.txtContinue), new DialogInterface.OnClickListener() 
        {
        	 public void onClick(DialogInterface dialog, int which) 
        	{ 
        		// The listener dismisses through the captured final alert rather than its dialog
        		// parameter.
        		alert.dismiss();
           }
        });
        alert.setIcon(R.drawable.android_app_icon);

        // Show it
        alert.show();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

        // The client is created and connected before the base setup, with this activity acting as
        // connection, failure and location callback.
        apiClient3 = PlayServicesHelper.createApiClient(this, this, this);
        apiClient3.connect();
     
        // access level.
        accessLevel = 0;
        
        // The stored refresh type seeds refreshMode, which the label and the change button both
        // read and update.
        refreshMode = SystemSettings.getRefreshType();
        
        deviceName = SystemSettings.getRentalDeviceName();
        
        // Inherited field set before super.onCreate, which runs later in this method.
        backgroundType = 0;
        
        // load program configuration from bundle if exists 
        if ((null != getIntent()) && (null != getIntent().getExtras()) && (getIntent().getExtras().containsKey("MenuItemID")))
        {
        	// get menu item id. 
        	menuItemId = getIntent().getExtras().getLong("MenuItemID");
        }
        
        // load gp menu item.
        TransactionItem menuItem = new GpMenuItem(menuItemId);

        // Menu data and the logo path are loaded only for a nonzero gpMenuItemId; otherwise
        // logoPath stays null and the fallback logo is used.
        if (null != menuItem && menuItem.gpMenuItemId != 0)
        {
        	// load menu data from TransactionItem
        	super.loadMenuItemData(menuItem);
        	
            logoPath = menuItem.imageFn;

        }
		
		// Any exception from the base setup is logged and closes this page instead of showing a
		// partly built screen.
		try
		{
			// Called after loadMenuItemData and the field setup above, so the base setup runs with
			// the menu data already loaded.
			super.onCreate(savedInstanceState);
		}
		catch(Exception e)
		{
			Log.e(logTag, "Failed to create page", e);
			// Returning here skips all view construction, so none of the view fields below are
			// assigned.
			finish();
			return;
		}

		// pageLinearLayout and middleLinearLayout are inherited and are used only after
		// super.onCreate has succeeded.
		pageLinearLayout.setBackgroundColor(Color.WHITE);
		
		super.setTitle2(menuItem.targetTitle);
		
		super.hideSubtitleLayout();
		
		// Minimum height is the full display height, and the bottom padding equals the tab height.
		middleLinearLayout.setMinimumHeight(ScreenDims.DEVICE_DISPLAY_HEIGHT_PX);
		middleLinearLayout.setBackgroundColor(Color.WHITE);
		middleLinearLayout.setPadding(0, 0, 0, ScreenDims.TAB_HEIGHT_PX);

		LinearLayout linearLayout1 = new LinearLayout(this);
		linearLayout1.setOrientation(LinearLayout.VERTICAL);
		linearLayout1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Rental management text view.
		TextView rentalManagementView = new TextView(this);
		rentalManagementView.setTextColor(Color.BLACK);
		rentalManagementView.setText(R.string.txtRentalManagement);
		rentalManagementView.setGravity(Gravity.CENTER);
		rentalManagementView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		rentalManagementView.setTypeface(null, Typeface.BOLD);
		rentalManagementView.setTextSize(24);
		rentalManagementView.setPadding(0, ScreenDims.dp2px(10), 0, ScreenDims.dp2px(5));
		linearLayout1.addView(rentalManagementView);
		
		// access code edit.
		accessCodeEdit = new EditText(this);
		accessCodeEdit.setHint(R.string.txtEnterAccessCodeHere);
		accessCodeEdit.setTextColor(Color.BLACK);
		accessCodeEdit.setTypeface(null, Typeface.NORMAL);
		accessCodeEdit.setTextSize(20);
		accessCodeEdit.setSingleLine();
		// The cursor stays hidden until the field is touched; the touch listener below turns it
		// on.
		accessCodeEdit.setCursorVisible(false);
		accessCodeEdit.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
		// Done on the soft keyboard fires the editor action listener that checks the code.
		accessCodeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(250, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams1.setMargins(0, ScreenDims.dp2px(5), 0, ScreenDims.dp2px(10));
		linearLayout1.addView(accessCodeEdit, layoutParams1);
		
		accessCodeEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					EditText editText = (EditText)v;
					editText.setCursorVisible(true);
				}
				// Returning false leaves the touch to the EditText's normal handling, such as
				// focusing and opening the keyboard.
				return false;
			}
			
		});
		
		accessCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {    
		    @Override    
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {   
		    	Log.e(logTag, "XX Progress access code check, programID" + settings.programId);

				// clicked edit input event. 
				boolean checkCodeFlag = false;
				
		        // Both the soft keyboard's Done action and IME_NULL, as sent for a hardware Enter,
		        // trigger the check; other actions are ignored.
		        if(actionId == EditorInfo.IME_ACTION_DONE) 
		        {    
		        	checkCodeFlag = true;
		        } 
		        else if(actionId == EditorInfo.IME_NULL)
		        {   
		        	checkCodeFlag = true;
		        }
		        
		        if(checkCodeFlag)
		        {
		        	EditText editText = (EditText)v;
					
					// Read text from the edit field.
					String text = v.getText().toString();

		        	Log.e(logTag, "Text length:" + text.length());
		        	
		        	// toString never yields null here, so only an empty entry is skipped, and it
		        	// is skipped silently without the invalid-code dialog.
		        	if(text != null && text.length() != 0)
		        	{
			        	Log.e(logTag, "Progress access code set:" + (settings.progressAccessCode != null));
			        	
						// The progress access code grants semi-admin access, the admin code full access.
						if(settings.progressAccessCode != null && text.equalsIgnoreCase(settings.progressAccessCode))
						{
							accessLevel = 1;
							
							// The progress code is checked first, so text matching both codes
							// yields level 1; the code field then goes away, so no further entry
							// is possible.
							onPlaybackStopped();

				             InputMethodManager imm = (InputMethodManager)getSystemService(
				            		 Context.INPUT_METHOD_SERVICE);
				             // Hides the soft keyboard once the controls are unlocked.
				             imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						}
						else
						{
							// code stays 0 and isNumber false when parsing fails, and the
							// comparison below needs isNumber.
							long code = 0;
							boolean isNumber = false;
							
							try
							{
								// Any parse failure, including text longer than a long can hold,
								// is swallowed here and leaves isNumber false.
								code = Long.parseLong(text);
								isNumber = true;
							}
							catch(Exception e)
							{
								
							}
							
							// The text is compared as a number with the program's rental manager
							// code (iconSet, the RentalManagerAccessCode column), so leading zeros
							// or a plus sign still match it. Text that does not parse as a long
							// never matches.
							if(isNumber && settings.iconSet != null && settings.iconSet.equals(Long.toString(code)))
							{
								// Example: entering "0042" parses to 42, Long.toString gives "42",
								// and this matches an iconSet of "42"; an iconSet of "0042" could
								// never match, since the parsed form drops the zeros.
								accessLevel = 2;
	
								onPlaybackStopped();
	
								InputMethodManager imm = (InputMethodManager)getSystemService(
					            		 Context.INPUT_METHOD_SERVICE);
					             imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							}
							else
							{
								// Clear progress access edit field.
								accessCodeEdit.setText("");
								accessCodeEdit.setCursorVisible(false);
								showMessageDialog(getString(R.string.txtInvalidAccessCode));
							}
						}
	            	}
		        } 
		        
		        // Returning false leaves the framework's default handling of the editor action in
		        // place.
		        return false;    
		    }    
		});

		
		// Keeps the soft keyboard from opening on its own when the screen starts.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Finish rental button(initially gone).
		finishRentalButton = new Button(this);
		finishRentalButton.setText(R.string.txtFinishRentalDescription);
		finishRentalButton.setTextColor(Color.RED);
		finishRentalButton.setTypeface(null, Typeface.BOLD);
		finishRentalButton.setTextSize(20);
		finishRentalButton.setGravity(Gravity.CENTER);
		// GONE takes no layout space until onPlaybackStopped reveals the button.
		finishRentalButton.setVisibility(View.GONE);
		LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(ScreenDims.dp2px(250), LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams0.setMargins(0, ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10));
		linearLayout1.addView(finishRentalButton, layoutParams0);
		
		finishRentalButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Show finish rental dialog.
				showFinishRentalDialog();
				
			}
		});
		

		middleLinearLayout.addView(linearLayout1);
		
		LinearLayout subLinearLayout1 = new LinearLayout(this);
		subLinearLayout1.setOrientation(LinearLayout.HORIZONTAL);
		
		// change device name button.
		changeDeviceNameButton = new Button(this);
		changeDeviceNameButton.setText(R.string.txtChange);
		changeDeviceNameButton.setTextColor(Color.BLUE);
		changeDeviceNameButton.setTypeface(null, Typeface.NORMAL);
		changeDeviceNameButton.setTextSize(10);
		changeDeviceNameButton.setPadding(ScreenDims.dp2px(-20), ScreenDims.dp2px(-5), ScreenDims.dp2px(-20), 0);
		changeDeviceNameButton.setGravity(Gravity.CENTER);
		// INVISIBLE, unlike GONE, keeps the button's space, so the device name row keeps its
		// position when the button appears at level 2.
		changeDeviceNameButton.setVisibility(View.INVISIBLE);

		LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(ScreenDims.dp2px(60), ScreenDims.dp2px(20));
		layoutParams5.setMargins(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10), 0);
		subLinearLayout1.addView(changeDeviceNameButton, layoutParams5);
		
		// Tapping only unlocks the name field; the name is saved later, when Done is pressed in
		// it.
		changeDeviceNameButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// enable edit field.
				deviceNameEdit.setEnabled(true);
				deviceNameEdit.setCursorVisible(true);
			}
		});

		// device name edit field.
		deviceNameEdit = new EditText(this);
		deviceNameEdit.setHint(R.string.txtRentalDeviceNameNotSet);
		
		// A null or empty stored name leaves the field blank so its hint shows.
		if(deviceName != null && deviceName.length() > 0)
		{
			deviceNameEdit.setText(deviceName);
		}
		deviceNameEdit.setTextColor(Color.BLACK);
		deviceNameEdit.setBackgroundColor(0x00000000);
		deviceNameEdit.setTypeface(null, Typeface.NORMAL);
		deviceNameEdit.setTextSize(14);
		deviceNameEdit.setPadding(0, 0, 0, ScreenDims.dp2px(-14));
		deviceNameEdit.setSingleLine();
		deviceNameEdit.setCursorVisible(false);
		// Disabled until the change button enables it, so the name cannot be edited before level
		// 2.
		deviceNameEdit.setEnabled(false);
		deviceNameEdit.setGravity(Gravity.LEFT);
		deviceNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		deviceNameEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					EditText editText = (EditText)v;
					editText.setCursorVisible(true);
				}
				return false;
			}
			
		});
		
		deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {    
		    @Override    
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {   
				// clicked edit input event. 
				boolean checkCodeFlag = false;
				
		        if(actionId == EditorInfo.IME_ACTION_DONE) 
		        {    
		        	checkCodeFlag = true;
		        } 
		        else if(actionId == EditorInfo.IME_NULL)
		        {   
		        	checkCodeFlag = true;
		        }
		        
		        if(checkCodeFlag)
		        {
		        	EditText editText = (EditText)v;
					
					// rental device name is entered.
					String text = v.getText().toString();
		        	
	        		// An empty entry is turned into null, so clearing the field clears the stored
	        		// name instead of saving an empty string.
	        		if(text != null && text.length() == 0)
	        		{
	        			text = null;
	        		}
					
					// The field and SystemSettings are updated together; the edit field stays
					// enabled afterwards, with only its cursor hidden.
					deviceName = text;

					SystemSettings.setRentalDeviceName(text);
					
					editText.setCursorVisible(false);
	
		             InputMethodManager imm = (InputMethodManager)getSystemService(
		            		 Context.INPUT_METHOD_SERVICE);
		             imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        }
		        
		        return false;
		    }
		});
		
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(25));
		subLinearLayout1.addView(deviceNameEdit, layoutParams2);
		
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		layoutParams3.setMargins(0, 0, 0, ScreenDims.dp2px(5));

		middleLinearLayout.addView(subLinearLayout1, layoutParams3);
		
		// Refresh mode.
		LinearLayout subLinearLayout2 = new LinearLayout(this);
		subLinearLayout2.setOrientation(LinearLayout.HORIZONTAL);
		
		// change refresh mode button.
		changeRefreshModeButton = new Button(this);
		changeRefreshModeButton.setText(R.string.txtChange);
		changeRefreshModeButton.setTextColor(Color.BLUE);
		changeRefreshModeButton.setTypeface(null, Typeface.NORMAL);
		changeRefreshModeButton.setTextSize(10);
		changeRefreshModeButton.setPadding(ScreenDims.dp2px(-20), ScreenDims.dp2px(-5), ScreenDims.dp2px(-20), 0);
		changeRefreshModeButton.setGravity(Gravity.CENTER);
		changeRefreshModeButton.setVisibility(View.INVISIBLE);

		LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(ScreenDims.dp2px(60), ScreenDims.dp2px(20));
		layoutParams6.setMargins(ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10), 0);
		subLinearLayout2.addView(changeRefreshModeButton, layoutParams6);
		
		changeRefreshModeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// cycle through the refresh modes.
				refreshMode++;
				
				// Cycles 0, 1, 2, 3 and back to 0; for example mode 3 becomes 4 and wraps to 0,
				// and a stored out-of-range value such as 7 becomes 8 and also wraps to 0.
				if(refreshMode >= 4)
				{
					refreshMode = 0;
				}

				updateRefreshModeLabel();

				// The new mode is saved on every tap, after the label has been updated.
				SystemSettings.setRefreshType(refreshMode);
			}
		});

		// the refresh mode text.
		refreshModeText = new TextView(this);
		refreshModeText.setHint(R.string.txtRentalDeviceNameNotSet);
		refreshModeText.setTextColor(Color.BLACK);
		refreshModeText.setBackgroundColor(0x00000000);
		refreshModeText.setTypeface(null, Typeface.NORMAL);
		refreshModeText.setPadding(0, 0, 0, ScreenDims.dp2px(-14));
		refreshModeText.setTextSize(14);
		refreshModeText.setSingleLine();
		refreshModeText.setGravity(Gravity.LEFT);
		
		// Sets the initial label from the stored mode read in onCreate.
		updateRefreshModeLabel();
		
		LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(25));
		subLinearLayout2.addView(refreshModeText, layoutParams4);
		
		middleLinearLayout.addView(subLinearLayout2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		
		// device id.
		TextView deviceIdView = new TextView(this);
		deviceIdView.setTextColor(Color.DKGRAY);
		deviceIdView.setText("Device ID: "+ DeviceInfo.buildDisplay);
		deviceIdView.setGravity(Gravity.CENTER);
		deviceIdView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		deviceIdView.setTypeface(null, Typeface.NORMAL);
		deviceIdView.setTextSize(18);
		deviceIdView.setPadding(0, ScreenDims.dp2px(10), 0, ScreenDims.dp2px(10));
		middleLinearLayout.addView(deviceIdView);

		// Device name text view.
		TextView deviceNameTextView = new TextView(this);
		// Shows the friendly name from the Session device, separate from the rental name saved in
		// SystemSettings.
		deviceNameTextView.setText(appConfig.device.getFriendlyName());
		deviceNameTextView.setTextColor(Color.BLACK);
		deviceNameTextView.setTypeface(null, Typeface.NORMAL);
		deviceNameTextView.setTextSize(14);
		deviceNameTextView.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(10), ScreenDims.dp2px(5), ScreenDims.dp2px(30));
		deviceNameTextView.setGravity(Gravity.CENTER);
		deviceNameTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		middleLinearLayout.addView(deviceNameTextView);
		
		// Add support and copyright buttons.
		LinearLayout linearLayout2 = new LinearLayout(this);
		linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout2.setGravity(Gravity.CENTER);
		linearLayout2.setPadding(0, ScreenDims.dp2px(5), 0, ScreenDims.dp2px(30));
		
		// support button.
		supportButton = new ImageButton(this);
		supportButton.setBackgroundResource(R.drawable.support_btn);
		supportButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		supportButton.setVisibility(View.GONE);
		
		supportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// goto support page.
		        Intent intent = new Intent(SettingsRentalManagementMenuItem.this, SettingsSupport.class);
		        // The menu item id and previousTitle are forwarded so the next page can load the
		        // same item and label its way back.
		        intent.putExtra("MenuItemID", menuItemId);
		        intent.putExtra("PreviousPage", previousTitle);
		        startActivity(intent);
		        overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
		});
		
		LinearLayout linearLayout2a = new LinearLayout(this);
		linearLayout2a.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout2a.setGravity(Gravity.LEFT);
		linearLayout2a.setPadding(ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5), 0);
		linearLayout2a.addView(supportButton);
		linearLayout2.addView(linearLayout2a);
		
		// copyright button.
		copyrightButton = new ImageButton(this);
		copyrightButton.setBackgroundResource(R.drawable.copyright_btn);
		copyrightButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		copyrightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// goto copyright page.
		        Intent intent = new Intent(SettingsRentalManagementMenuItem.this, SettingsCopyrights.class);
		        intent.putExtra("MenuItemID", menuItemId);
		        intent.putExtra("PreviousPage", previousTitle);
		        startActivity(intent);
		        overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
		});
		
		LinearLayout linearLayout2b = new LinearLayout(this);
		linearLayout2b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout2b.setGravity(Gravity.CENTER);
		linearLayout2b.setPadding(ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5), 0);
		linearLayout2b.addView(copyrightButton);
		linearLayout2.addView(linearLayout2b);
		
		middleLinearLayout.addView(linearLayout2);
		
		// Add company logo.
		LinearLayout linearLayout3 = new LinearLayout(this);
		linearLayout3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout3.setOrientation(LinearLayout.VERTICAL);
		linearLayout3.setGravity(Gravity.CENTER_HORIZONTAL);
		// This local shadows the field: the field holds the menu item's image name, and this local
		// receives the cached file path for it.
		String logoPath = null;
		logoImage = new ImageView(this);

		// The asset loader is consulted only when the menu item supplied an image name.
		if(this.logoPath != null)
		{
			ImageAssetLoader assetLoader = new ImageAssetLoader(this);
			// load system logo image cache files.. 
			logoPath = assetLoader.getCachedImagePath(this.logoPath);
		}
		
		// A null result, from no image name or no cached file, falls back to the bundled logo.
		if(logoPath != null)
		{
			// Decodes the cached file into a drawable and shows it as the image content.
			BitmapDrawable d = (BitmapDrawable)BitmapDrawable.createFromPath(logoPath);
			logoImage.setImageDrawable(d);
		}
		else
		{
			// The fallback is applied as the background, not as the image drawable.
			logoImage.setBackgroundResource(R.drawable.xco_digital_poweredby);
		}
		
		logoImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		linearLayout3.addView(logoImage);
		middleLinearLayout.addView(linearLayout3);
		
		// Site text.
		TextView siteTextView = new TextView(this);
		// Shows the menu item's url when set, otherwise a fixed default address.
		if(menuItem.url != null)
		{
			siteTextView.setText(menuItem.url);
		}
		else
		{
			siteTextView.setText("www.vendor.example");
		}
		siteTextView.setTextColor(Color.BLACK);
		siteTextView.setTypeface(null, Typeface.BOLD);
		siteTextView.setTextSize(12);
		siteTextView.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(5), ScreenDims.dp2px(5), ScreenDims.dp2px(5));
		siteTextView.setGravity(Gravity.CENTER);
		siteTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		middleLinearLayout.addView(siteTextView);
	}
}
