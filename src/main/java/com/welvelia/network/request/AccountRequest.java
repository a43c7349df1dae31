/*
 * Account operations on the server: phone verification, code checking, registration, password
 * reset and password change. Each method stores its request name (the caller's or a default), its
 * listener and its code in the inherited BaseRequest fields. It then builds a JSON body, lets an
 * ApiClient prepare the call, and hands it to execute, which runs it asynchronously. The response
 * handler reads those fields only when the reply arrives. Starting a second request on the same
 * instance before the first finishes therefore delivers the first reply under the second request's
 * name, listener and code.
 */
package com.welvelia.network.request;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequest extends BaseRequest
{
    private static final String TAG = AccountRequest.class.getSimpleName();


    /*
        Initialize a verification procedure for the phone
     */
    public void requestPhoneVerification(String phone, ResponseListener callback, String name, int requestCode)
    {
        // The chosen name is what the listener later receives as requestName, so callers can pass
        // their own name to tell replies apart.
        requestName = (name == null ? "sendPhoneVerification" : name);
        listener = callback;
        this.requestCode = requestCode;
        JSONObject request = null;
        try
        {
            request = new JSONObject();
            // When ApiConfig has no brandId (no organization loaded), put with a null value
            // removes the key, and the body carries only the phone.
            request.put("brandId", ApiConfig.getInstance().getBrandId());
            request.put("phone", phone);
        }
        catch(JSONException e)
        {
            // The error is only logged: the body built so far is still sent below.
            Log.e(TAG, "Json failure:" + e.getLocalizedMessage());
        }
        ApiClient api = new ApiClient();
        api.sendPhoneVerification(request);
        execute(api);
    }

    /*
        Check the verification code we have sent to the user
    */
    public void checkPhoneVerification(String phone, String verificationCode, ResponseListener callback, String name, int requestCode)
    {
        requestName = (name == null ? "checkPhoneVerification" : name);
        listener = callback;
        this.requestCode = requestCode;
        JSONObject request = null;
        try
        {
            request = new JSONObject();
            request.put("brandId", ApiConfig.getInstance().getBrandId());
            request.put("phone", phone);
            request.put("phoneVerificationCode", verificationCode);
        }
        catch(JSONException e)
        {
            Log.e(TAG, "Json failure:" + e.getLocalizedMessage());
        }

        ApiClient api = new ApiClient();
        api.checkPhoneVerification(request);
        execute(api);

    }

    /*
        Register a new User
    */
    public void registerUser(JSONObject user, ResponseListener callback, String name, int requestCode)
    {
        requestName = (name == null ? "registerUser" : name);
        listener = callback;
        this.requestCode = requestCode;
        ApiClient api = new ApiClient();
        // The caller's JSON is sent as given, with no brandId added.
        api.registerAccount(user);
        execute(api);
    }

    /*
        Request a password reset email
    */
    public void requestPasswordReset(String email, ResponseListener callback, String name, int requestCode)
    {
        requestName = (name == null ? "sendPasswordResetEmailLink" : name);
        listener = callback;
        this.requestCode = requestCode;
        JSONObject request = null;
        try
        {
            request = new JSONObject();
            // Unlike the phone calls, the reset and change-password bodies carry no brandId.
            request.put("email", email);
        }
        catch(JSONException e)
        {
            Log.e(TAG, "Json failure:" + e.getLocalizedMessage());
        }
        ApiClient api = new ApiClient();
        api.sendPasswordResetEmail(request);
        execute(api);
    }
    /*
        Change the user's password
     */
    public void changePassword(String oldPassword, String newPassword, ResponseListener callback, String name, int requestCode)
    {
        requestName = (name == null ? "sendChangePassword" : name);
        listener = callback;
        this.requestCode = requestCode;
        JSONObject request = null;
        try
        {
            request = new JSONObject();
            request.put("currentPassword", oldPassword);
            request.put("newPassword", newPassword);
        }
        catch(JSONException e)
        {
            Log.e(TAG, "Json failure:" + e.getLocalizedMessage());
        }
        ApiClient api = new ApiClient();
        api.changePassword(request);
        execute(api);
    }
}
