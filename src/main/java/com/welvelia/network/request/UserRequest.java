/*
 * Holds one user's profile fields and mirrors a summary of them into the local system settings
 * row. The constructor parses a user JSON object and, unless it came from the cache, saves that
 * summary; signOut and clearUserInfo wipe it. updateUserRemote sends a profile change with this
 * object as listener. A 200 response is parsed into the secondary session's user, saved, and then
 * forwarded to the caller's listener.
 */
package com.welvelia.network.request;

import okhttp3.Request;
import okhttp3.Response;

import android.util.Log;

import com.welvelia.database.tables.SystemRecord;
import com.welvelia.model.MenuItemData;

import java.io.IOException;

import org.json.JSONObject;

public class UserRequest extends BaseRequest implements ResponseListener
{
	private static final String TAG = UserRequest.class.getSimpleName();

	public String name;
	public String firstName;
	public String lastName;
	public String username;
	public String email;
	public String namespace;
	public String userId;
	public String phone;
	public String sessionId;
	public boolean fromCache;
	
	private ResponseListener callerListener;
	
	public UserRequest(JSONObject userJson, boolean fromCache)
	{
		this.fromCache = fromCache;
		parseUser(userJson, fromCache);
	}
	
	private void parseUser(JSONObject userJson, boolean fromCache)
	{
        // A null userJson throws at the first log call; the exception is caught, the fields keep
        // their earlier values, and nothing is saved. Missing keys read as empty strings through
        // optString.
        try
        {
        	Log.e(TAG, "Update:" + userJson.toString());
        	name = userJson.optString("name");
        	firstName = userJson.optString("firstName");
        	lastName = userJson.optString("lastName");
        	username = userJson.optString("username");
        	email = userJson.optString("email");
        	namespace= userJson.optString("ns");
        	userId = userJson.optString("id");
        	phone = userJson.optString("phone");
        	sessionId = null;
        	
        	Log.i(TAG, "Create ZSapiUser");
        	Log.i(TAG, "Name:" + name);
        	Log.i(TAG, "FirstName:" + firstName);
        	Log.i(TAG, "LastName:" + lastName);
        	Log.i(TAG, "Username:" + username);
        	Log.i(TAG, "Email:" + email);
        	Log.i(TAG, "Namespace:" + namespace);
        	Log.i(TAG, "id:" + userId);
        	Log.i(TAG, "Phone:" + phone);
        	
        	// Cached input skips the save, so only server data rewrites the settings row.
        	if (!fromCache)
        	{
            	saveUser(userJson);
        	}
        }
        catch (Exception e2)
        {
            Log.e(TAG, "Exception parsing and saving user:" + e2.getLocalizedMessage());
        }
	}
	
	/**
	 * Resets the same settings fields that saveUser writes, plus detailsJson, without touching any
	 * instance's fields.
	 */
	public static void clearUserInfo()
	{
		SystemRecord systemTable = new SystemRecord();
		MenuItemData settings = systemTable.selectSystem().getSettings();
		settings.titleText = null;
		settings.unitText = null;
		settings.webUrl = null;
		settings.isLocked = false;
		settings.valueText = null;
		settings.phoneNumber = null;
		settings.detailsJson = null;
		systemTable.saveSettings(settings);
		
		Log.e(TAG, "Reset User Info");
	}
	
	public void signOut()
	{
		Log.i(TAG, "user signing out");
		
        name = null;
        firstName = null;
        lastName = null;
        username = null;
        email = null;
        namespace = null;
        userId = null;
        phone = null;
        sessionId = null;
        
		// The fields are nulled first, so this save clears the mirrored name, email and phone
		// values. The null argument also turns the signed-in flag off and clears detailsJson.
		saveUser((JSONObject)null);
	}
	
	public void saveUser(JSONObject userJson)
	{
		SystemRecord systemTable = new SystemRecord();
		MenuItemData settings = systemTable.selectSystem().getSettings();
		
		//cache user info locally
		settings.titleText = firstName;
		settings.unitText = lastName;
		settings.webUrl = email;
		settings.isLocked = (userJson != null) ? true : false;
		settings.valueText = name;
		settings.phoneNumber = phone;
		// detailsJson is cleared on sign-out but never set here.
		if (userJson == null)
		{
			settings.detailsJson = null;
		}
    	systemTable.saveSettings(settings);
	}
	
	public void updateUserRemote(JSONObject userJson, ResponseListener listener, String requestName, int requestCode)
	{
		// With no parsed userId the call does nothing, and the caller's listener is never invoked.
		if (userId != null)
		{
			Log.e(TAG, "UpdateUser:" + userJson.toString());
			
			this.requestName = (requestName != null) ? requestName : "userUpdate";
			this.callerListener = listener;
			this.listener = this;
			this.requestCode = requestCode;
			
			ApiClient client = new ApiClient();
			client.updateUser(userId, userJson);
			
			execute(client);
		}
	}

	@Override
	public void requestCompleted(String url, int statusCode, String response, Response localResponse, int requestCode)
	{
		if (statusCode == 200 && response != null)
		{
	        try 
	        {
                JSONObject userJson = new JSONObject(response);
	        	// The session's own UserRequest is re-parsed here, not this instance, with
	        	// fromCache false so that the settings row is rewritten.
	        	ApiConfig.getInstance().getSecondarySession().userJson = userJson;
                ApiConfig.getInstance().getSecondarySession().userRequest.parseUser(userJson, false);
                // Stored with the session, so the next start restores the edited user.
                ApiConfig.getInstance().getSecondarySession().saveToDb();
	        } catch (Exception e2) {
	        	Log.e(TAG, "Exception handling requestToken response:" + e2.getLocalizedMessage());
	        }
		}
		
		//pass on response
		if (callerListener != null)
		{
			callerListener.requestCompleted(url, statusCode, response, localResponse, requestCode);
		}
	}

	@Override
	public void requestFailedToExecute(String url, Request request, IOException exception, int requestCode)
	{
		//pass on response
		if (callerListener != null)
		{
			callerListener.requestFailedToExecute(url, request, exception, requestCode);
		}
	}
}
