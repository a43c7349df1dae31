/*
 * Maps a permission type from 1 to 7 to a group of Android runtime permissions (calendar, camera,
 * location, microphone, phone, SMS, storage) and drives the check, explain and request flow for
 * it. checkPermission returns 1 when the group is held and 0 when it shows an explanation dialog
 * whose Continue button sends the request. It returns -1 after sending the request directly. Each
 * request uses the permission type as its request code, so the activity's permission result
 * callback gets the same number back. Requests are sent only on Marshmallow or later, as
 * AndroidVersion reports.
 */
package com.welvelia.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.welvelia.edgellhtf.R;

/**
 * Check permission utility <br>
 */
public class PermissionHelper {
	private static final String tag = PermissionHelper.class.getSimpleName();

	/**
	 * Passes a null message, so any explanation dialog uses the type's string resource.
	 */
	public static int checkPermission(Activity activity, int permissionType) {
		return checkPermission(activity, permissionType, null);
	}

	/**
	 * A group counts as granted only when each of its permissions is granted, while the dialog
	 * appears when any of them needs an explanation. For example, type 3 with fine location
	 * granted but coarse denied and no explanation pending falls through to a request and returns
	 * -1.
	 */
	public static int checkPermission(Activity activity, int permissionType, String message) {
		Log.e(tag, "****************** Check permission for:" + permissionType + " ***************************");
		switch (permissionType) {
		case 1:
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
				return 1;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR)
					|| ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CALENDAR)) {
				showRationale(activity, permissionType, message);
				return 0;
			}
			// A break means the group is missing and no explanation is pending, for example on the
			// first request or after the user chose not to be asked again.
			break;
		case 2:
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
				return 1;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
				showRationale(activity, permissionType, message);
				return 0;
			}
			break;
		case 3:
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				return 1;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				showRationale(activity, permissionType, message);
				return 0;
			}
			break;
		case 4:
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
				return 1;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
				showRationale(activity, permissionType, message);
				return 0;
			}
			break;
		case 5:
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
				return 1;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
				showRationale(activity, permissionType, message);
				return 0;
			}
			break;
		case 6:
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
				return 1;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)) {
				showRationale(activity, permissionType, message);
				return 0;
			}
			break;
		case 7:
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				return 1;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
					|| ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRationale(activity, permissionType, message);
				return 0;
			}
			break;
		}
		// Types outside 1 to 7 also end here; the request then does nothing, but the result is
		// still -1. The grant result arrives later through the activity callback, not through this
		// return value.
		requestPermissions(activity, permissionType);
		return -1;
	}

	/**
	 * The message is looked up only when the caller supplied none. The dialog can be cancelled,
	 * and cancelling it sends no request.
	 */
	private static void showRationale(final Activity activity, final int permissionType, String message) {
		if (message == null)
			message = getPermissionMessage(activity, permissionType);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.txtContinue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The request is sent only after the user taps Continue, so a 0 from
				// checkPermission means the outcome is still pending.
				requestPermissions(activity, permissionType);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Does nothing below Marshmallow. Each array lists the same permissions that checkPermission
	 * tests for that type.
	 */
	private static void requestPermissions(Activity activity, int permissionType) {
		if (AndroidVersion.isAtLeastMarshmallow())
			switch (permissionType) {
			case 1:
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }, 1);
				break;
			case 2:
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA }, 2);
				break;
			case 3:
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 3);
				break;
			case 4:
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO }, 4);
				break;
			case 5:
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE }, 5);
				break;
			case 6:
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.SEND_SMS }, 6);
				break;
			case 7:
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 7);
				break;
			}
	}

	private static String getPermissionMessage(Activity activity, int permissionType) {
		// Only reached through showRationale, which is called for types 1 to 7, so the id is
		// always set to a real resource before getString uses it.
		int messageId = 0;
		switch (permissionType) {
		case 1:
			messageId = R.string.txtPermissionCalendar;
			break;
		case 2:
			messageId = R.string.txtPermissionCamera;
			break;
		case 3:
			messageId = R.string.txtPermissionLocation;
			break;
		case 4:
			messageId = R.string.txtPermissionMicrosphone;
			break;
		case 5:
			messageId = R.string.txtPermissionPhone;
			break;
		case 6:
			messageId = R.string.txtPermissionSMS;
			break;
		case 7:
			messageId = R.string.txtPermissionStorage;
			break;
		}
		return activity.getResources().getString(messageId);
	}
}
