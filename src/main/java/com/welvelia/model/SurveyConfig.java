/*
 * Reads survey settings from a JSON object: a minimum password length, and a waitlist block with
 * an enable flag, a font and a button title. Each getter reads its value from json when called;
 * nothing is cached.
 */
package com.welvelia.model;

import org.json.JSONObject;

public class SurveyConfig {
    private static final String TAG = SurveyConfig.class.getSimpleName();
    public JSONObject json;
    /**
     * Returns the configured value if it is at least 7, otherwise 7. optInt reads a missing key as
     * 0, so {"passwordMinNumChars": 5} and {} both give 7, while 10 gives 10.
     */
    public int getPasswordMinNumChars() {
        int res = 7;
        if(json != null) {
            int passwordMinNumChars = json.optInt("passwordMinNumChars");
            if (passwordMinNumChars >= 7) {
                res = passwordMinNumChars;
            }
        }
        return res;
    }
    public SurveyConfig(JSONObject json) {
        this.json = json;
    }
    /**
     * The waitlist methods need json to be non-null. Only an enable value of exactly 1 turns the
     * waitlist on; other numbers, such as 2, give false.
     */
    public boolean isWaitlistEnabled() {
        JSONObject jsonObject = json.optJSONObject("waitlist");
        boolean enabled = false;
        if (jsonObject != null) {
            enabled = (jsonObject.optInt("enable") == 1);
        }
        return enabled;
    }
// The font value holds two parts separated by '/'.
    public CustomFont getWaitlistFont() {
        JSONObject jsonObject = json.optJSONObject("waitlist");
        if (jsonObject != null) {
            String font = jsonObject.optString("font");
            if(font != null && font.length() > 0) {
                // The second part is passed to CustomFont first, so "A/B" gives new
                // CustomFont("B", "A").
                String[] tmpFont = font.split("/");
                return new CustomFont(tmpFont[1], tmpFont[0]);
            }
        }
        return null;
    }
// Get button title from json.
    public String getWaitlistButtonTitle() {
        JSONObject jsonObject = json.optJSONObject("waitlist");
        String buttonTitle = null;
        if (jsonObject != null) {
            // optString returns "" for a missing key. So a waitlist block without buttonTitle
            // gives "", while a missing waitlist block gives null.
            buttonTitle = jsonObject.optString("buttonTitle");
        }
        return buttonTitle;
    }
}
