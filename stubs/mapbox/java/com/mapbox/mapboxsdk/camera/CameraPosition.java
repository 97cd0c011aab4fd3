// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.camera.CameraPosition (the stand-in map
// draws nothing; it has neither tilt nor bearing).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CameraPosition)) {
            return false;
        }
        CameraPosition position = (CameraPosition) other;
        return target.getLatitude() == position.target.getLatitude() && target.getLongitude() == position.target.getLongitude() && zoom == position.zoom;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(target.getLatitude()) * 31 * 31 + Double.hashCode(target.getLongitude()) * 31 + Double.hashCode(zoom);
    }
}
