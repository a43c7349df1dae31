/*
 * Public data holder for a media item's id, kind, size and duration in milliseconds, with program
 * and menu item references.
 */
package com.welvelia.model;

public class MediaRecord {

    public long id = 0;
    public int kind = 0;
    public long size = 0;
    public long durationMs = 0;

    public MediaRecord() {
    }
    public long gpId;
    public long menuItemId;
    public long parentGpId;
    public long programId;
    public int targetSequence;
    public int timestamp;
    public long parentMenuItemId;
}
