/*
 * Public-field record. Answer bounds are ints with text labels, jump and skip targets are page and
 * question ids that default to 0, and type is an int.
 */
package com.welvelia.model;


/**
 * A survey question (CM_SURVEYQUESTION).
 */
public class SurveyQuestion {
    public String description;
    /**
     * effectiveFrom, effectiveTo and the two Date-named fields are all plain text.
     */
    public String effectiveFrom;
    public String effectiveFromDate;
    public String effectiveTo;
    public String effectiveToDate;
    /**
     * enumeratedAnswers and jumpOnAnswers are single strings; nothing here parses any list inside
     * them.
     */
    public String enumeratedAnswers;
    public String explanationPrompt;
    public String exportPublicReference;
    public String formatStyle;
    public String groupId;
    public long guideId;
    public long id;
    public String jumpOnAnswers;
    public long jumpToSurveyPageId;
    public long jumpToSurveyQuestionId;
    public int maxAnswer;
    public String maxAnswerLabel;
    public int minAnswer;
    public String minAnswerLabel;
    public String option;
    public String options;
    public long organizationId;
    public String position;
    public String prompt;
    public String publicReference;
    public String questionDescription;
    public int questionSequence;
    public String questionText;
    public String skipButtonLabel;
    public long skipToSurveyPageId;
    public long skipToSurveyQuestionId;
    public String subType;
    public String subtitle;
    public long surveyPageId;
    public String targetDescription;
    public String targetTitle;
    public String text;
    public String title;
    public int type;
}
