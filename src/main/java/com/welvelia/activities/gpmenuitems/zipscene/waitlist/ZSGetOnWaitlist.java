/*
 * Lets the user pick a party size and join a store's waitlist, or offers a call to the store for
 * larger parties. onCreate reads the store id, address and phone from the intent and finds the
 * store's WaitlistRow in the shared registry. inflateView then builds the page: it binds that row
 * to the header icon and text, draws seven round size buttons through onSourceReady, and wires the
 * join and call buttons. joinWaitlist sends an addUser request. On success requestCompleted saves
 * the reply into system settings, passes it to WaitBannerController and closes the screen; other
 * outcomes end in an error dialog. selectedSize, sizeButtons and loadingDialog carry state between
 * these steps.
 */
package com.welvelia.activities.gpmenuitems.zipscene.waitlist;

import okhttp3.Request;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.Base;
import com.welvelia.database.tables.SystemRecord;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.MenuItemData;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.network.request.WaitlistRequest;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ZSGetOnWaitlist extends Base implements ResponseListener {

	private static final String TAG = ZSGetOnWaitlist.class.getSimpleName();
	private String selectedSize, storeId, storePhone;
	private ArrayList<WaitlistRow> waitlineRows;
	private WaitlistRow waitlistLine ;
	private ArrayList<Button> sizeButtons;
	private boolean joinedWaitlist;
	
	private ProgressDialog loadingDialog;
	private Button getOnListButton;
	private Button callStoreButton;
	private TextView largePartyText;
	private RelativeLayout contentView;
	private RelativeLayout editArea;
	
	/**
	 * The background was already mutated for each button in onSourceReady, so coloring it leaves
	 * the other buttons unchanged.
	 */
	private void highlightButton(Button button) {
		GradientDrawable gradient = (GradientDrawable) button.getBackground();		 
    		gradient.setColor(settings.accentColor);	
	}

	private void onSourceReady() {
		// Add the buttons

		int screenWidthPixels = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
		// The seven buttons are placed in one row from the width value: pad is width / 36, each
		// button is 4 * pad square, and each step is 5 * pad. With a width of 360, pad is 10,
		// buttons are 40 wide, and they start at 10, 60, 110 and so on up to 310.
		int pad = screenWidthPixels / 36;
		int buttonSize = pad * 2;
		int leftMargin = pad;
		for( int i = 0; i < 7; i++){

			final String sizeString;
			// Buttons 0 to 5 read 1 to 6 and the last reads 7+; the same text is the tag that the
			// click handler reads.
			if(i < 6)
				sizeString = "" + (i+1);
			else
				sizeString = "7+";
			
			Button button = new Button(this);
			button.setText(sizeString);
			button.setTextSize(18);
			button.setTag(sizeString);
			button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
			button.setBackgroundResource(R.drawable.shape_round);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize * 2,buttonSize * 2);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.topMargin = 130;
			params.leftMargin = leftMargin;
			leftMargin += 2 * buttonSize + pad;

			// Stroke it; each button gets its own copy of the shared shape
			GradientDrawable gradient = (GradientDrawable) button.getBackground().mutate();
		    	// A corner radius of half the side draws each button as a circle.
		    	gradient.setCornerRadius(buttonSize);	
		    	gradient.setColor(Color.WHITE);	
		    	gradient.setStroke(1,  Color.parseColor("#999999"));	

		    	sizeButtons.add(button);
		    
		    	contentView.addView(button, params);
    	    	
			Log.e(TAG,"Add button:"+sizeString);
			
			// Size 4 is selected and highlighted by default, so selectedSize is set before any
			// join.
			if(i == 3){
				selectedSize = sizeString;
				highlightButton(button);
			}
			
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Button b = (Button)v;
					// All highlights are cleared first, so only the tapped button stays colored.
					onPlaybackStopped();
					highlightButton(b);
					selectedSize = (String)b.getTag();
					
					// 7+ swaps the edit area and join button for the large-party text and call
					// button; any other size swaps them back.
					if(selectedSize.equals("7+")){
						
						editArea.setVisibility(View.GONE);
						largePartyText.setVisibility(View.VISIBLE);
						getOnListButton.setVisibility(View.GONE);
						callStoreButton.setVisibility(View.VISIBLE);
						
					}else{
						
						editArea.setVisibility(View.VISIBLE);
						largePartyText.setVisibility(View.GONE);
						getOnListButton.setVisibility(View.VISIBLE);
						callStoreButton.setVisibility(View.GONE);
					}
				}
			});					
		}
	}

	/**
	 * Clears the highlight from all size buttons
	 */
	private void onPlaybackStopped() {

		// Expects seven buttons in sizeButtons, as added by onSourceReady.
		for( int i = 0; i < 7; i++){

			// Stroke it
			Button button = sizeButtons.get(i);
			GradientDrawable gradient = (GradientDrawable) button.getBackground();
		    	gradient.setColor(Color.WHITE);	
		    	gradient.setStroke(1,  Color.parseColor("#999999"));	
		}
	}

	private void inflateView(String addressLine1) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then added to baseMiddleRL to fill it.
		contentView = (RelativeLayout)inflater.inflate(R.layout.zsgetonwaitlist, null);

        RelativeLayout baseView = (RelativeLayout)findViewById(R.id.baseMiddleRL);
		baseView.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ImageView iconImage = (ImageView) contentView.findViewById(R.id.ivGOWL_WaitlistIcon);
		TextView waitListText = (TextView) contentView.findViewById(R.id.tvGOWL_WaitlistText);
		
		TextView addressView;

		// With no matching row, the header icon and text stay as the layout defines them. No
		// progress bar is passed, so the row has none to hide.
		if (waitlistLine != null) {
			waitlistLine.bindAndRefresh(this,iconImage,waitListText,null);
		}
		largePartyText = (TextView) contentView.findViewById(R.id.tvgowl_largeparty);
		editArea = (RelativeLayout) contentView.findViewById(R.id.rlgowleditarea);			
		getOnListButton = (Button)contentView.findViewById(R.id.btngowl_getonlist);
		callStoreButton = (Button)contentView.findViewById(R.id.btngowl_callstore);
        addressView = (TextView) contentView.findViewById(R.id.tvgowl_addressline1);
        addressView.setText(addressLine1);

        
		// Runs after contentView, largePartyText, editArea and both buttons are set, because its
		// click handlers use them.
		onSourceReady();


		SystemRecord sr = (new SystemRecord()).selectSystem();
		MenuItemData userSettings = sr.getSettings();

		TextView tv = (TextView)contentView.findViewById(R.id.tvgowl_name);
		tv.setText(userSettings.titleText + " " + userSettings.unitText);
		
		TextView phoneNumber = (TextView)contentView.findViewById(R.id.tvgowl_phonenumber);

		Log.e(TAG,"phoneNumber:"+userSettings.phoneNumber);
		// A null number shows an empty field; otherwise PhoneNumberUtils formats it.
		if (userSettings.phoneNumber != null) {
			phoneNumber.setText(PhoneNumberUtils.formatNumber(userSettings.phoneNumber));
		} else {
			phoneNumber.setText("");
		}

		// This is the same view as getOnListButton.
		final Button button = (Button)contentView.findViewById(R.id.btngowl_getonlist);
		
		// Color the button
    	GradientDrawable gradient = (GradientDrawable) button.getBackground();
    	gradient.setColor(settings.buttonColor);	
    	
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

					
					// Repeats the 7+ swap for the join button; any other size sends the join
					// request.
					if(selectedSize.equals("7+")){
						
						editArea.setVisibility(View.GONE);
						largePartyText.setVisibility(View.VISIBLE);
						button.setVisibility(View.GONE);
						callStoreButton.setVisibility(View.VISIBLE);
						
					}else{
						joinWaitlist();
					}
			}
		});

		callStoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				// ACTION_CALL places the call directly and needs the CALL_PHONE permission.
				// storePhone comes from the intent and is used as given.
				String uri = "tel:" + storePhone; 
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri)); 
				startActivity(intent);
				
			}
		});
	}

	private void joinWaitlist() {
		
		// Only sizes 1 to 6 reach this point, so the parse succeeds.
		int partySize = Integer.parseInt(selectedSize);

		loadingDialog = new ProgressDialog(this, R.style.ProgressDialog);

		loadingDialog.setMessage("Adding to waitlist..");
		loadingDialog.setCancelable(true);
		loadingDialog.show();
		
		// enableGetOnListButton disables the button. The callbacks re-enable it through
		// enableGetOnListButtonUi, so it cannot be pressed again until a reply or failure arrives.
		enableGetOnListButton();

		WaitlistRequest wl = new WaitlistRequest();
		// requestCompleted checks for the addUser tag before treating the reply as a join result.
		wl.addUserToWaitlist(storeId, partySize, this, "addUser", 0);
		
	}

	private void enableGetOnListButtonUi() {

		// Posted to the UI thread so the request callbacks can call it.
		runOnUiThread(new Runnable() { 

                @Override 
                public void run() { 
					getOnListButton.setEnabled(true);
                } 
         });


	}

	private void enableGetOnListButton() {
		getOnListButton.setEnabled(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		/*
		 * Retrieve data passed from activity
		*/	
		storeId = getIntent().getExtras().getString("ZSStoreId");
		String addressLine1 = getIntent().getExtras().getString("AddressLine1");
		storePhone = getIntent().getExtras().getString("StorePhoneNumber");


		// The registry is shared with other screens, so the row found here is the same object they
		// update.
		waitlineRows = WaitlistRow.getAllRows();
		// Yields null when no row matches storeId, and inflateView then skips the binding.
		waitlistLine = WaitlistRow.findByPartyName(storeId, waitlineRows);
		
		suppressSubtitleLine = true;
		
		// Must exist before inflateView, whose onSourceReady adds the size buttons to it.
		sizeButtons = new ArrayList<Button>();
		
		super.onCreate(savedInstanceState);
		super.setTitle4(getResources().getString(R.string.txtZSWLGetOnWait),0);
		
		inflateView(addressLine1);
	}


	/**
	 * Called only after joinWaitlist, which creates loadingDialog.
	 */
	public void requestCompleted(String tag, int statusCode, String jsonData, Response response, int stringId) {			

		loadingDialog.dismiss();
		enableGetOnListButtonUi();

		String errMsg = null;

		if (tag.equals("addUser")) {		
			if (statusCode == 200 && jsonData != null) {

				try {
					JSONObject jo = new JSONObject(jsonData);
					// The store id is added to the reply before it is saved as waitlistVisitJson
					// and passed to the banner controller.
					jo.put("locationId", storeId);
					SystemRecord sr = new SystemRecord();									
					MenuItemData settings = sr.selectSystem().getSettings();
					settings.waitlistVisitJson = jo;									
					sr.saveSettings(settings);
					WaitBannerController.setUserStatus(jo);
					
					runOnUiThread(new Runnable() { 

                        @Override 
                        public void run() { 
                        	// The same loading dialog is reused to show the confirmation just
                        	// before closeActivity.
                        	loadingDialog.setMessage("Added to Waitlist");
     						loadingDialog.show();
                        } 
                 });
					
					joinedWaitlist = true;
					
					closeActivity();
							
					// Returning here skips the error dialog.
					return;

				} catch (JSONException je) {
					// Falls through to the error dialog below
				}
				
			} else if (jsonData != null) {
				JSONObject jo;
				try {
					jo = new JSONObject(jsonData);
					// optString gives an empty string when message is absent, so an empty dialog
					// text is possible here.
					errMsg = jo.optString("message");
				} catch (JSONException je) {
				}
			}
		}
		// The fallback text applies after a JSON failure on success, a missing or non-JSON error
		// body, or a tag other than addUser.
		if (errMsg == null) {
			errMsg = getResources().getString(R.string.txtZSInvalidResponse);
		}
		showErrorDialog(this, getResources().getString(R.string.txtZSWLGetOnWait), errMsg);

		
	}


	/**
	 * A network failure re-enables the join button and shows a fixed message; nothing is saved.
	 */
	public void requestFailedToExecute(String tag, Request request, IOException exception, int stringId) {

		loadingDialog.dismiss();
		enableGetOnListButtonUi();

		showErrorDialog(this, getResources().getString(R.string.txtZSWLGetOnWait), "Request Failed");
		
	}


		
}
