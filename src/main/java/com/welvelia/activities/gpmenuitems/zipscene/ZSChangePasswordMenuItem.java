/*
 * Shows a change-password form with current and new password fields and a forgot-password button,
 * and sends the change through an AccountRequest. onCreate loads the menu item, then onSourceReady
 * inflates the form, writes the configured minimum length into the new-password hint and calls
 * onPlaybackStopped to attach editor and focus listeners. Those listeners cache the field texts,
 * validate each one and show the save button only when both are non-empty and differ. Saving
 * validates both again, disables the button and sends the request; this activity, as
 * ResponseListener, closes on a true success flag and otherwise shows the server message and
 * re-enables the button.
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
import com.welvelia.edgellhtf.R;
import com.welvelia.model.TransactionItem;
import com.welvelia.network.request.AccountRequest;
import com.welvelia.network.request.ResponseListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZSChangePasswordMenuItem extends BaseMenuItem implements
		ResponseListener
{

	private final static String logTag = ZSSignOutMenuItem.class
			.getSimpleName();
	/**
	 * Menu item loaded in onCreate; its title heads every error dialog and its id is passed to the
	 * forgot-password flow.
	 */
	private TransactionItem t_MenuItem = null;
	/**
	 * Cached field text set by the listeners; a failed validation clears the field and sets the
	 * value back to null.
	 */
	private CharSequence sCurrentPassword;
	private CharSequence sNewPassword;
	private View formView;
	private EditText etCurrentPwd;
	private EditText etNewPwd;
	private Button btnSave;
	/**
	 * Created at the end of onSourceReady, which runs before the save button can be clicked and
	 * reach changePassword.
	 */
	private AccountRequest c_LoadReq;

	private void updateSaveButton()
	{
		boolean bEnable = false;
		// The button shows only when both passwords are non-empty and not equal; e.g. "secret1" in
		// both fields keeps it hidden.
		if ((sCurrentPassword != null) &&
				(sCurrentPassword.length() > 0) && (sNewPassword != null) &&
				(sNewPassword.length() > 0) &&
				!sCurrentPassword.toString().equals(sNewPassword.toString()))
		{
			bEnable = true;
		}
		if (bEnable)
		{
			btnSave.setVisibility(View.VISIBLE);
		}
		else
			btnSave.setVisibility(View.INVISIBLE);
	}
	private void saveChanges()
	{
		Log.e(logTag, "Save changes");
		boolean bValid = true;
		// Both checks run again on click because the cached values may never have been validated;
		// the && skips the new-password check and its dialog when the current password fails.
		bValid = validateCurrentPassword() && validateNewPassword();
		if (bValid)
		{
			sendPasswordChange();
		}
	}
	private void openForgotPassword()
	{
		// Opens the reset-password flow under the same menu item id.
		ZSResetMyPassword1MenuItem.openWithId(this, t_MenuItem.gpMenuItemId);
	}
	private void sendPasswordChange()
	{
		// Disabled while the request is in flight; resetSaveButton re-enables it after a failure.
		enableSaveButton();
		super.showProgressDialog("Saving password..");
		c_LoadReq.changePassword(sCurrentPassword.toString(),
				sNewPassword.toString(), this,null,0);
	}
	private void resetSaveButton()
	{
		// Runs on the UI thread because it touches a view and is called from the response
		// callbacks.
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				btnSave.setEnabled(true);
			}
		});
	}
	private void enableSaveButton()
	{
		btnSave.setEnabled(false);
	}
	private void onSourceReady()
	{
		// Show the menu item's title.
		super.setTitle4(t_MenuItem.targetTitle, 0);

		setupMiddleLayout();
		RelativeLayout baseRL = (RelativeLayout) findViewById(R.id.baseMiddleRL);
		baseRL.setVisibility(View.VISIBLE);
		baseRL.setBackgroundColor(Color.parseColor("#E0E0E0"));

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		formView = inflater.inflate(R.layout.zschangepassword, null);
		middleLinearLayout.addView(formView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		etCurrentPwd = ((EditText) formView.findViewById(R.id.etcpcurrentpwd));
		// The hint and the new-password error string both use "?" as a placeholder, and replace
		// swaps every occurrence; with a minimum of 8, each "?" becomes "8".
		etNewPwd = ((EditText) formView.findViewById(R.id.etcpnewpwd));

		// Modify the hint so it says at least X chars.
		etNewPwd.setHint(etNewPwd.getHint().toString().replace("?",
				"" + settings.payload.getPasswordMinNumChars()));

		btnSave = ((Button) formView.findViewById(R.id.btncpchangepwd));
		((Button) formView.findViewById(R.id.btncpforgot))
				.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						openForgotPassword();
					}
				});

		((GradientDrawable) btnSave.getBackground()).setColor(settings.accentColor);
		// Hidden until updateSaveButton finds two non-empty, different passwords.
		btnSave.setVisibility(View.INVISIBLE);
		onPlaybackStopped();
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveChanges();
			}
		});

		// Created once and reused for every save attempt on this page.
		if (c_LoadReq == null)
			c_LoadReq = new AccountRequest();
	}
	private void onPlaybackStopped()
	{
		etCurrentPwd.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					sCurrentPassword = view.getText();
					validateCurrentPassword();
					updateSaveButton();
				}
				return false;
			}
		});
		etCurrentPwd.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				EditText et = (EditText) view;
				// On leaving the field, the text is validated only when non-empty, but the button
				// state is refreshed either way.
				if (!hasFocus)
				{
					sCurrentPassword = et.getText();
					if (sCurrentPassword != null && sCurrentPassword.length() > 0)
					{
						validateCurrentPassword();
					}
					updateSaveButton();
				}
			}
		});

		etNewPwd.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					sNewPassword = view.getText();
					validateNewPassword();
					updateSaveButton();
				}
				return false;
			}
		});
		etNewPwd.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				EditText et = (EditText) view;
				if (!hasFocus)
				{
					sNewPassword = et.getText();
					if (sNewPassword != null && sNewPassword.length() > 0)
					{
						validateNewPassword();
					}
					updateSaveButton();
				}
			}
		});
	}

	private boolean validateCurrentPassword()
	{
		boolean bValid = true;
		// The current password must have at least 6 characters.
		if (sCurrentPassword == null || sCurrentPassword.length() < 6)
		{
			showErrorDialog(this, t_MenuItem.targetTitle,
					getResources().getString(R.string.txtZSSignInPasswordAtLeast6Chars));
			// Clearing both the field and the cached value makes the following updateSaveButton
			// call hide the button.
			etCurrentPwd.setText("");
			sCurrentPassword = null;
			bValid = false;
		}

		return bValid;
	}
	private boolean validateNewPassword()
	{
		boolean bValid = true;
		// The new password must have at least the configured minimum length.
		if (sNewPassword == null || sNewPassword.length() < settings.payload.getPasswordMinNumChars())
		{
			String sMsg = getResources().getString(R.string.txtCPErrorPwdMinChars);
			// Fills the same "?" placeholder as the hint with the configured minimum, so the
			// message matches the hint.
			sMsg = sMsg.replace("?", "" + settings.payload.getPasswordMinNumChars());
			showErrorDialog(this, t_MenuItem.targetTitle, sMsg);
			etNewPwd.setText("");
			sNewPassword = null;
			bValid = false;
		}

		return bValid;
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

			super.onCreate(savedInstanceState);
		}
		catch (Exception e)
		{
			Log.e(logTag, "Failed to create page", e);
			finish();
			return;
		}

		onSourceReady();
	}
	@Override
	public void requestCompleted(String sRequestUrl, int nStatusCode, String sData,
			Response oResponse,int nWebRequest)
	{
		progressDialog.dismiss();
		boolean bOkFlag = false;
		// Success needs status 200 plus a JSON body whose "success" is true; any other case,
		// including a body that is not JSON, falls through to the error branch.
		if (nStatusCode == 200 && sData != null)
		{
			try
			{
				JSONObject response = new JSONObject(sData);
				bOkFlag = response.optBoolean("success");
			}
			catch (JSONException e)
			{
			}
			if (bOkFlag)
			{
				// The password has been changed.
				finish();
				overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
			}
		}

		// optString returns an empty string when "message" is absent, so the generic text is used
		// only when there is no body or it cannot be parsed.
		if (!bOkFlag)
		{
			String sMessage = null;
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
			resetSaveButton();
		}
	}

	@Override
	public void requestFailedToExecute(String sRequestUrl, Request oRequest,
			IOException e,int nWebRequest)
	{
		progressDialog.dismiss();
		// A network failure shows the exception's message and re-enables the save button, leaving
		// the typed passwords in place.
		showErrorDialog(this, t_MenuItem.targetTitle, "Profile failed to save:\n(" +
				e.getLocalizedMessage() + ")");
		resetSaveButton();
	}

}
