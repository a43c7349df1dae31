/*
 * Lets a signed-in user change their first name, last name and email and save them to the server.
 * onCreate loads the menu item record. onSourceReady then fills the fields from the system
 * settings record, keeps those values as the originals, and takes the UserRequest from the
 * secondary session. onPlaybackStopped attaches listeners that capture each field's text, validate
 * it and recompute the save button. The button shows only when a captured value differs from its
 * original and all fields are non-empty. Saving writes the three values into the session's
 * userJson and sends it.
 */
package com.welvelia.activities.gpmenuitems.zipscene;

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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.database.tables.SystemRecord;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.MenuItemData;
import com.welvelia.model.TransactionItem;
import com.welvelia.network.request.ApiConfig;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.network.request.UserRequest;
import com.welvelia.utilities.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZSEditProfileMenuItem extends BaseMenuItem implements ResponseListener
{
    private static final String LOG_TAG = ZSSignOutMenuItem.class.getSimpleName();

    private View profileView;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private Button saveButton;
    /**
     * Each captured value stays null until its field fires Done or loses focus. Each original is
     * the text the field was filled with in onSourceReady and is what a change is measured
     * against.
     */
    private CharSequence firstName;
    private String originalFirstName;
    private CharSequence lastName;
    private String originalLastName;
    private CharSequence email;
    private String originalEmail;

    /**
     * Taken from the secondary session in onSourceReady. It stays null when there is no session or
     * the session has no userRequest, and saveProfile then sends nothing.
     */
    private UserRequest profileRequester;

    /**
     * Menu item record loaded in onCreate. Its targetTitle titles the screen and every error
     * dialog.
     */
    private TransactionItem menuItemData7;


    /**
     * Rejects an empty email or one shorter than 4 characters, then any text AppUtils.isValidEmail
     * refuses. Either rejection empties the field and resets email to null, which also stops the
     * email counting as a change in updateSaveButtonVisibility.
     */
    private boolean validateEmail() {
        boolean isValid = false;
        Log.e(LOG_TAG, "Validate email:" + email);

        if ((email == null && emailField.getText().length() == 0)
                || (email != null && email.length() < 4)) {
            showErrorDialog(this, menuItemData7.targetTitle,
                    getResources().getString(R.string.txtEPPlsEnterEmail));
            emailField.setText("");
            email = null;

        } else if (!AppUtils.isValidEmail(emailField.getText())) {
            showErrorDialog(this, menuItemData7.targetTitle,
                    getResources().getString(R.string.txtEnterValidEmail));
            emailField.setText("");
            email = null;

        } else
            isValid = true;

        return isValid;
    }

    /**
     * Shows the button when at least one captured value differs from its original and all three
     * live fields have text. A field that was never captured does not count as changed. For
     * example, with an original first name "Ann", editing it to "Anna" and leaving the field shows
     * the button. Editing it back to "Ann" hides the button again, because no captured value then
     * differs.
     */
    private void updateSaveButtonVisibility() {
        boolean buttonIsVisible = false;

        Log.e(LOG_TAG, firstName + " " + firstNameField.getText());
        Log.e(LOG_TAG, lastName + " " + lastNameField.getText());
        Log.e(LOG_TAG, email + " " + emailField.getText());

        if (firstName != null && !firstName.toString().equals(originalFirstName)) {
            Log.e(LOG_TAG, "First name changed");
            buttonIsVisible = true;
        }

        if (lastName != null && !lastName.toString().equals(originalLastName)) {
            Log.e(LOG_TAG, "Last name changed");
            buttonIsVisible = true;
        }

        if (email != null && !email.toString().equals(originalEmail)) {
            Log.e(LOG_TAG, "Email changed");
            buttonIsVisible = true;
        }

        buttonIsVisible = (firstNameField.getText() != null)
                && (firstNameField.getText().length() != 0)
                ? buttonIsVisible : false;

        buttonIsVisible = (lastNameField.getText() != null)
                && (lastNameField.getText().length() != 0)
                ? buttonIsVisible : false;

        buttonIsVisible = (emailField.getText() != null)
                && (emailField.getText().length() != 0)
                ? buttonIsVisible : false;

        if (buttonIsVisible) saveButton.setVisibility(View.VISIBLE);
        else saveButton.setVisibility(View.INVISIBLE);
    }

    private void onSaveClicked() {
        Log.e(LOG_TAG, "Save changes");
        saveProfile();
    }

    /**
     * Writes the three field values into the session's userJson, changing that object before the
     * server answers. It returns without a request when there is no session or the session has no
     * userJson.
     */
    private void saveProfile() {
        JSONObject userJson = null;

        try {
            userJson = ApiConfig.getInstance().getSecondarySession() != null
                    ? ApiConfig.getInstance().getSecondarySession().userJson : null;
            if (userJson == null) return;
            userJson.put("firstName", firstNameField.getText());
            userJson.put("lastName", lastNameField.getText());
            userJson.put("email", emailField.getText());

        } catch (JSONException je) {
            Log.e(LOG_TAG, "Error building user JSON:" + je.getLocalizedMessage());
        }

        if (userJson != null && profileRequester != null) {
            // Disables the button so the same profile is not sent twice while the request is in
            // flight.
            enableSaveButton();
            super.showProgressDialog("Saving changes...");

            // profileRequester can be null when the session had none. In that case this call
            // is skipped.
            profileRequester.updateUserRemote(userJson, this, null, 0);
        }
    }

    /**
     * Re-enables the button through runOnUiThread, so the network callbacks can call it whatever
     * thread they run on. Unlike the registration form, this screen leaves the button visible
     * afterwards.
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
     * Sets the save button to disabled. It is called just before the update request is sent.
     */
    private void enableSaveButton() {
        saveButton.setEnabled(false);
    }

    /**
     * Fills the fields from the settings record's titleText, unitText and webUrl, and stores those
     * same values as the originals. An untouched form therefore keeps the save button hidden.
     */
    private void onSourceReady() {
        initBaseLayout();
        super.setTitle4(menuItemData7.targetTitle, 0);

        RelativeLayout middleRelativeLayout = (RelativeLayout)findViewById(R.id.baseMiddleRL);
        middleRelativeLayout.setVisibility(View.VISIBLE);
        middleRelativeLayout.setBackgroundColor(Color.parseColor("#E0E0E0"));

        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        profileView = li.inflate(R.layout.zseditprofile, null);
        middleLinearLayout.addView(profileView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        SystemRecord dbSystem = new SystemRecord();
        MenuItemData menuItemData = dbSystem.selectSystem().getSettings();

        // First name, last name and email edit fields
        firstNameField = (EditText)profileView.findViewById(R.id.etepfirstname);
        lastNameField = (EditText)profileView.findViewById(R.id.eteplastname);
        emailField = (EditText)profileView.findViewById(R.id.etepemail);

        // The cast requires the button's background to be a GradientDrawable; any other background
        // type throws a ClassCastException here.
        saveButton = (Button)profileView.findViewById(R.id.btnepsave);
        ((GradientDrawable) saveButton.getBackground()).setColor(settings.buttonColor);
        saveButton.setVisibility(View.INVISIBLE);

        firstNameField.setText(menuItemData.titleText);
        originalFirstName = menuItemData.titleText;

        lastNameField.setText(menuItemData.unitText);
        originalLastName = menuItemData.unitText;

        emailField.setText(menuItemData.webUrl);
        originalEmail = menuItemData.webUrl;

        onPlaybackStopped();

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { onSaveClicked(); }
        });

        // The requester is looked up once. If it is still null, the user sees the error dialog
        // straight away, and every later save is skipped.
        if (profileRequester == null && ApiConfig.getInstance().getSecondarySession() != null) {
            profileRequester = ApiConfig.getInstance().getSecondarySession().userRequest;
        }

        if (profileRequester == null) {
            showErrorDialog(this, menuItemData7.targetTitle,
                    getResources().getString(R.string.txtEPErrorUserRecord));
        }
    }

    /**
     * Unlike the registration form, losing focus validates even an empty field, so leaving a blank
     * name or email shows a dialog. Both Done and focus loss capture the text, validate it and
     * then recompute the button. Returning false leaves the Done action's default handling in
     * place.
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
                    validateFirstName();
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
                    validateLastName();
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
                    validateEmail();
                    updateSaveButtonVisibility();
                }
            }
        });


    }

    /**
     * Passes for a non-empty captured first name. Otherwise it shows a dialog without touching the
     * field.
     */
    private boolean validateFirstName() {
        boolean isValid = false;

        if (firstName != null && firstName.length() != 0) isValid = true;
        else {
            showErrorDialog(this, menuItemData7.targetTitle,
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
            showErrorDialog(this, menuItemData7.targetTitle,
                    getResources().getString(R.string.txtEPPlsEnterLastName));
        }

        return isValid;
    }


    /**
     * Only MenuItemID is read from the extras, and getExtras() must be non-null. A failure while
     * loading the record or in super.onCreate is logged, finishes the activity and returns before
     * any form is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        long gpPageId = super.getIntent().getExtras().getLong("MenuItemID");

        // Load menu item record
        menuItemData7 = new GpMenuItem(gpPageId);

        try {
            if (menuItemData7 != null && menuItemData7.gpMenuItemId != 0)
                super.loadMenuItemData(menuItemData7);

            super.onCreate(savedInstanceState);

        } catch (Exception e) { Log.e(LOG_TAG, "Failed to create page", e); finish(); return; }

        onSourceReady();
    }

    /**
     * On HTTP 200 with a body, the activity finishes with the slide animation pair. Otherwise it
     * shows the server's "message" when the body parses as JSON, or the generic string when the
     * body is absent or unparsable, and then re-enables the button.
     */
    @Override
    public void requestCompleted(String url, int responseCode, String messageBody,
                                 Response responseObj, int postId) {
        progressDialog.dismiss();

        if (responseCode == 200 && messageBody != null) {
            super.finish();
            super.overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);

        } else {
            String message = null;

            if (messageBody != null) {
                try {
                    JSONObject responseJSON = new JSONObject(messageBody);
                    message = responseJSON.optString("message");

                } catch (JSONException je) {
                    message = null;
                }
            }

            if (message == null) {
                message = getResources().getString(R.string.txtZSInvalidResponse);
            }

            showErrorDialog(ZSEditProfileMenuItem.this, menuItemData7.targetTitle, message);

            enableSaveButtonAsync();
        }
    }

    /**
     * Runs when no response arrived. It shows the IOException's message inside a fixed prefix and
     * re-enables the button, and the session's userJson keeps the edited values.
     */
    @Override
    public void requestFailedToExecute(String route, Request request,
                                       IOException exception, int postId) {
        progressDialog.dismiss();
        String message = "Profile failed to save:\n(" + exception.getLocalizedMessage() + ")";

        showErrorDialog(ZSEditProfileMenuItem.this, menuItemData7.targetTitle, message);

        enableSaveButtonAsync();
    }
}
