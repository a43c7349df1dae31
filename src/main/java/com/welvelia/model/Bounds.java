/*
 * Public data holder for a min/max pair tied to notification and program ids.
 */
package com.welvelia.model;

public class Bounds {

    public long min = 0;
    public long max = 0;

    public Bounds() {
    }
    public String id;
    public long notificationId;
    public long programId;
}
