/*
 * Public data holder for one timed value with a sequence and weight, plus program and menu item
 * references.
 */
package com.welvelia.model;

public class Sample {

    public long timestamp = 0;
    public long value = 0;
    public int sequence = 0;
    public long weight = 0;

    public Sample() {}
    public long gpId;
    public long menuItemId;
    public long parentGpId;
    public long parentMenuItemId;
    public long programId;
}
