/*
 * Public data holder for sent, received, dropped and failure counts plus program and menu item
 * references; it has no behavior.
 */
package com.welvelia.model;

public class Metrics {

    public long sent = 0;
    public long received = 0;
    public long dropped = 0;
    public int failures = 0;

    public Metrics() {}
    public long gpId;
    public String id;
    public long menuItemId;
    public long parentGpId;
    public long programId;
    public int targetSequence;
    public int timestamp;
    public long parentMenuItemId;
}
