// Stand-in for Google Maps (play-services-maps) com.google.android.gms.maps.CameraUpdate: not served for support-v4.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move, applied by GoogleMap.moveCamera/animateCamera. Made by CameraUpdateFactory. */
public final class CameraUpdate {
    final CameraPosition position;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
