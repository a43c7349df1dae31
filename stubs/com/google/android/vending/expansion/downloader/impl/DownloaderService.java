// Stand-in for the Google Play APK expansion downloader library
// (com.google.android.vending.expansion.downloader.impl.DownloaderService), not published on any registry.
// Plain: the base of the app's download service; it downloads nothing and stops when started.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // The real service returns its messenger's binder here.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
