/*
 * Callbacks for an asynchronous request, each echoing the request's name and code: one for any
 * HTTP reply, one when no reply arrived.
 */
package com.welvelia.network.request;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public interface ResponseListener
{
    void requestCompleted(String requestName, int statusCode, String body, Response response, int requestCode);
    void requestFailedToExecute(String requestName, Request request, IOException exception, int requestCode);
}
