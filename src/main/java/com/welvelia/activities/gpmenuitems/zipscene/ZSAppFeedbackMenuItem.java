/*
 * Shows a feedback form with an e-mail field and a feedback text field inside the base menu-item
 * page, and sends what the user entered as a feedback request. onCreate loads the menu item and
 * its options, then onSourceReady inflates the form and calls onPlaybackStopped to attach the
 * editor and focus listeners. Those listeners copy field text into sEmail and sFeedbackText,
 * validate the address and show the submit button only once both fields hold enough text. A click
 * disables the button, shows progress and submits, and this activity receives the outcome as the
 * ResponseListener: status 200 closes the page, and anything else shows an error and reopens the
 * form.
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

import com.welvelia.activities.common.Options;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.TransactionItem;
import com.welvelia.network.request.ApiConfig;
import com.welvelia.network.request.FeedbackRequest;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.utilities.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZSAppFeedbackMenuItem extends BaseMenuItem implements ResponseListener
{
	private final static String logTag = ZSAppFeedbackMenuItem.class.getSimpleName(); 
	/**
	 * Menu item loaded in onCreate; its title labels every error dialog and its options feed
	 * getFormId.
	 */
	private TransactionItem t_MenuItem = null;
	private Options options;
	private View formView;
	private FeedbackRequest c_Feedback;
	/**
	 * The submit button only becomes visible inside updateContinueButton, which sets both cached
	 * values from the fields, so both are set before a click reaches submitFeedback and calls
	 * toString on them.
	 */
	private CharSequence sEmail;
	private CharSequence sFeedbackText;
	private EditText etEmail;
	private EditText etFeedbackText;
	private Button btnSubmit;
	
	private void submitFeedback()
	{
		// Disables the button before the request so repeated taps cannot send it twice; resetForm
		// re-enables it after a failure.
		enableSubmitButton(); 
		super.showProgressDialog("Submitting...");
		// Created on first submit and reused for later submissions.
		if (c_Feedback == null)
			c_Feedback = new FeedbackRequest();
		// Passing this activity as the listener routes the outcome to requestCompleted or
		// requestFailedToExecute.
		c_Feedback.submitFeedback(sEmail.toString(), sFeedbackText.toString(),
				getFormId(), this,null,0);
	}
	private void resetForm()
	{
		// Runs on the UI thread because it touches views and is invoked from the response
		// callbacks.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				btnSubmit.setEnabled(true); 
				// Only the e-mail is cleared and the feedback text is kept, so
				// updateContinueButton hides the button until an address is entered again.
				sEmail = null;
				etEmail.setText("");
				updateContinueButton();
			}
		});
	}
	private void enableSubmitButton()
	{
		btnSubmit.setEnabled(false);
	}
	private String getFormId()
	{
		// A configured formId option takes precedence; otherwise the brand id gets "_help"
		// appended, e.g. brand id "abc" gives "abc_help".
		String sFormId = options.getStringValue("formId");
		if (sFormId == null)
		{
			sFormId = ApiConfig.getInstance().getBrandId() + "_help";
		}

		Log.d(logTag, "FormId:" + sFormId);
		return sFormId;
	}
	private void onSourceReady()
	{
		// Show the menu item's title.
		super.setTitle2(t_MenuItem.targetTitle);

		//Add the content menu and get reference to it
		setupMiddleLayout(); 

		RelativeLayout baseRL = (RelativeLayout) findViewById(R.id.baseMiddleRL);
		baseRL.setVisibility(View.VISIBLE);
		baseRL.setBackgroundColor(Color.parseColor("#E0E0E0"));

		// Add a submit form view here
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then added with match-parent size so the form fills the
		// middle area.
		formView = inflater.inflate(R.layout.zsappfeedback, null);
		middleLinearLayout.addView(formView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		etEmail = ((EditText) formView.findViewById(R.id.etafemail));
		etFeedbackText = ((EditText) formView.findViewById(R.id.etaffeedback));

		// Load the submit button
		btnSubmit = (Button) formView.findViewById(R.id.btnafcontinue);
		((GradientDrawable) btnSubmit.getBackground()).setColor(settings.buttonColor);
		btnSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitFeedback();
			}
		});
		// Stays hidden until updateContinueButton finds both fields long enough.
		btnSubmit.setVisibility(View.INVISIBLE);
		// Must run after etFeedbackText is looked up above, because it attaches listeners to that
		// field.
		onPlaybackStopped();
	}
	private void onPlaybackStopped()
	{
		etEmail = (EditText) formView.findViewById(R.id.etafemail);
		etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					// Pressing Done captures the address, validates it (which may clear it) and
					// then re-evaluates the button.
					sEmail = view.getText();
					validateEmail();
					updateContinueButton();
				}
				// Returning false lets the editor's default handling of the action still run.
				return false;
			}
		});
		etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (!hasFocus)
				{
					// Leaving the field validates only non-empty text, so moving past an empty
					// field shows no error.
					sEmail = ((EditText) view).getText();
					if (sEmail != null && sEmail.length() > 0)
					{
						validateEmail();
					}
				}
			}
		});

		etFeedbackText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					sFeedbackText = view.getText();
					updateContinueButton();
				}
				return false;
			}
		});
		etFeedbackText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (!hasFocus)
				{
					sFeedbackText = ((EditText) view).getText();
				}
			}
		});
	}
	private boolean validateEmail()
	{
		// Fewer than 4 characters can't be a valid e-mail address.
		boolean bValidated = false;
		// Short and malformed input get the same message, and both the field and sEmail are
		// cleared so the address must be typed again.
		if (sEmail == null || sEmail.length() < 4)
		{
			showErrorDialog(this, t_MenuItem.targetTitle,
					getResources().getString(R.string.txtEnterValidEmail));
			etEmail.setText("");
			sEmail = null;
		}
		else
		{
			if (AppUtils.isValidEmail(sEmail) == false)
			{
				showErrorDialog(this, t_MenuItem.targetTitle,
						getResources().getString(R.string.txtEnterValidEmail));
				etEmail.setText("");
				sEmail = null;
			}
			else
			{
				bValidated = true;
			}
		}
		return bValidated;
	}
	private void updateContinueButton()
	{
		// update the submit button, only visible if the fields are filled in
		if (etEmail.getText().length() > 4 && etFeedbackText.getText().length() > 1)
		{
			btnSubmit.setVisibility(View.VISIBLE);
		}
		else
			btnSubmit.setVisibility(View.INVISIBLE);

		// Re-reading both fields keeps the cached values in step with the screen, whichever
		// listener triggered the update.
		sFeedbackText = etFeedbackText.getText();
		sEmail = etEmail.getText();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Get the clicked menu item.
		long nItemId = getIntent().getExtras().getLong("MenuItemID");

		t_MenuItem = new GpMenuItem(nItemId);

		try
		{
			// Only load the data when the menu item was found in the db.
			if (t_MenuItem == null || t_MenuItem.gpMenuItemId == 0)
			{
			}
			else
			{
				// Need to load the menu item data
				super.loadMenuItemData(t_MenuItem);
			}

			//Call super method
			super.onCreate(savedInstanceState); 
		}
		catch (Exception e)
		{
			// Any failure while loading the item or creating the base activity is logged and
			// closes this page.
			Log.e(logTag, "Failed to create page", e);
			finish();
			return;
		}

		// Reached only when creation succeeded; options is read later by getFormId at submit time.
		options = new Options(t_MenuItem.options);

		onSourceReady();
	}
	@Override
	public void requestCompleted(String sRequestUrl, int nStatusCode ,String sData, Response oResponse,int nWebRequest)
	{
		// Dismisses the progress dialog opened in submitFeedback, whatever the outcome.
		progressDialog.dismiss();
		// Only status 200 counts as success; the page then closes with a slide transition.
		if (nStatusCode == 200)
		{
			// OK, the feedback has been sent.
			finish();
			overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
		}
		else
		{
			// Error.
			String sMessage = null;
			// Without a body, or with a body that is not JSON, the generic invalid-response text
			// is used; a JSON body lacking "message" yields an empty string from optString
			// instead.
			if (sData != null)
			{
				try
				{
					JSONObject response = new JSONObject(sData);
					sMessage = response.optString("message");
				}
				catch (JSONException e)
				{
				}
			}
			if (sMessage == null)
			{
				sMessage = getResources().getString(R.string.txtZSInvalidResponse);
			}
			showErrorDialog(this, t_MenuItem.targetTitle, sMessage);
			resetForm();
		}
	}

	@Override
	public void requestFailedToExecute(String sRequestUrl, Request oRequest,
			IOException e,int nWebRequest)
	{
		progressDialog.dismiss();
		// A network failure shows the exception's message and reopens the form just as a server
		// error does.
		showErrorDialog(this, t_MenuItem.targetTitle, "Profile failed to save:\n(" +
				e.getLocalizedMessage() + ")");
		resetForm();
	}
}
