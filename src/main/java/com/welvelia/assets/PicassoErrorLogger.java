package com.welvelia.assets;

import android.net.Uri;
import android.util.Log;

import com.c.a.t;

/**
 * Logs every failed image load with its URI and the stack trace.
 */
public class PicassoErrorLogger implements t.c {

    private static final String TAG = PicassoErrorLogger.class.getSimpleName();

    @Override
    public void a(t picasso, Uri uri, Exception ex) {

        Log.e(TAG, "Picasso failed on:" + uri.toString()
                + " with exception:" + ex.getLocalizedMessage());
        ex.printStackTrace();
    }
}
