package com.welvelia.network.request;

import a.x;
import a.z;

import java.io.IOException;

public interface ResponseListener
{
    void requestCompleted(String requestName, int statusCode, String body, z response, int requestCode);
    void requestFailedToExecute(String requestName, x request, IOException exception, int requestCode);
}
