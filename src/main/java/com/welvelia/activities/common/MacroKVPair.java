/*
 * One macro step: a key naming its kind (Tab, MenuItemID or ObjectIndex) and a string value.
 */
package com.welvelia.activities.common;

public class MacroKVPair {
    public String key;
    public String value;

    public final static String Key_Tab = "Tab";
    public final static String Key_MenuItemID = "MenuItemID";
    public static final String Key_ObjectIndex = "ObjectIndex";

    //parameterized ctor
    public MacroKVPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Exact, case-sensitive comparison; the key must not be null.
     */
    public boolean doesKeyMatch(String mkey) {
        return this.key.equals(mkey);
    }
}
