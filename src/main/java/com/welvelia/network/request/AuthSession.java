/*
 * Keeps one set of login tokens and user data, primary or secondary. The set is saved in the
 * system settings row (optionsJson for primary, detailsJson for secondary) and restored from it on
 * construction. requestToken and refreshToken make the session its own listener and keep the
 * caller in listener2. requestCompleted can then store a successful token reply in the fields and
 * the database before passing the reply on. As a BaseRequest, it keeps the name, code and caller
 * in instance fields, so only one request should be in flight per instance.
 */
package com.welvelia.network.request;

import okhttp3.Request;
import okhttp3.Response;

import android.util.Base64;
import android.util.Log;

import com.welvelia.model.MenuItemData;
import com.welvelia.database.tables.SystemRecord;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthSession extends BaseRequest implements ResponseListener
{
    private static final String TAG = AuthSession.class.getSimpleName();
    public UserRequest userRequest;
    public String accessToken;
    /**
     * Seconds since the epoch as sent by the server; accessTokenExpires holds the same instant as
     * a Date.
     */
    public long accessExpires;
    public Date accessTokenExpires;

    public String refreshToken;
    public long refreshExpires;
    public Date refreshExpiry;
    public boolean primary;
    public String sessionId;
    public JSONObject userJson;
    /**
     * The caller's listener, kept here because listener itself points at this session while a
     * token request is pending.
     */
    private ResponseListener listener2;

    public AuthSession(boolean primary)
    {
        Log.e(TAG, "CreateZSapiAuthorization: "+primary);
        this.primary = primary;
        restoreFromDb();
    }

    /**
     * Accepts both a reply wrapped in an "auth" object and the flat object that saveToDb writes. A
     * null object changes nothing.
     */
    private void applyJson(JSONObject object)
    {
        if ( object != null )
        {
            try
            {
                if(!object.isNull("auth"))
                {
                    object = object.getJSONObject("auth");
                }

                // token may be in the auth object, may not
                this.accessToken = object.optString("access_token");

                // optString gives "" for a missing token and optLong gives 0 for a missing expiry,
                // so such a reply leaves a non-null token dated at the epoch, which isExpired
                // reports as expired. For example, expires 90 becomes a Date 90,000 ms after the
                // epoch.
                this.accessExpires = object.optLong("expires");
                this.accessTokenExpires = new Date(this.accessExpires * 1000);
                Log.i(TAG, "Access Token Expiration:"+this.accessTokenExpires.toString());
                // Refresh values are replaced only when the reply has refresh_token. A reply with
                // refresh_token but no refresh_expires throws in getLong, which leaves sessionId
                // and the user unchanged.
                if (object.has("refresh_token"))
                {
                    this.refreshToken = object.optString("refresh_token");
                    this.refreshExpires = object.getLong("refresh_expires");
                    this.refreshExpiry = new Date(this.refreshExpires * 1000);
                    Log.i(TAG, "Refresh Token Expiration:"+this.refreshExpiry.toString());
                }
                this.sessionId = object.optString("id");
                // After restoreFromDb, this replaces userJson (the whole stored object) with its
                // "user" part. userRequest is replaced only when a user is present; otherwise the
                // previous one stays.
                this.userJson = object.optJSONObject("user");
                if(this.userJson != null)
                {
                    Log.e(TAG, "Setup user:"+this.sessionId + " UserJSON:"+userJson.toString());
                    this.userRequest = new UserRequest(userJson, primary);
                }
                else
                {
                    Log.e(TAG, "userJSON is null");
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Exception parsing json:" + e.getLocalizedMessage());
            }
            if(userRequest != null)
            {
                Log.e(TAG, "User is not null");
            }
        }
    }

    /**
     * Reads this session's slot of the settings row. When that slot is null, applyJson does
     * nothing and the token fields stay null, so isExpired reports true.
     */
    private void restoreFromDb()
    {
        SystemRecord writer = new SystemRecord();
        MenuItemData settings = writer.selectSystem().getSettings();
        if(primary)
        {
            this.userJson = settings.optionsJson;
        }
        else
        {
            this.userJson = settings.detailsJson;
        }
        if(this.userJson != null)
        {
            Log.e(TAG, "Restore from DB");
        }
        applyJson(this.userJson);
    }

    /**
     * Writes nothing unless an access token is held. put removes keys whose value is null, such as
     * a missing refresh token, so the stored object lacks them and applyJson skips them on
     * restore.
     */
    void saveToDb()
    {
        //update authStuff
        if ( this.accessToken != null )
        {
            try
            {
                JSONObject authObject = new JSONObject();
                authObject.put("access_token", this.accessToken);
                authObject.put("expires", this.accessExpires);
                authObject.put("refresh_token", this.refreshToken);
                authObject.put("refresh_expires", this.refreshExpires);
                authObject.put("id", this.sessionId);
                authObject.put("user", this.userJson);

                SystemRecord writer = new SystemRecord();
                // Re-reads the current row and replaces only this session's slot, so the other
                // session's stored data is kept.
                MenuItemData settings = writer.selectSystem().getSettings();
                if(this.primary)
                {
                    settings.optionsJson = authObject;
                }
                else
                {
                    settings.detailsJson = authObject;
                }
                writer.saveSettings(settings);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Exception putting json during updateDB:"+e.getLocalizedMessage());
            }
        }
    }

    /**
     * Follows loyalty, then the entry named by the loyalty program id, then
     * userManagement.cardNumber. A missing level throws, the exception is swallowed, and the
     * result is null; a null userJson or program id also gives null.
     */
    public String getLoyaltyCardNumber()
    {
        String result = null;
        try
        {
            if(userJson != null) {
                JSONObject loyaltyObj = userJson.getJSONObject("loyalty");
                if (ApiConfig.getInstance().getLoyaltyProgramId() != null) {
                    result = loyaltyObj.getJSONObject(ApiConfig.getInstance().getLoyaltyProgramId()).getJSONObject("userManagement").getString("cardNumber");
                }
            }
        }
        catch(JSONException e) {
        }
        return result;
    }


    /**
     * Applies and saves a token reply that arrived through some other request, in the same way
     * requestCompleted does for status 200.
     */
    public void loadFromResponse(String body)
    {
        try
        {
            JSONObject responseObj = new JSONObject(body);
            this.applyJson(responseObj);
            saveToDb();
        }
        catch(JSONException e)
        {
            Log.e(TAG, "Exception consuming register new use response:"+e.getLocalizedMessage());
        }
    }
    /**
     * When tokenStr is given, it is sent instead of the stored refresh token. With both null, no
     * call is made and the failure callback runs at once on the calling thread.
     */
    public void refreshToken(String tokenStr, ResponseListener callback, int requestCode)
    {
        requestName = "refreshToken";
        this.listener2 = callback;
        this.listener = this;
        this.requestCode = requestCode;

        ApiClient api = new ApiClient();
        if(tokenStr == null && this.refreshToken == null)
        {
            if(callback != null)
            {
                callback.requestFailedToExecute(requestName, null, new IOException("Tokens are null"), requestCode);
            }
        }
        else
        {

            api.refreshToken(tokenStr == null ? this.refreshToken : tokenStr);
            execute(api);
        }
    }

    /*
    ------------------------------------------------------------------------------------------------------------------
                                                        SESSION "REQUEST" METHODS
    ------------------------------------------------------------------------------------------------------------------
    */
    /*
        Request a new session token
     */
    public void requestTokenWithPhone(String phone, String password, ResponseListener callback, int requestCode)
    {
        this.requestToken(phone, null, password, callback, requestCode);
    }


    /**
     * The body holds the phone and/or the email plus the password. The name "requestToken" is what
     * requestCompleted matches to store the result.
     */
    public void requestToken(String phone, String email, String password, ResponseListener callback, int requestCode)
    {
        requestName = "requestToken";
        this.listener2 = callback;
        this.listener = this;
        this.requestCode = requestCode;
        ApiClient api = new ApiClient();
        try
        {
            JSONObject request = new JSONObject();
            if(phone != null)
            {
                request.put("phone", phone);
            }
            if(email != null)
            {
                request.put("email", email);
            }
            request.put("password", password);
            api.updatePassword(request);
            execute(api);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Exception requesting token:" + e.getLocalizedMessage());
        }
    }
    
    public void requestTokenWithEmail(String email, String password, ResponseListener callback, int requestCode)
    {
        this.requestToken(null, email, password, callback, requestCode);
    }

    /**
     * True when the session holds no access token or it has run out, so one must be obtained.
     */
    public boolean isReady()
    {
        return isExpired();
    }

    /**
     * Obtains the session's token, the organization's service token (regionCode) standing as its
     * refresh token.
     */
    public void request(String regionCode, ResponseListener callback, int requestCode)
    {
        // A null regionCode falls back to the stored refresh token inside refreshToken.
        refreshToken(regionCode, callback, requestCode);
    }

    /**
     * Runs with no caller listener and code 0, so the reply only updates the stored tokens; it
     * also drops any earlier caller held in listener2.
     */
    public void refresh()
    {
        refreshToken(null, null, 0);
    }

    /**
     * True when either the token or its expiry is missing; otherwise the expiry is compared with
     * the device clock, so a skewed clock shifts the result.
     */
    public boolean isExpired()
    {
        boolean result = true;
        if(this.accessToken != null && this.accessTokenExpires != null)
        {
            result = this.accessTokenExpires.before(new Date());
        }
        return result;
    }
    public String getAccessTokenBase64()
    {
        //returns an empty string when there is no access token
        String result = "";
        if(this.accessToken == null)
        {
            Log.e(TAG, "Access token is null");
        }
        else
        {
            // Set to null first, so a failed encoding returns null rather than the empty string
            // used for a missing token. NO_WRAP keeps the result on one line, e.g. "abc" becomes
            // "YWJj".
            result = null;
            try
            {
                result = Base64.encodeToString ( this.accessToken.getBytes("UTF-8"), Base64.NO_WRAP);
            }
            catch(Exception e)
            {
                Log.e(TAG, "Exception performing converting accessToken to base64:" +e.getLocalizedMessage());
            }
        }

        return result;
    }
    /**
     * When no user is loaded, clears stored user info and returns false; otherwise signs the user
     * out and returns true.
     */
    public boolean ensureUser()
    {
        boolean result = true;
        if(this.userRequest == null)
        {
            Log.e(TAG, "SessionUser.user is null");
            UserRequest.clearUserInfo();
            result =  false;
        }
        else
        {
            userRequest.signOut();
        }
        return result;
    }

    /*
        Handles token responses before passing them on to the caller's listener
     */
    @Override
    public void requestCompleted(String callerName, int statusCode, String body, Response response, int requestCode)
    {
        // Names match case-insensitively. Token fields change only on status 200 with a body, and
        // any exception from parsing or saving is only logged.
        if(callerName.equalsIgnoreCase("requestToken"))
        {
            //Check response code for success and update variables
            if ( statusCode == 200 )
            {
                if ( body != null )
                {
                    try
                    {
                        JSONObject object = new JSONObject(body);
                        this.applyJson(object);
                        saveToDb();
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Exception handling requestToken response:"+e.getLocalizedMessage());
                    }
                }
            }
        }
        else if(callerName.equalsIgnoreCase("refreshToken"))
        {
            //Check response code for success and update variables
            if ( statusCode == 200 )
            {
                if ( body != null )
                {
                    try
                    {
                        JSONObject object = new JSONObject(body);
                        this.applyJson(object);
                        saveToDb();
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Exception handling refreshToken response:"+e.getLocalizedMessage());
                    }
                }
            }
        }
        // The reply is forwarded for every status, after the save, so the caller already sees the
        // new token; replies under other names pass through untouched.
        if(this.listener2 != null)
        this.listener2.requestCompleted(callerName, statusCode, body, response, requestCode);
    }

    /**
     * Transport failures leave the tokens unchanged and are only forwarded.
     */
    @Override
    public void requestFailedToExecute(String callerName, Request request, IOException exception, int requestCode)
    {
        if(this.listener2 != null)
        this.listener2.requestFailedToExecute(callerName, request, exception, requestCode);
    }
}
