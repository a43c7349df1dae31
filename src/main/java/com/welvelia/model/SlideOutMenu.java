/*
 * Record holding column fields and derived fields. afterLoad must run after the column fields are
 * filled; until then the derived fields stay null, 0 or false.
 */
package com.welvelia.model;

import com.welvelia.activities.common.Options;

/**
 * A slide-out menu (CM_SLIDEOUTMENU). The table and the feed fill the column fields; afterLoad
 * derives the fields the slide-out menu screen reads from them.
 */
public class SlideOutMenu {
    public long slideOutMenuId;
    public long organizationId;
    public String title;
    public String description;
    public boolean suppressTitleSubtitleText;
    public boolean suppressSubtitleLine;
    public String reverseNavBarColor;
    public int menuFormatType;
    public String menuItemStyle;
    public String iconFN;
    public String customTitleBackgroundImageFN;
    public String backgroundImageFN;
    public String optionsString;
    public boolean showBanner;
    public long bannerId;
    public String ctiImage;
    public String bgImage;
    public String groupName;

    /**
     * The fields from here down are set only by afterLoad.
     */
    public Options options;
    public String subtitle;
    public String titleBackgroundPath;
    public boolean subtitleHidden;
    public String styleName;
    public int backgroundMode;
    public String backgroundFileName;

    public void afterLoad() {
        // A new Options is built from the raw text on every call, replacing any earlier instance.
        options = new Options(optionsString);
        // These are plain copies: later changes to the column fields don't reach them until
        // afterLoad runs again.
        subtitle = description;
        titleBackgroundPath = customTitleBackgroundImageFN;
        subtitleHidden = suppressSubtitleLine;
        styleName = menuItemStyle;
        backgroundMode = menuFormatType;
        backgroundFileName = backgroundImageFN;
    }
}
