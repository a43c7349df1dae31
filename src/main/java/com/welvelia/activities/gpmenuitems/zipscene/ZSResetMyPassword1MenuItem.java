package com.welvelia.activities.gpmenuitems.zipscene;

import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AppUtils;
import com.welvelia.network.request.AccountRequest;
import com.welvelia.network.request.ResponseListener;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu item for resetting a customer's password.  Verifies the user-entered e-mail address then requests the
 * reset.  If the reset is successful, a success message is displayed.
 */
public class ZSResetMyPassword1MenuItem extends BaseMenuItem implements ResponseListener
{
    /** This menu item's own transaction item. */
    private TransactionItem menuItem;
    private static final String logTag = ZSResetMyPassword1MenuItem.class.getSimpleName();
    private View topView;
    private AccountRequest req;
    private Button btnContinue;
    private RelativeLayout rl;
    private EditText etEmail;
    private CharSequence email;
    private boolean success;
    private TextView tvInstructions;

    /* ------------------------------------ Private Methods ------------------------------------- */

    /**
     * Initiates the request to reset the password for the user associated with the entered credentials.
     */
    private void resetPassword()
    {
        // The box is read and checked again here, since it may have changed after it was last validated.
        email = etEmail.getText();
        if (!validateEmail())
        {
            updateContinueButton();
            return;
        }
        // The button is disabled while a reset is pending, so a second tap sends nothing.
        enableContinueButton();
        super.showProgressDialog("Sending reset...");
        req.requestPasswordReset(email.toString(), this, null, 0);
    }

    /**
     * Resets the email box and continue button after a reset request failure.
     */
    private void resetAfterFailedResult()
    {
        // The network callbacks may arrive off the UI thread, so view changes are posted to it.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                btnContinue.setEnabled(true);
                // Clearing email along with the box forces the user to re-enter and re-validate
                // before the next attempt.
                email = null;
                etEmail.setText("");
                updateContinueButton();
            }
        });
    }

    /**
     * Called When the account reset request completes successfully.  Displays a success message and hides the text box.
     */
    private void onResetSuccess()
    {
        // Posted to the UI thread because it is reached from the request callback.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                btnContinue.setEnabled(true);
                rl.setVisibility(View.GONE);
                setTitle2(getResources().getString(R.string.txtRP1Title2));
                tvInstructions.setText(R.string.txtRP1Instructions2);
                RelativeLayout.LayoutParams positionMe = (RelativeLayout.LayoutParams) btnContinue.getLayoutParams();
                // Moves the button up 80 pixels to close the gap left by hiding the edit area;
                // running this twice would shift it 160.
                positionMe.topMargin -= 80;
                btnContinue.setLayoutParams(positionMe);
            }
        });
    }

    /**
     * Disables the Continue button while a request is pending.
     */
    private void enableContinueButton()
    {
        btnContinue.setEnabled(false);
    }

    /* ------------------------------------ Static Methods -------------------------------------- */

    /**
     * Opens this menu item with the first menu item id of the given intro page, if there is one.
     */
    public static void launch(Activity currentActivity, long nSelectedPageId)
    {
        // Which page items to use on the menu page
        new GpMenuItem();
        // Only the first id is used; with an empty list nothing opens and the current activity
        // stays.
        Vector<Long> pageMenuItems = GpMenuItem.getMenuItemIdsByIntroPage(nSelectedPageId);

        if (pageMenuItems.size() > 0)
        {
            openWithId(currentActivity, pageMenuItems.get(0));
        }
    }

    /**
     * Opens this menu item.
     * @param currentActivity the originator.
     * @param menuItemId      a transaction item id.
     */
    public static void openWithId(Activity currentActivity, long menuItemId)
    {
        // The originator is finished before the new activity starts, so Back does not return to
        // it.
        currentActivity.finish();
        Intent menu = new Intent(currentActivity, ZSResetMyPassword1MenuItem.class);
        menu.putExtra("MenuItemID", menuItemId);
        currentActivity.startActivity(menu);
        currentActivity.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }

    /* ------------------------------------ View Loading ---------------------------------------- */

    /**
     * Builds the reset password view.
     */
    private void onSourceReady()
    {
        super.setTitle2(getResources().getString(R.string.txtRP1Title1));
        pauseSync();
        RelativeLayout appMiddle = (RelativeLayout) findViewById(R.id.baseMiddleRL);
        appMiddle.setVisibility(View.VISIBLE);
        appMiddle.setBackgroundColor(Color.parseColor("#E0E0E0"));
        LayoutInflater vi =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's own root parameters are replaced by the
        // fill-parent ones below.
        topView = vi.inflate(R.layout.zsresetpassword1, null);
        middleLinearLayout.addView(topView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        tvInstructions = (TextView) topView.findViewById(R.id.tvrp1instructions);
        rl = (RelativeLayout) topView.findViewById(R.id.rlrp1editarea);
        // Assumes the edit area and button backgrounds are GradientDrawables; any other background
        // type fails this cast.
        GradientDrawable drawable = (GradientDrawable)rl.getBackground();
        drawable.setColor(Color.WHITE);
        drawable.setStroke(1, Color.BLACK);
        etEmail = (EditText) topView.findViewById(R.id.etrp1email);
        btnContinue = (Button) topView.findViewById(R.id.btnrp1continue);
        ((GradientDrawable)btnContinue.getBackground()).setColor(settings.accentColor);
        btnContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The same button first sends the reset, then after success closes the screen.
                if (!success)
                {
                    resetPassword();
                }
                else
                {
                    finish();
                }
            }
        });
        // Hidden until updateContinueButton sees more than four characters.
        btnContinue.setVisibility(View.INVISIBLE);
        // Attach the e-mail box listeners.
        this.onPlaybackStopped();
        // Keeps an existing request object if this method runs again.
        if (req == null)
        {
            req = new AccountRequest();
        }
    }

    /**
     * Attaches the listeners that validate the e-mail box.
     */
    private void onPlaybackStopped()
    {
        etEmail = (EditText) topView.findViewById(R.id.etrp1email);
        etEmail.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                if (i == EditorInfo.IME_ACTION_DONE)
                {
                    // Returning false lets the editor also perform its default Done handling.
                    email = textView.getText();
                    validateEmail();
                    updateContinueButton();
                }

                return false;
            }
        });
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    EditText input = (EditText) v;
                    email = input.getText();

                    // An empty box on focus loss is ignored, so leaving the field blank shows no
                    // error.
                    if ((email != null) && (email.length() > 0))
                    {
                        validateEmail();
                    }
                }
            }
        });
    }

    /**
     * Validates the entered e-mail address.
     * @return true if the e-mail is valid, else false.
     */
    private boolean validateEmail()
    {
        boolean valid = false;

        // Four characters is the minimum checked here, while the button needs more than four; a
        // four-character address validates but leaves the button hidden.
        if ((email != null) && (email.length() >= 4))
        {
            if (!AppUtils.isValidEmail(email))
            {
                showErrorDialog(this, menuItem.targetTitle,
                        getResources().getString(R.string.txtEnterValidEmail));
                etEmail.setText("");
                email = null;
            }
            else
            {
                valid = true;
            }
        }
        else
        {
            showErrorDialog(this, menuItem.targetTitle, getResources().getString(R.string.txtEnterValidEmail));
            etEmail.setText("");
            email = null;
        }

        return valid;
    }

    /**
     * Displays or hides the continue button depending on the length of the currently entered e-mail box text.
     */
    private void updateContinueButton()
    {
        // Reads the box after validateEmail, so a rejected entry, which was cleared, hides the
        // button.
        if (etEmail.getText().length() > 4)
        {
            btnContinue.setVisibility(View.VISIBLE);
        }
        else
        {
            btnContinue.setVisibility(View.INVISIBLE);
        }
    }

    /* ------------------------------------ Activity Overrides ---------------------------------- */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Load this menu item's transaction item.
        long menuItemId = getIntent().getExtras().getLong("MenuItemID");
        // menuItem is created here, so the null check below never fails; only an id of 0 skips
        // loading.
        menuItem = new GpMenuItem(menuItemId);

        try
        {
            // If this menu item fails to load, this page closes.
            if ((menuItem != null) && (menuItem.gpMenuItemId != 0))
            {
                super.loadMenuItemData(menuItem);
            }

            super.onCreate(savedInstanceState);
        }
        catch (Exception e)
        {
            Log.e(logTag, "Failed to create page", e);
            finish();
            return;
        }

        // Builds this menu item's view.
        this.onSourceReady();
    }

    /* ------------------------------------ Observer Implementation ----------------------------- */

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestCompleted(String url, int responseCode, String statusLine, Response response,
                                 int what)
    {
        progressDialog.dismiss();

        // Success needs a 200 and a JSON body whose "success" flag is true; any other case falls
        // through to the error path.
        if ((responseCode == 200) && (statusLine != null))
        {
            // A 200 with the success flag set means the reset was sent.
            try
            {
                JSONObject jsonResponse = new JSONObject(statusLine);

                if (jsonResponse.optBoolean("success"))
                {
                    success = true;
                    onResetSuccess();
                    // Returning here skips the error dialog and the field reset.
                    return;
                }
            }
            catch (JSONException ignored) {}
        }

        // Show the server's message, or a generic one if the response could not be read.
        String description = null;
        if (statusLine != null)
        {
            try
            {
                JSONObject obj = new JSONObject(statusLine);
                // optString returns an empty string, not null, when "message" is absent, so the
                // generic text below only covers a null or unparseable body.
                description = obj.optString("message");
            }
            catch (JSONException ignored){}
        }

        // Make sure there is a message.
        if (description == null)
        {
            description = getResources().getString(R.string.txtZSInvalidResponse);
        }
        showErrorDialog(this, menuItem.targetTitle, description);
        resetAfterFailedResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestFailedToExecute(String url, Request request, IOException e, int what)
    {
        progressDialog.dismiss();
        // e is not null-checked; its message is shown inside parentheses.
        showErrorDialog(this, menuItem.targetTitle, "Profile failed to save:\n(" + e.getLocalizedMessage() +")");
        resetAfterFailedResult();
    }
}
