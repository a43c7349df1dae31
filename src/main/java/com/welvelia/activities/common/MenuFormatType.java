/*
 * Integer codes for menu layouts, plus two converters from stored format numbers to these codes,
 * each falling back to TABLE.
 */
package com.welvelia.activities.common;

public class MenuFormatType {

    public final static int NOT_CONFIGURED = 0;
    public final static int TABLE = 1;
    public final static int IMAGE = 2;
    public final static int UPPERIMAGE_LOWERTABLE = 3;
    public final static int HTMLPAGE_MENU = 4;
    public final static int UPPERHTMLPAGE_LOWERTABLE = 5;
    public final static int CAROUSEL = 6;

    /**
     * Tab types 1 to 4 map to codes of the same value, but 5 maps to CAROUSEL (6). Any other
     * value, such as 0, gives TABLE.
     */
    public static int convertTabMFT2MenuFormatType(int tabType) {
        int menuFormatType = MenuFormatType.TABLE;

        switch (tabType) {
            case 1:
                menuFormatType = MenuFormatType.TABLE;
                break;
            case 2:
                menuFormatType = MenuFormatType.IMAGE;
                break;
            case 3:
                menuFormatType = MenuFormatType.UPPERIMAGE_LOWERTABLE;
                break;
            case 4:
                menuFormatType = MenuFormatType.HTMLPAGE_MENU;
                break;
            case 5:
                menuFormatType = MenuFormatType.CAROUSEL;
                break;

        }

        return menuFormatType;
    }

    /**
     * Checked in priority order: a submenu type of 1 gives HTMLPAGE_MENU; otherwise a nonzero HTML
     * page id gives UPPERHTMLPAGE_LOWERTABLE. Otherwise any non-null image URL, even an empty one,
     * gives UPPERIMAGE_LOWERTABLE, and anything else gives TABLE.
     */
    public static int convertSubMenuMFT2MenuFormatType(
            int subMenuMenuFormatType, long htmlPageID, String imageUrl) {
        int menuFormatType = MenuFormatType.TABLE;
        if (subMenuMenuFormatType == 1) {
            menuFormatType = MenuFormatType.HTMLPAGE_MENU;
        }

        else if (htmlPageID != 0) {
            menuFormatType = MenuFormatType.UPPERHTMLPAGE_LOWERTABLE;
        }

        else if (imageUrl != null) {
            menuFormatType = MenuFormatType.UPPERIMAGE_LOWERTABLE;
        }

        return menuFormatType;
    }

}
