// Stand-in for Google Maps (play-services-maps) com.google.android.gms.maps.model.Marker: not served for support-v4.
package com.google.android.gms.maps.model;

/** A marker on the in-memory map, made by GoogleMap.addMarker. */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        if (options.getPosition() == null)
            throw new IllegalArgumentException("no position in marker options");
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
