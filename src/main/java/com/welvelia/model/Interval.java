/*
 * Public data holder for a start/end pair in milliseconds, tied to object and program ids.
 */
package com.welvelia.model;

public class Interval {

    public long startMs = 0;
    public long endMs = 0;

    public Interval() {
    }
    public String id;
    public long objectId;
    public long programId;
}
