/*
 * Public-field record of a count and a total under a label and start time, plus a live poll id and
 * answer text.
 */
package com.welvelia.model;

public class Tally {
    public long startTime;
    public long count;
    public long total;
    public String label;

    public Tally() {
        this.startTime = 0;
        this.count = 0;
        this.total = 0;
        this.label = null;
    }
    public String description;
    public String enumAnswer;
    public long id;
    public long livePollId;
    public long organizationId;
}
