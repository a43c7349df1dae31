/*
 * Public-field record of a limit with its used amount, period, unit and reset time, plus fields
 * named for a live promotion. It has no logic. Nothing in this class computes exceeded from used
 * and limit, so whoever fills the record must set it.
 */
package com.welvelia.model;

public class Quota {
    public long id;
    public long limit;
    public String name;
    public String description;
    public int period;

    public long used;
    public int priority;

    public String unit;
    public boolean active;
    public boolean exceeded;
    public long resetAt;

    public Quota() {
        this.id = 0;
        this.limit = 0;
        this.name = null;
        this.description = null;
        this.period = 0;
        this.used = 0;
        this.priority = 0;
        this.unit = null;
        this.active = false;
        this.exceeded = false;
        this.resetAt = 0;
    }
    public int eventType;
    public boolean isUserRegistered;
    public String liveDateTime;
    public long livePromoId;
    public int numSecsPromoValid;
    public long organizationId;
    public long programRevisionNumber;
    public long promoIntroPageId;
    public String statusText;
    public String targetDescription;
    public String targetTitle;
    public boolean userRegistrationRequired;
}
