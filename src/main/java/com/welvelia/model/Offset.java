/*
 * Public data holder for an x/y offset tied to program and tracked object ids.
 */
package com.welvelia.model;

public class Offset {

    public long x = 0;
    public long y = 0;

    public Offset() {
    }
    public long programId;
    public long trackedObjectId;
}
