/*
 * Shared request plumbing: a subclass sets requestName, listener and requestCode, then calls
 * execute. execute builds a fresh OkHttpClient for each call, with connect and read timeouts from
 * the ApiClient and a fixed 10-second write timeout. It enqueues the call, so replies arrive on an
 * OkHttp background thread. handleResponse and handleFailure read the three fields at that moment
 * and route the result to the listener.
 */
package com.welvelia.network.request;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class BaseRequest
{
    private static final String TAG = BaseRequest.class.getSimpleName();
    protected String requestName;
    protected ResponseListener listener;
    protected int requestCode;

    /**
     * Only transport failures, such as timeouts or refused connections, reach this method.
     */
    protected void handleFailure(Request request, IOException e)
    {
            Log.e(TAG,"Failed:"+requestName+" exception:"+e.getLocalizedMessage());
            if(listener != null)
            {
                listener.requestFailedToExecute(requestName, request, e, requestCode);
            }
    }
    /**
     * Every HTTP response, including error statuses, goes to requestCompleted; if the body cannot
     * be read, the listener still gets the status code with a null body.
     */
    protected void handleResponse(Response response)
    {
        String body = null;
        try
        {
            body = response.body().string();
            Log.d(TAG, "Completed:" + requestName + " status code:" + response.code() + "\n" +response.toString()+"\nBody:" + body);

        }
        catch(Exception e)
        {
            //Intentional deadend
        }
        if(listener != null)
        {
            listener.requestCompleted(requestName, response.code(), body, response, requestCode);
        }
    }
    protected void execute(ApiClient api)
    {
        Request request = api.buildRequest();
        Log.d(TAG, "ZSRequest:"+requestName+"\n"+request.toString());
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(api.getTimeoutSeconds(), TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(api.getTimeoutSeconds(), TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onResponse(Call call, Response response)
            {
                handleResponse(response);
            }
            @Override
            public void onFailure(Call call, IOException e)
            {
                handleFailure(call.request(), e);
            }
        });


    }
}
