/*
 * Public data holder for a slot's id range and index, plus tour menu references.
 */
package com.welvelia.model;

public class Slot {

    public long startId = 0;
    public long endId = 0;
    public int index = 0;

    public Slot() {}
    public long programId;
    public int sequence;
    public int timestamp;
    public long tourMenuId;
    public long tourMenuItemId;
}
