/*
 * Wrappers for the waitlist endpoints. Each stores the name, listener and request code on
 * BaseRequest, has a fresh ApiClient build the URL from the brand, the client id and, where given,
 * the location id, and then executes it.
 */
package com.welvelia.network.request;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitlistRequest extends BaseRequest
{
	private static final String TAG = WaitlistRequest.class.getSimpleName();
	
	public void fetchUserStatus(ResponseListener listener, String requestName, int requestCode)
	{
		this.requestName = (requestName != null) ? requestName : "getEnqueuedUserStatus";
		this.listener = listener;
		this.requestCode = requestCode;
		
		ApiClient client = new ApiClient();
		// The store key is passed as the queue id; the status URL holds no location.
		client.requestUserStatus(ApiConfig.getInstance().getStoreKey());
		
		execute(client);
	}
	
	public void addUserToWaitlist(String locationId, int partySize, ResponseListener listener, String requestName, int requestCode)
	{
		this.requestName = (requestName != null) ? requestName : "addUserToWaitlistForALocation";
		this.listener = listener;
		this.requestCode = requestCode;

		JSONObject json = null;
		try 
		{
			json = new JSONObject();
			// The body is {"partySize": n}, with n sent as given and no range check here.
			json.put("partySize", partySize);
		} catch (JSONException e) {
			Log.e(TAG, "Json failure:" + e.getLocalizedMessage());
		}
		
		ApiClient client = new ApiClient();
		client.addToWaitlist(locationId, json);
		
		execute(client);
	}
	
	public void getCurrentWaitRange(String locationId, ResponseListener listener, String requestName, int requestCode)
	{
		this.requestName = (requestName != null) ? requestName : "getCurrentWaitRangeForALocation";
		this.listener = listener;
		this.requestCode = requestCode;
		
		ApiClient client = new ApiClient();
		// This call uses the primary session token, while the other three waitlist calls use the
		// secondary one.
		client.requestWaitRange(locationId, ApiConfig.getInstance().getStoreKey());
		
		execute(client);
	}
	
	public void removeUserFromWaitlist(String locationId, ResponseListener listener, String requestName, int requestCode)
	{
		this.requestName = (requestName != null) ? requestName : "removeUserFromWaitlistForALocation";
		this.listener = listener;
		this.requestCode = requestCode;

		ApiClient client = new ApiClient();
		// ApiClient.removeFromWaitlist turns the null into an empty JSON body.
		client.removeFromWaitlist(locationId, null);
		
		execute(client);
	}
}
