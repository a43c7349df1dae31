/*
 * Public data holder for two long values tied to program and tour ids.
 */
package com.welvelia.model;

public class Pair {

    public long first = 0;
    public long second = 0;

    public Pair() {
    }
    public long programId;
    public long tourId;
}
