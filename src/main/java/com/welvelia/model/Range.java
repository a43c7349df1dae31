/*
 * Public data holder for a low/high pair tied to player and program ids.
 */
package com.welvelia.model;

public class Range {

    public long low = 0;
    public long high = 0;

    public Range() {
    }
    public String id;
    public long playerId;
    public long programId;
}
