/*
 * Public-field record with a name, label, total time and int min and max values, plus beacon
 * fields such as major and minor numbers and UUID strings. The constructor sets only the first
 * block.
 */
package com.welvelia.model;

public class Stat {
    public long id;
    public long totalTime;
    public String name;
    public String label;
    public int min;
    public int max;
    public boolean enabled;
    public long updatedAt;

    public Stat() {
        this.id = 0;
        this.totalTime = 0;
        this.name = null;
        this.label = null;
        this.min = 0;
        this.max = 0;
        this.enabled = false;
        this.updatedAt = 0;
    }
    public int alternateId;
    public long iBeaconId;
    public long iBeaconNotificationId;
    public boolean inTestStartRangingImmediately;
    /**
     * majorNumber and minorNumber are ints and the UUIDs are strings. Nothing in this class checks
     * their ranges or format.
     */
    public int majorNumber;
    public int minorNumber;
    public int notificationId;
    public long oid;
    public long organizationId;
    public String proximityUuid;
    public String uuid;
}
