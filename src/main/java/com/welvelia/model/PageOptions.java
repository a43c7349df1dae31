/*
 * Settings for one page, held as public fields plus an options JSON string that is parsed when
 * first needed. Each query method reads one flag, or the page type, from an Options object. That
 * object is built from optionsJson on the first query and then kept in options. So optionsJson
 * must be set before the first query, and later changes to it are not seen unless options is set
 * back to null.
 */
package com.welvelia.model;

import com.welvelia.activities.common.Options;

public class PageOptions {
    private static final String TAG = PageOptions.class.getSimpleName();

    public long id;
    public long parentId;
    public String name;
    public String title;
    public int rank;

    public String subtitle;
    public String footer;
    public String header;
    public long createdAt;
    public String label;

    public long updatedAt;
    public boolean required;
    public boolean hidden;
    public boolean editable;
    public boolean readOnly;
    public String tag;
    public int orderIndex;
    public String iconName;
    public int columns;
    public String helpText;
    public int rows;
    public String color;
    public int weight;
    public String url;
    public String imageUrl;
    public long expiresAt;
    public int depth;
    public String note;
    public String category;
    public boolean enabled;
    public String theme;
    public String style;
    public String align;
    public String size;
    /**
     * type is a boxed Integer that starts null, so unboxing it to an int before it is set throws a
     * NullPointerException.
     */
    public Integer type;
    public String language;
    public String locale;
    public boolean visible;
    public boolean active;
    public long sequence;
    public int priority;
    public boolean locked;

    /**
     * The JSON text behind the query methods. It is parsed once into options. optionsString,
     * declared further down, is a separate field that none of these methods read.
     */
    public String optionsJson;

    public String summary;
    public String description;
    public String script;
    public String template;
    /**
     * The parsed form of optionsJson. The constructor leaves it null, so the first query method
     * that runs builds it, and all later queries share that one object.
     */
    public Options options;
    public boolean dirty;
    /**
     * Fields declared after the methods are not set here and keep Java's defaults of 0, false or
     * null.
     */
    public PageOptions()
    {
        this.id = 0;
        this.parentId = 0;
        this.name = null;
        this.title = null;
        this.rank = 0;
        this.subtitle = null;
        this.footer = null;
        this.header = null;
        this.createdAt = 0;
        this.label = null;
        this.updatedAt = 0;
        this.required = false;
        this.hidden = false;
        this.editable = false;
        this.readOnly = false;
        this.tag = null;
        this.orderIndex = 0;
        this.iconName = null;
        this.columns = 0;
        this.helpText = null;
        this.rows = 0;
        this.color = null;
        this.weight = 0;
        this.url = null;
        this.imageUrl = null;
        this.expiresAt = 0;
        this.depth = 0;
        this.note = null;
        this.category = null;
        this.enabled = false;
        this.theme = null;
        this.style = null;
        this.align = null;
        this.size = null;
        this.type = null;
        this.language = null;
        this.locale = null;
        this.visible = false;
        this.active = false;
        this.sequence = 0;
        this.priority = 0;
        this.locked = false;
        this.optionsJson = null;
        this.summary = null;
        this.description = null;
        this.script = null;
        this.template = null;
        this.options = null;
        this.dirty = false;
    }
    /**
     * Each flag method returns what Options.getBooleanValue reports for its key. How a missing key
     * is treated is up to Options, not to this class.
     */
    public boolean isSuppressNextOrDone() {
        if(options == null) {
            options = new Options(optionsJson);
        }
        return options.getBooleanValue("SuppressNextOrDone");
    }
    public boolean isSignUp() {
        if(options == null) {
            options = new Options(optionsJson);
        }
        return options.getBooleanValue("SignUp");
    }
    public boolean isFullPage() {
        if(options == null) {
            options = new Options(optionsJson);
        }
        return options.getBooleanValue("FullPage");
    }
    public boolean isDoNotUseDefaultFields() {
        if(options == null) {
            options = new Options(optionsJson);
        }
        return options.getBooleanValue("DoNotUseDefaultFields");
    }
    /**
     * Reads the RatnerPageType entry. isPageTypeUnset tests for a null result, and the three
     * page-type checks below compare against it.
     */
    private String getPageType() {
        if(options == null) {
            options = new Options(optionsJson);
        }
        return options.getStringValue("RatnerPageType");
    }
    public boolean isPageTypeUnset() {
        return (getPageType() == null);
    }
    /**
     * The comparison ignores case, so "profile" and "PROFILE" both match. A missing page type
     * returns false instead of failing on null.
     */
    public boolean isProfilePage() {
        boolean res = false;
        String pageType = getPageType();
        if(pageType != null) {
            res = pageType.equalsIgnoreCase("Profile");
        }
        return res;
    }
    /**
     * Works like isProfilePage but matches "Register" in any letter case, and gives false when no
     * page type is set.
     */
    public boolean isRegisterPage() {
        boolean res = false;
        String pageType = getPageType();
        if(pageType != null) {
            res = pageType.equalsIgnoreCase("Register");
        }
        return res;
    }
    /**
     * Matches "SignOut" in any letter case. "Sign Out" with a space does not match.
     */
    public boolean isSignOutPage() {
        boolean res = false;
        String pageType = getPageType();
        if(pageType != null) {
            res = pageType.equalsIgnoreCase("SignOut");
        }
        return res;
    }
    public String allFieldsTextColor;
    public String backgroundImageFn;
    public String barCodeImage;
    public String bifn;
    public boolean capturePhoneNumber;
    public boolean capturePostalCode;
    public String clickThruUrl;
    public boolean contestPromoAlwaysValid;
    public String contestPromoExpirationDateTime;
    public String ctIfn;
    public String customTitleBackgroundImageFn;
    public String date;
    public String effectiveFromDate;
    public String effectiveToDate;
    public boolean entryRequired;
    public int eventType;
    /**
     * Four numbered slots, each with a text and an int type. Nothing in this class checks or
     * relates the values across slots.
     */
    public String field1Text;
    public int field1Type;
    public String field2Text;
    public int field2Type;
    public String field3Text;
    public int field3Type;
    public String field4Text;
    public int field4Type;
    public String googleAnalyticsScreenName;
    public long guideId;
    public long htmlPageId;
    public long introPageId;
    /**
     * Six numbered map image names and six map file names, levels 1 to 6, stored separately.
     * Nothing here links level N to mapFileN.
     */
    public String level1MapImageFn;
    public String level2MapImageFn;
    public String level3MapImageFn;
    public String level4MapImageFn;
    public String level5MapImageFn;
    public String level6MapImageFn;
    public String mapFile1;
    public String mapFile2;
    public String mapFile3;
    public String mapFile4;
    public String mapFile5;
    public String mapFile6;
    public long oid;
    public String optionsString;
    public long organizationId;
    public String overrideMarbleImageFn;
    public String overridePulsatingRingColor;
    public boolean reverseNavBarColor;
    public boolean showBanner;
    public boolean suppressSubtitleLine;
    public boolean suppressTitleSubtitleText;
    public long surveyId;
    public String targetDescription;
    public String targetTitle;
    public int uhph;
    public long upperHtmlPageId;
    public int upperHtmlSectionHeight;
    public boolean useEmbeddedBrowser;
    public String validationData;
    public String visitLengthOverrideList;
}
