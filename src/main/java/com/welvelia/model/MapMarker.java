/*
 * Public data holder for a map marker's title, geographic position and on-screen pixel point.
 */
package com.welvelia.model;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class MapMarker {

    public String title;
    public LatLng position;
    public Point pixel;

    public MapMarker() {
    }
}
