// Stand-in for the Google Play APK expansion downloader library (com.google.android.vending.expansion.downloader),
// not published on any registry. Plain: no Play download service exists here, so no download is ever started.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** Always NO_DOWNLOAD_REQUIRED: the stand-in has no service to fetch expansion files from. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return NO_DOWNLOAD_REQUIRED;
    }

    /** Always NO_DOWNLOAD_REQUIRED: the stand-in has no service to fetch expansion files from. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return NO_DOWNLOAD_REQUIRED;
    }

    /** A stub that never connects to a service, so the client gets no callbacks. */
    public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
        // Both arguments are ignored. The real stub binds to downloaderService and passes the
        // service's messages on to itf.
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
            }

            @Override
            public void disconnect(Context c) {
            }
        };
    }
}
