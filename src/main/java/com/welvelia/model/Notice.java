/*
 * Public data holder for a notice's title, body, level, dismissal and expiry, alongside survey
 * answer fields such as question ids, answer text and a jump flag.
 */
package com.welvelia.model;

public class Notice {

    public long id = 0;
    public long createdAt = 0;
    public String title = null;
    public String body = null;
    public int level = 0;
    public boolean dismissed = false;
    public long expiresAt = 0;

    public Notice() {}
    public String enumAnswer;
    public boolean jumpOnAnswer;
    public long organizationId;
    public String previousResponseCondition;
    public String questionId;
    public int responseNumber;
    public long surveyEnumAnswerId;
    public long surveyQuestionId;
    public String text;
}
