/*
 * Public-field record of survey and notification settings with a JSON options string. initOptions
 * parses json into options, and getDwellTimeMaxIntervalInSecs reads one integer from the result.
 * initOptions must run before that getter, because options starts null and nothing here builds it
 * lazily.
 */
package com.welvelia.model;

import com.welvelia.activities.common.Options;

public class SurveySettings {
    public long id;
    public long surveyId;
    public String title;
    public String subtitle;
    public String footer;
    public String header;
    public String theme;
    public long startTime;
    public long endTime;

    public String json;
    public Options options;
    public long createdAt;
    public long updatedAt;

    public long expiresAt;
    public long closeAt;
    public long openAt;
    public String slug;
    /**
     * maxAttempts and attempts are plain ints. Nothing in this class increments attempts or
     * compares it with maxAttempts.
     */
    public int maxAttempts;

    public int attempts;

    public long sequence;

    public String code;

    public boolean enabled;
    public int priority;

    public long ownerId;
    public long groupId;

    public int level;
    public String notes;

    public SurveySettings() {
        this.id = 0;
        this.surveyId = 0;
        this.title = null;
        this.subtitle = null;
        this.footer = null;
        this.header = null;
        this.theme = null;
        this.startTime = 0;
        this.endTime = 0;
        this.json = null;
        this.options = null;
        this.createdAt = 0;
        this.updatedAt = 0;
        this.expiresAt = 0;
        this.closeAt = 0;
        this.openAt = 0;
        this.slug = null;
        this.maxAttempts = 0;
        this.attempts = 0;
        this.sequence = 0;
        this.code = null;
        this.enabled = false;
        this.priority = 0;
        this.ownerId = 0;
        this.groupId = 0;
        this.level = 0;
        this.notes = null;
    }
    /**
     * Replaces any earlier options object, so calling it again after json changes picks up the new
     * text.
     */
    public void initOptions() {
        this.options = new Options(json);
    }

    /**
     * Reads the DwellTimeMaxIntervalInSecs key from the parsed options. What a missing key gives
     * is decided by Options.getIntValue.
     */
    public int getDwellTimeMaxIntervalInSecs() {
        return options.getIntValue("DwellTimeMaxIntervalInSecs");
    }
    public String alert;
    public long bannerId;
    public String buttonText;
    public String description;
    public String detail;
    /**
     * The dwell fields mix units. dwellStartTimeInMillis and dwellTimeLastDetectedTimeInMillis are
     * millisecond longs, while dwellTimeInSecs and maxFrequencyInSecs are second ints, so convert
     * before comparing; for example, 90 s is 90,000 ms.
     */
    public long dwellStartTimeInMillis;
    public int dwellTimeInSecs;
    public long dwellTimeLastDetectedTimeInMillis;
    public String effectiveFromDate;
    public String effectiveToDate;
    public String googleAnalyticsEventLabel;
    public long guideId;
    public long htmlPageId;
    public long iBeaconId;
    public long iBeaconNotificationId;
    public long imageId;
    public long lastNotificationTimeInMillis;
    public long locationId;
    public int maxFrequencyInSecs;
    public long menuItemId;
    public String message;
    public String name;
    public String notificationCategory;
    public String notificationText;
    public int numSecsPromoValid;
    public long objectId;
    public long oid;
    public long organizationId;
    public String overrideViewButtonLabel;
    public long promoIntroPageId;
    public int proximityType;
    /**
     * skipInAppDialog is a string, while the similarly named skipNotifDialogIfInApp is a boolean.
     */
    public String skipInAppDialog;
    public boolean skipNotifDialogIfInApp;
    public String targetTitle;
    public String url;
    public int vps;
    public String webPageUrl;
}
