/*
 * Sets up one OkHttp Request.Builder per instance for a single call to the backend REST API. The
 * constructor copies the base URL and the account, brand, loyalty and client ids from the
 * ApiConfig singleton. Each request method then joins a URL from those values, sets the HTTP
 * method and body on the shared builder, and for most endpoints adds a Bearer token read from the
 * primary or secondary session at that moment. The caller takes the finished Request from
 * buildRequest and the timeout from getTimeoutSeconds.
 */
package com.welvelia.network.request;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ApiClient
{
	/**
	 * Content type of every request body built in this class, including the empty ones.
	 */
	public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
	private static final String TAG = ApiClient.class.getSimpleName();
	
	private String baseUrl = null;
	private String accountId = null;
	private String brandId = null;
	private String loyaltyId = null;
	private String clientId = null;
	
	/**
	 * All request methods share this builder. Each one overwrites the URL and method, so an
	 * instance holds one pending request, and two calls on the same instance keep only the last
	 * one's URL and method.
	 */
	private Request.Builder httpClient;
	/**
	 * Seconds: 20 by default and raised to 45 by the two menu requests. Nothing here applies it to
	 * the builder; it is only reported through getTimeoutSeconds.
	 */
	private int timeoutSeconds = 20;
	
	public ApiClient()
	{
		baseUrl = null;
		httpClient = new Request.Builder();
		timeoutSeconds = 20;
        
        // These values are read once, so a config change after construction does not reach this
        // instance. Session tokens, by contrast, are looked up on each request.
        ApiConfig config = ApiConfig.getInstance();
        baseUrl = ApiConfig.getInstance().getAppIdentifier();
        accountId = ApiConfig.getInstance().getClientKey();
        brandId = config.getBrandId();
        loyaltyId = config.getLoyaltyProgramId();
        clientId = config.getStoreKey();
	}
	
	/**
	 * Joins the base URL, "/api/", the endpoint and the id with no encoding. For endpoint
	 * "location" and id "42" the result is baseUrl + "/api/location/42".
	 */
	private String buildUrl(String endpoint, String id)
	{
        return baseUrl + "/api/" + endpoint + "/" + id;
	}
	
	public Request buildRequest()
	{
		return httpClient.build();
	}
	
	/**
	 * header() replaces any existing Authorization value, so calling this twice keeps only the
	 * last token.
	 */
	public void setAuthorization(String authorization)
	{
		String auth = "Bearer " + authorization;
		httpClient.header("Authorization", auth);
	}
	
	/**
	 * OkHttp rejects a POST with a null body, so callers with nothing to send pass an empty
	 * RequestBody instead.
	 */
	public void postRequest(String url, RequestBody body)
	{
		httpClient.post(body).url(url);
	}
	
	public void putRequest(String url, RequestBody body)
	{
		httpClient.put(body).url(url);
	}
	
	/**
	 * The string goes to OkHttp's url(String), which needs a full http or https URL; every caller
	 * here prefixes it with baseUrl.
	 */
	public void sendGetRequest(String relativeUrl)
	{
		httpClient.get().url(relativeUrl);
	}
	
	public int getTimeoutSeconds()
	{
		return timeoutSeconds;
	}
	
	//requests
	public void requestWaitRange(String locationId, String queueId)
	{
		// The local baseUrl shadows the field, so this.baseUrl is needed to reach the configured
		// prefix. The path runs brand, location, then client id.
		String baseUrl = this.baseUrl + "/api/waitlist/" + brandId + "/" + locationId + "/" + clientId + "/getCurrentWaitRange";
		sendGetRequest(baseUrl);
		
		String accessToken = ApiConfig.getInstance().getPrimarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void addToWaitlist(String locationId, JSONObject json)
	{
        RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, json.toString());
        String baseUrl = this.baseUrl + "/api/waitlist/" + brandId + "/" + locationId + "/" + clientId + "/addToWaitlist";
		postRequest(baseUrl, body);
		
		String accessToken = ApiConfig.getInstance().getSecondarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	/**
	 * This method and refreshToken are the two that add no Authorization header.
	 */
	public void updatePassword(JSONObject json)
	{
        RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, json.toString());
        String baseUrl = this.baseUrl + "/api/auth/" + accountId + "/password";
		postRequest(baseUrl, body);
	}
	
	public void sendPhoneVerification(JSONObject json)
	{
        RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, json.toString());
		String baseUrl = this.baseUrl + "/api/account/" + accountId + "/sendPhoneVerification";
		postRequest(baseUrl, body);
		
		String accessToken = ApiConfig.getInstance().getPrimarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void requestRedemptionCode(String perkId)
	{
		// Here loyaltyId goes in as a query parameter rather than a path segment, as in the other
		// loyalty routes.
		String baseUrl = this.baseUrl + "/api/loyalty/perk/" + perkId + "/redemptionCode" + "?loyaltyId=" + loyaltyId;
		sendGetRequest(baseUrl);
		
		String accessToken = ApiConfig.getInstance().getSecondarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void removeFromWaitlist(String locationId, JSONObject json)
	{
        // A null json is sent as an empty JSON-typed body, since the POST still needs a body.
        // WaitlistRequest passes null here.
        RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, (json != null) ? json.toString() : "");
        String baseUrl = this.baseUrl + "/api/waitlist/" + brandId + "/" + locationId + "/" + clientId + "/removeFromWaitlist";
		postRequest(baseUrl, body);
		
		String accessToken = ApiConfig.getInstance().getSecondarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void updateUser(String userId, JSONObject json)
	{
		RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, json.toString());
		String baseUrl = this.baseUrl + "/api/user/" + userId;
		putRequest(baseUrl, body);
		
		String accessToken = ApiConfig.getInstance().getSecondarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void requestLocationList()
	{
		sendGetRequest(buildUrl("location", brandId));
		
		String accessToken = ApiConfig.getInstance().getPrimarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void checkPhoneVerification(JSONObject json)
	{
        RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, json.toString());
		String baseUrl = this.baseUrl + "/api/account/" + accountId + "/checkPhoneVerification";
		postRequest(baseUrl, body);
		
		String accessToken = ApiConfig.getInstance().getPrimarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void requestMenu(String storeId)
	{
		//longer timeout for menu requests
		timeoutSeconds = 45;
		sendGetRequest(baseUrl + "/api/getmenu/" + brandId + "/" + storeId);
		
		String accessToken = ApiConfig.getInstance().getPrimarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void requestOrderHistory()
	{
		String baseUrl = this.baseUrl + "/api/loyalty/order/history" + "?loyaltyId=" + loyaltyId;
		sendGetRequest(baseUrl);
		
		String accessToken = ApiConfig.getInstance().getSecondarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void registerAccount(JSONObject json)
	{
        RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, json.toString());
		String baseUrl = this.baseUrl + "/api/account/" + accountId + "/register";
		postRequest(baseUrl, body);
		
		String accessToken = ApiConfig.getInstance().getPrimarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void requestActiveMenu (String storeId)
	{
		//longer timeout for menu requests
		timeoutSeconds = 45;
		sendGetRequest(baseUrl + "/api/activemenu/" + brandId + "/" + storeId);
		
		String accessToken = ApiConfig.getInstance().getPrimarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void requestPerkHistory()
	{
		String baseUrl = this.baseUrl + "/api/loyalty/perkHistory" + "?loyaltyId=" + loyaltyId;
		sendGetRequest(baseUrl);
		
		String accessToken = ApiConfig.getInstance().getSecondarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void sendPasswordResetEmail(JSONObject json)
	{
        RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, json.toString());
		String baseUrl = this.baseUrl + "/api/account/" + accountId + "/sendPasswordResetLinkEmail";
		postRequest(baseUrl, body);
		
		String accessToken = ApiConfig.getInstance().getPrimarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void requestUserStatus(String queueId)
	{
		// Unlike the other waitlist routes, this path has no location segment, only brand and
		// client id.
		String baseUrl  = this.baseUrl + "/api/waitlist/" + brandId + "/" + clientId + "/getUserStatus";
		sendGetRequest(baseUrl);
		
		String accessToken = ApiConfig.getInstance().getSecondarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void requestPoints()
	{
		String baseUrl = this.baseUrl + "/api/loyalty/points" + "?loyaltyId=" + loyaltyId;
		sendGetRequest(baseUrl);
		
		String accessToken = ApiConfig.getInstance().getSecondarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	public void changePassword(JSONObject json)
	{
        RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, json.toString());
        String baseUrl = this.baseUrl + "/api/account/changePassword";
		postRequest(baseUrl, body);
		
		String accessToken = ApiConfig.getInstance().getSecondarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
	
	/**
	 * The refresh token travels in the query string, and the body is an empty string only to
	 * satisfy POST. No Authorization header is added.
	 */
	public void refreshToken(String refreshToken)
	{
		RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, "");
		String baseUrl = this.baseUrl + "/api/auth/refresh?refresh_token=" + refreshToken;
		postRequest(baseUrl, body);
	}
	
	/**
	 * The path carries no brand or account segment; the brand id travels inside the JSON that
	 * FeedbackRequest builds.
	 */
	public void submitFeedbackForm(JSONObject json)
	{
		RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, json.toString());
		String baseUrl = this.baseUrl + "/api/submitFeedbackForm";
		postRequest(baseUrl, body);
		
		String accessToken = ApiConfig.getInstance().getPrimarySession().getAccessTokenBase64();
		setAuthorization(accessToken);
	}
}
