/*
 * Public data holder for hit, miss, error and flush counts plus program and menu item references;
 * it has no behavior.
 */
package com.welvelia.model;

public class Counters {

    public long hits = 0;
    public long misses = 0;
    public long errors = 0;
    public int flushes = 0;

    public Counters() {
    }
    public long gpId;
    public String id;
    public long menuItemId;
    public long parentGpId;
    public long programId;
    public int targetSequence;
    public int timestamp;
    public long parentMenuItemId;
}
