/*
 * Stores one saved answer: the question and choice ids, a value, a comment and a creation time.
 */
package com.welvelia.model;

public class ResultRecord {
    public long id;
    public long questionId;
    public long choiceId;
    public String value;

    public String comment;
    public long createdAt;

    public ResultRecord() {
        this.id = 0;
        this.questionId = 0;
        this.choiceId = 0;
        this.value = null;
        this.createdAt = 0;
        this.comment = null;
    }
}
