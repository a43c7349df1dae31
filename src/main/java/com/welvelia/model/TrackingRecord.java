/*
 * Public-field record for one tracked event (page, time, event name, count, payload, duration,
 * status, URL), followed by a block of revision and sync fields. It has no behaviour, and the
 * constructor sets only the first block; the rest keep Java's defaults.
 */
package com.welvelia.model;

public class TrackingRecord {
    public long id;
    public long pageId;
    public long timestamp;
    public String event;
    public int count;
    public String payload;

    public long duration;
    public long endTime;
    public int status;
    public String url;
    public String referrer;
    public String agent;

    public TrackingRecord() {
        this.id = 0;
        this.pageId = 0;
        this.timestamp = 0;
        this.event = null;
        this.count = 0;
        this.payload = null;
        this.duration = 0;
        this.endTime = 0;
        this.status = 0;
        this.url = null;
        this.referrer = null;
        this.agent = null;
    }
    public String allFilenameSignature;
    public String altSignature;
    public String componentName;
    public String contentGroup;
    public int contentType;
    public int currentRevision;
    public long currentRevisionNumber;
    public String filenameSignature;
    public String group;
    /**
     * lastSyncTime is an int, while timestamp and endTime are longs, and lastUpdated,
     * lastUpdatedDateTime and updatedAt are strings. Values cannot be copied between these fields
     * without conversion.
     */
    public int lastSyncTime;
    public String lastUpdated;
    public String lastUpdatedDateTime;
    /**
     * latestRev, latestRevision and latestRevisionNumber are three separate longs, and nothing in
     * this class keeps them equal.
     */
    public long latestRev;
    public long latestRevision;
    public long latestRevisionNumber;
    public String name;
    public int numRevisionsAvailable;
    public long organizationId;
    public long programId;
    public int revisionAction;
    public long revisionControlId;
    public int revisionCounter;
    public int revsAvail;
    public String signature;
    public int state;
    public String updatedAt;
    public long userId;
}
