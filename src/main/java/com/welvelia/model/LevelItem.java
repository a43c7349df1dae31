package com.welvelia.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Vector;

/**
 * A level (floor) of an intro map.
 */
public class LevelItem {
    public boolean alwaysShown;
    public String backgroundColor;
    public String backgroundColorHex;
    public String code;
    public Vector gpsOrigins;
    public int height;
    public long icon;
    public int id;
    public boolean inTour;
    public android.graphics.Rect info;
    public int level;
    public String link;
    public String mapImageName;
    public boolean matched;
    public String name;
    public String originCorner;
    public int scaleX;
    public int scaleY;
    public String sectionGroups;
    public Vector sections;
    public String segmentBackground;
    public String segmentBackgroundHex;
    public String segmentTextColor;
    public String segmentTextHex;
    public boolean selected;
    public boolean showCategories;
    public boolean showLabels;
    public boolean showPoi;
    public boolean showSections;
    public double tolerance;
    public LatLng topLeft;
    public String tourCategories;
    public int width;
    public int x;
    public String xAxisPixels;
    public int y;
    public String yAxisPixels;
    public int zoomFactor;
    public int pixelX;
    public int pixelY;
}
