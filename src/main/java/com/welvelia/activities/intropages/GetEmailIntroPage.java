/*
 * Shows one intro page in one of two modes. In full-page mode it shows only an HTML page.
 * Otherwise it builds a native form over the page content, with first name, last name, email,
 * email confirmation and, when the page asks for them, zip code and phone. The form is prefilled
 * from the stored system row. The next or save button only goes ahead when the two email fields
 * match, ignoring case. saveForm then writes the contact info and each non-empty field as a
 * customer response, adds the two values that the page's JavaScript may have sent, and either
 * moves to the next intro page or closes. setupViews loads the stored values before buildForm
 * builds the rows, so the fields can be prefilled.
 */
package com.welvelia.activities.intropages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvelia.assets.ImageLoader;
import com.welvelia.activities.common.IntroPageNavigationManager;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.XCOBorderedLinearLayout;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.common.html.XCOHTMLCommand;
import com.welvelia.activities.common.html.XCOHTMLCommandConsumer;
import com.welvelia.activities.common.html.XCOHTMLPageURLRequestHandler;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.EventKeys;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.Session;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.xml2.CustomerResponseSender;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.KeyValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the user's first name, last name, email address, zip code and phone number on an intro page.
 */
public class GetEmailIntroPage extends BaseIntroPageActivity implements XCOHTMLCommandConsumer {

    /**
     * Tag used for the log entry written when page creation fails.
     */
    private static final String CLASS_NAME = GetEmailIntroPage.class.getSimpleName();

    /**
     * The edit fields stay null until buildForm creates them. They stay null when the page
     * suppresses the default fields, and the zip and phone fields also stay null unless their
     * capture flags are set.
     */
    public EditText firstNameEdit;
    public EditText lastNameEdit;
    public EditText emailEdit;
    public EditText confirmEmailEdit;
    public EditText zipCodeEdit;
    public EditText phoneEdit;
    /**
     * Matchers are stored on the page but are only read inside the focus listener that creates
     * them.
     */
    Matcher emailMatcher;
    Matcher confirmEmailMatcher;
    /**
     * Filled in buildForm: text fields are limited to 50 characters and the first name to 20. The
     * row builders read these arrays, so buildForm must create them before it builds the rows.
     */
    InputFilter[] textFilters;
    InputFilter[] firstNameFilters;
    LinearLayout textContainer;
    /**
     * Height in dp from ScreenDims. It is converted with dp2px wherever it sizes a view.
     */
    int pageContentHeight;
    ScrollView registerScrollView;
    private int textColor;
    private int inputTextColor;
    private int inputBackgroundColor;
    private int borderColor;
    private int rowBackgroundColor;
    /**
     * The five contact values start empty and are replaced by the stored row in setupViews before
     * the rows are prefilled.
     */
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String zipCode = "";
    private String phoneNumber = "";
    /**
     * Set only by JavaScript commands. Null means the command never arrived, and saveForm then
     * skips the value.
     */
    private String userValue1 = null;
    private String userValue2 = null;
    private String emailPattern = "\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
    Session session = Session.getInstance();
    /**
     * Holds the last content record loaded; addHtmlContent and buildTopContent both overwrite it.
     */
    HtmlPage pageContent = null;

    // --------------------------------------------------
    // Build layouts

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate is inside the try as well, so a failure in either base setup or this
        // page's setup ends in finish().
        try {
            super.onCreate(savedInstanceState);
            setupViews();
        } catch (Exception e) {
            // Any failure during creation or view setup is logged and closes this page.
            Log.e(CLASS_NAME, "Failed to create page", e);
            finish();
        }
    }

    /**
     * Picks the layout from pageInfo. A full page gets only HTML content. Otherwise the form is
     * built and the bottom button is wired for either first-run navigation or edit-and-save.
     */
    private void setupViews() {
        super.updateLayout();
        // Full-page mode hides the status bar and clears the intro layout, then fills it with the
        // HTML page on a white background.
        if (pageInfo.isFullPage()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            LinearLayout fullScreenLayout = (LinearLayout) findViewById(R.id.introPageLayout);
            fullScreenLayout.setBackgroundColor(Color.WHITE);
            fullScreenLayout.removeAllViews();
            addHtmlContent(fullScreenLayout);
        }
        // This is a regular page, not full screen.
        else {
            // Only the first returned row is read, so a non-null result must hold at least one row
            // with these five columns in this order. A null result keeps the empty defaults.
            KeyValue[][] kv = TableGateway.queryRows("select FirstName, LastName, EMailAddress, PostalCode, PhoneNumber from XCO_SYSTEM where SystemID=1");
            if (kv != null) {
                if (kv[0][0].value != null) {
                    firstName = kv[0][0].value.toString();
                }
                if (kv[0][1].value != null) {
                    lastName = kv[0][1].value.toString();
                }
                if (kv[0][2].value != null) {
                    email = kv[0][2].value.toString();
                }
                if (kv[0][3].value != null) {
                    zipCode = kv[0][3].value.toString();
                }
                if (kv[0][4].value != null) {
                    phoneNumber = kv[0][4].value.toString();
                }
            }

            // Whether a banner is shown feeds the content-height calculation on the next line.
            isLoaded = super.showBannerForScreen(pageInfo.showBanner, 0L);

            pageContentHeight = ScreenDims.getPageContentHeightDIP(pageInfo.suppressSubtitleLine, isLoaded, false);

            textContainer = (LinearLayout) findViewById(R.id.secondtextlayout);
            // The base background resource is set first. A layout drawable replaces it when
            // present; otherwise an image drawable does.
            textContainer.setBackgroundResource(BaseIntroPageActivity.backgroundImageRes);
            textContainer.setMinimumHeight(ScreenDims.dp2px(pageContentHeight));
            if (layoutDrawable != null) {
                textContainer.setBackground(layoutDrawable);
            } else if (imageDrawable != null) {
                textContainer.setBackground(imageDrawable);
            }

            registerScrollView = (ScrollView) findViewById(R.id.svregister);
            registerScrollView.setVisibility(View.VISIBLE);
            registerScrollView.setVerticalScrollBarEnabled(false);
            // Drag scrolling is blocked by this listener, but the zip and phone editor actions
            // still reset the view with scrollTo.
            registerScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consume every touch event except the initial down event so the form cannot be scrolled
                    return (event.getAction() != MotionEvent.ACTION_DOWN);
                }
            });

            // This must come after the stored values and pageContentHeight are set, because
            // buildForm prefills the rows and sizes its container from them.
            buildForm();

            // The next button saves the form and moves on to the next intro page.
            if (!isInitialized) {
                // First-run flow: the next button validates, saves and advances to the following
                // intro page.
                nextButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        // The submitted flag is set before the email check, so it stays set even
                        // when the mismatch dialog appears.
                        DeviceInfo.pageSubmitted = true;
                        v.getContext();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        System.gc();

                        // A null field reads as "". When the default fields are suppressed both
                        // strings are "", they match, and the save goes ahead.
                        String s1 = (confirmEmailEdit == null) ? "" : confirmEmailEdit.getText().toString();
                        String s2 = (emailEdit == null) ? "" : emailEdit.getText().toString();
                        // If both email address fields match.

                        if (s1.equalsIgnoreCase(s2)) {
                            saveForm();
                            nextPage();
                        }
                        // If email address fields don't match, show mismatch dialog.
                        else {

                            showEmailMismatchDialog();
                        }
                    }

                    // Pushes the next intro page entry. It then checks whether
                    // IntroPageNavigationManager.introPageID has a record that is in effect today;
                    // if not, it pushes one more entry. Only one page is skipped this way; the
                    // second result is used whatever its dates.
                    private void nextPage() {
                        if (DeviceInfo.navigationPending) {
                            DeviceInfo.navigationPending = false;
                        }
                        int pageType = IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager.getNextIntroPageDicEntry());

                        // Skip the intro page if it has no currently effective record in CM_INTROPAGE.
                        KeyValue[][] kv = TableGateway.queryRows("select *from CM_INTROPAGE WHERE (EffectiveFromDate is NULL OR date(EffectiveFromDate) <= date('now', 'localtime')) AND (EffectiveToDate is NULL OR date(EffectiveToDate) >= date('now', 'localtime')) AND IntroPageID=" + IntroPageNavigationManager.introPageID);
                        // A null result means no row matched: the start date is after today or the
                        // end date is before today. A null date counts as an open bound, and dates
                        // are compared by local calendar day.
                        if (kv == null) {
                            pageType = IntroPageNavigationManager.pushScreenReturnType(IntroPageNavigationManager.getNextIntroPageDicEntry());
                        }
                        goToPage(pageType);

                        // Replaces the animation for the transition that goToPage just started, so
                        // it must come right after it.
                        overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

                        if (pageType == 5) {
                            Session.getInstance().pendingNavigation = null;
                        }
                    }
                });
            }
            // Otherwise a save button stores the changes and closes the page.
            else {
                // Edit flow: the next button is hidden and the ipTourBtn button is reused as a
                // Save button.
                nextButton.setVisibility(View.GONE);
                Button registerButton = (Button) findViewById(R.id.ipTourBtn);
                registerButton.setVisibility(View.VISIBLE);
                registerButton.setText(R.string.txtSave);
                registerButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        v.getContext();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        System.gc();

                        String s1 = (confirmEmailEdit == null) ? "" : confirmEmailEdit.getText().toString();
                        String s2 = (emailEdit == null) ? "" : emailEdit.getText().toString();

                        // If both email address fields match.
                        if (s1.equalsIgnoreCase(s2)) {
                            // Saves and closes the page without navigating anywhere.
                            saveForm();
                            finish();
                        }
                        // If email address fields don't match, show mismatch dialog.
                        else {
                            showEmailMismatchDialog();
                        }

                    }
                });
            }
        }

    }

    /**
     * Adds a bordered row with a label and an input prefilled from firstName. It uses the
     * 20-character filter, so firstNameFilters must already exist. Callers ignore the returned
     * row.
     */
    private LinearLayout buildFirstNameRow(LinearLayout layout) {
        XCOBorderedLinearLayout ll = new XCOBorderedLinearLayout(this, borderColor);
        // The -2 dp bottom margin pulls the last name row 2 dp up against this one, so the name
        // pair forms one group; the 15 dp margin after the last name separates it from the email
        // pair.
        addRow(layout, ll, -2);

        TextView firstNameLabel = new TextView(this);
        styleLabel(firstNameLabel, R.string.txtFName);
        ll.addView(firstNameLabel);

        firstNameEdit = new EditText(this);
        styleInput(firstNameEdit);
        firstNameEdit.setText(firstName);
        firstNameEdit.setHint(R.string.txtHintFName);
        firstNameEdit.setFilters(firstNameFilters);
        firstNameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        firstNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        ll.addView(firstNameEdit);
        // Makes the field focusable, takes focus and toggles the soft keyboard. Because it is a
        // toggle, another tap can hide the keyboard again.
        firstNameEdit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                firstNameEdit.setFocusableInTouchMode(true);
                firstNameEdit.requestFocus();
                toggleKeyboard();
            }
        });

        return ll;
    }

    private LinearLayout buildLastNameRow(LinearLayout layout) {
        XCOBorderedLinearLayout ll = new XCOBorderedLinearLayout(this, borderColor);
        // The 15 dp gap after the last name row ends the name group.
        addRow(layout, ll, 15);

        TextView lastNameLabel = new TextView(this);
        styleLabel(lastNameLabel, R.string.txtLName);
        ll.addView(lastNameLabel);

        lastNameEdit = new EditText(this);
        styleInput(lastNameEdit);
        lastNameEdit.setText(lastName);
        lastNameEdit.setHint(R.string.txtHintLName);
        lastNameEdit.setFilters(textFilters);
        lastNameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        lastNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        ll.addView(lastNameEdit);
        lastNameEdit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                lastNameEdit.setFocusableInTouchMode(true);
                lastNameEdit.requestFocus();
                toggleKeyboard();
            }
        });

        return ll;
    }

    private LinearLayout buildEmailRow(LinearLayout layout) {

        XCOBorderedLinearLayout ll = new XCOBorderedLinearLayout(this, borderColor);
        addRow(layout, ll, -2);

        TextView emailLabel = new TextView(this);
        styleLabel(emailLabel, R.string.txtEmail);
        ll.addView(emailLabel);

        emailEdit = new EditText(this);
        styleInput(emailEdit);
        emailEdit.setText(email);
        emailEdit.setHint(R.string.txtHintEmail);
        // The email field shares the 50-character limit with the last name.
        emailEdit.setFilters(textFilters);
        emailEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ll.addView(emailEdit);
        emailEdit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                emailEdit.setFocusableInTouchMode(true);
                emailEdit.requestFocus();
                toggleKeyboard();
            }
        });
        // Reject an email address that does not match the pattern when the field loses focus.
        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Runs on both focus gain and loss, but only checks on loss. An empty field is
            // accepted. The pattern is compiled again on each check.
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    String ev = emailEdit.getText().toString();

                    Editable userEmail = emailEdit.getText();
                    final Pattern pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE);
                    emailMatcher = pattern.matcher(userEmail);

                    if (ev.length() > 0 && emailMatcher.matches() == false) {

                        final AlertDialog dialog = new AlertDialog.Builder(GetEmailIntroPage.this).create();
                        dialog.setTitle(pageInfo.targetTitle);
                        dialog.setIcon(R.drawable.android_app_icon);
                        dialog.setMessage(getResources().getString(R.string.txtEnterValidEmail));
                        dialog.setButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog2, int which) {
                                dialog.dismiss();
                                // Clearing the text before taking focus back means the next focus
                                // loss finds an empty field and shows no second alert.
                                emailEdit.setText("");
                                emailEdit.requestFocus();
                            }
                        });
                        dialog.show();
                    }

                }
            }
        });

        return ll;

    }

    /**
     * Uses the same label as the email row, so only the hint tells the two rows apart. It is
     * prefilled with the stored email, so for a returning user the two fields already match.
     */
    private LinearLayout buildConfirmEmailRow(LinearLayout layout) {
        XCOBorderedLinearLayout ll = new XCOBorderedLinearLayout(this, borderColor);
        addRow(layout, ll, 15);

        TextView confirmEmailLabel = new TextView(this);
        styleLabel(confirmEmailLabel, R.string.txtEmail);
        ll.addView(confirmEmailLabel);

        confirmEmailEdit = new EditText(this);
        styleInput(confirmEmailEdit);
        confirmEmailEdit.setText(email);
        confirmEmailEdit.setHint(R.string.txtReEnterEmail);
        confirmEmailEdit.setFilters(textFilters);
        confirmEmailEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        confirmEmailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ll.addView(confirmEmailEdit);

        confirmEmailEdit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                confirmEmailEdit.setFocusableInTouchMode(true);
                confirmEmailEdit.requestFocus();
                toggleKeyboard();
            }
        });

        // Validates only on focus loss with text present. It checks the pattern only; agreement
        // with the first email field is checked when the button is pressed.
        confirmEmailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                String ev = confirmEmailEdit.getText().toString();

                // Only validate when an email address was entered
                if (ev.length() > 0 && !hasFocus) {

                    Editable userEmail = confirmEmailEdit.getText();
                    final Pattern pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE);
                    confirmEmailMatcher = pattern.matcher(userEmail);

                    // Check the regex first
                    if (ev.length() > 0 && confirmEmailMatcher.matches() == false) {

                        final AlertDialog dialog = new AlertDialog.Builder(GetEmailIntroPage.this).create();
                        dialog.setTitle(pageInfo.targetTitle);
                        dialog.setIcon(R.drawable.android_app_icon);
                        dialog.setMessage(getResources().getString(R.string.txtEnterValidEmail));
                        dialog.setButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog2, int which) {
                                dialog.dismiss();
                                confirmEmailEdit.setText("");
                                confirmEmailEdit.requestFocus();
                            }
                        });
                        dialog.show();
                    }
                    // Email is valid: show the next button again unless the offset flag is set.
                    else if (Session.offsetApplied == false) {
                        // This is the only place in this class that makes the next button visible
                        // again after buildForm hid it for a required entry.
                        nextButton.setVisibility(View.VISIBLE);
                    }

                }
            }
        });

        return ll;
    }

    /**
     * Numeric keyboard with a Done action. buildForm sets this field's filters right after the row
     * is built, using createZipCodeFilters.
     */
    private LinearLayout buildZipCodeRow(LinearLayout layout) {
        XCOBorderedLinearLayout ll = new XCOBorderedLinearLayout(this, borderColor);
        addRow(layout, ll, -2);

        TextView zipCodeLabel = new TextView(this);
        styleLabel(zipCodeLabel, R.string.txtZipCode);
        ll.addView(zipCodeLabel);

        zipCodeEdit = new EditText(this);
        styleInput(zipCodeEdit);
        zipCodeEdit.setText(zipCode);
        zipCodeEdit.setHint(R.string.txtHintZipCode);
        zipCodeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        zipCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ll.addView(zipCodeEdit);

        zipCodeEdit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                zipCodeEdit.setFocusableInTouchMode(true);
                zipCodeEdit.requestFocus();
                toggleKeyboard();
            }
        });

        // Scrolls the form back to the top on any editor action. Returning false lets the
        // framework's default handling of the action still run.
        zipCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                registerScrollView.scrollTo(0, 0);
                return false;
            }
        });
        return ll;
    }

    private LinearLayout buildPhoneRow(LinearLayout layout) {
        XCOBorderedLinearLayout ll = new XCOBorderedLinearLayout(this, borderColor);
        // The phone row is last, so it has no bottom margin.
        addRow(layout, ll, 0);

        TextView phoneNumberLabel = new TextView(this);
        styleLabel(phoneNumberLabel, R.string.txtPhoneNumber);
        ll.addView(phoneNumberLabel);

        phoneEdit = new EditText(this);
        styleInput(phoneEdit);
        phoneEdit.setText(phoneNumber);
        phoneEdit.setHint(R.string.txtHintPhoneNumber);
        phoneEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ll.addView(phoneEdit);

        phoneEdit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                phoneEdit.setFocusableInTouchMode(true);
                phoneEdit.requestFocus();
                toggleKeyboard();
            }
        });

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                registerScrollView.scrollTo(0, 0);

                return false;
            }
        });
        return ll;
    }

    // --------------------------------------------------
    // Alerts

    private void showEmailMismatchDialog() {
        // Only the confirmation field is cleared and focused, so the user re-types it against the
        // kept first entry.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(pageInfo.targetTitle);
        dialog.setIcon(R.drawable.android_app_icon);
        dialog.setMessage(getResources().getString(R.string.txtEmailNotMatch));
        dialog.setButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int which) {
                dialog.dismiss();
                confirmEmailEdit.setText("");
                confirmEmailEdit.requestFocus();
            }
        });
        dialog.show();
    }

    // ---------------------------------------------
    // Input filter

    private InputFilter[] createZipCodeFilters() {
        // Builds the text that would result by putting source[start,end) between dest[0,dstart)
        // and dest[dend,). If that text is not purely letters and digits, the whole edit is
        // dropped by returning an empty value of the matching type. Returning null keeps the edit,
        // and deletions (end == start) always pass. For example, typing "5" after "1234" gives
        // "12345", which is kept; pasting "12-3" is dropped.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (end > start) {
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);

                    if (!resultingTxt.matches("[a-zA-Z0-9]*")) {
                        return (source instanceof Spanned) ? new SpannableString("") : "";
                    }
                }
                return null;
            }

        };
        // The character check runs first, then LengthFilter trims the input to 12 characters.
        return new InputFilter[]{filter, new InputFilter.LengthFilter(12)};
    }

    private InputFilter[] createPhoneFilters() {
        // Same splice-and-check as the zip filter, but it allows digits, parentheses, slash, plus,
        // space and hyphen. For example, "(555) 123-4567" is 14 characters and is accepted; "ext
        // 12" is rejected.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (end > start) {
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);


                    if (!resultingTxt.matches("^([0-9\\(\\)\\/\\+ \\-]*)$")) {
                        return (source instanceof Spanned) ? new SpannableString("") : "";
                    }
                }
                return null;
            }

        };
        // Phone input is capped at 16 characters after the character check.
        return new InputFilter[]{filter, new InputFilter.LengthFilter(16)};
    }

    // --------------------------------------------------
    // Build components

    private void addHtmlContent(LinearLayout parentLayout) {

        // Any failure while loading or rendering is swallowed, so the page still shows without the
        // HTML section.
        try {
            pageContent = new ContentRecord(pageInfo.htmlPageId);

            RelativeLayout webLayout = new RelativeLayout(this);
            LinearLayout.LayoutParams wllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (!pageInfo.isFullPage()) {
                // In form mode the HTML block sits 20 dp below the rows; a full page gets no top
                // margin.
                wllp.topMargin = ScreenDims.dp2px(20);
            }
            parentLayout.addView(webLayout, wllp);

            if (pageContent != null) {
                // A cropped background image goes under the WebView only when the page has an
                // image URL and suppresses the default fields.
                if ((pageContent.imageUrl != null) && pageInfo.isDoNotUseDefaultFields()) {
                    ImageView bkgView = new ImageView(this);
                    bkgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    webLayout.addView(bkgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    ImageLoader.loadInto(this, pageContent.imageUrl, bkgView);
                }

                WebViewSupport webViewSupport = new WebViewSupport();
                WebView wv = webViewSupport.getConfiguredWebView(this, false, true);
                if (AndroidVersion.isAtLeastApi(11)) {
                    // Software rendering on API 11 and above; the same setting is used in
                    // buildTopContent.
                    wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                wv.setVerticalScrollBarEnabled(false);
                wv.setHorizontalScrollBarEnabled(false);

                // This activity is passed to the URL handler both as context and as the
                // XCOHTMLCommandConsumer that it implements.
                wv.setWebViewClient(new XCOHTMLPageURLRequestHandler(this, this));
                String filePath = pageContent.prepareHtml(this, Session.getInstance().programId);

                XCOJavascript xcoJavascript = new XCOJavascript();
                // The JavaScript include file is generated before the page loads. Its height
                // argument is 0 here, while the upper section passes its own height.
                xcoJavascript.createJavascriptGeneralIncludeFile(this, pageContent, appSettings, 0, ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, pageInfo.targetTitle, pageInfo.targetDescription, SystemSettings.isOptionSelected(), session.geofenceState);

                wv.loadUrl("file://" + filePath);

                webLayout.addView(wv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                TextView tv = new TextView(this);
                webLayout.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

        } catch (Exception ex) {
            // Silent fail
        }
    }

    /**
     * Builds the optional upper HTML strip. Its height is upperHtmlSectionHeight in dp, or 50 dp
     * when that is 0, with 5 dp above and below. No WebViewClient is set here, unlike
     * addHtmlContent. On failure the empty container is still returned.
     */
    private LinearLayout buildTopContent() {
        LinearLayout webContainer = new LinearLayout(this);


        try {

            // For example, a section height of 0 gives a 50 dp strip, and 120 gives 120 dp.
            int webviewheight = 50;

            if (pageInfo.upperHtmlSectionHeight == 0) {
                webviewheight = 50;
            } else {
                webviewheight = pageInfo.upperHtmlSectionHeight;
            }

            LinearLayout.LayoutParams wllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(webviewheight));
            wllp.setMargins(0, ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5));

            // Overwrites pageContent, which addHtmlContent later replaces with the main page's
            // record.
            pageContent = new ContentRecord(pageInfo.upperHtmlPageId);
            if (pageContent != null) {
                WebViewSupport webViewSupport = new WebViewSupport();
                WebView wv = webViewSupport.getConfiguredWebView(this, false, true);
                // Render in software on API 11 and up.
                if (AndroidVersion.isAtLeastApi(11)) {
                    wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                String filePath = pageContent.prepareHtml(this, Session.getInstance().programId);

                XCOJavascript xcoJavascript = new XCOJavascript();
                xcoJavascript.createJavascriptGeneralIncludeFile(this, pageContent, appSettings, webviewheight, ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, pageInfo.targetTitle, pageInfo.targetDescription, SystemSettings.isOptionSelected(), session.geofenceState);


                wv.loadUrl("file://" + filePath);


                webContainer.addView(wv, wllp);
            } else {
                TextView tv = new TextView(this);
                webContainer.addView(tv, wllp);

            }
        } catch (Exception ex) {
            //silent fail
        }

        return webContainer;
    }

    /**
     * Each row is horizontal, 35 dp high, with 15 dp side margins. bottomMargin is in dp and may
     * be negative to overlap borders.
     */
    private void addRow(LinearLayout layout, LinearLayout rowLayout, int bottomMargin) {
        rowLayout.setPadding(0, 0, 0, 0);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        rowLayout.setBackgroundColor(rowBackgroundColor);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ScreenDims.dp2px(35));

        rowLp.setMargins(ScreenDims.dp2px(15), 0, ScreenDims.dp2px(15), ScreenDims.dp2px(bottomMargin));
        layout.addView(rowLayout, rowLp);
    }

    /**
     * The form container gets the full content height. Default rows come first, then the HTML
     * content, in both cases.
     */
    private void buildForm() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(pageContentHeight));
        textContainer.addView(layout, lp);

        // With a custom background, no native form rows are built; only the HTML content is added.
        // In that case the edit fields stay null, and the save buttons skip them.
        if (!pageInfo.isDoNotUseDefaultFields()) {
            // Load colors
            textColor = Color.WHITE;
            inputTextColor = Color.WHITE;
            inputBackgroundColor = Color.TRANSPARENT;
            borderColor = Color.BLACK;
            // Half-transparent black: alpha 128 of 255.
            rowBackgroundColor = Color.argb(128, 0, 0, 0);

            if (pageInfo.allFieldsTextColor != null) {
                // parseColor throws on an invalid string. That exception reaches the try in
                // onCreate, which closes the page.
                textColor = Color.parseColor(pageInfo.allFieldsTextColor);
            }
            if (pageInfo.inputTextColorHex != null) {
                inputTextColor = Color.parseColor(pageInfo.inputTextColorHex);
            }
            if (pageInfo.inputBackgroundColorHex != null) {
                inputBackgroundColor = Color.parseColor(pageInfo.inputBackgroundColorHex);
            }
            if (pageInfo.borderColorHex != null) {
                borderColor = Color.parseColor(pageInfo.borderColorHex);
            }
            if (pageInfo.rowBackgroundColorHex != null) {
                rowBackgroundColor = Color.parseColor(pageInfo.rowBackgroundColorHex);
            }

            textFilters = new InputFilter[1];
            textFilters[0] = new InputFilter.LengthFilter(50);

            firstNameFilters = new InputFilter[1];
            firstNameFilters[0] = new InputFilter.LengthFilter(20);

            // The static text layout is hidden whenever native rows are built.
            LinearLayout tl = (LinearLayout) findViewById(R.id.textlayout);
            tl.setVisibility(View.GONE);
            // The upper HTML strip goes above the rows only when an upper page id is set.
            if (pageInfo.upperHtmlPageId != 0) {
                LinearLayout top = buildTopContent();
                layout.addView(top);
            }
            buildFirstNameRow(layout);
            buildLastNameRow(layout);
            buildEmailRow(layout);
            buildConfirmEmailRow(layout);

            if (pageInfo.capturePostalCode) {
                buildZipCodeRow(layout);
                // The filters are applied after the row exists. The zip and phone fields are only
                // built, and later saved, under the same capture flags.
                zipCodeEdit.setFilters(createZipCodeFilters());
            }
            if (pageInfo.capturePhoneNumber) {
                buildPhoneRow(layout);
                phoneEdit.setFilters(createPhoneFilters());
            }
        }

        addHtmlContent(layout);
        // Do not show the next button until an email address has been stored
        if ((email == null || email.length() == 0) && pageInfo.entryRequired) {
            // INVISIBLE keeps the button's space in the layout. A valid confirmation email reveals
            // it again.
            nextButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Labels have a fixed 105 dp width and 20 sp text; styleInput's width calculation depends on
     * that 105.
     */
    private void styleLabel(TextView tv, int textResId) {
        tv.setText(textResId);
        tv.setTextColor(textColor);
        tv.setWidth(ScreenDims.dp2px(105));
        tv.setTextSize(20f);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(1), 0, ScreenDims.dp2px(1));
    }

    private void styleInput(EditText et) {
        et.setTextColor(inputTextColor);
        et.setBackgroundColor(inputBackgroundColor);
        et.setSingleLine(true);
        et.setTextSize(20f);
        et.setMaxLines(1);
        // The input fills the screen width minus the two 15 dp row margins and the 105 dp label.
        // For example, a 360 dp display gives a 225 dp field.
        et.setWidth(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 30 - 105));
        et.setGravity(Gravity.CENTER_VERTICAL);
        // The row builders change this to Next for the name and email fields; the zip and phone
        // fields set Done again.
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et.setPadding(0, ScreenDims.dp2px(1), 0, ScreenDims.dp2px(1));
    }

    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED with HIDE_IMPLICIT_ONLY toggles the keyboard, so the same call can show or
        // hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Saves in this order: contact info, per-field responses, JavaScript values, then the send of
     * pending responses, the banner view record and the page-exit tracking. Both buttons call it
     * only after the email check passes.
     */
    public void saveForm() {
        long validProgramId = Session.getInstance().getValidProgramId();

        // firstNameEdit serves as the sign that buildForm built the default rows; name, email and
        // confirm rows are always built together.
        if (firstNameEdit != null) {
            // The zip and phone values are passed as null when their fields were not built.
            SystemSettings.setUserContactInfoWithPrivacy(
                    firstNameEdit.getText().toString(),
                    lastNameEdit.getText().toString(),
                    emailEdit.getText().toString(),
                    (zipCodeEdit == null) ? null : zipCodeEdit.getText().toString(),
                    (phoneEdit == null) ? null : phoneEdit.getText().toString(),
                    false
            );

            saveUserValue(EventKeys.EMAIL_KEY, R.string.txtHintEmail, emailEdit.getText().toString(), validProgramId);
            saveUserValue(EventKeys.FIRST_NAME_KEY, R.string.txtHintFName, firstNameEdit.getText().toString(), validProgramId);
            saveUserValue(EventKeys.LAST_NAME_KEY, R.string.txtHintLName, lastNameEdit.getText().toString(), validProgramId);

            // Uses the same capture flags that decided whether these fields exist.
            if (pageInfo.capturePostalCode) {
                saveUserValue(EventKeys.ZIP_KEY, R.string.txtHintZipCode, zipCodeEdit.getText().toString(), validProgramId);
            }
            if (pageInfo.capturePhoneNumber) {
                saveUserValue(EventKeys.PHONE_KEY, R.string.txtHintPhoneNumber, phoneEdit.getText().toString(), validProgramId);
            }
        }

        if (userValue1 != null) {
            saveUserValue(EventKeys.USER_VALUES1_KEY, 0, userValue1, validProgramId);
        }
        if (userValue2 != null) {
            saveUserValue(EventKeys.USER_VALUES2_KEY, 0, userValue2, validProgramId);
        }

        // Called after this page's responses are saved. The banner record below is stored
        // afterwards with saveResponseNotSent.
        CustomerResponseSender.sendPendingResponses(true);

        if (bannerImageView != null) {
            CustomerResponseStore.saveResponseNotSent(EventKeys.BANNER_VIEW_KEY, Long.toString(bannerImageView.getId()));
        }

        super.trackPageExit();
    }

    /**
     * Stores a value only if it is non-null and non-empty, and, when a label resource is given,
     * not equal (ignoring case) to that hint text. A labelResourceId of 0 skips the hint
     * comparison, as used for the JavaScript values.
     */
    private void saveUserValue(String column, int labelResourceId, String value, long programId) {
        if (value != null && (labelResourceId == 0 || !value.equalsIgnoreCase(this.getResources().getString(labelResourceId))) && !value.equalsIgnoreCase("")) {
            CustomerResponseStore.saveOrUpdateResponse(column, value, programId, false);
        }
    }

    // --------------------------------------------------
    // Callbacks from JavaScript

    @Override
    public void xcoHTMLCommandExecute(XCOHTMLCommand command) {
        // Command names are matched ignoring case, and unknown commands are ignored. The two user
        // values are only kept here and are written when saveForm runs.
        if (command.command.equalsIgnoreCase("setUserValues1")) {
            userValue1 = command.strValue;
        } else if (command.command.equalsIgnoreCase("setUserValues2")) {
            userValue2 = command.strValue;
        } else if (command.command.equalsIgnoreCase("gotoNextPage")) {
            // Advances without calling saveForm, so typed fields are not saved on this path.
            goToNextPage();
        }
    }

}
