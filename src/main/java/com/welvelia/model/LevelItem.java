/*
 * Data holder: the constructor sets name, frame, position, level, icon, link and info. code and
 * the four flags start at 0 and false.
 */
package com.welvelia.model;

import android.graphics.Rect;

/**
 * A level item (section) of an intro map, from the map configuration feed's S element.
 */
public class LevelItem {
    public String name;
    public int frameIndex;
    public int x;
    public int y;
    public int level;
    public long icon;
    public String link;
    /**
     * The rectangle is kept by reference, so later changes to the passed Rect show up here.
     */
    public Rect info;
    public int code;
    public boolean matched;
    public boolean selected;
    public boolean inTour;
    public boolean alwaysShown;

    public LevelItem(String name, int frameIndex, int x, int y, int level, long icon, String link, Rect info) {
        this.name = name;
        this.frameIndex = frameIndex;
        this.x = x;
        this.y = y;
        this.level = level;
        this.icon = icon;
        this.link = link;
        this.info = info;
    }
}
