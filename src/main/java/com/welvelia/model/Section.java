/*
 * Public-field record for one section of content, with its choices, choice summaries and many page
 * display settings. It has no logic.
 */
package com.welvelia.model;

import java.util.Vector;

public class Section {
    public long id;
    public long parentId;
    public String name;
    public String title;
    public int orderIndex;
    public String description;
    public String label;
    public boolean hidden;
    public long createdAt;
    public double weight;
    public String iconName;
    public String helpText;
    public boolean skippable;
    /**
     * choices and summaries start null rather than empty, so callers must check for null before
     * iterating.
     */
    public Vector<Choice> choices;
    public Vector<ChoiceSummary> summaries;
    public boolean complete;
    public String footer;
    /**
     * visible, expanded, required and weight are not set by the constructor; they start as false
     * or 0.
     */
    public boolean visible;
    public boolean expanded;
    public boolean required;

    public Section() {
        this.id = 0;
        this.parentId = 0;
        this.name = null;
        this.title = null;
        this.orderIndex = 0;
        this.description = null;
        this.label = null;
        this.hidden = false;
        this.createdAt = 0;
        this.iconName = null;
        this.helpText = null;
        this.skippable = false;
        this.choices = null;
        this.summaries = null;
        this.complete = false;
        this.footer = null;
    }
    public boolean allowAutoRotate;
    public boolean androidRenderInFullPage;
    /**
     * audios and movies are raw Vectors, so their element type is not checked and each read needs
     * a cast.
     */
    public Vector audios;
    public String buttonBackgroundImageFn;
    public String cbifn;
    public int contentId;
    public String ctifn;
    public String customTitleBackgroundImageFn;
    public long guideId;
    public long htmlPageId;
    public String imageFn;
    public Vector movies;
    public long oid;
    public boolean onlyAllowFlickThru;
    public long organizationId;
    public double overrideSlideShowDelay;
    /**
     * pageId and contentId are ints here, while guideId, htmlPageId and organizationId are longs.
     */
    public int pageId;
    public boolean rifp;
    public String showUrl;
    public boolean startSlideShow;
    public boolean suppressTitleText;
    public String tags;
    public String targetDescription;
    public String targetTitle;
    public int type;
    public boolean useEmbeddedBrowser;
}
