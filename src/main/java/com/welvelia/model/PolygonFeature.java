package com.welvelia.model;

/**
 * A polygon area of an intro map.
 */
public class PolygonFeature {
    public int defaultState;
    public int id;
    public String label;
    public int level;
    public boolean matched;
}
