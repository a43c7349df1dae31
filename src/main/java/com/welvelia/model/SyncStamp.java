/*
 * Public data holder for sync and expiry times and a revision number, with activity and program
 * references.
 */
package com.welvelia.model;

public class SyncStamp {

    public long syncedAt = 0;
    public long expiresAt = 0;
    public int revision = 0;

    public SyncStamp() {}
    public long activityId;
    public String id;
    public long programId;
    public int timestamp;
    public int targetSequence;
}
