/*
 * Data holder: the constructor fills the pin's configuration values. label, order, tourId and the
 * highlighted, matched, selected and showTourTitle flags start at Java defaults.
 */
package com.welvelia.model;

import android.graphics.Rect;

/**
 * A pin or area on an intro map (map configuration feed).
 */
public class MapItem {
    public int defaultState;
    public String description;
    public boolean highlighted;
    public boolean included;
    public String label;
    public int level;
    public boolean matched;
    public String name;
    public long objectId;
    public int order;
    /**
     * Kept by reference; changing the passed Rect changes this item's bounds.
     */
    public Rect pinBounds;
    /**
     * The colour is kept as text, not as a parsed colour value.
     */
    public String pinColor;
    public String pinImage;
    public boolean selected;
    public boolean showTourTitle;
    public int tourId;
    public int x;
    public int y;

    public MapItem(String name, String description, int defaultState, String pinColor, int x, int y, int level,
                   boolean included, long objectId, String pinImage, Rect pinBounds) {
        this.name = name;
        this.description = description;
        this.defaultState = defaultState;
        this.pinColor = pinColor;
        this.x = x;
        this.y = y;
        this.level = level;
        this.included = included;
        this.objectId = objectId;
        this.pinImage = pinImage;
        this.pinBounds = pinBounds;
    }
}
