/*
 * Assembles one OkHttp request for the API classes from the base URL in the app's Session
 * configuration. A caller sets either a GET lookup URL, which gets device parameters and the
 * session header appended, or the JSON POST to the authentication endpoint. It may then add the
 * session header and the TLS setup, and finally execute calls buildRequest. The static helpers add
 * the same session header to connections made outside this class and report demo mode, whose flag
 * is held here.
 */
package com.welvelia.network.api;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.download.AuthHeaders;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.GeneralUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RequestBuilder {

    private Request.Builder clientBuilder;
    private String baseUrl = null;
    private int timeoutSeconds;

    private static final String logTag = RequestBuilder.class.getSimpleName();
    /**
     * Content type of each body sent by postAuthentication.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static boolean demoMode = false;

    private AuthHeaders tlsSetup;

    public RequestBuilder() {
        Session session = Session.getInstance();
        this.baseUrl = session.config.getBaseUrl();
        this.clientBuilder = new Request.Builder();
        // BaseRequest.execute reads this for both the connect and the read timeout.
        this.timeoutSeconds = 20;
    }

    /**
     * Adds the auth token header only when UserSession holds a token; when signed out the request
     * goes without the header.
     */
    public static void addSessionHeader(RequestBuilder builder) {
        UserSession session = UserSession.getInstance();
        if(session.authToken != null) {
            builder.getClientBuilder().header("X-XCO-Ratner", session.authToken);
        }
    }

    //for connections not built with this RequestBuilder
    public static void addSessionHeader(HttpURLConnection connection) {
        UserSession session = UserSession.getInstance();
        if(session.authToken != null) {
            connection.setRequestProperty("X-XCO-Ratner", session.authToken);
        }
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    //set a request builder url for rankings
    public void setRankingsUrl(long organizationID) {
        String url = this.baseUrl + "/ContentServices/RatnerCoRankingMetrics/?OID=" + organizationID;
            this.setUrlWithDeviceParams(url);
            this.applySessionHeader();
    }

    //set a request builder url for list of employees by site
    public void setSiteEmployeesUrl(long organizationID, String siteId) {
        String url = this.baseUrl + "/ContentServices/RatnerCoSiteEmployees/?OID=" + organizationID + "&sites=" + siteId;
        this.setUrlWithDeviceParams(url);
        this.applySessionHeader();
    }

    //apply the required parameters for a request builder url
    public void setUrlWithDeviceParams(String url) {
        // The URL must already hold its query start, because each parameter is appended with "&";
        // the three URL setters all end their base with "?OID=<id>". For example, organization ID
        // 5 for rankings gives
        // ".../RatnerCoRankingMetrics/?OID=5&Version=...&DeviceIdentifier=...&DeviceModel=Android%20...&DeviceOSVersion=...".
        StringBuffer sb = new StringBuffer(url);
        Session session = Session.getInstance();
        sb.append("&Version=").append(GeneralUtils.replaceAll(session.config.getVersion(), "%20", " "))
                .append("&DeviceIdentifier=").append(GeneralUtils.replaceAll(DeviceInfo.buildDisplay, "%20", " "))
                .append("&DeviceModel=").append("Android%20").append(GeneralUtils.replaceAll(DeviceInfo.deviceModel, "%20", " "))
                .append("&DeviceOSVersion=").append(GeneralUtils.replaceAll(AndroidVersion.release, "%20", " "));
        // get() sets the method to GET, and url() replaces any URL set earlier on this builder.
        this.clientBuilder.get().url(sb.toString());
    }

    //set a request as a POST request with the passed in body
    public void setPostRequest(String url, RequestBody body) {
        this.clientBuilder.post(body).url(url);
    }

    //authentication post request
    public void postAuthentication(JSONObject obj) {
        // Each account call posts to this same endpoint, and the "service" key in the body tells
        // them apart.
        RequestBody body = RequestBody.create(JSON, obj.toString());
        this.setPostRequest(this.baseUrl + "/ContentServices/RatnerCoAuthentication", body);
    }

    //build request
    public Request buildRequest() {
        return this.clientBuilder.build();
    }

    //set a request builder url for list of the managers employees
    public void setManagerEmployeesUrl(long organizationID) {
        String url = this.baseUrl + "/ContentServices/RatnerCoManagerEmployees/?OID=" + organizationID;
        this.setUrlWithDeviceParams(url);
        this.applySessionHeader();
    }

    //return the request builder
    public Request.Builder getClientBuilder() {
        return this.clientBuilder;
    }

    public int getTimeoutSeconds() {
        return this.timeoutSeconds;
    }

    public void applySessionHeader() {
        RequestBuilder.addSessionHeader(this);
    }

    /**
     * Only an https base URL gets this setup; the AuthHeaders object is made once per builder and
     * reused if this runs again.
     */
    public void configureTls() {
        if(this.baseUrl.startsWith("https") ) {
            //create if needed
            if(this.tlsSetup == null) {
                this.tlsSetup = new AuthHeaders();
            }
            //enable secure connection
            this.tlsSetup.applyToRequestBuilder(this.clientBuilder);
        }
    }
}
