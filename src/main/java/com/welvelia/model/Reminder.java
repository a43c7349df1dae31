/*
 * Public data holder for a reminder's due time, title, note and priority, plus organization,
 * survey and page references.
 */
package com.welvelia.model;

public class Reminder {

    public long id = 0;
    public long dueAt = 0;
    public String title = null;
    public String note = null;
    public int priority = 0;
    public long createdAt = 0;

    public Reminder() {}
    public long organizationId;
    public int pageSequence;
    public long surveyId;
    public String targetDescription;
    public String targetTitle;
}
