/*
 * Public-field record for one program item. It carries ids, codes, display text, timing, location,
 * styling, and a long list of calendar, user and target fields, with no behaviour of its own. The
 * constructor sets only the first block of fields; everything declared after it keeps Java's
 * defaults of 0, false or null.
 */
package com.welvelia.model;

public class ProgramItem {
    public long id;
    public String shortCode;
    public String longCode;
    public String extraTitle;
    public String extraText;
    public long groupId;

    public String name;

    public String description;

    public String subtitle;

    public String url;

    public String iconName;
    public String header;
    public String footer;

    public int pageCount;
    public boolean enabled;
    public boolean hidden;
    /**
     * startTime and endTime are strings, while createdAt and updatedAt are longs. The effective,
     * inactive and activity dates further down are also strings, so callers must parse them before
     * comparing.
     */
    public String startTime;
    public String endTime;

    public long createdAt;
    public String category;
    public String author;

    public boolean pinned;

    public String tag;
    public String note;
    public int priority;
    public String version;
    public String path;

    public String token;
    /**
     * latitude and longitude start at 0, which is itself a valid coordinate, so a zero value alone
     * cannot mark a missing position.
     */
    public double latitude;
    public double longitude;

    public int sequence;
    public String title;
    public String caption;

    public boolean locked;

    public String color;
    public int level;

    public boolean active;
    public String key;
    public long updatedAt;
    /**
     * json is raw text; nothing in this class parses it.
     */
    public String json;

    /**
     * shortCode, longCode, extraTitle and extraText are not set here and start null.
     */
    public ProgramItem() {
        this.id = 0;
        this.groupId = 0;
        this.name = null;
        this.description = null;
        this.subtitle = null;
        this.url = null;
        this.iconName = null;
        this.header = null;
        this.footer = null;
        this.pageCount = 0;
        this.enabled = false;
        this.hidden = false;
        this.startTime = null;
        this.endTime = null;
        this.createdAt = 0;
        this.category = null;
        this.author = null;
        this.pinned = false;
        this.tag = null;
        this.note = null;
        this.priority = 0;
        this.version = null;
        this.path = null;
        this.token = null;
        this.latitude = 0;
        this.longitude = 0;
        this.sequence = 0;
        this.title = null;
        this.caption = null;
        this.locked = false;
        this.color = null;
        this.level = 0;
        this.active = false;
        this.key = null;
        this.updatedAt = 0;
        this.json = null;
    }

    public int activeZoneRadius;
    public String activityDate;
    public long activityId;
    public String backgroundColor;
    public String backgroundImage;
    public String backgroundImageFn;
    public String defaultTag;
    public String effectiveFromDate;
    public String effectiveToDate;
    public int eventType;
    public long guideId;
    public boolean hideText;
    public String iconImage;
    public boolean importedIntoCalendar;
    public String inactiveFromDate;
    public String inactiveToDate;
    public boolean isPrivate;
    public long locationId;
    public int numDays;
    public long objectId;
    public long organizationId;
    public String overrideDateTimeText;
    public String overrideTextColor;
    public String publicReference;
    /**
     * recurringDaysSmtwtfs is a plain int that nothing in this class reads or interprets.
     */
    public int recurringDaysSmtwtfs;
    public int repeatDays;
    public boolean savedInCalendar;
    public boolean selected;
    public String subActivitiesTag;
    public boolean suppressText;
    public String tags;
    public String targetDescription;
    public String targetTitle;
    public String textColor;
    public String thumbnailImageFn;
    public String ticketUrl;
    public String timeOverride;
    public boolean topPick;
    public long tourId;
    public String twitterHashTag;
    public boolean useEmbeddedBrowser;
    /**
     * Nothing here ties userField1 to userValue1; readers must pair the fields and values by their
     * number.
     */
    public String userField1;
    public String userField2;
    public String userField3;
    public String userField4;
    public String userValue1;
    public String userValue2;
    public String userValue3;
    public String userValue4;
}
