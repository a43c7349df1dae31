/*
 * Public-field store record with three getters. The store code comes from storeIdentifier, not
 * from identifier or zsId.
 */
package com.welvelia.model;

import java.util.Date;
import org.json.JSONObject;

/**
 * A store location (CM_STORE, store search results).
 */
public class Store {
    public boolean acceptsAppointments;
    public String addressLine1;
    public String addressLine2;
    public String addressLine3;
    public String admissions;
    public String altImage;
    public String appInfo;
    public String appointmentEmailAddress;
    public String chainId;
    public String city;
    public boolean closed;
    public String closedDays;
    public String closingHours;
    public String country;
    public String deliveryZone;
    public String description;
    /**
     * distance is display text, while distanceInMeters is numeric; nothing here keeps the two in
     * step.
     */
    public String distance;
    public int distanceInMeters;
    public String emailAddress;
    public String facebookName;
    public String facilities;
    public String fax;
    public String hours;
    public long id;
    public String identifier;
    public String imageFN;
    public String imageUrl;
    public boolean isActive;
    public String jsonData;
    /**
     * The parsed source object is kept alongside the rawJson and jsonData strings.
     */
    public JSONObject jsonOrXmlSource;
    /**
     * latitude and longitude default to 0.0, so an unset store sits at coordinates 0,0, which is a
     * real position.
     */
    public double latitude;
    public String location;
    public double longitude;
    public double mapRadius;
    public double mapSpan;
    public boolean msa;
    public String name;
    public String openingHours;
    public long organizationId;
    public String phone;
    /**
     * phone and phoneNumber, zip and postalCode, and website and webUrl are separate pairs of
     * fields.
     */
    public String phoneNumber;
    public String postalCode;
    public String rawJson;
    public String region;
    public String searchDistance;
    public String serviceType;
    public String services;
    public String state;
    public String status;
    public long storeId;
    public String storeIdentifier;
    public String storeName;
    public String storeType;
    public String street;
    public String thumbnailImageFN;
    public String timezone;
    public String twitterScreenName;
    public boolean waitlistLocationClosed;
    public String waitlistTime;
    /**
     * When the waitlist time was received; null until set.
     */
    public Date waitlistTimeRxdDT;
    public String webUrl;
    public String website;
    public String zip;
    public String zsId;

    public long getStoreId() {
        return storeId;
    }
    public long getOrganizationId() {
        return organizationId;
    }
    /**
     * Returns storeIdentifier, not identifier.
     */
    public String getStoreCode() {
        return storeIdentifier;
    }
}
