/*
 * Data holder: the constructor sets label, default state, level and spacing. id stays 0 and
 * matched false until set.
 */
package com.welvelia.model;

/**
 * A polygon area (group) of an intro map, from the map configuration feed's PF element.
 */
public class PolygonFeature {
    public int defaultState;
    public int id;
    public String label;
    public int level;
    public int spacing;
    public boolean matched;

    public PolygonFeature(String label, int defaultState, int level, int spacing) {
        this.label = label;
        this.defaultState = defaultState;
        this.level = level;
        this.spacing = spacing;
    }
}
