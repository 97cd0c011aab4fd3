// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.geometry.LatLngBounds, under the
// one-letter names of the optimised build (the stand-in map draws nothing).
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final double north;
    private final double south;
    private final double east;
    private final double west;

    private LatLngBounds(double north, double south, double east, double west) {
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
    }

    /** b(): getLatNorth(), the northern edge. */
    public double b() {
        return north;
    }

    /** c(): getLatSouth(), the southern edge. */
    public double c() {
        return south;
    }

    /** d(): getLonEast(), the eastern edge. */
    public double d() {
        return east;
    }

    /** e(): getLonWest(), the western edge. */
    public double e() {
        return west;
    }

    public static final class Builder {
        private double north = Double.NaN;
        private double south;
        private double east;
        private double west;

        public Builder include(LatLng latLng) {
            if (Double.isNaN(north)) {
                north = south = latLng.a();
                east = west = latLng.b();
            } else {
                north = Math.max(north, latLng.a());
                south = Math.min(south, latLng.a());
                east = Math.max(east, latLng.b());
                west = Math.min(west, latLng.b());
            }
            return this;
        }

        /** The smallest bounds holding every included point; one point gives a bounds of no size. */
        public LatLngBounds build() {
            if (Double.isNaN(north)) {
                throw new IllegalStateException("Cannot create a LatLngBounds from no point");
            }
            return new LatLngBounds(north, south, east, west);
        }
    }
}
