/*
 * Public data holder for a start/end time pair tied to banner and program ids.
 */
package com.welvelia.model;

public class TimeWindow {

    public long startTime = 0;
    public long endTime = 0;

    public TimeWindow() {}
    public long bannerId;
    public String id;
    public long programId;
}
