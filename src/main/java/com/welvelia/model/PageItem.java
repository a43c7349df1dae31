/*
 * Public-field record for one page item. It holds target ids, map coordinates, a schedule and many
 * display and event settings. computeFlags derives blank and special from sponsorName and the
 * linked menu item. hasData reports whether the item has a URL or links to any target.
 */
package com.welvelia.model;

import com.welvelia.content.db.GpMenuItem;

public class PageItem {
    public long pageId;
    public String name;
    public String content;
    public long parentId;
    public boolean hidden;
    public int orderIndex;
    public String title;

    public String iconName;
    public String imageUrl;
    public String description;

    public long guideId;
    public long objectId;
    public long tourId;
    public long categoryId;

    public double latitude;
    public double longitude;
    public String iconUrl;
    public int zoom;
    public int level;
    public String key;

    public String label;
    /**
     * schedule and liveNews are both Schedule objects, but the constructor clears only schedule.
     */
    public Schedule schedule;
    public boolean special;
    public boolean blank;

    public long menuItemId;
    public int sortOrder;

    /**
     * blank and special are not set here; they stay false until computeFlags runs.
     */
    public PageItem() {
        this.pageId = 0;
        this.parentId = 0;
        this.name = null;
        this.title = null;
        this.content = null;
        this.hidden = false;
        this.orderIndex = 0;
        this.iconName = null;
        this.iconUrl = null;
        this.imageUrl = null;
        this.latitude = 0;
        this.longitude = 0;
        this.zoom = 0;
        this.level = 0;
        this.description = null;
        this.guideId = 0;
        this.objectId = 0;
        this.tourId = 0;
        this.menuItemId = 0;
        this.categoryId = 0;
        this.sortOrder = 0;
        this.key = null;
        this.label = null;
        this.schedule = null;
    }
    /**
     * The special check loads the menu item, so it costs a lookup whenever menuItemId is non-zero.
     */
    public void computeFlags()
    {
        // An item counts as blank when it has no sponsor name or when that name is "Blank" in any
        // letter case.
        blank = (this.sponsorName == null) || sponsorName.equalsIgnoreCase("Blank");

        // special is reset before the lookup, so an item recomputed after its menuItemId became 0
        // does not keep an earlier true value.
        special = false;
        if(menuItemId != 0) {
            // Only a linked menu item whose type is 35 makes the item special. Any other type, or
            // no menu item at all, leaves special false.
            int category = new GpMenuItem(menuItemId).type;
            special = category == 35;
        }
    }
    /**
     * True when the item has a click-through URL or links to any target id. The name alone does
     * not count.
     */
    public boolean hasData() {
        boolean res = false;
        // For example, an item with only a title and a sponsorName gives false, while the same
        // item with tourId set to 7 gives true.
        res = (this.clickThruUrl != null || guideId != 0 || objectId != 0 || menuItemId != 0 || categoryId != 0 || tourId != 0);
        return res;
    }
    public String getTitle()
    {
        return title;
    }
    public String accountUrl;
    public int activeZoneRadius;
    public long bannerId;
    public String bannerImageFileName;
    public String clickThruUrl;
    public boolean dismissed;
    public String displayRules;
    public String effectiveFromDate;
    public String effectiveToDate;
    public String eventLabel;
    public int eventType;
    public String googleAnalyticsEventLabel;
    public long gpId;
    public int guideLinkId;
    public long htmlPageId;
    public long id;
    public long introPageId;
    public boolean isPushNotification;
    public long launchItemId;
    public Schedule liveNews;
    public long oid;
    public boolean openInBrowser;
    public long organizationId;
    public int promoId;
    public int radius;
    public String showOnVersionsLowerThan;
    public int socialMediaActionType;
    public String sponsorName;
    public int type;
    public String url;
    public boolean useEmbeddedBrowser;
}
