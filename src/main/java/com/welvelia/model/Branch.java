/*
 * Plain data record with public fields for a branch entry (ids, names, condition, target and
 * source, ordering and flags), followed by a block of fields named for a live poll: the question,
 * correct and response answers, states and date-time strings. The class has no behaviour. The
 * constructor sets the first block to zero, null or false, and the poll fields keep Java's
 * defaults, which are the same values.
 */
package com.welvelia.model;

public class Branch {
    public long id;
    public long parentId;
    public String name;
    public String title;
    public int depth;
    public int index;

    public int priority;
    public String condition;

    public long targetId;
    public String targetName;
    public long sourceId;
    public String sourceName;
    public String expression;
    public String label;
    public String value;
    /**
     * createdAt and updatedAt are numbers, while the date-time fields further down are kept as
     * strings. Nothing in this class converts between the two, so callers must parse the strings
     * themselves.
     */
    public long createdAt;

    public long updatedAt;
    public boolean enabled;
    public boolean fallback;
    public int order;
    public String note;

    public Branch() {
        this.id = 0;
        this.parentId = 0;
        this.name = null;
        this.title = null;
        this.depth = 0;
        this.index = 0;
        this.priority = 0;
        this.condition = null;
        this.targetId = 0;
        this.targetName = null;
        this.sourceId = 0;
        this.sourceName = null;
        this.expression = null;
        this.label = null;
        this.value = null;
        this.createdAt = 0;
        this.updatedAt = 0;
        this.enabled = false;
        this.fallback = false;
        this.order = 0;
        this.note = null;
    }
    public String answeredDateTime;
    public String closedDateTime;
    public long correctAnswerEnumAnswerId;
    public String correctAnswerOpenText;
    public int eventType;
    public String exceptionDescription;
    public boolean isUserRegistered;
    public String liveDateTime;
    public long livePollId;
    public int numSecsPromoValid;
    public long organizationId;
    public String pollType;
    public String question;
    public long responseEnumAnswerId;
    public String responseOpenText;
    public String responseSentDateTime;
    public int state;
    public String statusText;
    public String targetDescription;
    public String targetTitle;
    public int type;
    public boolean userRegistrationRequired;
    public long winnersAudioId;
    public long winnersPromoIntroPageId;
}
