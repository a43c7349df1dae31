/*
 * Runs the four-digit phone verification code screen. On creation it reads the phone number and
 * new-account flag from the intent, builds one single-digit field over each of four layout
 * placeholders, and clears them. Typed digits are appended to codeBuffer while digitIndex moves
 * focus forward, and filling the last field sends the buffered code with the phone number.
 * requestCompleted routes each reply by its request id: a verified code opens the profile page for
 * a new account or saves the phone on the session user otherwise, while failures show an error and
 * clear the entry. Buttons are disabled while a request runs and are re-enabled, with a reset, on
 * the UI thread.
 */
package com.welvelia.activities.gpmenuitems.zipscene;

import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.TransactionItem;
import com.welvelia.network.request.AccountRequest;
import com.welvelia.network.request.ApiConfig;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.network.request.UserRequest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ResponseListener, so every request it starts reports back to requestCompleted or
 * requestFailedToExecute, tagged with the id string given at the call.
 */
public class ZSNewPhoneNumber2GetVerificationCodeMenuItem extends BaseMenuItem implements ResponseListener {
	private static final String TAG = ZSNewPhoneNumber2GetVerificationCodeMenuItem.class.getSimpleName();
	
	private TransactionItem itemInfo;
	
	private View contentView;
	
	private boolean isNewAccount;
	private UserRequest userService;
	private AccountRequest api;	
	private InputMethodManager inputMethodManager;
	private String phoneNumber;
	/**
	 * Digits entered so far, in field order. The text watcher appends to it, the delete key trims
	 * its last character, and resetCodeEntry replaces it with an empty buffer.
	 */
	private StringBuffer codeBuffer;
	/**
	 * Index, 0 to 3, of the field that currently takes input. The text watcher moves it forward
	 * and the delete key moves it back.
	 */
	private int digitIndex;
	/**
	 * Slots 0 to 3 match the four cases in getDigitLayoutId, getDigitViewId and
	 * indexOfDigitViewId.
	 */
	private EditText[] digitFields = new EditText[4];
	private Button cancelButton;
	private Button resendButton;
	
	
	/**
	 * Only clears the entered digits and refocuses the first field; the page stays open.
	 */
	private void cancel() {
		resetCodeEntry();
	}	

	/**
	 * Looks up placeholders inside contentView, so it must run after the layout is inflated in
	 * onPlaybackStopped.
	 */
	private void createDigitFields() {
		RelativeLayout rlEditArea = (RelativeLayout)contentView.findViewById(R.id.rlgvceditarea);
		int position;
		for (position=0;position <= 3;position++) {
			digitFields[position] = createDigitField(rlEditArea, position);
			
		}
	}
	/**
	 * Also serves the resend button; the reply arrives in requestCompleted as "sendVerification".
	 */
	private void requestVerificationCode() {
		disableButtons();			
		super.showProgressDialog("Sending text...");			
		api.requestPhoneVerification(phoneNumber, this, "sendVerification", 0);		
	}	
	private void submitCode() {
		disableButtons();	
		super.showProgressDialog("Verifying Code...");
		// Sends the joined digits, for example "1234" after four keystrokes.
		api.checkPhoneVerification(phoneNumber, codeBuffer.toString(), this, "verifyCode", 0);
	}
	/**
	 * Posts the save to the UI thread, as enableButtonsAndReset does, because it touches buttons
	 * and a dialog from the response callback.
	 */
	private void saveUserPhoneOnUiThread() {
		runOnUiThread(new Runnable() {
			public void run() {
				 savePhoneToUser();
			}
		});
	}
	
	private void savePhoneToUser() {
		// Saves only when a secondary session with a user JSON exists; otherwise it shows an error
		// and leaves the buttons as they are.
		if ((ApiConfig.getInstance().getSecondarySession() != null) && (ApiConfig.getInstance().getSecondarySession().userJson != null)){
			disableButtons();
			super.showProgressDialog("Saving phone number...");
			JSONObject jsonUserObject = null;
			try {
				// The session's own user object is changed in place, so it holds the new phone
				// before the remote update replies.
				jsonUserObject = ApiConfig.getInstance().getSecondarySession().userJson;
			    jsonUserObject.put("phone", phoneNumber);
			} catch (JSONException e) {
				Log.e(TAG, "Error building user JSON:" + e.getLocalizedMessage());
			}
			if (jsonUserObject != null) {
				// The reply comes back as "updateUser", and a 200 closes the page.
				userService.updateUserRemote(jsonUserObject, this, "updateUser", 0);
			}
		} else {
			super.showErrorDialog(this, itemInfo.targetTitle, "There is no session user");
		}
	}
	
	/**
	 * Reopens this same screen with the same extras, giving a fresh page with empty digits. It is
	 * used for a 409 reply or an "already_exists" code.
	 */
	private void restartEntry() {
		finish();
        Intent i = new Intent(this,ZSNewPhoneNumber2GetVerificationCodeMenuItem.class);
        i.putExtra("MenuItemID", itemInfo.gpMenuItemId);
        i.putExtra("PhoneNumber", phoneNumber.toString());                        
        i.putExtra("NewAccount", isNewAccount);
        startActivity(i);    					    					    			
    	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);						
	}
	private void openCreateProfile() {
		finish();
        Intent i = new Intent(this,ZSCreateProfileMenuItem.class);
        i.putExtra("MenuItemID", itemInfo.gpMenuItemId);
        i.putExtra("NewAccount", isNewAccount);
        i.putExtra("PhoneNumber", phoneNumber);
        // Hands the verified code on to the profile screen, together with the number and the flag.
        i.putExtra("PhoneVerificationCode", codeBuffer.toString());        
        startActivity(i);    					    					    			
    	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);					
	}

	private void disableButtons() {
		cancelButton.setEnabled(false);
		resendButton.setEnabled(false);
	}
	/**
	 * Runs on the UI thread because it is called from the request callbacks.
	 */
	private void enableButtonsAndReset() {
		runOnUiThread(new Runnable() {
			public void run() {
				cancelButton.setEnabled(true);
				resendButton.setEnabled(true);
				resetCodeEntry();											
			}
		});				
	}
	
	// Places a digit field over the placeholder view of the given position.
	private EditText createDigitField(RelativeLayout rlEditArea, int index) {
		View rlPlaceHolder = contentView.findViewById(getDigitLayoutId(index));
		RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)rlPlaceHolder.getLayoutParams();				
		EditText editText = new EditText(this);
		editText.setTextSize(26);
		editText.setPadding(0, 0, 0, 0);
		editText.setTextColor(0xff000000);
		editText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		editText.setBackgroundColor(0);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);   
		// Fields start non-focusable, so a tap cannot jump to another digit. focusDigit makes only
		// the current field focusable.
		editText.setFocusable(false);
		editText.setSingleLine(true);
		editText.setId(getDigitViewId(index));
		
		RelativeLayout.LayoutParams dParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(22), ScreenDims.dp2px(34));
		dParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		dParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Lines the field up with the digit placeholder, shifted 2 dp to the right.
		dParams.leftMargin = rlParams.leftMargin + ScreenDims.dp2px(2);
		
		dParams.topMargin = ScreenDims.dp2px(10);
		rlEditArea.addView(editText, dParams);
		
		editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent arg2) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Maps the field's view id back to its position, 0 to 3.
					int index = indexOfDigitViewId(v.getId());
					CharSequence inputValue = v.getText();
					// The text watcher has already added the digit to codeBuffer.
					if (inputValue.length() > 0) {
						clearDigitFocus((EditText)v);
						if (index >= 3) {
							submitCode();
						} else {
							int nextFocus = index + 1;
							focusDigit(nextFocus);
						}
					}
				}				
				// Returning false keeps the editor's default handling of the action.
				return handled;
			}
		});
		
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Delete drops the last buffered digit. If the current field is empty and is not
				// the first, focus also steps back one field. For example, with digitIndex 2 and
				// an empty field, the buffer "12" becomes "1" and field 1 takes focus.
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (codeBuffer.length() > 0) {
						codeBuffer.setLength(codeBuffer.length() - 1);
					}
					if (digitIndex > 0) {						
						EditText znum = digitFields[digitIndex];
						CharSequence cs = znum.getText();						
						if (cs.length() == 0) {							
							clearDigitFocus((EditText)znum);
							digitIndex = digitIndex - 1;
							focusDigit(digitIndex);
						}
					}
				} 
				// Returning false lets the field still process the delete key itself.
				return handled;
			}
		});	
		
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				Log.e(TAG, "length:" + s.length());
				// Ignores changes that leave the field empty, such as setText("") from focusDigit
				// or resetCodeEntry, so only typed input reaches codeBuffer.
				if (s.length() > 0) {
					codeBuffer.append(s);
					EditText znum = digitFields[digitIndex];					
					clearDigitFocus((EditText)znum);
					// After the fourth digit, digitIndex is 3 and the buffer holds four
					// characters, so the code is submitted instead of moving focus forward.
					if (digitIndex >= 3) {
						submitCode();
						// Toggles the soft keyboard once the last digit is in.
						inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);	
					} else {
						digitIndex++;
						focusDigit(digitIndex);
					}
				}				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.e(TAG, "on text length:" + s.length());								
			} });	
		return editText;
	}
	private void clearDigitFocus(EditText dv) {
		dv.clearFocus();
		dv.setFocusable(false);				
	}
	/**
	 * Returns -1 for an index outside 0 to 3; getDigitViewId below does the same.
	 */
	private int getDigitLayoutId(int index) {
		int layoutId = -1;
		switch (index) {
			case 0 : layoutId = R.id.vgvculdig0;break;
			case 1 : layoutId = R.id.vgvculdig1;break;
			case 2 : layoutId = R.id.vgvculdig2;break;
			case 3 : layoutId = R.id.vgvculdig3;break;
		}
		return layoutId;	
	}
	private int getDigitViewId(int index) {
		int viewId = -1;
		switch (index) {
			case 0 : viewId = R.id.etgvcdig0;break;
			case 1 : viewId = R.id.etgvcdig1;break;
			case 2 : viewId = R.id.etgvcdig2;break;
			case 3 : viewId = R.id.etgvcdig3;break;
		}	
		Log.e(TAG, "Position:" + index + " ViewId:" + viewId);	
		return viewId;
	}
	/**
	 * Builds the page: title, grey middle area, inflated layout, digit fields, then buttons. It
	 * must run before resetCodeEntry, which writes to every digit field.
	 */
	private void onPlaybackStopped() {
		prepareLayout();		
		super.setTitle4(itemInfo.targetTitle, 0);
		RelativeLayout rlM = (RelativeLayout)this.findViewById(R.id.baseMiddleRL);
		rlM.setVisibility(RelativeLayout.VISIBLE);
		rlM.setBackgroundColor(Color.parseColor("#E0E0E0"));		
		
		
        LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = li.inflate(R.layout.zsgetverificationcode, null);
        middleLinearLayout.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        createDigitFields();
        resendButton = (Button)contentView.findViewById(R.id.btngvcresend);    
        resendButton.setTextColor(settings.accentColor);
        resendButton.setOnClickListener(new View.OnClickListener() {
    		@Override

    		public void onClick(View v) {
    			 resendCode();
    		}	
        });

        
        cancelButton = (Button)contentView.findViewById(R.id.btngvccancel);        
        cancelButton.setTextColor(settings.accentColor);
        cancelButton.setOnClickListener(new View.OnClickListener() {
    		@Override

    		public void onClick(View v) {
    			cancel();
    		}	
        });
	}	
	/**
	 * Inverse of getDigitViewId, returning -1 for an id that is not one of the four fields.
	 */
	private int indexOfDigitViewId(int viewId) {
		int index = -1;
		switch (viewId) {
		case R.id.etgvcdig0: 
		{
			index = 0;
			break;
		}
		case R.id.etgvcdig1: 
		{
			index = 1;
			break;
		}
		case R.id.etgvcdig2: 
		{
			index = 2;
			break;
		}
		case R.id.etgvcdig3: 
		{
			index = 3;
			break;
		}		
		}
		return index;
	}
	/**
	 * Clears every field, which the text watchers ignore because the text is empty. Then it
	 * returns to field 0 and toggles the soft keyboard.
	 */
	private void resetCodeEntry() {
		codeBuffer = new StringBuffer();
		int position;
		for (position=0;position <= 3;position++) {
			digitFields[position].setText("");
			
		}
		digitIndex = 0;
		focusDigit(digitIndex);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	private void resendCode() {
		Log.e(TAG, "Resend Button Tapped");
		requestVerificationCode();		
	}	
	private void focusDigit(int index) {
		EditText znum = digitFields[index];
		znum.setFocusable(true);
		znum.setFocusableInTouchMode(true);
		// Clears the field as it gains focus, so a field reached by delete starts empty.
		znum.setText("");
				
		// The keyboard is kept visible only when the field actually takes focus.
		if (znum.requestFocus()) {
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } 				
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the MenuItemID, PhoneNumber and NewAccount extras, the same keys restartEntry
		// writes.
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
			// Any failure while loading the menu item or creating the base activity is logged and
			// closes this page.
			Log.e(TAG, "Failed to create page", ex);
			finish();
			return;
		}
		
		this.inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);		
		this.api = new AccountRequest();
		// Takes the user request object from the secondary session, which must be set when this
		// page opens.
		this.userService = ApiConfig.getInstance().getSecondarySession().userRequest;
        // Builds the views first, because resetCodeEntry needs the digit fields.
        onPlaybackStopped();
        this.resetCodeEntry();       
	}

	@Override
	public void requestCompleted(String requestId, int statusCode, String responseString, Response res, int attemptCount) {
		// Every reply dismisses the progress dialog before it is examined.
		progressDialog.dismiss();
		if (statusCode == 200 && responseString != null) {
			if (requestId.equals("updateUser")) {
				this.finish();
				overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1 );				
				return;
			} else if (responseString != null) { 
				try {
		    		final JSONObject jobj = new JSONObject(responseString);
		    		if (requestId.equals("sendVerification")) {
		    			// optString returns "" for a missing key, so a reply without a phone is an error.
		    			if (jobj.optString("phone").length() > 0) {
		    				enableButtonsAndReset();
		    				return;
		    			} else {
		    				// An "already_exists" code reopens the screen, just as a 409 status
		    				// does below.
		    				String errorCode = jobj.optString("code");
		    				if (errorCode != null) {
		    					if (errorCode.equals("already_exists")) {
		    						restartEntry();
		    						return;
		    					}
		    					
		    				}
		    			}
		    		} else if (requestId.equals("verifyCode")) {
		    			// optBoolean gives false when "verified" is missing, so such a reply
		    			// counts as an incorrect code.
		    			boolean isVerified = jobj.optBoolean("verified");
		    			if (isVerified) {
		    				if (this.isNewAccount) {
		    					openCreateProfile();
		    				} else {
		    					saveUserPhoneOnUiThread();
		    				}
		    				return;
		    			} else {
		    				super.showErrorDialog(this, itemInfo.targetTitle, this.getResources().getString(R.string.txtGVCIncorrectCode));
		    				enableButtonsAndReset();
		    				return;
		    			}	    			
		    			
		    		}		    		
		    	} catch (JSONException ex) {
		    		
		    	}
			}
		}
		
		// Reached for any status other than 200, for a body that is not JSON, or for a 200 reply
		// that matched no branch above.
		if (statusCode == 409) {
			restartEntry();
		} else {		
	    	String errorMsg = null;
	    	if (responseString != null) {
		    	try {
		    		JSONObject jobj = new JSONObject(responseString);
		    		errorMsg = jobj.optString("message");
		    	} catch (JSONException ex) {
		    		
		    	}
	    	}
	    	// errorMsg stays null only when there is no body or it is not JSON. A JSON body
	    	// without "message" yields an empty string.
	    	if (errorMsg == null) {
	    		errorMsg = this.getResources().getString(R.string.txtZSInvalidResponse) ; 
	    	}
	    	super.showErrorDialog(this, itemInfo.targetTitle, errorMsg);  
			enableButtonsAndReset();
		}
	}

	@Override
	public void requestFailedToExecute(String requestId, Request req,
			IOException ex, int attemptCount) {
		progressDialog.dismiss();
		// Shows the same message for a network failure of any request, then clears the entry.
		super.showErrorDialog(this, itemInfo.targetTitle, "Phone number failed to save:\n(" + ex.getLocalizedMessage() + ")");
		enableButtonsAndReset();
	}
	
}
