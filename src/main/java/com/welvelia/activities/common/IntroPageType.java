/*
 * Integer codes for intro-page types, stored as the value of each navigation entry and switched on
 * by MultiProgram to pick an activity.
 */
package com.welvelia.activities.common;

public class IntroPageType {
    public final static int WELCOME = 0;

    public final static int OPT_IN = 1;

    public final static int GET_EMAIL_ADDRESS = 2;

    public final static int VISIT_LENGTH = 3;

    public final static int TEAM_GET_SEAT = 4;

    public final static int SURVEY = 5;

    public final static int MAP = 6;

    public final static int INFORMATION = 7;

    public final static int PROMOTION = 8;

    public final static int GUIDE = 9;

    public final static int CONTESTPROMOTION = 10;

    public final static int SEARCH_FOR_STORE = 11;

    /**
     * Not a stored page type; getNextIntroPageDicEntry generates an entry of this type once the
     * sequence is exhausted.
     */
    public final static int TABBAR = 1000;


}
