/*
 * A sign-in screen added into the base intro page's text layout, which accepts an email or an
 * all-digit phone number plus a password. onCreate takes the secondary AuthSession, inflates and
 * colours the view, then wires the fields, which must run second because it looks them up inside
 * the inflated view. Fields are checked when the editor's Done action fires, when focus leaves a
 * non-empty field, and on sign-in. A valid pair is sent as a phone or email token request with
 * this activity as listener. A 200 reply with a body opens the tab bar, and any other reply shows
 * the server's message and clears the password. Sign-up searches for an active intro page of type
 * 2, and forgot-password opens the reset flow for this page.
 */
package com.welvelia.activities.intropages.zipscene;

import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.gpmenuitems.GetEmailAddressMenuItem;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.activities.gpmenuitems.zipscene.ZSResetMyPassword1MenuItem;
import com.welvelia.activities.intropages.BaseIntroPageActivity;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.IntroPage;
import com.welvelia.edgellhtf.R;
import com.welvelia.network.request.ApiConfig;
import com.welvelia.network.request.AuthSession;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.utilities.AppUtils;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * ZSSignInIntroPage: Activity used to sign in to the program.
 */
public class ZSSignInIntroPage extends BaseIntroPageActivity implements ResponseListener {
	
	@SuppressWarnings("unused")
	private static final String TAG = ZSSignInIntroPage.class.getSimpleName();
	
	/**
	 * Inflated sign-in layout; setupEditFields finds both fields inside it, so setupSignInView
	 * must run first.
	 */
	private View signInView;
	private Button signInButton, signUpButton, forgotButton;
	private LinearLayout textLayout;
	
	EditText emailOrPhoneField,passwordField;
	/**
	 * The last text read from the fields; the validators read these rather than the fields, so
	 * callers assign them first, as attemptSignIn does.
	 */
	private CharSequence emailOrPhone, password;
	/**
	 * True when the entered text is all digits; submitCredentials then uses the phone request.
	 */
	private boolean isPhoneLogin;
	/**
	 * Login controller used to request sign-in tokens.
	 */
	private AuthSession loginController;
	

	protected boolean loginInProgress = false;

	/**
	 * Prepare the sign in view.
	 */
	private void setupSignInView() {
		// Update common view components
		super.updateLayout();

		Log.i(TAG, "Show ZS Sign In Intro Page");

		textLayout = (LinearLayout) findViewById(R.id.textlayout);
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		signInView = inflater.inflate(R.layout.zssigninintropage, null);
		textLayout.addView(signInView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// Set the colors of sign in view
		RelativeLayout rle = (RelativeLayout)signInView.findViewById(R.id.rleditarea);
		// The casts expect the layout backgrounds to be GradientDrawable shapes; any other type
		// throws, and onCreate's catch then closes the page.
		GradientDrawable gd = (GradientDrawable) rle.getBackground();
		gd.setColor(Color.WHITE);
		gd.setStroke(1, Color.parseColor("#808080"));


		signInButton = (Button)signInView.findViewById(R.id.btnsignin);
		signInButton.setTextColor(Color.WHITE);
		gd = (GradientDrawable)signInButton.getBackground();
		gd.setColor(appSettings.accentColor);
		gd.setStroke(1, Color.TRANSPARENT);
		signInButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptSignIn();
			}
			
		});

		signUpButton = (Button)signInView.findViewById(R.id.btnsignup);
		signUpButton.setTextColor(appSettings.accentColor);
		signUpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openSignUp();
			}
			
		});
		
		forgotButton = (Button)signInView.findViewById(R.id.btnforgot);
		forgotButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openForgotPassword();
			}
			
		});
	}
	private void setupEditFields(){
		emailOrPhoneField = (EditText)signInView.findViewById(R.id.etemailorphone);
		emailOrPhoneField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the Done action unconsumed, so the editor's default
				// handling still runs after validation.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					emailOrPhone = v.getText();
					validateEmailOrPhone();
		        }
				return false;
			}
		});
		emailOrPhoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        // Only a non-empty field is validated on focus loss, so leaving it empty shows no
		        // dialog until sign-in is attempted.
		        if( !hasFocus ) {
		        	EditText emailOrPhoneField = (EditText)v;
		        	emailOrPhone = emailOrPhoneField.getText();
		        	if(emailOrPhone != null && emailOrPhone.length() > 0){
		        		validateEmailOrPhone();
		        	}
		        }
		    }
		});
		
		passwordField = (EditText)signInView.findViewById(R.id.etpassword);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	password = v.getText();
					validatePassword();
		        }
				return false;
			}
		});
		passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        EditText passwordField = (EditText)v;
		        if( !hasFocus ) {
		        	password = passwordField.getText();
		        	if(password != null && password.length() > 0){
		        		validatePassword();
		        	}
		        }
		    }
		});
	}
	private boolean validateEmailOrPhone(){
		boolean validEmail = true;
		Log.e(TAG,"Validate emailOrPhone:"+emailOrPhone);

		// For example, "abc" (3 chars) shows the required message, "1234567" is all digits and is
		// taken as a phone login with no further check, and any other text of 4 or more characters
		// must pass isValidEmail.
		if(emailOrPhone == null || emailOrPhone.length()<4){
			showDialog(pageInfo.targetTitle, getResources().getString(R.string.txtZSSignEmailOrPhoneReqd));
			validEmail = false;
		}else{
			if(AppUtils.isNumeric(emailOrPhone.toString())){
				isPhoneLogin = true;
			}else  {
				isPhoneLogin = false;
				// An invalid email clears both fields and emailOrPhone; the password variable
				// keeps its value.
				if(!AppUtils.isValidEmail(emailOrPhone)){
					validEmail = false;
					showDialog(pageInfo.targetTitle, getResources().getString(R.string.txtEnterValidEmail));
					emailOrPhoneField.setText("");
					passwordField.setText("");
					emailOrPhone = null;
				}
			}
		}
		return validEmail;
	}
	private boolean validatePassword(){
		boolean validPassword = true;

		// For example, "abc12" (5 chars) fails, so the dialog shows and both the field and the
		// variable are cleared.
		if(password == null || password.length()<6){
			validPassword = false;
			showDialog(pageInfo.targetTitle, getResources().getString(R.string.txtZSSignInPasswordAtLeast6Chars));
			passwordField.setText("");
			password = null;
		}
		return validPassword;
	}	
	private void attemptSignIn() {
		
		password = passwordField.getText();
		emailOrPhone = emailOrPhoneField.getText();
		// The password is checked first and && short-circuits, so a short password shows one
		// dialog and skips the email check. validateEmailOrPhone also sets isPhoneLogin, which
		// submitCredentials relies on.
		if(validatePassword() && validateEmailOrPhone())
		{
			// Sign-in and sign-up stay disabled while the request is pending; a non-success reply
			// re-enables both, and an execution failure re-enables only sign-in.
			disableButtons();
			submitCredentials();
		}
	}
	
	private void openSignUp(){
		
		// Each listed page is loaded into the same IntroPage object, and every active one with at
		// least one menu item launches from its first menu item and finishes this activity.
		int signUpType = 2;
		IntroPage introPage = new IntroPage();
		Vector<Long>Ids = introPage.listIdsByType(signUpType);
		for(Long v : Ids){
			long pageId = v;
			introPage.loadIntroPage(pageId);
			if(introPage.isActive()){
				GpMenuItem menuItem = new GpMenuItem();
				Vector<Long> menuItemids = GpMenuItem.getMenuItemIdsByIntroPage(pageId);
				if(menuItemids.size()>0){
					menuItem.loadMenuItem(menuItemids.get(0));
					GetEmailAddressMenuItem.launchIntroPage(this, menuItem, null, false);
					finish();
				}
			}
		}
	}
	private void openForgotPassword(){
		ZSResetMyPassword1MenuItem.launch(this, introPageId);
	}
	private void submitCredentials(){

		// Both requests use request id 0 and report back through requestCompleted or
		// requestFailedToExecute.
		if(isPhoneLogin)
			loginController.requestTokenWithPhone(emailOrPhone.toString(), password.toString(), this, 0);
		else
		loginController.requestTokenWithEmail(emailOrPhone.toString(), password.toString(), this, 0);
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// Initialize the login controller.
			loginController = ApiConfig.getInstance().getSecondarySession(); 

			setupSignInView();
			setupEditFields();
			
			// backButton comes from the base activity; it closes this page with slide-right and
			// slide-left animations.
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ZSSignInIntroPage.this.finish();
					ZSSignInIntroPage.this.overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
				}
			});

		} catch (Exception e) {
			// Any exception during setup is logged and closes this page.
			Log.e(TAG, "Failed to create page", e);
			finish();
		}
	}

	private void disableButtons(){
		signInButton.setEnabled(false);
		signUpButton.setEnabled(false);
	}
	private void enableButtons(){
		signInButton.setEnabled(true);
		signUpButton.setEnabled(true);
	}
	@Override
	public void requestCompleted(String serviceName, final int status, final String entity, final Response response, int requestId) {
		// Success needs both status 200 and a non-null body; this page finishes before the tab bar
		// opens.
		if(status == 200 && entity != null){
			finish();
			TabBarController.open(this);
		}else{
		String parsedResponse = null;
		// optString returns "" when "message" is missing, so the fallback text is used only when
		// the body is null or is not valid JSON.
		if(entity != null)
			try {
								
				JSONObject json = new JSONObject(entity);
				parsedResponse = json.optString("message");
			} catch (JSONException jsonEx) {
			}

			if(parsedResponse == null) 
				parsedResponse = getResources().getString(R.string.txtZSInvalidResponse);
		final String errorMessage = parsedResponse;
			// The dialog, the password reset and re-enabling the buttons are posted through
			// runOnUiThread, so they run on the main thread whichever thread delivers this
			// callback.
			new Thread() {
				@Override
				public void run() {

					// Method to be executed in the GUI
					runOnUiThread(new Runnable() {
						public void run() {
											            
							showDialog(pageInfo.targetTitle, errorMessage );
							passwordField.setText("");
							password = null;
							enableButtons();
						}
					});
				}
			}.start();
		}
	}

	@Override
	public void requestFailedToExecute(String serviceName, Request request, IOException ex, int requestId) {
		// Shows the exception's localized message in the page title's dialog.
		showDialog(pageInfo.targetTitle, "Sign In failed to execute:\n(" + ex.getLocalizedMessage() + ")");
		
		signInButton.setEnabled(true);
	}
}
