package com.welvelia.network.request;

import a.u;
import a.x;
import a.z;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class BaseRequest
{
    private static final String TAG = BaseRequest.class.getSimpleName();
    protected String requestName;
    protected ResponseListener listener;
    protected int requestCode;

    protected void handleFailure(x request, IOException e)
    {
            Log.e(TAG,"Failed:"+requestName+" exception:"+e.getLocalizedMessage());
            if(listener != null)
            {
                listener.requestFailedToExecute(requestName, request, e, requestCode);
            }
    }
    protected void handleResponse(z response)
    {
        String body = null;
        try
        {
            body = response.e().e();
            Log.d(TAG, "Completed:" + requestName + " status code:" + response.b() + "\n" +response.toString()+"\nBody:" + body);

        }
        catch(Exception e)
        {
            //Intentional deadend
        }
        if(listener != null)
        {
            listener.requestCompleted(requestName, response.b(), body, response, requestCode);
        }
    }
    protected void execute(ApiClient api)
    {
        x request = api.buildRequest();
        Log.d(TAG, "ZSRequest:"+requestName+"\n"+request.toString());
        u client = new u.a_2()
                .a(api.getTimeoutSeconds(), TimeUnit.SECONDS)
                .c(10, TimeUnit.SECONDS)
                .b(api.getTimeoutSeconds(), TimeUnit.SECONDS)
                .a();
        client.a(request).a(new a.f()
        {
            @Override
            public void a(a.e call, z response)
            {
                handleResponse(response);
            }
            @Override
            public void a(a.e call, IOException e)
            {
                handleFailure(call.a(), e);
            }
        });


    }
}
