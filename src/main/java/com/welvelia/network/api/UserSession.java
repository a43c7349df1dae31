/*
 * Holds the signed-in user in memory and mirrors it into the stored system settings record. The
 * single instance is made on the first getInstance call, and if the settings show the app
 * registered it is filled from the stored JSON details. saveUser fills the fields from a sign-in
 * response and stores them; updateProfile, setPhotoURL and updateTokenExpiration change parts of
 * both copies; logout blanks both. RequestBuilder sends the auth token kept here as the session
 * header, and BaseRequest hands response bodies to updateTokenExpiration.
 */
package com.welvelia.network.api;

import android.util.Log;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.SystemRecord;
import com.welvelia.model.MenuItemData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user session, containing the logged in user and web session data
 *
 */
public class UserSession {

    private static final String logTag = UserSession.class.getSimpleName();

    public String firstName;
    public String lastName;
    public String phone;
    public String photoURL;
    public String jobCode;
    public String brandCode;
    /**
     * The session string given to saveUser, stored in the settings webUrl slot.
     */
    public String sessionKey;
    public String employeeId;
    /** The signed-in user's profile as the service returned it (null when signed out). */
    public JSONObject user;
    /**
     * Read from the "accessToken" key of the user JSON; null before any user is applied and after
     * logout.
     */
    public String authToken;
    public Date accessTokenExpires;
    public String timezone;
    public boolean hasAppointments;

    /**
     * Created lazily by getInstance and never reset here, so logout clears the fields instead of
     * dropping the object.
     */
    private static UserSession instance = null;

    /**
     * Only the stored detailsJson and webUrl are read back; the separate text slots written by
     * storeUser are not used to rebuild the session.
     */
    private UserSession() {
        SystemSettings settings = new SystemSettings();
        if (settings.isRegistered){
            MenuItemData mid = settings.getSettings();
            applyUserData(mid.detailsJson, mid.webUrl);
        }
    }

    public static UserSession getInstance() {
        if(instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    /**
     * A null user changes nothing. Each optString field becomes an empty string, not null, when
     * its key is missing, and "appointments" counts as true only when it equals 1.
     */
    private void applyUserData(JSONObject user, String session) {
        if (user != null) {
            this.user = user;
            this.sessionKey = session;
            this.employeeId = user.optString("employeeID");
            this.firstName = user.optString("firstName");
            this.lastName = user.optString("lastName");
            this.phone = user.optString("phone");
            this.photoURL = user.optString("photoURL");
            this.jobCode = user.optString("jobCode");
            this.brandCode = user.optString("brandCode");
            this.timezone = user.optString("timezone");
            this.hasAppointments = (user.optInt("appointments") == 1);
            //access token
            this.authToken = user.optString("accessToken");
            // The pattern quotes 'Z' as a literal, so the stamp is read in UTC by setting the zone.
            DateFormat accessTokenDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            accessTokenDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String expires = user.optString("accessTokenExpires");
            // An absent or malformed expiry makes parse throw; the error is logged and the
            // previous accessTokenExpires is kept.
            try {
                this.accessTokenExpires = accessTokenDateFormat.parse(expires);
                Log.i(logTag, "setupUser, access token expiration:" + this.accessTokenExpires.toString());
            }
            catch (Exception ex) {
                Log.e(logTag, "Invalid accessTokenExpires:" + expires + " exception:" + ex.toString());
            }
        }
    }

    /**
     * Writes the profile into named slots of the settings record: first name to titleText, last
     * name to unitText, phone to yText, employee ID to zText, photo URL to colorText, job code to
     * altText, brand code to badgeText, with the full JSON in detailsJson. isLocked marks that a
     * user is stored. updateProfile, setPhotoURL and clearStoredProfile use the same slot mapping.
     */
    private void storeUser(JSONObject user, String session) {
        SystemRecord systemRecord = new SystemRecord();
        MenuItemData settings = systemRecord.selectSystem().getSettings();

        //save the user
        settings.webUrl = session;
        settings.isLocked = true;
        settings.valueText = null;
        settings.titleText = user.optString("firstName");
        settings.unitText = user.optString("lastName");
        settings.yText = user.optString("phone");
        settings.zText = user.optString("employeeID");
        settings.colorText = user.optString("photoURL");
        settings.altText = user.optString("jobCode");
        settings.badgeText = user.optString("brandCode");
        settings.hasAppointments = (user.optInt("appointments") == 1);
        settings.detailsJson = user;
        systemRecord.saveSettings(settings);
    }

    /**
     * Blanks each in-memory field and then the stored copy; because detailsJson is stored as null,
     * a later constructor run passes null to applyUserData and the fields stay empty.
     */
    private void clearSession() {
        this.sessionKey = null;
        this.employeeId = null;
        this.firstName = null;
        this.lastName = null;
        this.phone = null;
        this.jobCode = null;
        this.brandCode = null;
        this.timezone = null;
        this.photoURL = null;
        this.user = null;
        this.authToken = null;
        this.accessTokenExpires = null;
        this.hasAppointments = false;
        clearStoredProfile();
    }

    private void clearStoredProfile() {
        SystemRecord systemRecord = new SystemRecord();
        MenuItemData settings = systemRecord.selectSystem().getSettings();

        //clear the user
        settings.webUrl = null;
        settings.isLocked = false;
        settings.valueText = null;
        settings.titleText = null;
        settings.unitText = null;
        settings.yText = null;
        settings.altText = null;
        settings.badgeText = null;
        settings.zText = null;
        settings.colorText = null;
        settings.detailsJson = null;
        settings.hasAppointments = false;
        systemRecord.saveSettings(settings);
    }


    /**
     * Updates the field, the colorText slot and, when present, detailsJson; the record is saved
     * even when detailsJson is null.
     */
    public void setPhotoURL(String url) {
        this.photoURL = url;
        SystemRecord systemRecord = new SystemRecord();
        MenuItemData settings = systemRecord.selectSystem().getSettings();
        settings.colorText = this.photoURL;
        if (settings.detailsJson != null) {
            try {
                settings.detailsJson.put("photoURL", this.photoURL);
            } catch (JSONException ex) {
                Log.e(logTag, "Exception updating photo URL:" + ex.getLocalizedMessage());
            }
        }

        systemRecord.saveSettings(settings);
    }

    //store the access token expiration from a response
    public void updateTokenExpiration(JSONObject parsed) {
        // Null input is ignored. A bad or missing expiry keeps the old in-memory date, yet the raw
        // value from parsed is still copied into the stored details.
        if(parsed != null) {
            DateFormat accessTokenDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            accessTokenDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String expires = parsed.optString("accessTokenExpires");
            try{
                this.accessTokenExpires = accessTokenDateFormat.parse(expires);
            }
            catch(Exception ex) {             
                Log.e(logTag, "Invalid accessTokenExpires:" + expires + " exception:" + ex.toString());
            }

            //save user
            SystemRecord systemRecord = new SystemRecord();
            MenuItemData settings = systemRecord.selectSystem().getSettings();
            try {
                // The stored details are null before any saveUser call or after logout, and nothing
                // is stored then.
                JSONObject details = settings.detailsJson;
                if (details != null) {
                    //update the details with the correct accessTokenExpires
                    details.put("accessTokenExpires", parsed.opt("accessTokenExpires"));
                    settings.detailsJson = details;
                    systemRecord.saveSettings(settings);
                }
            }
            catch(JSONException ex) {
                Log.e(logTag, "Exception updating access token expiration date:" + ex.getLocalizedMessage());
            }
        }
    }

    //apply the user data and store it
    public void saveUser(JSONObject user, String session) {
        applyUserData(user, session);
        storeUser(user, session);
    }
	
	//clear the user data on log out
	public void logout() {
        clearSession();

	}

    //update the login data from a change profile
    public void updateProfile(JSONObject obj) {
        // Only the name, phone and photo are refreshed here, also in detailsJson; the other
        // session fields are left as they are.
        this.firstName = obj.optString("firstName");
        // As with firstName, a key missing from obj becomes an empty string, replacing the earlier
        // value both in memory and in the stored record.
        this.lastName = obj.optString("lastName");
        this.phone = obj.optString("phone");
        this.photoURL = obj.optString("photoURL");

        //save user
        SystemRecord systemRecord = new SystemRecord();
        MenuItemData settings = systemRecord.selectSystem().getSettings();

        //update the user
        settings.titleText = this.firstName;
        settings.unitText = this.lastName;
        settings.yText = this.phone;
        if (settings.detailsJson != null) {
            try {
                settings.detailsJson.put("firstName", this.firstName);
                settings.detailsJson.put("lastName", this.lastName);
                settings.detailsJson.put("phone", this.phone);
                settings.detailsJson.put("photoURL", this.photoURL);
            } catch (JSONException ex) {
                Log.e(logTag, "Exception updating profile details:" + ex.getLocalizedMessage());
            }
        }
        settings.colorText = this.photoURL;

        systemRecord.saveSettings(settings);
    }

    /**
     * Returns null when there is no expiration. The date is formatted in UTC with the same
     * pattern used when parsing it.
     */
    public String getAccessTokenExpires() {
        String result = null;
        if (this.accessTokenExpires != null) {
            DateFormat accessTokenDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            accessTokenDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                result = accessTokenDateFormat.format(this.accessTokenExpires);
            } catch (Exception ex) {
                Log.e(logTag, "Invalid formatting accessTokenExpires:" + result + " exception:" + ex.toString());
            }
        }
        return result;
    }
}
