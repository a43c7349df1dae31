/*
 * Public-field record of a schedule window and its runs, plus fields named for banners and live
 * news, with no behaviour. Time values come in mixed types: startTime, endTime, interval, nextRun
 * and lastRun are longs; startDate, endDate, date and liveDateTime are Date objects; publishDate
 * is a string.
 */
package com.welvelia.model;

import java.util.Date;

public class Schedule {
    public long id;
    public long programId;
    public String name;
    public String description;
    public int dayOfWeek;
    public long startTime;
    public long endTime;
    public Date startDate;
    public boolean active;
    public boolean recurring;
    /**
     * interval and cron are independent fields. Nothing in this class chooses between them or
     * computes nextRun from them.
     */
    public long interval;
    public String cron;

    public long nextRun;
    public long lastRun;

    public Date endDate;

    public Schedule() {
        this.id = 0;
        this.programId = 0;
        this.name = null;
        this.description = null;
        this.dayOfWeek = 0;
        this.startTime = 0;
        this.endTime = 0;
        this.startDate = null;
        this.active = false;
        this.recurring = false;
        this.interval = 0;
        this.cron = null;
        this.nextRun = 0;
        this.lastRun = 0;
        this.endDate = null;
    }
    public Date bannerExpirationDateTime;
    public long bannerId;
    public Date date;
    public int eventType;
    public long htmlPageId;
    public boolean isUserRegistered;
    public Date liveDateTime;
    public long liveNewsId;
    public long menuItemId;
    public long objectId;
    public long oid;
    public long organizationId;
    public long programRevisionNumber;
    public String publishDate;
    public String targetDescription;
    public String targetTitle;
    public String title;
    public String titleText;
    public boolean userRegistrationRequired;
    public String webPageUrl;
}
