// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.geometry.VisibleRegion, under the
// one-letter names of the optimised build (the stand-in map draws nothing).
package com.mapbox.mapboxsdk.geometry;

public class VisibleRegion {
    /** e: latLngBounds, the bounds of the part of the map the view shows. */
    public final LatLngBounds e;

    public VisibleRegion(LatLngBounds bounds) {
        this.e = bounds;
    }
}
