// Stand-in for Google Maps (play-services-maps) com.google.android.gms.maps.OnMapReadyCallback: not served for support-v4.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
