// Stand-in for Google Maps (play-services-maps) com.google.android.gms.maps.SupportMapFragment: not served for support-v4.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A support fragment holding an empty view where the map would be drawn. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** onMapReady runs on the main thread once the posted call is reached, as with the real map. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // This may be called from any thread. The real fragment throws IllegalStateException
        // unless getMapAsync is called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null)
                    map = new GoogleMap(getContext(), getView());
                callback.onMapReady(map);
            }
        });
    }
}
