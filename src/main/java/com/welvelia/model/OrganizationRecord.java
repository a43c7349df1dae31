/*
 * Public-field record. Apart from the two numeric ids, every value, including the json text, is
 * kept as a String.
 */
package com.welvelia.model;

/**
 * The organization (SA_ORGANIZATION), from the control feed's Org element.
 */
public class OrganizationRecord {
    public String defaultTimeZoneId;
    public String examplemuseum;
    public long id;
    public String json;
    public String name;
    public long organizationId;
    public String zsBrandId;
    public String zsLoyaltyId;
    public String zsNamespace;
    public String zsServiceToken;
    public String zsUrl;
    public String zsWaitlistType;
    public String zsXcoPassword;
    public String zsXcoUsername;
}
