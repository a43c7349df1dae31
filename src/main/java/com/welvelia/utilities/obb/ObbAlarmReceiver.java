/*
 * Restarts the expansion file download service when an alarm broadcast arrives, leaving it to the
 * downloader library to decide whether a download is still needed.
 */
package com.welvelia.utilities.obb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class ObbAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Restart the expansion file download service if it is still required.
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry is only printed, and the broadcast is otherwise ignored.
            e.printStackTrace();
        }
    }
}
