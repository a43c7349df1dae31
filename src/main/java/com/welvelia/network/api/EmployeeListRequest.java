/*
 * Sends the authenticated GET lookups for rankings, site employees and a manager's employees. Each
 * method takes an optional name that overrides the default requestName, so one listener can tell
 * several calls apart. Each also turns on updateSession so that the token expiration in the
 * response is saved, and lets RequestBuilder form the URL with device parameters and the session
 * header before execute sends it.
 */
package com.welvelia.network.api;

import com.welvelia.network.request.ResponseListener;

/**
 * Request / response for list rankings, manager list, site list
  */
public class EmployeeListRequest extends BaseRequest {

    private static final String logTag = EmployeeListRequest.class.getSimpleName();
    public void requestRankings(String what, long organizationId, ResponseListener listener, int requestCode) {
        // A null what falls back to "rankings"; any other value, the empty string included, is
        // used as given.
        if(what != null) {
            this.requestName = what;
        }
        else {
            this.requestName = "rankings";
        }
        this.callback = listener;
        this.requestCode = requestCode;
        this.updateSession = true;
        RequestBuilder builder = new RequestBuilder();
        long organizationID = organizationId;
        if(RequestBuilder.isDemoMode()) {
            organizationID = 92097868L;
        }
        builder.setRankingsUrl(organizationID);
        builder.configureTls();
        this.execute(builder);
    }

    public void requestSitesEmployees(String what, long organizationId, String sites, ResponseListener listener, int requestCode) {
        if(what != null) {
            this.requestName = what;
        }
        else {
            this.requestName = "sitesEmployees";
        }
        this.callback = listener;
        this.requestCode = requestCode;
        this.updateSession = true;
        RequestBuilder builder = new RequestBuilder();
        long organizationID = organizationId;
        if(RequestBuilder.isDemoMode()) {
            organizationID = 92097868L;
        }
        // The sites string is appended after "&sites=" unchanged, with no encoding done here.
        builder.setSiteEmployeesUrl(organizationID, sites);
        builder.configureTls();
        this.execute(builder);
    }

    public void requestManagerEmployees(String what, long organizationId, ResponseListener listener, int requestCode) {
        if(what != null) {
            this.requestName = what;
        }
        else {
            this.requestName = "managerEmployees";
        }
        this.callback = listener;
        this.requestCode = requestCode;
        this.updateSession = true;
        RequestBuilder builder = new RequestBuilder();
        long organizationID = organizationId;
        if(RequestBuilder.isDemoMode()) {
            organizationID = 92097868L;
        }
        builder.setManagerEmployeesUrl(organizationID);
        builder.configureTls();
        this.execute(builder);
    }
}
