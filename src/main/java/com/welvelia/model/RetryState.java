/*
 * Public data holder for retry progress: attempt count, first and next attempt times, an
 * exhaustion flag and program references.
 */
package com.welvelia.model;

public class RetryState {

    public int attempts = 0;
    public long firstAttempt = 0;
    public long nextAttempt = 0;
    public boolean exhausted = false;

    public RetryState() {}
    public String id;
    public long introPageId;
    public boolean mioFlag;
    public long programId;
    public int targetSequence;
    public int timestamp;
}
