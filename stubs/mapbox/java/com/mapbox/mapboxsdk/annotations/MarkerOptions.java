// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.annotations.MarkerOptions; it draws no
// marker and only holds the position.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {
    private LatLng position;

    /** Sets the marker's position. */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
