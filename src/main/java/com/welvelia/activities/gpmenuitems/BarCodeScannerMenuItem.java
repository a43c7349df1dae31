package com.welvelia.activities.gpmenuitems;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.content.db.GpMenuItem;

/**
 * QR code menu item (type 38). It hands the scan to the device's bar code scanner and opens the
 * scanned value: a web address goes to the browser or the in-app web view as the menu item says,
 * any other value is shown in a dialog.
 */
public class BarCodeScannerMenuItem extends BaseMenuItem
{
	private static final String TAG = BarCodeScannerMenuItem.class.getSimpleName();
	/**
	 * Request code that onActivityResult checks to pick out the scanner's reply.
	 */
	public static final int SCAN_REQUEST = 0xc0de;
	public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	public static final String SCAN_RESULT = "SCAN_RESULT";

	private GpMenuItem menuItem;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		long menuItemId = getIntent().getLongExtra("MenuItemID", 0);
		menuItem = new GpMenuItem(menuItemId);
		setTitle2(menuItem.targetTitle);

		// Launches only on a fresh start; after recreation the pending reply still arrives through
		// onActivityResult, and launching again would open a second scanner.
		if (savedInstanceState == null)
		{
			Intent scan = new Intent(SCAN_ACTION);
			scan.putExtra("SCAN_MODE", "QR_CODE_MODE");
			try
			{
				startActivityForResult(scan, SCAN_REQUEST);
			}
			catch (ActivityNotFoundException e)
			{
				Log.e(TAG, "No bar code scanner on this device");
				// With no activity able to handle the scan action, the screen closes at once.
				closeActivity();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != SCAN_REQUEST)
			return;

		// A cancel, missing data or a missing extra all end as null, which closes the screen
		// below.
		String value = (resultCode == RESULT_OK && data != null) ? data.getStringExtra(SCAN_RESULT) : null;
		Log.i(TAG, "Scanned:" + value);
		if (value == null || value.trim().length() == 0)
		{
			closeActivity();
			return;
		}
		value = value.trim();
		if (value.toLowerCase().startsWith("http://") || value.toLowerCase().startsWith("https://"))
		{
			// Finishes before opening the address, so this empty screen is not left beneath the
			// page that opens.
			finish();
			MenuItemNavigator.openUrlOrBrowser(this, menuItem.useEmbeddedBrowser, value, 1, false);
		}
		else
		{
			// The screen stays open behind the dialog.
			showMessageDialog(this, menuItem.targetTitle, value);
		}
	}
}
