/*
 * Runs the stylist profile page, where the user edits first name, last name and mobile phone and
 * changes or clears a profile photo. Tapping the photo moves photoStep through a hidden button and
 * take, pick and clear choices. A taken or picked image goes to a crop activity (request 300), and
 * the cropped file is uploaded by FileUploadTask, which reports back through onSynchDone. Saving
 * and clearing go through AccountRequest and both answer in requestCompleted, which parses the
 * JSON status, updates the shared UserSession and re-enables the buttons. onCreate must set
 * session and uploadPath before initViews, because initViews reads the session right away.
 */
package com.welvelia.activities.intropages.ratnercostylist;

import okhttp3.Request;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.activities.gpmenuitems.CordovaWebViewMenuItem;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.activities.intropages.BaseIntroPageActivity;
import com.welvelia.assets.ImageLoader;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.edgellhtf.R;
import com.welvelia.edgellhtf.XCOApplication;
import com.welvelia.model.EventKeys;
import com.welvelia.network.api.AccountRequest;
import com.welvelia.network.api.UserSession;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.net.FileUploadTask;
import com.welvelia.utilities.CacheDirs;
import com.welvelia.utilities.PermissionHelper;
import com.welvelia.utilities.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RatnerCoStylistProfileIntroPage extends BaseIntroPageActivity implements ActivityCompat.OnRequestPermissionsResultCallback, OnSynchDoneListener,
        ResponseListener {

    private static final String logTag = RatnerCoStylistProfileIntroPage.class.getSimpleName();
    private AccountRequest accountRequest;
    private ProgressDialog saveProgressDialog;
    private UserSession session;
    private View profileView;
    /**
     * Upload target for the cropped photo. onCreate builds it once with buildUploadPath, and every
     * upload started in onActivityResult uses it.
     */
    private String uploadPath;
    private FileUploadTask photoUploadTask;
    private PopupWindow progressPopup;
    private TextView progressTitle;
    private LinearLayout contentLayout;
    private Button helpButton;
    private Button photoButton;
    private ImageView profileImageView;
    EditText firstNameField;
    EditText lastNameField;
    EditText phoneNumberField;
    private Button saveButton;
    /**
     * Absolute path of the most recent file made by createImageFile. It is overwritten on each
     * call, including the call that makes the crop output file.
     */
    private String photoPath;
    /**
     * Grows by 5 on each camera attempt without permission and stops at 20. performPhotoAction
     * also passes it as the toast duration argument, so repeated attempts give 5, 10, 15, 20, 20.
     */
    private int permissionAttempts = 0;
    /**
     * Photo menu state: 0 hides the photo button, 1 means take photo, 2 means pick from gallery, 3
     * means clear photo. updatePhotoButton and performPhotoAction both switch on it.
     */
    private int photoStep = 0;
    /**
     * Exact length a non-empty phone entry must have to pass validatePhoneNumber.
     */
    private static int phoneNumberDigits = 10;
    /**
     * Crop output file that is uploaded when request 300 returns. onSaveInstanceState keeps its
     * path so it survives the activity being recreated.
     */
    private File croppedFile = null;



    /**
     * A configured upload server URL counts only when it has at least 5 characters. Otherwise the
     * dynamic content server's /ContentServices/Upload/ path is used, e.g. id 42 gives
     * "<server>/ContentServices/Upload/42/". Both forms end in a slash.
     */
    private String buildUploadPath(long membershipId) {
        String uploadPath = SystemSettings.getUploadServerUrl();

        if (uploadPath!= null && uploadPath.length() >= 5)
            return uploadPath + "/" + membershipId + "/";
        else
            return SystemSettings.getDynamicContentServerUrl() + "/ContentServices/Upload/" + membershipId + "/";
    }

    /**
     * Stores one profile value as a local customer response unless it is null, empty, or equal
     * (ignoring case) to the hint string whose resource id is fName. An fName of 0 skips the hint
     * comparison.
     */
    private void saveProfileField(String questionId, int fName, String hint, long customerId){
        if (hint==null) {return;}
        if (fName!=0 && hint.equalsIgnoreCase(getResources().getString(fName))) {return;}
        if (hint.equalsIgnoreCase("")) {return;}
        CustomerResponseStore.saveOrUpdateResponse(questionId,hint,customerId,false);

    }

    private void initViews() {
        super.updateLayout();
        Log.i(logTag, "Show Stylist Profile Intro Page");
        contentLayout = (LinearLayout) findViewById(R.id.textlayout);
        accountRequest = new AccountRequest();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentLayout = (LinearLayout) findViewById(R.id.textlayout);
        // The view is inflated without a parent, so the match-parent LayoutParams are given
        // explicitly when it is added.
        profileView = inflater.inflate(R.layout.ratnercostylistprofileintropage, null);
        contentLayout.addView(profileView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        helpButton = (Button) profileView.findViewById(R.id.btnhelp);
        profileImageView = (ImageView) profileView.findViewById(R.id.ivprofilephoto);
        photoButton = (Button) profileView.findViewById(R.id.btnphoto);
        firstNameField = (EditText) profileView.findViewById(R.id.etfirstname);
        lastNameField = (EditText) profileView.findViewById(R.id.etlastname);
        phoneNumberField = (EditText) profileView.findViewById(R.id.etmobilephonenumber);
        saveButton = (Button) profileView.findViewById(R.id.btnsavechanges);


        // A click listener is attached only when the page has a help menu item, so with id 0 the
        // help button does nothing.
        if (pageInfo.helpMenuItemId != 0)  {
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openHelp();
                }
            });
        }

        // Shows the current photo or the placeholder before any menu action is possible.
        loadProfilePhoto();
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(logTag,"Clicked !!");
                onPhotoButtonClicked();
            }
        });

        // Starts hidden to match photoStep 0. Taps on the image make it visible.
        photoButton.setVisibility(View.INVISIBLE);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performPhotoAction();
            }
        });

        // Fields start with the session's current values. These become the submitted values if the
        // user changes nothing.
        firstNameField.setText(session.firstName);
        lastNameField.setText(session.lastName);
        phoneNumberField.setText(session.phone);


        saveButton.setTextColor(Color.WHITE);
        // The cast requires the button's background to be a GradientDrawable. A different
        // background throws here, and onCreate's catch then closes the page.
        GradientDrawable bgShape = (GradientDrawable) saveButton.getBackground();
        bgShape.setColor(appSettings.buttonColor);
        bgShape.setCornerRadius(6);
        bgShape.setStroke(1, Color.TRANSPARENT);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClicked();
            }
        });

        // Sets up cursor handling for each field, plus length checking for the phone field.
        setupFirstNameListeners();
        setupLastNameListeners();
        setupPhoneListeners();
    }

    private void loadProfilePhoto() {
        // A URL shorter than 5 characters is treated as no photo, and the bundled avatar is shown.
        if (session.photoURL != null && session.photoURL.length() >= 5) {
            Log.i(logTag, "Show photo:" + session.photoURL);
            ImageLoader.loadIntoWithProgress(this, session.photoURL, profileImageView);
        } else {
            profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.rc_avatar));
        }
    }

    /**
     * Does nothing unless some app handles image capture. The photo is written to a file from
     * createImageFile through a FileProvider URI (authority = package name + ".fileprovider"), and
     * every matching camera app gets read access to it. The result arrives in onActivityResult
     * with request code 100.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e(logTag, "Error creating file:" + ex.getLocalizedMessage());
            }
            // If the file could not be created, only a log entry is written and no camera is
            // launched.
            if (photoFile != null) {

                Uri photoURI = FileProvider.getUriForFile(this, XCOApplication.packageName + ".fileprovider", photoFile);

                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, 100);
            }
        }
    }

    /**
     * Opens a chooser for any app that returns an image; the result comes back as request 200. A
     * target file is still created and offered as EXTRA_OUTPUT. onActivityResult uses the returned
     * data URI whenever one is present, and falls back to this file otherwise.
     */
    private void pickPhotoFromGallery() {

        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);
        if (pickIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e(logTag, "Error creating file");
            }
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this, XCOApplication.packageName + ".fileprovider", photoFile);

                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(pickIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(Intent.createChooser(pickIntent, "Select Photo"), 200);
            }
        }
    }

    private void setupFirstNameListeners() {
        firstNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the keyboard's default Done handling continue after the
                // cursor is hidden.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    firstNameField.setCursorVisible(false);
                }
                return false;
            }
        });

        // The cursor shows only while the field has focus.
        firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                ((EditText) view).setCursorVisible(focused);
            }
        });
    }

    private void setupLastNameListeners() {
        lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    lastNameField.setCursorVisible(false);
                }
                return false;
            }
        });

        lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                ((EditText) view).setCursorVisible(focused);
            }
        });
    }


    private void setupPhoneListeners() {
        phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The phone number is checked both when Done is pressed and when focus leaves the
                // field.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    phoneNumberField.setCursorVisible(false);
                    validatePhoneNumber();
                }
                return false;
            }
        });

        phoneNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                ((EditText) view).setCursorVisible(focused);
                if (!focused) validatePhoneNumber();
            }
        });
    }

    /**
     * Empty input passes, and so does input of exactly phoneNumberDigits characters. The length
     * counts every character, not just digits, so "555-123-45" (10 characters) passes while
     * "555123" (6) fails.
     */
    private boolean validatePhoneNumber() {
        boolean valid = true;

        if (phoneNumberField.getText() == null ||
            phoneNumberField.getText().length() <= 0 ||
            phoneNumberField.getText().length() == phoneNumberDigits) {
            return valid;
        }

        valid = false;
        // On failure the user sees a dialog and the field is cleared, so the bad value cannot be
        // saved.
        showDialogFromResource(pageInfo.targetTitle,getResources().getString(R.string.txtRCPhoneNumberNumberDigits));
        phoneNumberField.setText("");

        return valid;
    }

    private void openHelp() {
        MenuItemNavigator.open(this, pageInfo.helpMenuItemId, 1);
    }

    /**
     * Each tap advances the step 0→1→2→3→0. When the session has no photo URL, the clear step is
     * skipped: from step 2 the next tap gives 3, which is reset to 0. Only a null URL causes the
     * skip, not an empty one.
     */
    private void onPhotoButtonClicked() {
        photoStep++;
        if (photoStep > 3) photoStep = 0;
        if (session.photoURL == null && photoStep >= 3) photoStep = 0;
        Log.e(logTag,"Profile button tapped:" + photoStep);
        updatePhotoButton();
    }

    private void updatePhotoButton() {
        // The button's label shows which action performPhotoAction will run for the current step.
        switch (photoStep) {
            case 0:
                photoButton.setVisibility(View.INVISIBLE);
                break;
            case 1:
                photoButton.setVisibility(View.VISIBLE);
                photoButton.setText(R.string.txtRCTakePhoto);
                break;
            case 2:
                photoButton.setVisibility(View.VISIBLE);
                photoButton.setText(R.string.txtRCSelectFromPhoto);
                break;
            case 3:
                photoButton.setVisibility(View.VISIBLE);
                photoButton.setText(R.string.txtRCClearPhoto);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the action for the current photoStep; step 0 has no case, so it does nothing.
     */
    private void performPhotoAction() {
        int rc;

        switch (photoStep) {
            case 1:
                // The 2 here matches the request code that onRequestPermissionsResult handles.
                // That handler calls this method again, and since photoStep is still 1, a grant
                // then launches the camera.
                rc = PermissionHelper.checkPermission(this,2);
                if (rc == 1) {
                    launchCamera();
                } else {
                    // The failure toast appears only from the second unsuccessful attempt on, and
                    // only when rc is -1.
                    if (permissionAttempts > 0 && rc == -1) {
                        ToastHelper.showToastWithDuration(this,
                                getResources().getString(R.string.txtPhotoPermissionsFailure), 150, permissionAttempts);
                    }
                    permissionAttempts += 5;
                    if (permissionAttempts > 20) permissionAttempts = 20;
                }
                break;
            case 2:
                pickPhotoFromGallery();
                break;
            case 3:
                requestClearPhoto();
                break;
        }
    }

    private void onSaveClicked() {
        // An invalid phone number stops the save; validatePhoneNumber has already shown the dialog
        // and cleared the field.
        if (validatePhoneNumber()) {
            disableButtons();
            submitProfile();
        }
    }


    /**
     * Hides the keyboard, shows the shared progress dialog and sends all three field values. The
     * answer arrives in requestCompleted with operation "updateProfile", which dismisses the
     * dialog.
     */
    private void submitProfile() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        // The dialog is created once and reused by requestClearPhoto. requestCompleted dismisses
        // it, so it must exist before any request is sent.
        if (saveProgressDialog == null) {
            saveProgressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            saveProgressDialog.setCancelable(true);
        }
        saveProgressDialog.setMessage("Saving changes..");
        saveProgressDialog.show();

        String firstName = firstNameField.getText() != null ? firstNameField.getText().toString() : null;
        String lastName = lastNameField.getText() != null ? lastNameField.getText().toString() : null;
        String phoneNumber = phoneNumberField.getText() != null ? phoneNumberField.getText().toString() : null;

        // This activity is the listener, so the result is handled by requestCompleted or
        // requestFailedToExecute.
        accountRequest.requestProfileUpdate(session.sessionKey, session.employeeId, firstName, lastName, phoneNumber, null, appSettings.lastUpdate, this, 0);
    }

    /**
     * Unlike a save, this does not disable the buttons. requestCompleted handles the result as
     * operation "clearPhoto".
     */
    private void requestClearPhoto() {
        if (saveProgressDialog == null) {
            saveProgressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            saveProgressDialog.setCancelable(true);
        }
        saveProgressDialog.setMessage("Clearing photo..");
        saveProgressDialog.show();
        accountRequest.requestClearPhoto(session.employeeId, appSettings.lastUpdate, this, 0);
    }

    private void disableButtons() {
        // Only the help button is null-checked before being toggled.
        if (helpButton != null) helpButton.setEnabled(false);
        saveButton.setEnabled(false);
    }

    private void enableButtons() {
        if (helpButton != null) helpButton.setEnabled(true);
        saveButton.setEnabled(true);
    }

    /**
     * Shows a full-width popup, 75 dp tall, at the bottom of the screen. It sets progressBar and
     * progressTitle, which the upload task then updates.
     */
    private void showProgressPopup() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.parsing_progress_popup,
                (ViewGroup) findViewById(R.id.parsingPopup));

        progressPopup = new PopupWindow(layout,ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ScreenDims.dp2px(75), true);
        progressPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        progressPopup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

        RelativeLayout mainLayout = (RelativeLayout) layout.findViewById(R.id.progressMain);
        // Black with alpha 190 of 255, so the popup is partly see-through.
        int mainColor = Color.argb(190, 0, 0, 0);
        mainLayout.setBackgroundColor(mainColor);


        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        RelativeLayout.LayoutParams progLP = new RelativeLayout.LayoutParams(ScreenDims.dp2px(250), ScreenDims.dp2px(10));
        // Centres the 250 dp bar. On a 360 dp wide screen, (360 - 250) / 2 gives a 55 dp left
        // margin.
        int margin = (ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 250) / 2;
        progLP.setMargins(ScreenDims.dp2px(margin), ScreenDims.dp2px(40),0,0);
        progressBar.setLayoutParams(progLP);
        progressBar.setProgress(0);

        progressTitle = (TextView) layout.findViewById(R.id.titleText);
        progressTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        progressTitle.setTextSize(16.0f);
        progressTitle.setText(getResources().getString(R.string.txtRCPhotoSaving));
        progressTitle.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLP.setMargins(0,ScreenDims.dp2px(15),0,0);
        progressTitle.setLayoutParams(titleLP);
    }

    /**
     * Creates a new empty .jpg in the app's external Pictures folder and records its path in
     * photoPath. createTempFile adds a unique part to the "ProfilePhoto_<yyyyMMdd_HHmmss>" prefix,
     * so two calls in the same second still get different files.
     */
    private File createImageFile() throws IOException {

        String timeStamp = "ProfilePhoto_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is unavailable. That is turned
        // into an IOException so callers skip launching.
        if (directory == null)
            throw new IOException("External storage is unavailable");
        directory.mkdirs();
        File image = File.createTempFile(timeStamp, ".jpg", directory);

        photoPath = image.getAbsolutePath();

        Log.i(logTag,"Photo Path:" + photoPath);
        return image;
    }

    /**
     * Requests 100 (camera) and 200 (gallery) lead to a crop request 300 for a 150×150 square.
     * Request 300 starts the upload of croppedFile. Any cancelled result is only logged.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(logTag, "OnActivityResult with requestCode:" + requestCode + " and resultCode:" + resultCode);

        if ((requestCode == 100 || requestCode == 200) && resultCode == RESULT_OK) {
            try {
                File file = new File(photoPath);
                // The file at photoPath must still exist, and a file with a lastModified of 0 is
                // deleted and ignored.
                if (!file.exists()) {
                    Log.e(logTag, "File does not exist:" + photoPath);
                    return;
                }
                if (file.lastModified() == 0) {
                    Log.e(logTag, "File is empty");
                    file.delete();
                    return;
                }

                Log.e(logTag, "File size:" + file.length());
            } catch (Exception e) {
                Log.e(logTag, "Photo path is invalid:" + photoPath + " Exception:" + e.getLocalizedMessage());
                ToastHelper.showToastWithDuration(this,
                        getResources().getString(R.string.txtRCPhotoGetFailure), 0, 10);
                return;
            }

            String packageName = getApplicationContext().getPackageName();
            // This URI must be built before createImageFile is called again below, because that
            // call replaces photoPath with the crop file's path.
            Uri photoURI = FileProvider.getUriForFile(this, packageName + ".fileprovider", new File(this.photoPath));

            try {

                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                // A URI returned by the picker takes priority. Without one, the crop input is the
                // file this app created for the capture.
                if (data != null && data.getData() != null) {
                    cropIntent.setDataAndType(data.getData(), "image/*");
                } else {
                    cropIntent.setDataAndType(photoURI, "image/*");
                }
                cropIntent.putExtra("crop", "true");
                // Equal aspect values force a square crop. return-data false makes the crop app
                // write its result to the "output" URI instead of returning it inside the intent.
                cropIntent.putExtra("aspectX", 100);
                cropIntent.putExtra("aspectY", 100);
                cropIntent.putExtra("scale", true);
                cropIntent.putExtra("outputX", 150);
                cropIntent.putExtra("outputY", 150);
                cropIntent.putExtra("return-data", false);

                croppedFile = createImageFile();
                Uri cropUri = FileProvider.getUriForFile(this,packageName + ".fileprovider",croppedFile);
                cropIntent.putExtra("output", cropUri);
                cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Every app that can handle the crop gets read and write access to the output URI.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageNameX = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageNameX, cropUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // The source file also needs granting, but only when it is this app's own file
                // rather than a URI returned by another app.
                if (data == null || data.getData() == null) {
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageNameX = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageNameX, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }


                // The crop result comes back here as request code 300.
                startActivityForResult(cropIntent, 300);
            }

            catch(ActivityNotFoundException anfe){
                Toast toast = Toast.makeText(this, "Your device doesn't support the crop action!", Toast.LENGTH_SHORT);
                Log.e(logTag,"Crop activity exception:" + anfe.getLocalizedMessage());
                toast.show();
            } catch (IOException e) {
                Log.e(logTag,"IOException creating crop file:" + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.e(logTag,"Exception creating crop file:" + e.getLocalizedMessage());
            }

        } else if (requestCode == 300 && resultCode == RESULT_OK) {
            // croppedFile was set when the crop intent was built; if the activity was recreated
            // between the crop launch and this result, it is restored from the saved state.
            photoUploadTask = new FileUploadTask(this, croppedFile.getPath(), this.uploadPath, "image/jpeg", true);
            // The popup must be shown first, because it creates the progressBar and progressTitle
            // that setViews passes to the upload task.
            showProgressPopup();
            photoUploadTask.setViews(progressBar, progressTitle, null);
            // The upload finishes in onSynchDone, which dismisses the popup.
            photoUploadTask.execute();
        } else if (resultCode == RESULT_CANCELED) {
            // Reached for any cancelled request, whether camera, gallery or crop.
            Log.e(logTag, "get photo/gallery/crop is cancelled");
        }
    }

    //==========================
    // Events
    //==========================

    @Override
    public void onCreate(Bundle bundle) {

        try {

            super.onCreate(bundle);
            // Restores the crop output file saved by onSaveInstanceState, so a request 300 result
            // after recreation still has a file to upload.
            if (bundle != null && bundle.getString("croppedFilePath") != null) {
                croppedFile = new File(bundle.getString("croppedFilePath"));
            }
            // The session and upload path must be set before initViews, which reads session fields
            // straight away.
            this.session = UserSession.getInstance();
            this.uploadPath = buildUploadPath(this.appSettings.lastUpdate);

            // Clears the parsing cache before the page is built.
            CacheDirs.clearParsingCache();
            initViews();
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    finish();
                    // The slide transition is applied after finish so it animates leaving this
                    // page.
                    overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            // Any failure during setup closes this page.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        if (croppedFile != null) outState.putString("croppedFilePath", croppedFile.getPath());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {

        switch (requestCode) {
            case 2: {

                // Only a grant retries the photo action. A denial leaves the state as it is, and
                // the next tap goes through the counting path in performPhotoAction.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performPhotoAction();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Status 0 is a failed upload and 2 a successful one; any other value is treated as finished
     * without a toast. Every branch dismisses the popup, so showProgressPopup must have run first.
     */
    @Override
    public void onSynchDone(int nTypeUpload, String path) {
        switch (nTypeUpload) {
            case 0:
                progressPopup.dismiss();
                ToastHelper.showToastWithDuration(this,
                        getResources().getString(R.string.txtRCPhotoSaveFailure), 0, 10);
                // On failure photoStep stays as it was, so the button keeps offering the same
                // choice for a retry.
                croppedFile = null;
                updatePhotoButton();
                enableButtons();
                break;
            case 2:
                ToastHelper.showToastWithDuration(this,
                       getResources().getString(R.string.txtRCPhotoSaved), 0, 10);
                progressPopup.dismiss();
                // After success the menu closes and the photo is reloaded from the session.
                this.photoStep = 0;
                updatePhotoButton();
                enableButtons();
                loadProfilePhoto();
                break;
            default: {
                progressPopup.dismiss();
                croppedFile = null;
                updatePhotoButton();
                enableButtons();
                loadProfilePhoto();
                    break;
            }
        }
    }

    /**
     * Handles the replies to both profile saves and photo clears. A 401 ends the session. Other
     * failures show the server's error message or a generic one, and successes update the session
     * and re-enable the buttons.
     */
    @Override
    public void requestCompleted(final String operation, int statusCode, String response,
                                 Response httpResponse,int requestId) {

        String status = null;
        String errorMessage = null;
        JSONObject rootObj = null;

        // Relies on submitProfile or requestClearPhoto having created the dialog before sending
        // the request.
        saveProgressDialog.dismiss();

        // On 401 the user is logged out, shown a toast, and 2000 ms later this page closes and the
        // tab bar opens; the buttons are not re-enabled.
        if (statusCode == 401) {
            UserSession.getInstance().logout();

            // The toast is posted onto the UI thread.
            new Thread() { @Override public void run() {RatnerCoStylistProfileIntroPage.this.runOnUiThread(new Runnable() {@Override
            public void run() {ToastHelper.showToastWithDuration(RatnerCoStylistProfileIntroPage.this,
                    getResources().getString(R.string.txtRCAccessTokenNotValid), 0, 10);}});}}.start();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(logTag, "Rebooting");
                    finish();
                    TabBarController.openFromBottom(RatnerCoStylistProfileIntroPage.this);
                }
            }, 2000);

        } else {
            // Only a 200 with a body is parsed. optString gives "" for a missing key, so status
            // stays null only when the JSON fails to parse.
            if (statusCode == 200 && response != null) {
                try {
                    rootObj = new JSONObject(response);
                    status = rootObj.optString("status");
                } catch (JSONException e) {
                    Log.e(logTag, "Json Exception:" + e.getLocalizedMessage());
                }
                if (status != null && status.equalsIgnoreCase("ok")) {

                    // Update Profile Succeeded!!
                    if (operation.equalsIgnoreCase("updateProfile")) {

                        // The session takes the updated values from the server's reply before they
                        // are stored locally below.
                        this.session.updateProfile(rootObj);
                        // Each non-empty value is stored under its event key, using programId as
                        // the customer id. saveProfileField drops values equal to their hint text.
                        if (this.session.firstName!=null && this.session.firstName.length() > 0)
                            saveProfileField(EventKeys.FIRST_NAME_KEY,R.string.txtHintFName,this.session.firstName,appSettings.programId);
                        if (this.session.lastName!=null && this.session.lastName.length() > 0)
                            saveProfileField(EventKeys.LAST_NAME_KEY,R.string.txtHintLName,this.session.lastName,appSettings.programId);
                        if (this.session.phone!=null && this.session.phone.length() > 0)
                            saveProfileField(EventKeys.PHONE_KEY,R.string.txtHintPhoneNumber,this.session.phone,appSettings.programId);
                        // Refreshes the web pages so they show the new values.
                        CordovaWebViewMenuItem.refreshPages();
                        new Thread() {
                            @Override
                            public void run() {
                                RatnerCoStylistProfileIntroPage.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.showToastWithDuration(RatnerCoStylistProfileIntroPage.this,
                                                getResources().getString(R.string.txtRCProfileSaved), 0, 10);
                                        loadProfilePhoto();
                                        enableButtons();
                                    }
                                });}}.start();
                        // Returning skips the failure dialog at the end of the method.
                        return;
                    }

                    // Clear Photo Succeeded
                    if (operation.equalsIgnoreCase("clearPhoto")) {
                        // With no URL, onPhotoButtonClicked skips the clear step, and
                        // loadProfilePhoto shows the placeholder avatar.
                        this.session.setPhotoURL((String) null);
                        this.photoStep = 0;
                        CordovaWebViewMenuItem.refreshPages();
                        new Thread() { @Override public void run() { RatnerCoStylistProfileIntroPage.this.runOnUiThread(new Runnable() {@Override
                        public void run() {ToastHelper.showToastWithDuration(RatnerCoStylistProfileIntroPage.this,
                                getResources().getString(R.string.txtRCPhotoCleared), 0, 10);
                        updatePhotoButton();
                        enableButtons();
                        loadProfilePhoto();}});}}.start();
                        // Returning skips the failure dialog. An "ok" reply for any other
                        // operation falls through to it with the generic message.
                        return;
                    }

                } else if (status != null && status.equalsIgnoreCase("error")) {
                    // Reached only after a successful parse, because status is non-null only then,
                    // so rootObj is set here.
                    errorMessage = rootObj.optString("errorMessage");
                }
            }

            // Request failed: show the server's message or a generic one
            if (errorMessage == null) errorMessage = getResources().getString(R.string.txtRCFailureToConnect);

            // A final copy is needed so the inner Runnable can read the message.
            final String failureMessage = errorMessage;
            new Thread() { @Override public void run() {RatnerCoStylistProfileIntroPage.this.runOnUiThread(new Runnable() {@Override
                public void run() {showDialogFromResource(pageInfo.targetTitle, failureMessage); enableButtons();}});}}.start();
        }
    }

    /**
     * Called when the request could not be sent at all. The exception text is shown and the
     * buttons are re-enabled so the user can retry.
     */
    @Override
    public void requestFailedToExecute(String operation, Request httpRequest, IOException e,int requestId) {
        showDialogFromResource(pageInfo.targetTitle, "Update Profile failed to execute:\n(" + e.getLocalizedMessage() + ")");
        enableButtons();
    }

}
