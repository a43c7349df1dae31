/*
 * Logs each broadcast it receives and logs once more when the action is boot-completed; neither
 * case starts any other work.
 */
package com.welvelia.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BeaconBroadcastReceiver extends BroadcastReceiver {

	private static final String logTag = BeaconBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(logTag, "onReceive");
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.i(logTag, "BOOT ACTION Received");
			
		}
	}
}
