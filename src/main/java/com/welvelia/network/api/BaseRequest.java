/*
 * Runs one HTTP call for a subclass and reports the outcome to a ResponseListener. Subclasses set
 * requestName, callback, requestCode and optionally updateSession, then call execute, which builds
 * the OkHttp request, queues it on a new client and routes the result to onRequestCompleted or
 * onRequestFailed. Those fields are read only when the call finishes, so starting a second call on
 * the same instance before the first ends makes both report with the later values.
 */
package com.welvelia.network.api;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.welvelia.network.request.ResponseListener;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for executing and handling requests
 */
public class BaseRequest {

    private static final String logTag = BaseRequest.class.getSimpleName();

    protected ResponseListener callback;
    protected String requestName;
    protected int requestCode;
    /**
     * When true, a response body holding "accessTokenExpires" refreshes the stored token
     * expiration before the listener is called.
     */
    protected boolean updateSession = false;

    /* on an exception receive the failure and send to the parent call back */
    protected void onRequestFailed(Request request, IOException exception) {
        Log.e(logTag, "Failed:" + this.requestName + " exception:" + exception.getLocalizedMessage());
        if(this.callback != null) {
            this.callback.requestFailedToExecute(this.requestName, request, exception, this.requestCode);
        }
    }

    //format the response and report success to the call back object
    protected void onRequestCompleted(Response response) {
        // Stays null if reading the body throws, and the listener then gets a null body together
        // with the real status code.
        String bodyString = null;
        // OkHttp lets a body be read only once, so listeners must use the string passed to them
        // instead of reading the response body again.
        try {
            //get the response contents
            bodyString = response.body().string();
            Log.d(logTag, "Completed:" + this.requestName + " status code:" + response.code() + "\n" + response.toString());

            if(this.updateSession) {
                try {
                    JSONObject parsed = new JSONObject(bodyString);
                    if(parsed.opt("accessTokenExpires") != null) {
                        UserSession.getInstance().updateTokenExpiration(parsed);
                    }
                }
                catch(JSONException ex) {
                    Log.e(logTag, "Exception extracting the access token expires:" + ex.getLocalizedMessage());
                }
            }
        } catch (Exception ex) {
            //ignored, the callback still receives the response
        }

        //execute callback for the request
        if(this.callback != null ) {
            this.callback.requestCompleted(this.requestName, response.code(), bodyString, response, this.requestCode);
        }
    }

    //log and execute the built request
    protected void execute(RequestBuilder requestBuilder) {
        Request request = requestBuilder.buildRequest();
        Log.d(logTag, "AppRequest:" + this.requestName + "\n" + request.toString());

        //configure and initiate the request
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect and read timeouts come from the builder, which sets 20 seconds, while the write
        // timeout is fixed at 10 seconds.
        builder.connectTimeout(requestBuilder.getTimeoutSeconds(), TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(requestBuilder.getTimeoutSeconds(), TimeUnit.SECONDS);

        // enqueue returns at once, and both callbacks run on an OkHttp worker thread rather than
        // the caller's thread.
        builder.build().newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                onRequestCompleted(response);
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                onRequestFailed(call.request(), exception);
            }
        });
    }
}
