// Stand-in for Google Maps (play-services-maps) com.google.android.gms.maps.model.MarkerOptions: not served for support-v4.
package com.google.android.gms.maps.model;

/** What a marker to be added shows: position, title and snippet. */
public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng latlng) {
        this.position = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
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
