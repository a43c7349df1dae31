/*
 * Public-field record of display texts, plus the isActive flag and the store id and name. All
 * start at Java defaults until set.
 */
package com.welvelia.model;

/**
 * Label texts of the store configuration feed.
 */
public class LabelStrings {
    public String changeStoreButtonText;
    public String cityStateLabel;
    public String findByCityStateLabelText;
    public String findByPostalCodeLabelText;
    public String findNearbyLabelText;
    public boolean isActive;
    public String nearbyLabel;
    public String noStoreSelectedText;
    public String postalCodeLabel;
    public String selectStoreButtonText;
    public String selectStoreText;
    public String storeId;
    public String storeName;
}
