/*
 * String keys that name customer fields and view, click and rental events, kept in one class so
 * the code that writes an event and the code that reads it use the same spelling.
 */
package com.welvelia.model;

public class EventKeys {
    /**
     * The fields are static but not final, so code can reassign a key at run time, and every later
     * reader then sees the new text.
     */
    public static String FIRST_NAME_KEY = "CUSTOMER_FNAME";
    public static String LAST_NAME_KEY = "CUSTOMER_LNAME";
    public static String EMAIL_KEY = "CUSTOMER_EMAILADDR";
    public static String ZIP_KEY = "CUSTOMER_ZIPCODE";
    public static String PHONE_KEY = "CUSTOMER_PHONENUMBER";
    /**
     * The numbered keys differ only in their final digit. Readers match on the text, not on the
     * Java name.
     */
    public static String USER_VALUES1_KEY = "CUSTOMER_USERVALUES1";
    public static String USER_VALUES2_KEY = "CUSTOMER_USERVALUES2";
    public static String PUBREF_KEY = "CUSTOMER_PUBREF";
    public static String SEAT_KEY = "CUSTOMER_SEAT";
    public static String VISIT_LENGTH_KEY = "CUSTOMER_VISITLENGTH";
    public static String BANNER_VIEW_KEY = "BANNER_VIEW";
    public static String BANNER_CLICKTHRU_KEY = "BANNER_CLICKTHRU";
    public static String IPAGE_VIEW_KEY = "IPAGE_VIEW";
    public static String GPMI_VIEW_KEY = "GPMI_VIEW";
    public static String OBJECT_VIEW_KEY = "OBJECT_VIEW";
    public static String TOUR_VIEW_KEY = "TOUR_VIEW";
    public static String BEGIN_RENTAL_KEY = "BEGIN_RENTAL";
    public static String END_RENTAL_KEY = "END_RENTAL";
    public static String SURVEY_RESULTS_KEY = "SURVEY_RESULTS";
    /**
     * From here the Java names drop the _KEY suffix, and MENU_ITEM_TAPPED holds "GPMI_TAPPED".
     * Code should refer to the field rather than build the text from the field's name.
     */
    public static String BRAND_CODE = "CUSTOMER_BRANDCODE";
    public static String EMPLOYEE_ID = "CUSTOMER_EMPLOYEEID";
    public static String JOB_CODE = "CUSTOMER_JOBCODE";
    public static String MENU_ITEM_TAPPED = "GPMI_TAPPED";
    public static String OPTION_1 = "CUSTOMER_OPTION1";
    public static String OPTION_2 = "CUSTOMER_OPTION2";
    /**
     * REGISTRATION_VALUE_1 to _5 hold texts that end in the same digit, 1 to 5.
     */
    public static String REGISTRATION_VALUE_1 = "CUSTOMER_REGISTRATIONVALUE1";
    public static String REGISTRATION_VALUE_2 = "CUSTOMER_REGISTRATIONVALUE2";
    public static String REGISTRATION_VALUE_3 = "CUSTOMER_REGISTRATIONVALUE3";
    public static String REGISTRATION_VALUE_4 = "CUSTOMER_REGISTRATIONVALUE4";
    public static String REGISTRATION_VALUE_5 = "CUSTOMER_REGISTRATIONVALUE5";
    public static String SESSION_KEY = "CUSTOMER_SESSIONKEY";
}
