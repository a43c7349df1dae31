/*
 * Picasso listener that logs each failed image load with its URI and the exception's localized
 * message, then prints the stack trace.
 */
package com.welvelia.assets;

import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Picasso;

public class PicassoErrorLogger implements Picasso.Listener {

    private static final String TAG = PicassoErrorLogger.class.getSimpleName();

    @Override
    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception ex) {

        Log.e(TAG, "Picasso failed on:" + uri.toString()
                + " with exception:" + ex.getLocalizedMessage());
        ex.printStackTrace();
    }
}
