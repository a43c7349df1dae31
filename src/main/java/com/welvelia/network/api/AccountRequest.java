/*
 * Builds and sends the account calls: sign-in, registration, profile update and photo clearing.
 * Each public method records its request name, listener and request code on this instance, fills a
 * JSON body whose "service" key names the operation, and posts it through a RequestBuilder to the
 * authentication endpoint, after which BaseRequest.execute sends it asynchronously. Sign-in and
 * registration add device details and the app version and send no session header, while profile
 * update and photo clearing attach the session token. In demo mode each method replaces the
 * caller's organization ID with a fixed value.
 */
package com.welvelia.network.api;

import android.util.Log;

import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.network.request.ResponseListener;
import com.welvelia.utilities.AndroidVersion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request / response for register, signin, updateProfile, clear profile photo
 */
public class AccountRequest extends BaseRequest {

    private static final String logTag = AccountRequest.class.getSimpleName();

    /**
     * Returns the build display string as the device ID, except that a value beginning with seven
     * zeros is reported as "simulator"; sign-in and registration send this as "deviceID".
     */
    private String getDeviceIdentifier() {
        String result = DeviceInfo.buildDisplay;

        //for the simulator validation
        if(result.startsWith("0000000")) {
            result = "simulator";
        }

        return result;
    }

    /**
     * Sends the email and password with device details and no session header. The listener hears
     * back through requestCompleted or requestFailedToExecute with requestName "signin" and the
     * given requestCode. A JSONException while filling the body is only logged, so no request is
     * sent and the listener is never called.
     */
    public void requestSignin(String email, String password, long organizationId, ResponseListener listener, int requestCode) {
        this.requestName = "signin";
        this.callback = listener;
        this.requestCode = requestCode;
        RequestBuilder builder = new RequestBuilder();
        Session session = Session.getInstance();

        long oId = organizationId;
        if(RequestBuilder.isDemoMode()) {
            oId = 92097868L;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("service", "signin");
            obj.put("organizationID", oId);
            obj.put("email", email);
            obj.put("password", password);
            obj.put("deviceID", this.getDeviceIdentifier());
            obj.put("Version", session.config.getVersion());
            obj.put("DeviceModel", "Android "+ DeviceInfo.deviceModel);
            obj.put("DeviceOSVersion", AndroidVersion.release);
            builder.postAuthentication(obj);
            builder.configureTls();
            this.execute(builder);
        }
        catch(JSONException ex) {
            Log.e(logTag, "Exception requesting token:" + ex.getLocalizedMessage());
        }
    }

    /**
     * Sends the same fields as sign-in plus the employee ID and the ssn4 value, as service
     * "register". The demo-mode ID swap and the silent return on a JSONException work as in
     * requestSignin.
     */
    public void requestRegister(String email, String password, String employeeId, String ssn4, long organizationId, ResponseListener listener, int requestCode) {
        this.requestName = "register";
        this.callback = listener;
        this.requestCode = requestCode;
        RequestBuilder builder = new RequestBuilder();
        Session session = Session.getInstance();
        long organizationID = organizationId;
        if(RequestBuilder.isDemoMode()) {
            organizationID = 92097868L;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("service", "register");
            obj.put("organizationID", organizationID);
            obj.put("email", email);
            obj.put("employeeID", employeeId);
            obj.put("ssn4", ssn4);
            obj.put("password", password);
            obj.put("deviceID", this.getDeviceIdentifier());
            obj.put("Version", session.config.getVersion());
            obj.put("DeviceModel", "Android "+ DeviceInfo.deviceModel);
            obj.put("DeviceOSVersion", AndroidVersion.release);
            builder.postAuthentication(obj);
            builder.configureTls();
            this.execute(builder);
        }
        catch(JSONException ex) {
            Log.e(logTag, "Exception requesting token:" + ex.getLocalizedMessage());
        }
    }

    /**
     * Posted as service "profile" with the session header, which is added only when UserSession
     * holds a token. A null phone or certification becomes an empty string, so those two keys are
     * always present in the body.
     */
    public void requestProfileUpdate(String email, String employeeId, String firstName, String lastName, String phone, String stylistCertification, long organizationId, ResponseListener listener, int requestCode) {
        this.requestName = "updateProfile";
        this.callback = listener;
        this.requestCode = requestCode;
        long organizationID;
        RequestBuilder builder = new RequestBuilder();
        organizationID = organizationId;
        if(RequestBuilder.isDemoMode()) {
            organizationID = 92097868L;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("service", "profile");
            obj.put("organizationID", organizationID);
            obj.put("email", email);
            obj.put("employeeID", employeeId);
            obj.put("firstName", firstName);
            obj.put("lastName", lastName);
            obj.put("phone", phone == null ? "" : phone);
            obj.put("stylistCertification", stylistCertification == null ? "" : stylistCertification);
            builder.postAuthentication(obj);
            builder.applySessionHeader();
            builder.configureTls();
            this.execute(builder);
        }
        catch(JSONException ex) {
            Log.e(logTag, "Exception requesting token:" + ex.getLocalizedMessage());
        }
    }

    /**
     * Posts service "clearPhoto" with only the employee and organization IDs and the session
     * header. This method does not change the photo URL stored in UserSession.
     */
    public void requestClearPhoto(String employeeId, long organizationId, ResponseListener listener, int requestCode) {
        this.requestName = "clearPhoto";
        this.callback = listener;
        this.requestCode = requestCode;
        long organizationID;
        RequestBuilder builder = new RequestBuilder();
        organizationID = organizationId;
        if(RequestBuilder.isDemoMode()) {
            organizationID = 92097868L;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("service", "clearPhoto");
            obj.put("employeeID", employeeId);
            obj.put("organizationID", organizationID);
            builder.postAuthentication(obj);
            builder.applySessionHeader();
            builder.configureTls();
            this.execute(builder);
        }
        catch(JSONException ex) {
            Log.e(logTag, "Exception requesting token:" + ex.getLocalizedMessage());
        }
    }
}
