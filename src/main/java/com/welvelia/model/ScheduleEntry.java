/*
 * Public data holder for a scheduled entry's start time, end time and priority, with program and
 * menu item references.
 */
package com.welvelia.model;

public class ScheduleEntry {

    public long id = 0;
    public long startTime = 0;
    public long endTime = 0;
    public int priority = 0;

    public ScheduleEntry() {}
    public long gpId;
    public long menuItemId;
    public long parentGpId;
    public long programId;
    public int targetSequence;
    public int timestamp;
    public long parentMenuItemId;
}
