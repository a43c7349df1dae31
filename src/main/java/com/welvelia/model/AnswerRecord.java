/*
 * Holds one answer as public mutable fields: the question and choice ids, several text forms of
 * the answer, a score and an answered flag, plus audio and file details. Callers read and write
 * the fields directly, and reset() clears the answer fields so a record can be reused.
 */
package com.welvelia.model;

public class AnswerRecord {
    public long questionId;
    public long choiceId;
    public String text;
    public String value;
    public String label;
    public String note;
    public String comment;
    public String source;

    public String rawValue;
    public int score;

    public boolean answered;

    public String extra;

    public AnswerRecord() {
        this.questionId = 0;
        this.choiceId = 0;
        this.text = null;
        this.value = null;
        this.note = null;
        this.score = 0;
        this.answered = false;
        this.label = null;
        this.comment = null;
    }
    /**
     * Sets the ids and score to 0, answered to false, and the text, label, note, comment, extra
     * and source fields to null. rawValue and the audio and file fields declared below are left
     * unchanged, so a reused record still carries their old values.
     */
    public void reset() {
        questionId = 0;
        choiceId = 0;
        text = null;
        value = null;
        note = null;
        score = 0;
        answered = false;
        label = null;
        comment = null;
        answered = false;
        comment = null;
        extra = null;
        source = null;
    }
    public long audioId;
    public int audioType;
    public String binaryDataUrl;
    public String cachedFile;
    public String fileKey;
    public String fileName;
    public boolean isAudioDataLocal;
    public String localAudioData;
    public long objectId;
    public long organizationId;
    public String streamUrl;
    public String targetDescription;
    public String targetTitle;
    public String webAudioUrl;
    public String binaryDataSize;
}
