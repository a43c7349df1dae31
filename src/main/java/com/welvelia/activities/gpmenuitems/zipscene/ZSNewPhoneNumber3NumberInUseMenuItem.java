/*
 * Shows a phone number, formatted for display, that is already in use and offers two buttons.
 * onCreate reads the number and the new-account flag from the intent extras and loads the menu
 * item, then onSourceReady builds the page. The change-number button closes this page and opens
 * the send-verification page with the item id and the flag. The other button only shows an error
 * dialog. The response callbacks close the page on a JSON "success" of true, and otherwise show an
 * error and re-enable the change button.
 */
package com.welvelia.activities.gpmenuitems.zipscene;

import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.TransactionItem;
import com.welvelia.network.request.AccountRequest;
import com.welvelia.network.request.ResponseListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZSNewPhoneNumber3NumberInUseMenuItem extends BaseMenuItem implements ResponseListener {
	private static final String TAG = ZSSignOutMenuItem.class.getSimpleName();
	
	private TransactionItem itemInfo;
	
	private View contentView;	
	private AccountRequest api;
	private Button thisIsMyNumberButton;
	private Button changeNumberButton;
	private String phoneNumber;
	private boolean isNewAccount;

	
	private void onSourceReady() {
		super.setTitle4(itemInfo.targetTitle, 0);
		prepareLayout();		
		RelativeLayout rlM = (RelativeLayout)this.findViewById(R.id.baseMiddleRL);
		rlM.setVisibility(RelativeLayout.VISIBLE);
		rlM.setBackgroundColor(Color.parseColor("#E0E0E0"));
		LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = li.inflate(R.layout.zsphonenumberinuse, null);
        middleLinearLayout.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));        
		
		 // The second text line of the layout shows the number passed in the extras.
		 TextView keyText = (TextView) contentView.findViewById(R.id.tvpniuline2);               
          String da = PhoneNumberUtils.formatNumber(this.phoneNumber);
          keyText.setText(da);
          this.thisIsMyNumberButton = (Button)contentView.findViewById(R.id.btnpniuthisismyphonenum);
          this.thisIsMyNumberButton.setOnClickListener(new View.OnClickListener() {
      		@Override

      		public void onClick(View v) {
      			 showErrorDialog(ZSNewPhoneNumber3NumberInUseMenuItem.this, itemInfo.targetTitle, "ZS API is neeeded for this");
      		}	
          });
          this.changeNumberButton = (Button)contentView.findViewById(R.id.btnpniuchangenumber);
          this.changeNumberButton.setOnClickListener(new View.OnClickListener() {
      		@Override

      		public void onClick(View v) {
      			onPlaybackStopped();
      		}	
          });
          // The request object is created only once, even if the page is rebuilt.
          if (this.api == null) {
        	  this.api = new AccountRequest();
          }          
	}
	
	/**
	 * Goes back to the send-verification page. It passes the item id and flag but no phone number,
	 * and closes this page first.
	 */
	private void onPlaybackStopped() {
		super.finish();
        Intent i = new Intent(this,ZSNewPhoneNumber1SendVerificationMenuItem.class);
        i.putExtra("MenuItemID", itemInfo.gpMenuItemId);                          
        i.putExtra("NewAccount", isNewAccount);
        startActivity(i);    					    					    			
    	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);			
	}
	
	/**
	 * Posted to the UI thread because it is called from the response callbacks.
	 */
	private void enableChangeButton() {
		runOnUiThread(new Runnable() {
			public void run() {
				changeNumberButton.setEnabled(true);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the MenuItemID, PhoneNumber and NewAccount extras written by the previous step.
		long itemId = this.getIntent().getExtras().getLong("MenuItemID");
		this.phoneNumber = this.getIntent().getExtras().getString("PhoneNumber");
		this.isNewAccount = this.getIntent().getExtras().getBoolean("NewAccount");
		
		this.itemInfo = new GpMenuItem(itemId);
		
		try {			
			// Item data is loaded only for a nonzero id.
			if (itemInfo != null && itemInfo.gpMenuItemId != 0) {
				super.loadMenuItemData(itemInfo);
			}
			super.onCreate(savedInstanceState);
		} catch (Exception ex) {
			// Any failure while loading the item or creating the base activity closes this page.
			Log.e(TAG, "Failed to create page", ex);
			finish();
			return;
		}
		// Builds the page only after the base activity has been created.
		this.onSourceReady();
	}
	

	@Override
	public void requestCompleted(String requestId, int statusCode, String responseString, Response res, int attemptCount) {
		// Every reply dismisses the progress dialog first.
		progressDialog.dismiss();
		if (statusCode == 200 && responseString != null) {			
			if (responseString != null) { 
				try {
		    		final JSONObject jobj = new JSONObject(responseString);
		    		// optBoolean gives false when "success" is missing, so such a 200 reply falls
		    		// through to the error path.
		    		boolean success = jobj.optBoolean("success");
		    		if (success) {
		    			this.finish();
		    			overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1 );	
		    			return;
		    		}
		    	} catch (JSONException ex) {		    		
		    	}
			}
		}	    		
    	// errorMsg stays null only when there is no body or it is not JSON. A JSON body without
    	// "message" yields an empty string.
    	String errorMsg = null;
    	if (responseString != null) {
	    	try {
	    		JSONObject jobj = new JSONObject(responseString);
	    		errorMsg = jobj.optString("message");
	    	} catch (JSONException ex) {
	    		
	    	}
    	}
    	if (errorMsg == null) {
    		errorMsg = this.getResources().getString(R.string.txtZSInvalidResponse) ; 
    	}
    	super.showErrorDialog(this, itemInfo.targetTitle, errorMsg);  
		enableChangeButton();
		
	}

	@Override
	public void requestFailedToExecute(String requestId, Request req,
			IOException ex, int attemptCount) {
		progressDialog.dismiss();
		// A network failure shows the exception message and re-enables only the change button.
		super.showErrorDialog(this, itemInfo.targetTitle, "Profile failed to save:\n(" + ex.getLocalizedMessage() + ")");
		enableChangeButton();
	}	
}
