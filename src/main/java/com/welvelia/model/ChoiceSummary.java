/*
 * Public-field record that pairs a choice id, value and text with a count, plus file, guide and
 * target links. The constructor does not set text, so it starts as Java's null.
 */
package com.welvelia.model;

public class ChoiceSummary {
    public long choiceId;
    public String value;
    public String text;
    public long count;

    public ChoiceSummary() {
        this.choiceId = 0;
        this.value = null;
        this.count = 0;
    }
    public String fileId;
    public long guideId;
    public String label;
    public long movieId;
    public String targetDescription;
    public String targetTitle;
}
