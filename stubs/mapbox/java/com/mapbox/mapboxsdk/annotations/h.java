// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.annotations.MarkerOptions, named h in the
// optimised build; it draws no marker and only holds the position.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class h {
    private LatLng position;

    /** a(LatLng): position(), sets the marker's position. */
    public h a(LatLng position) {
        this.position = position;
        return this;
    }

    /** c(): getPosition(). */
    public LatLng c() {
        return position;
    }
}
