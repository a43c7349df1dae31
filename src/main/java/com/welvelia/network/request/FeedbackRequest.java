/*
 * Packs a feedback message into the nested JSON that the feedback endpoint takes. It sends the
 * message through ApiClient, with the listener and request code stored on the BaseRequest fields.
 */
package com.welvelia.network.request;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRequest extends BaseRequest
{
	private static final String TAG = FeedbackRequest.class.getSimpleName();
	
	public void submitFeedback(String clientKey, String waitMessage, String clientState, ResponseListener listener, String requestName, int requestCode)
	{
		this.requestName = (requestName != null) ? requestName : "submitFeedback";
		this.listener = listener;
		this.requestCode = requestCode;
		JSONObject formBody = null;
		JSONObject json = null;
		
		try {
			// The result has the shape {"brandId", "formId", "formBody": {"from", "formId",
			// "body"}}, with clientState used as formId at both levels.
			formBody = new JSONObject();
			json = new JSONObject();
			formBody.put("from", clientKey);
			formBody.put("formId", clientState);
			
			formBody.put("body", waitMessage);
	
			json.put("brandId", ApiConfig.getInstance().getBrandId());
			json.put("formId", clientState);
			json.put("formBody", formBody);
			
		} catch (JSONException e) {
			Log.e(TAG, "Json failure:" + e.getLocalizedMessage());
		}
		
		ApiClient client = new ApiClient();
		client.submitFeedbackForm(json);
		
		execute(client);
	}
}
