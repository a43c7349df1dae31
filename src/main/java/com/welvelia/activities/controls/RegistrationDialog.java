/*
 * Checks whether the user is registered and, if not, shows a dialog that either cancels or opens
 * the registration page. The method returns at once with the registration flag. The dialog buttons
 * act later, using the activity and finishOnDismiss stored on the instance by the most recent
 * call.
 */
package com.welvelia.activities.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welvelia.activities.gpmenuitems.GetEmailAddressMenuItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.edgellhtf.R;

import java.util.Vector;

public class RegistrationDialog {
	private boolean finishOnDismiss;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private Activity activity;
	
	/**
	 * Returns true when the user is already registered; false means the dialog is now showing.
	 */
	public boolean checkRegistrationRequired(Activity activity, String settingsName, boolean finishOnDismiss) {return checkRegistrationOrShowDialog(activity, settingsName, finishOnDismiss, null);}
	
	public boolean checkRegistrationOrShowDialog(Activity activity, String settingsName, boolean finishOnDismiss, String introMessage)
	{
		this.activity = activity;
		this.finishOnDismiss = finishOnDismiss;
		
		boolean result = SystemSettings.isUserRegistered();
		if(result == false)
		{
			dialogBuilder = new AlertDialog.Builder(this.activity);
			dialogBuilder.setIcon(R.drawable.android_app_icon);
			dialogBuilder.setTitle(settingsName);
			
			String message = "";
			// An intro message is followed by one space before the standard text, e.g. "Sign in
			// first." becomes "Sign in first. " followed by the resource string.
			if(introMessage != null)
				message = introMessage + " ";
			message += activity.getResources().getString(R.string.RegistrationRequiredMessage);
			
			dialogBuilder.setMessage(message);
			dialog = dialogBuilder.create();
			dialogBuilder.setNegativeButton(R.string.RegistrationRequiredCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RegistrationDialog.this.dialog.dismiss();
					if(RegistrationDialog.this.finishOnDismiss)
						RegistrationDialog.this.activity.finish();
				}
			});				
			dialogBuilder.setPositiveButton(R.string.RegistrationRequiredRegisterNow, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// menu items of type 7 handle the registration
					Vector<Long> menuItemIds = GpMenuItem.getMenuItemIdsByType(7);
					// Uses the first menu item of type 7; when there is none, the click does
					// nothing further and the activity is not finished.
					if(menuItemIds.size() > 0)
					{
						RegistrationDialog.this.dialog.dismiss();
						long registerMenuItemId = menuItemIds.elementAt(0).longValue();
						GpMenuItem gpMenuItem = new GpMenuItem(registerMenuItemId);
						GetEmailAddressMenuItem.launchIntroPage(RegistrationDialog.this.activity, gpMenuItem, null, false);
						if(RegistrationDialog.this.finishOnDismiss)
							RegistrationDialog.this.activity.finish();
					}
				}
			});
			// show() does not block, so the caller receives false before the user answers.
			dialogBuilder.show();
		}		

		return result;
	}

}
