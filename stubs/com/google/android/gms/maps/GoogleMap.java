// Stand-in for Google Maps (play-services-maps) com.google.android.gms.maps.GoogleMap: not served for support-v4.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing: it keeps its markers and camera position in memory, so callers and
 * tests can read what a real renderer would show.
 */
public final class GoogleMap {
    /** Highest zoom a bounds fit goes to (a single point or a tiny box). */
    private static final float MAX_ZOOM = 21.0f;

    private final Context context;
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener infoWindowClickListener;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    GoogleMap(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Throws SecurityException, as the real map does, when the app holds no location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasLocationPermission())
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The map counts as loaded once its view has been laid out: the callback runs after the view's pending layout. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (view == null) {
            callback.onMapLoaded();
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /** No animation: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Stand-in only (no such member on the real map): the markers a renderer would draw, for tests. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** Stand-in only: what a user's tap on the marker's info window would do, for tests. */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick(marker);
    }

    private boolean hasLocationPermission() {
        if (context == null)
            return false;
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    private void apply(CameraUpdate update) {
        if (update.position != null) {
            cameraPosition = update.position;
            return;
        }
        LatLngBounds bounds = update.bounds;
        float zoom = fitZoom(bounds, update.padding);
        cameraPosition = new CameraPosition(bounds.getCenter(), zoom, 0, 0);
    }

    /**
     * Web Mercator zoom at which the bounds fit the view less padding (256 px world at zoom 0).
     * Before the view is laid out its size is unknown and the zoom is left as it was.
     */
    private float fitZoom(LatLngBounds bounds, int padding) {
        int width = view != null ? view.getWidth() - 2 * padding : 0;
        int height = view != null ? view.getHeight() - 2 * padding : 0;
        // The real map throws IllegalStateException when a bounds update is applied before layout.
        // Here the zoom is kept, and apply still moves the target to the bounds' centre.
        if (width <= 0 || height <= 0)
            return cameraPosition.zoom;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0)
            lngSpan += 360.0d;
        double xFraction = lngSpan / 360.0d;
        double yFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = MAX_ZOOM;
        if (xFraction > 0)
            zoom = Math.min(zoom, log2(width / (256.0d * xFraction)));
        if (yFraction > 0)
            zoom = Math.min(zoom, log2(height / (256.0d * yFraction)));
        return (float) Math.max(0.0d, zoom);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878d, Math.min(85.05112878d, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
