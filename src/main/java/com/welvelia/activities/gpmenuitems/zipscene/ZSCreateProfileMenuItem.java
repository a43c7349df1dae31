/*
 * Presents a registration form for a new account whose phone number and verification code arrive
 * in the launching intent's extras. onCreate reads those extras and loads the menu item record.
 * onSourceReady then builds the form and wires the terms checkbox, terms link and save button, and
 * onPlaybackStopped attaches the field listeners. Each listener captures its field's text,
 * validates it and recomputes whether the save button shows. Saving posts a JSON body through
 * AccountRequest with this class as listener. The callbacks close the progress dialog and either
 * load the session and open the tab bar, or show an error.
 */
package com.welvelia.activities.gpmenuitems.zipscene;

import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.IntroPage;
import com.welvelia.database.tables.SystemRecord;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.TransactionItem;
import com.welvelia.network.request.AccountRequest;
import com.welvelia.network.request.ApiConfig;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.utilities.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZSCreateProfileMenuItem extends BaseMenuItem implements ResponseListener
{
    private static final String LOG_TAG = ZSSignOutMenuItem.class.getSimpleName();

    private View profileView;

    private TextView phoneNumberView;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private ImageButton termsCheckbox;
    private Button saveButton;
    /**
     * Captured field values. Each stays null until its field fires the keyboard Done action or
     * loses focus. validateEmail and validatePassword reset email and password back to null when
     * they reject them.
     */
    private CharSequence firstName;
    private CharSequence lastName;
    private CharSequence email;
    private CharSequence password;

    /**
     * Set once in onCreate from the intent extras. Both are sent unchanged in the registration
     * body, and phoneNumber is also formatted for the read-only phone label.
     */
    String phoneNumber;
    String phoneVerificationCode;
    private AccountRequest accountRequester;

    /**
     * Starts false, so the save button stays hidden until the user ticks the terms box. Only
     * toggleTermsAccepted changes it.
     */
    private boolean termsAccepted;

    /**
     * Menu item record loaded in onCreate. Its targetTitle is the title of every error dialog on
     * this screen.
     */
    private TransactionItem menuItemData6;



    /**
     * Rejects when nothing has been captured and the field is empty, or when the captured text is
     * shorter than 4 characters. Otherwise it checks the live field text with
     * AppUtils.isValidEmail, so a null email with a non-empty field still reaches the format
     * check. For example, "a@b" (3 characters) fails the length test before its format is looked
     * at. Either rejection shows a dialog, empties the field and resets email to null.
     */
    private boolean validateEmail() {
        boolean isValid = false;
        Log.e(LOG_TAG, "Validate email:" + email);

        if ((email == null && emailField.getText().length() == 0)
                || (email != null && email.length() < 4)) {
            showErrorDialog(this, menuItemData6.targetTitle,
                    getResources().getString(R.string.txtEPPlsEnterEmail));
            emailField.setText("");
            email = null;

        } else if (!AppUtils.isValidEmail(emailField.getText())) {
            showErrorDialog(this, menuItemData6.targetTitle,
                    getResources().getString(R.string.txtEnterValidEmail));
            emailField.setText("");
            email = null;

        } else
            isValid = true;

        return isValid;
    }

    /**
     * Passes only when the captured password has at least the minimum length from
     * settings.payload. A null password, never captured or cleared by an earlier rejection, always
     * fails. On failure each "?" in the message template is replaced by that minimum, so a minimum
     * of 8 turns "?" into "8". The field and the captured value are then cleared.
     */
    private boolean validatePassword() {
        boolean isValid = false;

        if (password != null
                && password.length() >= settings.payload.getPasswordMinNumChars()) {
            isValid = true;

        } else {
            String message = getResources().getString(R.string.txtCPErrorPwdMinChars)
                    .replace("?", "" + settings.payload.getPasswordMinNumChars());

            showErrorDialog(this, menuItemData6.targetTitle, message);
            passwordField.setText("");
            password = null;
        }

        return isValid;
    }

    /**
     * Starts from termsAccepted and forces false if any of the four fields is empty. It reads the
     * live field text rather than the captured values, so a field typed into but not yet left
     * still counts. INVISIBLE hides the button but keeps its space in the layout.
     */
    private void updateSaveButtonVisibility() {
        boolean buttonIsVisible = termsAccepted;

        Log.e(LOG_TAG, firstName + " " + firstNameField.getText());
        Log.e(LOG_TAG, lastName + " " + lastNameField.getText());
        Log.e(LOG_TAG, email + " " + emailField.getText());

        buttonIsVisible = (firstNameField.getText() != null)
                && (firstNameField.getText().length() != 0)
                ? buttonIsVisible : false;

        buttonIsVisible = (lastNameField.getText() != null)
                && (lastNameField.getText().length() != 0)
                ? buttonIsVisible : false;

        buttonIsVisible = (emailField.getText() != null)
                && (emailField.getText().length() != 0)
                ? buttonIsVisible : false;

        buttonIsVisible = (passwordField.getText() != null)
                && (passwordField.getText().length() != 0)
                ? buttonIsVisible : false;

        if (buttonIsVisible) saveButton.setVisibility(View.VISIBLE);
        else saveButton.setVisibility(View.INVISIBLE);
    }

    private void toggleTermsAccepted() {
        // Flips the accepted flag and keeps the checkbox icon in step with it. The save button is
        // re-evaluated here as well.
        termsAccepted = !termsAccepted;

        termsCheckbox.setImageResource(termsAccepted
                ? R.drawable.checkbox_ticked_icon : R.drawable.checkbox_unticked_icon);
        updateSaveButtonVisibility();
    }

    /**
     * Builds a fresh IntroPage and navigates to its menu item only when getPageType() returns true
     * and menuItemId is nonzero. Otherwise the tap does nothing.
     */
    private void openTermsOfService() {
        IntroPage page = new IntroPage();

        if (page.getPageType() && page.menuItemId != 0) {
            MenuItemNavigator.launchMenuItemById(this, page.menuItemId, 1);
        }
    }

    private void onSaveClicked() {
        Log.e(LOG_TAG, "Register user");

        sendRegistration();
    }

    /**
     * Creates the AccountRequest on the first save and reuses it afterwards. The body nests the
     * user object under a "data" key. The name, email and password come from the fields as they
     * are at tap time, and the phone values come from the intent extras. Validation is not
     * repeated here, since the button is only reachable once updateSaveButtonVisibility has shown
     * it.
     */
    private void sendRegistration () {
        if (accountRequester == null) accountRequester = new AccountRequest();

        JSONObject dataJSON = null;
        JSONObject userJson = null;

        try {
            userJson = new JSONObject();
            userJson.put("firstName", firstNameField.getText());
            userJson.put("lastName", lastNameField.getText());
            userJson.put("email", emailField.getText());
            userJson.put("password", passwordField.getText());
            userJson.put("phone", phoneNumber);
            userJson.put("phoneVerificationCode", phoneVerificationCode);
            dataJSON = new JSONObject();
            dataJSON.put("data", userJson);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Error building user JSON:" + je.getLocalizedMessage());
        }

        if (userJson != null) {
            // Disables the button before the request goes out, so a second tap cannot send another
            // registration. The error callbacks re-enable it.
            enableSaveButton();
            super.showProgressDialog("Creating account...");
            // The outcome arrives later in requestCompleted or requestFailedToExecute, which
            // dismiss the progress dialog shown just above.
            accountRequester.registerUser(dataJSON, this, null, 0);
        }
    }

    /**
     * Posts the change through runOnUiThread, so the network callbacks can call it whatever thread
     * they run on.
     */
    private void enableSaveButtonAsync() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveButton.setEnabled(true);
            }
        });
    }

    /**
     * Hides the button after a failed request. It reappears only when updateSaveButtonVisibility
     * runs again from a field or checkbox event.
     */
    private void hideSaveButtonAsync () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Sets the save button to disabled. It is called just before the registration request is sent.
     */
    private void enableSaveButton() {
        saveButton.setEnabled(false);
    }

    /**
     * Runs after super.onCreate and builds the form inside the base layout's middle area, using
     * the inherited middleLinearLayout and settings.
     */
    private void onSourceReady() {
        initBaseLayout();
        super.setTitle2(getResources().getString(R.string.txtCProfTitle));

        RelativeLayout middleRelativeLayout = (RelativeLayout)findViewById(R.id.baseMiddleRL);
        middleRelativeLayout.setVisibility(View.VISIBLE);
        middleRelativeLayout.setBackgroundColor(Color.parseColor("#E0E0E0"));

        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        profileView = li.inflate(R.layout.zscreateprofile, null);
        middleLinearLayout.addView(profileView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        SystemRecord dbSystem = new SystemRecord();
        dbSystem.selectSystem().getSettings();

        phoneNumberView = (TextView)profileView.findViewById(R.id.tvcprofphonenumber);
        // The phone number is formatted for display only; the unformatted value from the extras is
        // what gets sent.
        phoneNumberView.setText(PhoneNumberUtils.formatNumber(phoneNumber));

        firstNameField = (EditText)profileView.findViewById(R.id.etcproffirstname);
        lastNameField = (EditText)profileView.findViewById(R.id.etcproflastname);
        emailField = (EditText)profileView.findViewById(R.id.etcprofemail);
        passwordField = (EditText)profileView.findViewById(R.id.etcprofpassword);

        // Uses the same "?" substitution as validatePassword, so the hint shows the configured
        // minimum length.
        passwordField.setHint(passwordField.getHint().toString()
                .replace("?", "" + settings.payload.getPasswordMinNumChars()));

        termsCheckbox = (ImageButton)profileView.findViewById(R.id.ibcproftermsicon);
        termsCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { toggleTermsAccepted(); }
        });

        Button termsButton = (Button)profileView.findViewById(R.id.btncproftermsofservice);
        termsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { openTermsOfService(); }
        });

        saveButton = (Button)profileView.findViewById(R.id.btnepsave);
        ((GradientDrawable) saveButton.getBackground()).setColor(settings.buttonColor);
        // The button stays hidden until every field has text and the terms are ticked.
        saveButton.setVisibility(View.INVISIBLE);

        if (settings.activeFlow != null && settings.activeFlow.getTypeface() != null)
            saveButton.setTypeface(settings.activeFlow.getTypeface());

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { onSaveClicked(); }
        });


        onPlaybackStopped();
    }

    /**
     * Attaches two listeners per field. The keyboard Done action always validates, even an empty
     * field. Losing focus validates only when the field has text, so moving past an empty field
     * shows no dialog. Both paths store the text first and then recompute button visibility.
     * Returning false leaves the Done action's default handling in place.
     */
    private void onPlaybackStopped() {
        firstNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    firstName = v.getText();
                    validateFirstName();
                    updateSaveButtonVisibility();
                }

                return false;
            }
        });

        firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText field = (EditText)v;

                    firstName = field.getText();
                    if (firstName != null && firstName.length() > 0) validateFirstName();
                    updateSaveButtonVisibility();
                }
            }
        });


        lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    lastName = v.getText();
                    validateLastName();
                    updateSaveButtonVisibility();
                }

                return false;
            }
        });

        lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText field = (EditText)v;

                    lastName = field.getText();
                    if (lastName != null && lastName.length() > 0) validateLastName();
                    updateSaveButtonVisibility();
                }
            }
        });

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    email = v.getText();
                    validateEmail();
                    updateSaveButtonVisibility();
                }

                return false;
            }
        });

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText field = (EditText)v;

                    email = field.getText();
                    if (email != null && email.length() > 0) validateEmail();
                    updateSaveButtonVisibility();
                }
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    password = v.getText();
                    validatePassword();
                    updateSaveButtonVisibility();
                }

                return false;
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText field = (EditText)v;

                    password = field.getText();
                    if (password != null && password.length() > 0) validatePassword();
                    updateSaveButtonVisibility();
                }
            }
        });


    }

    /**
     * Passes when the captured first name is non-empty. Otherwise it shows a dialog but, unlike
     * validateEmail, leaves the field untouched.
     */
    private boolean validateFirstName() {
        boolean isValid = false;

        if (firstName != null && firstName.length() != 0) isValid = true;
        else {
            showErrorDialog(this, menuItemData6.targetTitle,
                    getResources().getString(R.string.txtEPPlsEnterFirstName));
        }

        return isValid;
    }

    /**
     * Applies the same rule as validateFirstName to the last name.
     */
    private boolean validateLastName() {
        boolean isValid = false;

        if (lastName != null && lastName.length() != 0) isValid = true;
        else {
            showErrorDialog(this, menuItemData6.targetTitle,
                    getResources().getString(R.string.txtEPPlsEnterLastName));
        }

        return isValid;
    }


    /**
     * getExtras() must be non-null, since it is read outside the try block. The record is loaded
     * only when its gpMenuItemId is nonzero. Any exception from loading or from super.onCreate is
     * logged, finishes the activity and returns before onSourceReady, so no form is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        long gpPageId = super.getIntent().getExtras().getLong("MenuItemID");
        phoneNumber = super.getIntent().getExtras().getString("PhoneNumber");
        phoneVerificationCode = super.getIntent().getExtras().getString("PhoneVerificationCode");

        // Load menu item record
        menuItemData6 = new GpMenuItem(gpPageId);

        try {
            if (menuItemData6 != null && menuItemData6.gpMenuItemId != 0)
                super.loadMenuItemData(menuItemData6);

            super.onCreate(savedInstanceState);

        } catch (Exception e) { Log.e(LOG_TAG, "Failed to create page", e); finish(); return; }

        onSourceReady();
    }

    /**
     * Success means HTTP 200 with a non-null body. Anything else, such as a 200 with no body or
     * any other status, takes the error branch.
     */
    @Override
    public void requestCompleted(String url, int responseCode, String messageBody,
                                 Response responseObj, int postId) {
        progressDialog.dismiss();

        if (responseCode == 200 && messageBody != null) {
            // The secondary session is loaded from the response body before the activity finishes
            // and the tab bar opens.
            ApiConfig.getInstance().getSecondarySession().loadFromResponse(messageBody);
            finish();

            finish();
            TabBarController.openFromBottom(ZSCreateProfileMenuItem.this);

        } else {
            String message = null;

            if (messageBody != null) {
                try {
                    JSONObject responseJSON = new JSONObject(messageBody);
                    // optString returns an empty string, not null, when the key is missing. The
                    // generic fallback below therefore applies only when the body is absent or is
                    // not valid JSON.
                    message = responseJSON.optString("message");

                } catch (JSONException je) {
                    message = null;
                }
            }

            if (message == null) {
                message = getResources().getString(R.string.txtZSInvalidResponse);
            }

            showErrorDialog(ZSCreateProfileMenuItem.this, menuItemData6.targetTitle, message);

            // The button is re-enabled and then hidden. It becomes clickable again but stays out
            // of sight until the next field or checkbox event recomputes its visibility.
            enableSaveButtonAsync();
            hideSaveButtonAsync();
        }
    }

    /**
     * Runs when the request could not be executed at all. It shows the IOException's message
     * inside a fixed prefix, then restores the button the same way as a rejected response.
     */
    @Override
    public void requestFailedToExecute(String route, Request request,
                                       IOException exception, int postId) {
        progressDialog.dismiss();
        String message = "Failed to create new account:\n(" + exception.getLocalizedMessage() + ")";

        showErrorDialog(ZSCreateProfileMenuItem.this, menuItemData6.targetTitle, message);

        enableSaveButtonAsync();
        hideSaveButtonAsync();
    }
}
