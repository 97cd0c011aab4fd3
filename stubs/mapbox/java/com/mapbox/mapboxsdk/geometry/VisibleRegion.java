// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.geometry.VisibleRegion (the stand-in map
// draws nothing).
package com.mapbox.mapboxsdk.geometry;

/**
 * Holds only latLngBounds, unlike the SDK's VisibleRegion, which also gives the four corner
 * points.
 */
public class VisibleRegion {
    /** The bounds of the part of the map the view shows. */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds bounds) {
        this.latLngBounds = bounds;
    }
}
