/*
 * Process-wide configuration holding organization values loaded from the database and two
 * AuthSession objects, primary and secondary. Each session restores its own stored token when it
 * is created. signOut drops the secondary session and getInstance builds a new one on its next
 * call, so a reference kept from before signOut still points at the old session.
 */
package com.welvelia.network.request;

import android.util.Log;

import com.welvelia.model.OrganizationRecord;
import com.welvelia.database.tables.OrganizationWriter;

public class ApiConfig {
    private static final String TAG = ApiConfig.class.getSimpleName();
    String orgKey;
    String appIdentifier;
    String loyaltyProgramId;
    String regionCode;
    String brandId;
    String storeKey;
    AuthSession primarySession;
    AuthSession secondarySession;

    private ApiConfig()
    {
        Log.e(TAG, "create ZSapi Config Object");
        this.primarySession = new AuthSession(true);
        this.secondarySession = new AuthSession(false);
    }

    private static ApiConfig instance = null;
    public static ApiConfig getInstance()
    {
        if(instance == null)
        {
            Log.e(TAG, "Get instance - init zsapiconfig");
            instance = new ApiConfig();
        }
        // Recreates the secondary session after signOut has cleared it; the new AuthSession
        // reloads whatever the database holds for its slot.
        if(instance.secondarySession == null)
        {
            instance.secondarySession = new AuthSession(false);
        }
        return instance;
    }

    public void loadOrganization(long orgId)
    {
        OrganizationRecord org = new OrganizationWriter().loadById(orgId).getOrganization();
        // When no record is found, every field keeps its earlier value, which is null if nothing
        // was ever loaded.
        if(org == null)
        {
            Log.e(TAG, "Org is null, orgID:"+orgId);
        }
        else
        {
            this.orgKey = org.zsUrl;
            this.appIdentifier = org.zsNamespace;
            this.brandId = org.zsBrandId;
            this.loyaltyProgramId = org.zsLoyaltyId;
            this.storeKey = org.zsWaitlistType;
            this.regionCode = org.zsServiceToken;
        }
    }

    /**
     * Returns orgKey, which holds the record's zsUrl; the appIdentifier field is read through
     * getClientKey instead.
     */
    public String getAppIdentifier() {
        return orgKey;
    }
    public AuthSession getPrimarySession()
    {
        return this.primarySession;
    }
    public AuthSession getSecondarySession() {return this.secondarySession;}
    public String getClientKey() { return this.appIdentifier; }
    public String getBrandId()
    {
        return this.brandId;
    }
    public String getLoyaltyProgramId()
    {
        return this.loyaltyProgramId;
    }
    public String getStoreKey()
    {
        return this.storeKey;
    }
    public String getRegionCode()
    {
        return this.regionCode;
    }

    /**
     * Returns true only when the secondary session had a user, which ensureUser signs out;
     * otherwise the session is kept and the method returns false.
     */
    public boolean signOut()
    {
        boolean result = false;
        if(secondarySession == null)
        {
            Log.e(TAG, "SessionUser is null");
        }
        else
        {
            if(secondarySession.ensureUser())
            {
                this.secondarySession = null;
                Log.i(TAG, "User successsfully signed out");
                result = true;
            }
        }
        return result;
    }
}
