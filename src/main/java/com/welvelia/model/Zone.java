/*
 * Public data holder for an id range with a priority and an active flag.
 */
package com.welvelia.model;

public class Zone {

    public long startId = 0;
    public long endId = 0;
    public int priority = 0;
    public boolean active = false;

    public Zone() {}
}
