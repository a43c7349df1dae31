package com.welvelia.activities.gpmenuitems.zipscene;

import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.welvelia.network.request.ResponseListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen retrieves a phone number from the user, updates the
 * users account profile with the number, and sends a PIN code (in a text
 * message) to that phone number as verification.
 * A number verification request will be made which, if successful, will
 * open the screen to enter the code sent in the text.
 */
public class ZSNewPhoneNumber1SendVerificationMenuItem extends BaseMenuItem implements ResponseListener {
		
	private static final String TAG = ZSNewPhoneNumber1SendVerificationMenuItem.class.getSimpleName();
    private boolean isNewAccount;
	private TransactionItem itemInfo;
	private View contentView;
	private InputMethodManager inputMethodManager;
	private Button continueButton;
	private Button changeNumberButton;
	/**
	 * Each of the ten slots holds one digit of the phone number; index 0 is the first digit typed.
	 */
	private EditText[] digitFields = new EditText[10];
	/**
	 * Built up one digit at a time as fields are filled; a backspace drops the last character, and
	 * Change Number replaces it with an empty buffer.
	 */
	private StringBuffer phoneNumberBuffer;
	/**
	 * Position of the field that currently takes input, in the range 0 to 9; the text watcher and
	 * the backspace handler read and move it.
	 */
	private int digitIndex;
	private AccountRequest accountRequest;
	

	/**
	 * Allow the user to enter a different phone number.
	 */
	private void onChangeNumberClicked() {
		resetEntry();
	}

	/**
	 * Locate the input EditText fields for the 10 digits
	 */
	private void bindDigitViews() {
		// Get the layout
		RelativeLayout rlDigitEditArea = (RelativeLayout) contentView.findViewById(R.id.rldigiteditarea);
		for (int i = 0; i <= 9; i++) {
			digitFields[i] = createDigitField(rlDigitEditArea, i);
		}
	}
	
	/**
	 * Send off a request to the server to update the users phone info
	 * and send a verification code.
	 */
	private void sendVerification() {
		// Disable the buttons
		disableButtons();
		
		// Display a text msg
		super.showProgressDialog("Sending text...");
		
		// Send of the request
		String phoneNumber = phoneNumberBuffer.toString();
		// The response comes back through requestCompleted or requestFailedToExecute, which
		// dismiss the progress dialog and, on failure, enable the buttons again.
		this.accountRequest.requestPhoneVerification(phoneNumber, this, null, 0);
	}
	
	/**
	 * Continue onto the next screen: Enter Code
	 */
	private void openCodeScreen() {
		// Unbind this screen
		finish();
				
		// Now navigate to the next screen: Enter verification Code
		Intent intent = new Intent(ZSNewPhoneNumber1SendVerificationMenuItem.this, ZSNewPhoneNumber2GetVerificationCodeMenuItem.class);
		intent.putExtra("MenuItemID", itemInfo.gpMenuItemId);
		intent.putExtra("PhoneNumber", phoneNumberBuffer.toString());
        intent.putExtra("NewAccount", isNewAccount);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left,R.anim.slide_right);
	}
	
	/**
	 * Navigate to the screen that warns the user the number
	 * is already in use.
	 */
	private void openNumberInUseScreen() {
		// Unbind this screen
		finish();
		
		// Navigate to the phone number in use screen
		Intent intent = new Intent(ZSNewPhoneNumber1SendVerificationMenuItem.this, ZSNewPhoneNumber3NumberInUseMenuItem.class);
		intent.putExtra("MenuItemID", itemInfo.gpMenuItemId);
		intent.putExtra("PhoneNumber", phoneNumberBuffer.toString());
		intent.putExtra("NewAccount", isNewAccount);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left,R.anim.slide_right);
	}

	/**
	 * Disable the Continue and Change Number buttons
	 */
	private void disableButtons() {
		continueButton.setEnabled(false);
		changeNumberButton.setEnabled(false);
	}
	
	/**
	 * Enable the Continue and Change Number buttons
	 */
	private void enableButtons() {
		// Runs on the UI thread because this is called from the network callbacks, which may not
		// run on it.
		runOnUiThread(new Runnable() {
			public void run() {//enable the buttons
				continueButton.setEnabled(true);
				changeNumberButton.setEnabled(true);
			}
		});
	}
	
	/**
	 * Add a new digit field over each digit layout on the screen
	 */
	private EditText createDigitField(RelativeLayout rlDigitEditArea, int position) {
		// Get the layout for the digit at that position
		View rlImage = contentView.findViewById(this.getDigitLayoutId(position));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlImage.getLayoutParams();
		
		// Create a new edit text for the position
		EditText et = new EditText(this);
		et.setTextSize(26);
		et.setPadding(0, 0, 0, 0);
		et.setTextColor(Color.BLACK);
		et.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		et.setBackgroundColor(Color.TRANSPARENT);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Fields start out not focusable so only the field chosen by focusDigit can take input;
		// clearDigitFocus restores this state once a digit is taken.
		et.setFocusable(false);
		et.setSingleLine(true);
		et.setId(this.getDigitViewId(position));
		RelativeLayout.LayoutParams newLp = new RelativeLayout.LayoutParams(ScreenDims.dp2px(22), ScreenDims.dp2px(34));
		newLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		newLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Lines the field up with the digit image at the same position, shifted 2 dp to the right.
		newLp.leftMargin = lp.leftMargin + ScreenDims.dp2px(2);
		newLp.topMargin = ScreenDims.dp2px(10);
		rlDigitEditArea.addView(et, newLp);
	
		// Create a listener in case user happens to tap the done button
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// What field is done now?
					int fieldIndex = indexOfDigitViewId(v.getId());
					
					// Did the user enter a value?
					CharSequence digit = v.getText();
					// The text watcher has already added the digit to phoneNumberBuffer.
					if (digit.length() > 0) {
						// Hide focus on this field
						clearDigitFocus((EditText)v);
						
						// Are we done?
						if (fieldIndex >= 9) {
							// Display the continue button
							continueButton.setVisibility(View.VISIBLE);
						}
						else {
							// Show focus on the next field
							fieldIndex++;
							focusDigit(fieldIndex);
						}
					}
				}
				// Returning false lets the system carry on with its default handling of the Done
				// action.
				return false; // Continue processing action
			}
		});
		
		// Create a listener for the backspace key
		et.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Also returns false, so the default delete handling still runs after the buffer
		        // has been trimmed.
		        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
		            // this is for backspace
		        	// Remove the last digit from  the string buffer
		        	if (phoneNumberBuffer.length() > 0) {
		        		phoneNumberBuffer.setLength(phoneNumberBuffer.length()-1);
		        	}
		        	
		        	// Remove focus from the current field and focus on the prior one
		        	if (digitIndex > 0) {
		        		// Moves back only when the current field is already empty, so one
		        		// backspace clears a typed digit and the next one steps back to the field
		        		// before it.
		        		EditText et = digitFields[digitIndex];
		        		if (et.getText().length() == 0) {
		        			// Hide the current field
		        			clearDigitFocus(et);
		        			
		        			// Focus on the prior field
		        			digitIndex--;
		        			focusDigit(digitIndex);
		        		}
		        	}
		        }	
				return false;
			}
		});
		
		et.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            	Log.e(TAG, "length:"+s.length()+" Text:"+s);
				// Empty text is ignored, because focusDigit and resetEntry call setText with an
				// empty string, which fires this watcher with length 0.
				if (s.length() > 0) {
					// Add the digit to the phone number control
					phoneNumberBuffer.append(s);
					
					// Hide focus on the current field
					EditText et = digitFields[digitIndex];
					clearDigitFocus(et);
					
					// After the tenth digit (index 9) the Continue button appears and the keyboard
					// is hidden; earlier digits pass focus on to the next field.
					if (digitIndex >= 9) {
						// Display the continue button
						continueButton.setVisibility(View.VISIBLE);
						
						// Hide the keyboard
						inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,0);
					}
					else {
						// Show focus on the next field
						digitIndex++;
						focusDigit(digitIndex);
					}
				}
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	// Do nothing here
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	Log.e(TAG, "on text length:"+s.length()+" Text:"+s);
            }
        });
		
		
		
		return et;
	}
	
	/**
	 * Remove focus from the phone number digit field
	 */
	private void clearDigitFocus(EditText et) {
		et.clearFocus();
		et.setFocusable(false);
	}
	
	/**
	 * Return the ID for the layout associated
	 * with each digit position
	 */
	private int getDigitLayoutId(int position) {
		// Any position outside 0 to 9 returns -1, and findViewById(-1) then finds no view.
		int layoutId = -1;
		switch (position) {
		case 0:
			layoutId = R.id.vcpnuldig0;
			break;
		case 1:
			layoutId = R.id.vcpnuldig1;
			break;
		case 2:
			layoutId = R.id.vcpnuldig2;
			break;
		case 3:
			layoutId = R.id.vcpnuldig3;
			break;
		case 4:
			layoutId = R.id.vcpnuldig4;
			break;
		case 5:
			layoutId = R.id.vcpnuldig5;
			break;
		case 6:
			layoutId = R.id.vcpnuldig6;
			break;
		case 7:
			layoutId = R.id.vcpnuldig7;
			break;
		case 8:
			layoutId = R.id.vcpnuldig8;
			break;
		case 9:
			layoutId = R.id.vcpnuldig9;
			break;
		}
		return layoutId;
	}

	private int getDigitViewId(int position) {
		int imageId = -1;
		switch (position) {
		case 0:
			imageId = R.id.etcpndig0;
			break;
		case 1:
			imageId = R.id.etcpndig1;
			break;
		case 2:
			imageId = R.id.etcpndig2;
			break;
		case 3:
			imageId = R.id.etcpndig3;
			break;
		case 4:
			imageId = R.id.etcpndig4;
			break;
		case 5:
			imageId = R.id.etcpndig5;
			break;
		case 6:
			imageId = R.id.etcpndig6;
			break;
		case 7:
			imageId = R.id.etcpndig7;
			break;
		case 8:
			imageId = R.id.etcpndig8;
			break;
		case 9:
			imageId = R.id.etcpndig9;
			break;
		}
		Log.e(TAG, "Position:"+position+" ViewId:"+imageId);
		return imageId;
	}
	
	/**
	 * Prepare the view
	 */
	private void setupView() {
        // Pauses sync while this screen is set up.
        pauseSync();

		// Set the title bar
		super.setTitle4(itemInfo.targetTitle, 0);
		
		// Set the background color to light gray
		RelativeLayout rlBaseMiddle = (RelativeLayout) findViewById(R.id.baseMiddleRL);
		rlBaseMiddle.setVisibility(View.VISIBLE);
		rlBaseMiddle.setBackgroundColor(Color.parseColor("#E0E0E0"));

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contentView = inflater.inflate(R.layout.zsnewphonenumber, null);
		this.middleLinearLayout.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // if this is a new account, display different text to the customer
        if (isNewAccount) {
            // new account holders are asked what their phone number is
            TextView proxyPromptTextView = (TextView) contentView.findViewById(R.id.tvcpnwhatisit);
            proxyPromptTextView.setText(R.string.txtCPNWhatIsYourPhoneNumber);
        }

		// Locate all of the input digit fields
		this.bindDigitViews();
		
		// Set the text color and click handler for the Continue button
		this.continueButton = (Button) contentView.findViewById(R.id.btncpncontinue);
		this.continueButton.setTextColor(settings.accentColor);
		GradientDrawable continueButtonBackground = (GradientDrawable) this.continueButton.getBackground();
		continueButtonBackground.setColor(Color.WHITE);
		continueButtonBackground.setStroke(1, Color.BLACK);
        this.continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onContinueTapped();
			}
		});
        if (settings.activeFlow != null
                && settings.activeFlow.getTypeface() != null) {
            this.continueButton.setTypeface(settings.activeFlow
                    .getTypeface());
        }
		this.continueButton.setVisibility(View.INVISIBLE);
		
		// Set the text color and click handler for the Change Number button
		this.changeNumberButton = (Button) contentView.findViewById(R.id.btncpnchangenumber);
		this.changeNumberButton.setTextColor(settings.accentColor);
		this.changeNumberButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onChangeNumberClicked();
			}
		});
	}
	
	/**
	 * Get the position we are on based on the view id associated
	 * with it. Basically the reverse of getDigitViewId()
	 */
	private int indexOfDigitViewId(int viewId) { 
		// Any id that is not one of the ten digit fields returns -1.
		int positionNumber = -1;
		switch (viewId) {
		case R.id.etcpndig0:
			positionNumber = 0;
			break;
		case R.id.etcpndig1:
			positionNumber = 1;
			break;
		case R.id.etcpndig2:
			positionNumber = 2;
			break;
		case R.id.etcpndig3:
			positionNumber = 3;
			break;
		case R.id.etcpndig4:
			positionNumber = 4;
			break;
		case R.id.etcpndig5:
			positionNumber = 5;
			break;
		case R.id.etcpndig6:
			positionNumber = 6;
			break;
		case R.id.etcpndig7:
			positionNumber = 7;
			break;
		case R.id.etcpndig8:
			positionNumber = 8;
			break;
		case R.id.etcpndig9:
			positionNumber = 9;
			break;
		default:
			break;
		}
		
		return positionNumber;
	}
	
	/**
	 * User tapped the 'Change Number' button so reset the state
	 * of the screen.
	 */
	private void resetEntry() {
   	 	// Clear the phone number string
   	 	this.phoneNumberBuffer = new StringBuffer();
   	 
   	 	// Clear each input field
   	 	for (int i = 0; i <= 9; i++) {
   	 		digitFields[i].setText("");
   	 	}
   	 	
   	 	// Hide the Continue button
   	 	this.continueButton.setVisibility(View.INVISIBLE);
   	 	
   	 	// Display focus on the first field
   	 	this.digitIndex = 0;
   	 	focusDigit(this.digitIndex);
   	 	// SHOW_FORCED brings the keyboard up for the first field even when focus alone would not
   	 	// open it.
   	 	this.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	/**
	 * The user tapped the Continue button which means they
	 * are happy with their phone number. So, now update the
	 * accounts profile with this phone number and send out
	 * a PIN code to the number. A new screen will asked the
	 * user to enter the code.
	 */
	private void onContinueTapped() {
		Log.e(TAG, "Continue Button Tapped:"+this.phoneNumberBuffer.toString());
		
		// Send the verification request
		sendVerification();
	}
	
	/*
	 * Focus and show the input field at the specified position.
	 */
	private void focusDigit(int position) {
		EditText et = this.digitFields[position];
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		// Clears the field before it takes focus, so the next character typed is the only
		// character in it.
		et.setText("");
		  
		if (et.requestFocus()) {
			// Show the keyboard for the focused field
			Window window = getWindow();
			// Asks for the keyboard to stay visible once this field has focus.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Get the menu item data
		Bundle data = getIntent().getExtras();
		long menuItemId = data.getLong("MenuItemID");
        isNewAccount = data.getBoolean("NewAccount");

		itemInfo = new GpMenuItem(menuItemId);
		try {
	        // A menu item id of 0 skips loading the item data, leaving itemInfo with whatever
	        // GpMenuItem sets up from the id alone.
	        if (this.itemInfo != null && this.itemInfo.gpMenuItemId != 0) {
	        	super.loadMenuItemData(itemInfo);					        	
	        }
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			// Any exception while loading the item or running the base onCreate is logged and closes
			// only this screen.
			Log.e(TAG, "Failed to create page", e);
			finish();
			return;
		}
		
		// Create this screen
		this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.accountRequest = new AccountRequest();
		
		// Inflate the child view and add it to the content window
		this.setupView();
		
		// Clear the buffer and focus on the first digit field
		this.resetEntry();
	}

	@Override
	public void requestCompleted(String requestTag, int statusCode, String response,
			Response httpResponse, int totalAttempts) {
		// Done sending off the request so dismiss the message
		this.progressDialog.dismiss();
		
		// Did this request work?
		if (statusCode == 200 && response != null) {
			if (response != null) {
				try {
					// Does this seem to be a valid Phone record
					JSONObject jobResp = new JSONObject(response);
					String phone = jobResp.optString("phone");
					if (phone != null && phone.length() > 0) {
						// Then navigate to enter the verification code
						openCodeScreen();
						return;
					}
					String code = jobResp.optString("code");
					if (code != null && code.equals("already_exists")) {
						// Then navigate to the number in use screen
						openNumberInUseScreen();
						return;
					}
				} catch (JSONException e) {
					// Do nothing override verification failed text below
				}
			}
		}
		else if (statusCode == 409) {
			// Then navigate to the number in use screen
			openNumberInUseScreen();
			return;
		}
		
		// Was there response text with an error that we should display?
		String msg = null;
		if (response != null) {
			try {
				JSONObject jobResp = new JSONObject(response);
				msg = jobResp.optString("message");
			} catch (JSONException e) {
				// Do nothing
			}
		}
		
		// Either the phone number didn't save or maybe the response
		// was invalid. So display the error.
		if (msg == null || msg.length() == 0) {
			msg = this.getResources().getString(R.string.txtZSInvalidResponse);
		}
		showErrorDialog(this, itemInfo.targetTitle, msg);
		
		// Then re-enable the buttons
		enableButtons();
	}

	@Override
	public void requestFailedToExecute(String requestTag, Request httpRequest,
			IOException e, int totalAttempts) {
		// Done sending off the request so dismiss the message
		this.progressDialog.dismiss();

		// Failed to send off the request
		showErrorDialog(this, itemInfo.targetTitle, "Phone numbet failed to save:\n("+e.getLocalizedMessage()+")");
		
		// Then re-enable the buttons
		enableButtons();
	}

}
