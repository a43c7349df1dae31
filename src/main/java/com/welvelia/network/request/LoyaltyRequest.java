/*
 * Thin wrappers that each fill in the BaseRequest name, listener and request code, let a fresh
 * ApiClient set up one loyalty endpoint, and execute it. All four endpoints send loyaltyId as a
 * query parameter along with the secondary session's token.
 */
package com.welvelia.network.request;

public class LoyaltyRequest extends BaseRequest
{
	private static final String TAG = LoyaltyRequest.class.getSimpleName();

	public void getRedemptionCode(String perkId, ResponseListener listener, String requestName, int requestCode)
	{
		// A null requestName falls back to a fixed label; the caller's listener receives the
		// response directly.
		this.requestName = (requestName != null) ? requestName : "Get Redemption Code";
		this.listener = listener;
		this.requestCode = requestCode;
		
		ApiClient client = new ApiClient();
		client.requestRedemptionCode(perkId);
		
		execute(client);
	}
	
	public void getPerkHistory(ResponseListener listener, String requestName, int requestCode)
	{
		this.requestName = (requestName != null) ? requestName : "Get Perk History";
		this.listener = listener;
		this.requestCode = requestCode;
		
		ApiClient client = new ApiClient();
		client.requestPerkHistory();
		
		execute(client);
	}
	
	public void getTransactions(ResponseListener listener, String requestName, int requestCode)
	{
		// getTransactions maps to the loyalty order-history endpoint, not a separate transactions
		// route.
		this.requestName = (requestName != null) ? requestName : "getTransactions";
		this.listener = listener;
		this.requestCode = requestCode;
				
		ApiClient client = new ApiClient();
		client.requestOrderHistory();
		
		execute(client);
	}
	
	public void getPoints(ResponseListener listener, String requestName, int requestCode)
	{
		this.requestName = (requestName != null) ? requestName : "Get points";
		this.listener = listener;
		this.requestCode = requestCode;
		
		ApiClient client = new ApiClient();
		client.requestPoints();

		execute(client);
	}
}
