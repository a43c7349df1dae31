/*
 * Tracks one request's token, start time, progress bar and retry details. isExpired allows a
 * request's token to be reused for up to one minute after its timestamp.
 */
package com.welvelia.model;

import android.util.Log;
import android.widget.ProgressBar;

import java.util.Date;

public class RequestState {
    private final static String TAG = RequestState.class.getSimpleName();
    public String token;
    public Date timestamp;
    public boolean completed;
    public boolean paused;
    public ProgressBar progressBar;
    public int retryCount;
    public String url;
    /**
     * Expired when no timestamp is set, or when 60,000 ms or more have passed since it. For
     * example, a timestamp 59 s old gives false and keeps the token, while one 61 s old gives
     * true. Both expired cases clear token, so it is gone after the first true result.
     */
    public boolean isExpired() {
        if (timestamp != null) {
            Log.e(TAG, "Expiration:" + (new Date().getTime() - timestamp.getTime()));
            if ((new Date().getTime() - timestamp.getTime()) < 60 * 1000) {
                return false;
            }
        }
        token = null;
        return true;
    }
    public boolean locationClosed;
    public String position;
    public String progressView;
    public boolean refreshing;
    public String requestId;
    public boolean requestPending;
    public String spinnerView;
    public String storeId;
}
