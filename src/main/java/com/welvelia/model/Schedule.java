package com.welvelia.model;

import java.util.Date;

/**
 * A schedule entry for a program. The start and end dates start as null.
 */
public class Schedule {
    public long id;
    public long programId;
    public String name;
    public String description;
    public int dayOfWeek;
    public long startTime;
    public long endTime;
    public Date startDate;
    public boolean active;
    public boolean recurring;
    public long interval;
    public String cron;

    public long nextRun;
    public long lastRun;

    public Date endDate;

    public Schedule() {
        this.id = 0;
        this.programId = 0;
        this.name = null;
        this.description = null;
        this.dayOfWeek = 0;
        this.startTime = 0;
        this.endTime = 0;
        this.startDate = null;
        this.active = false;
        this.recurring = false;
        this.interval = 0;
        this.cron = null;
        this.nextRun = 0;
        this.lastRun = 0;
        this.endDate = null;
    }
}
