/*
 * Runs one screen that shows a sign-in form, a registration form or a sign-out wait, chosen by the
 * "RatnerPageType" int extra that onCreate reads before calling setupPage. setupPage inflates the
 * matching layout, styles its buttons and wires listeners on the fields. Those listeners copy text
 * into the CharSequence fields and run the matching validate method. A button press re-reads every
 * field and validates in a fixed order, then disables the buttons and sends the request through
 * AccountRequest with this activity as the ResponseListener. requestCompleted and
 * requestFailedToExecute dismiss the progress dialog, then either store the session and open the
 * tab bar, or show an error and re-enable the buttons.
 */
package com.welvelia.activities.intropages.ratnercostylist;

import okhttp3.Request;
import okhttp3.Response;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.activities.gpmenuitems.GetEmailAddressMenuItem;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.activities.intropages.BaseIntroPageActivity;
import com.welvelia.model.EventKeys;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.IntroPage;
import com.welvelia.edgellhtf.R;
import com.welvelia.network.api.AccountRequest;
import com.welvelia.network.api.UserSession;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.utilities.AppUtils;
import com.welvelia.xml2.CustomerResponseSender;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class RatnerCoStylistSignInRegisterIntroPage extends BaseIntroPageActivity implements ResponseListener
{
    /**
     * Compared against pageType. setupPage builds the register layout for any value other than 0
     * or 2, and requestCompleted acts on success only for 0 and 1.
     */
    public static int signInPageType = 0;
    public static int registerPageType = 1;
    public static int signOutPageType = 2;
    /**
     * With a minimum of 1, validatePassword and validateEmployeeId reject only empty text.
     * validateSsn4 instead demands exactly ssn4Length characters.
     */
    public static int minPasswordLength = 1;
    public static int minEmployeeIdLength = 1;
    public static int ssn4Length = 4;

    /**
     * Holds the last text taken from each field, set by the listeners and by attemptSignIn and
     * attemptRegister. Failed validation sets it to null. The request builders call toString on
     * these values, and requestCompleted passes email to saveUser.
     */
    private CharSequence email;
    private CharSequence employeeId;
    private CharSequence ssn4;
    private CharSequence password;
	
	private static final String logTag = RatnerCoStylistSignInRegisterIntroPage.class.getSimpleName();


    private Button signInButton;
    private Button registerButton;
	private AccountRequest apiClient;
	/**
	 * Created by setupPage on sign-out, or by a request method while it is still null; only that
	 * creation calls show. Both response callbacks dismiss it.
	 */
	private ProgressDialog progressDialog12;
	protected boolean validationDisabled = false;
	
	/**
	 * Placeholder only; onCreate overwrites it from the intent extra before setupPage reads it.
	 */
	private int pageType = signInPageType;
	private LinearLayout textLayout;


    private ImageButton termsCheckbox;
    /**
     * Starts false, so registration is refused until toggleTermsAccepted has run an odd number of
     * times.
     */
    private boolean termsAccepted = false;
    private View pageView;
    EditText employeeIdField;
    EditText emailField;
    EditText ssn4Field;
    EditText passwordField;

    /**
     * Writes the session key unconditionally under the app's programId, then writes each other
     * profile value only when it is non-null and non-empty. A blank value therefore makes no call
     * for its key. Afterwards it sends the pending responses and restores the batch size.
     */
    private void saveUserData(UserSession session)
	{
        // The batch size of 20 applies only to this save-and-send pass; resetBatchSize below
        // undoes it once sendPendingResponses returns.
        CustomerResponseSender.setBatchSize(20);

        CustomerResponseStore.saveOrUpdateResponse(EventKeys.SESSION_KEY, session.sessionKey, appSettings.programId, false);

        if (session.firstName != null && session.firstName.length() > 0)
        {
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.FIRST_NAME_KEY, session.firstName, appSettings.programId, false);
        }
        if (session.lastName != null && session.lastName.length() > 0)
        {
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.LAST_NAME_KEY, session.lastName, appSettings.programId, false);
        }
        if (session.phone != null && session.phone.length() > 0)
        {
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.PHONE_KEY, session.phone, appSettings.programId, false);
        }
        if (session.employeeId != null && session.employeeId.length() > 0)
        {
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.EMPLOYEE_ID, session.employeeId, appSettings.programId, false);
        }
        if (session.jobCode != null && session.jobCode.length() > 0)
        {
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.JOB_CODE, session.jobCode, appSettings.programId, false);
        }
        if (session.brandCode != null && session.brandCode.length() > 0)
        {
            CustomerResponseStore.saveOrUpdateResponse(EventKeys.BRAND_CODE, session.brandCode, appSettings.programId, false);
        }

        CustomerResponseSender.sendPendingResponses(true);
        CustomerResponseSender.resetBatchSize();
    }

    private void setupPage()
	{
        super.updateLayout();

		Log.i(logTag, "Show Northwind Sign In Intro Page");

        // Each branch below adds its inflated page into this container.
        textLayout=(LinearLayout)findViewById(R.id.textlayout);

        // Sign-out builds no form and no apiClient, and the dialog cannot be cancelled. onCreate
        // then logs out and closes the page after 2000 ms.
        if (pageType == signOutPageType)
        {
            this.progressDialog12 = new ProgressDialog(this, R.style.ProgressDialog);
            this.progressDialog12.setMessage(getResources().getString(R.string.txtRCSigningOut));
            this.progressDialog12.setCancelable(false);
            this.progressDialog12.show();
        }
        else
        {
            // Read once and applied to whichever form is built; when it is null the help field
            // stays in its layout default state.
            String pwdHelpText = pageInfo.options.getStringValue("PwdHelpText");

            this.apiClient = new AccountRequest();
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(pageType==signInPageType)
            {
                textLayout=(LinearLayout)findViewById(R.id.textlayout);
                // Inflated with no parent, then added with FILL_PARENT params so the form fills
                // textLayout.
                pageView = vi.inflate(R.layout.ratnercosigninintropage,null);
                textLayout.addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

                this.passwordField = (EditText) pageView.findViewById(R.id.etpassword);
                this.passwordField.setTypeface(Typeface.DEFAULT);

                // With help text present, the help field is shown and the password area's top
                // margin grows by 80 dp converted to pixels. For example, a margin of 20 px
                // becomes 20 + dp2px(80), making room for the help field above.
                if (pwdHelpText != null)
                {
                    EditText pwdHelpTextField = (EditText) pageView.findViewById(R.id.etpasswordhelp);
                    pwdHelpTextField.setVisibility(View.VISIBLE);
                    pwdHelpTextField.setText(pwdHelpText);

                    RelativeLayout pwdEditArea = (RelativeLayout)pageView.findViewById(R.id.rlpwdeditarea);
                    RelativeLayout.LayoutParams pwdEditAreaLayout = (RelativeLayout.LayoutParams)pwdEditArea.getLayoutParams();
                    pwdEditAreaLayout.topMargin += ScreenDims.dp2px(80);
                }

                this.signInButton = (Button) pageView.findViewById(R.id.btnsignin);
                this.signInButton.setTextColor(Color.WHITE);
                // The cast requires this button's background to be a GradientDrawable. The 1 px
                // stroke uses colour 0x00000000, which is fully transparent, so only the fill
                // colour and the 6 px corners are visible.
                GradientDrawable signInBackgroundGradient = (GradientDrawable) signInButton.getBackground();
                signInBackgroundGradient.setColor(appSettings.buttonColor);
                signInBackgroundGradient.setStroke(1, 0x00000000);
                signInBackgroundGradient.setCornerRadius(6);

                this.signInButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                            attemptSignIn();
                    }
                });

                // On the sign-in page this button uses the accent colour. Its handler,
                // attemptRegister, sees signInPageType here and opens intro pages instead of
                // submitting a registration.
                this.registerButton = (Button) pageView.findViewById(R.id.btnregister);
                this.registerButton.setTextColor(Color.WHITE);
                GradientDrawable registerBackgroundGradient = (GradientDrawable) registerButton.getBackground();
                registerBackgroundGradient.setColor(appSettings.accentColor);
                registerBackgroundGradient.setStroke(1, 0x00000000);
                registerBackgroundGradient.setCornerRadius(6);
                this.registerButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        attemptRegister();
                    }
                });

                // Only the email and password fields are wired here, so employeeIdField and
                // ssn4Field stay null on this page; attemptRegister reads them only when pageType
                // is registerPageType.
                setupEmailField();
                setupPasswordField();
            }
            else
            {
                pageView = vi.inflate(R.layout.ratnercoregisterintropage,null);
                textLayout.addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));


                this.passwordField = (EditText) pageView.findViewById(R.id.etpassword);
                this.passwordField.setTypeface(Typeface.DEFAULT);

                if (pwdHelpText != null)
                {
                    EditText pwdHelpTextField = (EditText) pageView.findViewById(R.id.etpasswordhelp);
                    pwdHelpTextField.setVisibility(View.VISIBLE);
                    pwdHelpTextField.setText(pwdHelpText);

                    RelativeLayout pwdEditArea = (RelativeLayout)pageView.findViewById(R.id.rlpwdeditarea);
                    RelativeLayout.LayoutParams pwdEditAreaLayout = (RelativeLayout.LayoutParams)pwdEditArea.getLayoutParams();
                    pwdEditAreaLayout.topMargin += ScreenDims.dp2px(80);
                }

                // The image button holds the accepted state; the separate btnappterms button below
                // only opens the terms page.
                this.termsCheckbox = (ImageButton) pageView.findViewById(R.id.ibappterms);
                this.termsCheckbox.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        toggleTermsAccepted();
                    }
                });

                Button tc=(Button)pageView.findViewById(R.id.btnappterms);
                tc.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	                    openTermsPage();

					}
				});

                this.registerButton = (Button) pageView.findViewById(R.id.btnregister);
                this.registerButton.setTextColor(Color.WHITE);
                GradientDrawable registerBackgroundGradient = (GradientDrawable) registerButton.getBackground();
                // Unlike the sign-in page, the register button here takes the primary button
                // colour because it submits the form.
                registerBackgroundGradient.setColor(appSettings.buttonColor);
                registerBackgroundGradient.setCornerRadius(6);
                registerBackgroundGradient.setStroke(1, 0x00000000);
                this.registerButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        attemptRegister();
                    }

                });
                setupEmployeeIdField();
                setupEmailField();
                setupSsn4Field();
                setupPasswordField();
            }
        }
    }

    /**
     * Done on the keyboard validates even an empty field, which shows the "email required" dialog.
     * Focus loss validates only non-empty text, so moving past an empty field stays silent.
     * Returning false leaves the action unconsumed, so the platform's default Done handling still
     * runs.
     */
    private void setupEmailField()
    {
        this.emailField = (EditText) pageView.findViewById(R.id.etemail);

        this.emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    email = v.getText();
                    validateEmail();
                }
                return false;
            }
        });

        this.emailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    EditText textField = (EditText)v;
                    email = textField.getText();
                    if (email != null && email.length() > 0)
                    {
                        validateEmail();
                    }
                }
            }
        });
    }

    /**
     * Follows the same Done and focus-loss pattern as setupEmailField, storing the text in
     * employeeId.
     */
    private void setupEmployeeIdField()
    {
        this.employeeIdField = (EditText) pageView.findViewById(R.id.etemployeeid);

        this.employeeIdField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    employeeId = v.getText();
                    validateEmployeeId();
                }
                return false;
            }
        });

        this.employeeIdField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                EditText textField = (EditText)v;
                if (!hasFocus)
                {
                    employeeId = textField.getText();
                    if (employeeId != null && employeeId.length() > 0)
                    {
                        validateEmployeeId();
                    }
                }
            }
        });
    }

    /**
     * Same pattern for the ssn4 field. Done on an empty field triggers the "wrong length" dialog;
     * focus loss on an empty field does not.
     */
    private void setupSsn4Field()
    {
        this.ssn4Field = (EditText) pageView.findViewById(R.id.etssn4);

        this.ssn4Field.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    ssn4 = v.getText();
                    validateSsn4();
                }
                return false;
            }
        });

        this.ssn4Field.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                EditText textField = (EditText)v;
                if (!hasFocus)
                {
                    ssn4 = textField.getText();
                    if (ssn4 != null && ssn4.length() > 0)
                    {
                        validateSsn4();
                    }
                }
            }
        });
    }

    /**
     * Same pattern for the password field; it reassigns passwordField, which setupPage already
     * looked up from the same view.
     */
    private void setupPasswordField()
    {
        this.passwordField = (EditText) pageView.findViewById(R.id.etpassword);

        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    password = v.getText();
                    validatePassword();
                }
                return false;
            }
        });

        this.passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                EditText textField = (EditText)v;
                if (!hasFocus)
                {
                    password = textField.getText();
                    if (password != null && password.length() > 0)
                    {
                        validatePassword();
                    }
                }
            }
        });
    }

    /**
     * Text shorter than 4 characters gets the "required" dialog and leaves the field untouched;
     * for example, "a@b" has length 3. Longer text goes to AppUtils.isValidEmail, and a failure
     * there clears both the email and password fields and nulls email. Only the third branch
     * returns true.
     */
    private boolean validateEmail()
    {
        boolean isValid = false;

        Log.e(logTag, "Validate email:" + email);
        if ( (email == null) || (email.length() < 4) )
        {
            showDialog(this.pageInfo.targetTitle, getResources().getString(R.string.txtRCEmailReqd));
        }
        else if (!AppUtils.isValidEmail(email))
        {

            showDialog(this.pageInfo.targetTitle, getResources().getString(R.string.txtEnterValidEmail));

            this.emailField.setText("");
            this.passwordField.setText("");
            email = null;
        }
        else
        {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Because the minimum is 1, only null or empty text fails. A failure shows the dialog, clears
     * the field and nulls employeeId.
     */
    private boolean validateEmployeeId()
    {
        boolean isValid = false;

        if ( (employeeId == null) || (employeeId.length() < minEmployeeIdLength) )
        {
            showDialog(this.pageInfo.targetTitle, getResources().getString(R.string.txtRCEmployeeIDMinChars));

            this.employeeIdField.setText("");
            this.employeeId = null;
        }
        else
        {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Requires exactly ssn4Length (4) characters: "123" and "12345" both fail, which clears the
     * field and nulls ssn4.
     */
    private boolean validateSsn4()
    {
        boolean isValid = false;

        if ( (ssn4 == null) || (ssn4.length() != ssn4Length) )
        {
            showDialog(this.pageInfo.targetTitle, getResources().getString(R.string.txtRCSSN4NumChars));

            this.ssn4Field.setText("");
            this.ssn4 = null;
        }
        else
        {
            isValid = true;
        }

        return isValid;
    }

    /**
     * A failure clears the password field. validateEmail and validateTermsAccepted also clear it,
     * so any of those failures makes the user retype the password.
     */
    private boolean validatePassword()
    {
        boolean isValid = false;

        if ( (password == null) || (password.length() < minPasswordLength) )
        {
            showDialog(this.pageInfo.targetTitle, getResources().getString(R.string.txtRCPwdMinChars));

            this.passwordField.setText("");
            this.password = null;
        }
        else
        {
            isValid = true;
        }

        return isValid;
    }

    /**
     * The only validator that starts from true. It fails just when the checkbox is unticked, and
     * that failure also clears the password.
     */
    private boolean validateTermsAccepted()
    {
        boolean isValid = true;

        if (!termsAccepted)
        {
            isValid = false;
            showDialog(this.pageInfo.targetTitle, getResources().getString(R.string.txtRCAppTermsReqd));

            this.passwordField.setText("");
            this.password = null;
        }

        return isValid;
    }

    /**
     * Keeps the checkbox image in step with termsAccepted by choosing the ticked or unticked icon
     * after each flip.
     */
    private void toggleTermsAccepted()
    {
        termsAccepted = !termsAccepted;
        this.termsCheckbox.setImageResource(termsAccepted ? R.drawable.checkbox_ticked_icon : R.drawable.checkbox_unticked_icon);
    }

    private void openTermsPage()
    {
        // A termsMenuItemId of 0 means no terms item is set, so the button then does nothing.
        if (this.pageInfo.termsMenuItemId != 0)
        {
            MenuItemNavigator.launchMenuItemById(this, this.pageInfo.termsMenuItemId, 1);
        }
    }

	/**
	 * Reads both fields directly instead of trusting the listener copies. The password is checked
	 * first, and && stops at the first failure, so only one dialog appears. Buttons are disabled
	 * and the request sent only when both checks pass.
	 */
	private void attemptSignIn()
	{
        password = passwordField.getText();
        email = emailField.getText();
        if (validatePassword() && validateEmail())
		{
            disableButtons();
            startSignInRequest();
		}
	}

	private void attemptRegister()
	{
        if (this.pageType == registerPageType)
        {
            employeeId = employeeIdField.getText();
            email = emailField.getText();
            ssn4 = ssn4Field.getText();
            password = passwordField.getText();
            // Validators run left to right and stop at the first failure, so the user sees one
            // dialog per press, starting with employee id and ending with terms.
            if (validateEmployeeId() && validateEmail() && validateSsn4() && validatePassword() && validateTermsAccepted())
            {
                disableButtons();
                startRegisterRequest();
            }
        }
        else
        {
            // From the sign in page: open the first menu item of each active intro page of type 2
            IntroPage introPage = new IntroPage();

            // Reuses one IntroPage object, loading each listed id into it in turn. Inactive pages
            // and pages with no menu items are skipped, and each remaining page launches only its
            // first menu item (index 0).
            Vector<Long> introPageIds = introPage.listIdsByType(2);
            for (Long eachIntroPageId : introPageIds)
            {
                introPage.loadIntroPage(eachIntroPageId.longValue());

                if (introPage.isActive())
                {
                    GpMenuItem gpMenuItem = new GpMenuItem();

                    Vector<Long> introPageMenuItemIds = GpMenuItem.getMenuItemIdsByIntroPage(eachIntroPageId);
                    if (introPageMenuItemIds.size() > 0)
                    {
                        gpMenuItem.loadMenuItem(introPageMenuItemIds.get(0));
                        GetEmailAddressMenuItem.launchIntroPage(this, gpMenuItem, null, false);
                    }
                }
            }
        }
	}

    /**
     * Hides the keyboard using the focused view's window token, then shows the "signing in" dialog
     * unless one already exists. The reply arrives through requestCompleted or
     * requestFailedToExecute on this activity.
     */
    private void startSignInRequest()
	{
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        if (progressDialog12 == null)
        {
            this.progressDialog12 = new ProgressDialog(this, R.style.ProgressDialog);
            this.progressDialog12.setMessage(getResources().getString(R.string.txtRCSigningIn));
            this.progressDialog12.setCancelable(true);
            this.progressDialog12.show();
        }

		// email and password are non-null here because attemptSignIn calls this only after both
		// validators passed on freshly read text.
		apiClient.requestSignin(email.toString(), password.toString(), appSettings.lastUpdate, this, 0);
	}

    private void startRegisterRequest()
    {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        if (progressDialog12 == null)
        {
            this.progressDialog12 = new ProgressDialog(this, R.style.ProgressDialog);
            this.progressDialog12.setMessage("Registering..");
            this.progressDialog12.setCancelable(true);
            this.progressDialog12.show();
        }

        // All four values were read and validated by attemptRegister just before this call, so
        // none is null.
        apiClient.requestRegister(email.toString(), password.toString(), employeeId.toString(), ssn4.toString(), appSettings.lastUpdate, this, 0);
    }

    /**
     * signInButton is assigned only on the sign-in page, hence the null check; registerButton
     * exists on both form layouts.
     */
    private void disableButtons()
    {
        if(this.signInButton!=null) {
            signInButton.setEnabled(false);
        }
        registerButton.setEnabled(false);
    }

    private void enableButtons()
    {
        if(this.signInButton!=null){
            this.signInButton.setEnabled(true);
        }

        this.registerButton.setEnabled(true);
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        try
        {
            // Every failure during setup ends up in the catch below, which closes this page.
            super.onCreate(savedInstanceState);

            Bundle extras = getIntent().getExtras();
            // pageType must be set before setupPage, which picks the layout and flow from it.
            this.pageType = extras.getInt("RatnerPageType");
            setupPage();

            if (pageType == signOutPageType)
            {
                UserSession.getInstance().logout();

                // Posted to the main looper so the sign-out dialog stays visible for 2000 ms
                // before the page closes and the tab bar opens from the bottom.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.i(logTag, "Rebooting");
                        finish();
                        TabBarController.openFromBottom(RatnerCoStylistSignInRegisterIntroPage.this);
                    }
                }, 2000);
            }
            else
            {
                // On the form pages, the back button closes the page with a slide-right and
                // slide-left transition.
                this.backButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                        overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
                    }
                });
            }
        }
		catch (Exception e)
		{
            e.printStackTrace();
            finish();
		}
	}

    /**
     * Compared with equalsIgnoreCase against the response's "status", so "OK" and "ERROR" match
     * too.
     */
    private static final String success = "ok";
    private static final String failure = "error";
    
	@Override
	public void requestCompleted(String requestName, int httpStatusCode, String responseBody,
			Response httpResponse, int tag)
	{
		JSONObject json = null;
		String status = null;
		String errorMessage = null;

        // Dismissed before any branching, so every outcome below leaves the progress dialog
        // closed.
        progressDialog12.dismiss();

		if (responseBody != null)
        {
			try
			{
				json = new JSONObject(responseBody);
				// optString returns an empty string when "status" is missing, which matches
				// neither constant and leads to the generic failure message. If the body is null
				// or not valid JSON, status stays null, with the same result.
				status = json.optString("status");
			}
			catch (JSONException exc)
			{
				Log.e(logTag,"Json Exception:"+exc.getLocalizedMessage());
			}
		}
		
		// Success needs both HTTP 200 and status "ok". For example, a 200 reply with status
		// "error" takes the error path instead.
		if (httpStatusCode == 200 && status != null && status.equalsIgnoreCase(success))
		{
			if (this.pageType == signInPageType)
			{
                UserSession session = UserSession.getInstance();
                session.saveUser(json, email.toString());

                saveUserData(session);

                finish();
                TabBarController.open(this);
			}
            else if (this.pageType == registerPageType)
            {
                UserSession session = UserSession.getInstance();
                session.saveUser(json, email.toString());

                saveUserData(session);

                final String message = getResources().getString(R.string.txtRCRegisteringMessage);

                new Thread() {
                    // The new thread only posts the dialog to the UI thread through runOnUiThread,
                    // where AlertDialog must be built and shown.
                    public void run() {
                        RatnerCoStylistSignInRegisterIntroPage.this
                                .runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The OK label is placed in the negative button slot; its
                                        // handler dismisses the dialog, finishes the page and
                                        // opens the tab bar.
                                        final int whichButton = DialogInterface.BUTTON_NEGATIVE;
                                        final AlertDialog dialog = new AlertDialog.Builder(
                                                RatnerCoStylistSignInRegisterIntroPage.this)
                                                .create();
                                        dialog.setTitle(pageInfo.targetTitle);
                                        dialog.setMessage(message);

                                        dialog.setButton(whichButton, RatnerCoStylistSignInRegisterIntroPage.this
                                                .getResources().getString(R.string.Ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog2,
                                                                        int which) {
                                                        dialog.dismiss();
                                                        finish();
                                                        TabBarController.open(RatnerCoStylistSignInRegisterIntroPage.this);
                                                    }
                                                });
                                        dialog.setIcon(R.drawable.android_app_icon);
                                        dialog.show();
                                    }
                                });
                    }
                }.start();
            }
            // Returns so that the success paths never reach the error dialog below.
            return;
		}
        else
        {
            // A status of "error" uses the server's "errorMessage" after a fixed prefix, whatever
            // the HTTP code, so a 500 reply with that status still shows the server text. json is
            // non-null here because status is set only after a successful parse.
            if (status != null && status.equalsIgnoreCase(failure))
            {
                errorMessage = "Fabrikam Services Error:\n" + json.optString("errorMessage");
            }
        }

        // Covers every other failure: a non-200 reply with no usable status, a missing body, or a
        // status that is neither value.
        if (errorMessage == null) errorMessage = getResources().getString(R.string.txtRCFailureToConnect);
        final String message = errorMessage;

		// On the UI thread it shows the message, clears the password and re-enables the buttons so
		// the user can try again.
		new Thread()
		{
			public void run()
			{
				RatnerCoStylistSignInRegisterIntroPage.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						showDialog(RatnerCoStylistSignInRegisterIntroPage.this.pageInfo.targetTitle, message);

						passwordField.setText("");
						password = null;

                        enableButtons();
					}
				});
			}
		}.start();
	}

	/**
	 * Called when the request never produced an HTTP response. It dismisses the dialog, shows the
	 * IOException's message under a sign-in or registration heading chosen by pageType, and
	 * re-enables the buttons.
	 */
	@Override
	public void requestFailedToExecute(String requestName, Request request, IOException error, int tag)
	{
        progressDialog12.dismiss();

		if (this.pageType == signInPageType)
        {
            showDialog(this.pageInfo.targetTitle, "Sign In failed to execute:\n(" + error.getLocalizedMessage() +")");
        }
        else
        {
            showDialog(this.pageInfo.targetTitle, "Registration failed to execute:\n(" + error.getLocalizedMessage() +")");
        }

        enableButtons();
	}

}
