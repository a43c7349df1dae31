/*
 * Holds the state shared by image targets: a status text, the context, and a loaded flag read
 * through isLoaded.
 */
package com.welvelia.assets;

import android.content.Context;

public class BaseImageTarget {
    private static final String TAG = BaseImageTarget.class.getSimpleName();
    protected java.lang.String status;
    protected boolean loaded = false;
    protected Context context = null;

    public boolean isLoaded() {
        return loaded;
    }


}
