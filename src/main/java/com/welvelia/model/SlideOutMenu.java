package com.welvelia.model;

/**
 * A slide-out menu (CM_SLIDEOUTMENU).
 */
public class SlideOutMenu {
    public String backgroundFileName;
    public String backgroundImageFN;
    public String backgroundMode;
    public long bannerId;
    public String bgImage;
    public String ctiImage;
    public String customTitleBackgroundImageFN;
    public String description;
    public String fontName;
    public String fontType;
    public String groupName;
    public String iconFN;
    public String iconFileName;
    public long id;
    public int menuFormatType;
    public String menuItemStyle;
    public String message;
    public String option;
    public String options;
    public long organizationId;
    public String reverseNavBarColor;
    public String showBadge;
    public boolean showBanner;
    public String showStatus;
    public long slideOutMenuId;
    public String sslEnabled;
    public String styleName;
    public String subtitle;
    public String subtitleHidden;
    public boolean suppressSubtitleLine;
    public boolean suppressTitleSubtitleText;
    public String title;
    public String titleBackgroundPath;
}
