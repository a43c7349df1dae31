// Stand-in for the Google Play APK expansion downloader library (com.google.android.vending.expansion.downloader),
// not published on any registry. Plain: the proxy talks to no service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller {
    public static IDownloaderService CreateProxy(Messenger msg) {
        return new IDownloaderService() {
            // The messenger is ignored. The real proxy sends each call through it to the service.
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
            }
        };
    }
}
