// Stand-in for the Mapbox Maps SDK's com.mapbox.mapboxsdk.geometry.LatLngBounds (the stand-in map
// draws nothing).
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

    /** The northern edge. */
    public double getLatNorth() {
        return north;
    }

    /** The southern edge. */
    public double getLatSouth() {
        return south;
    }

    /** The eastern edge. */
    public double getLonEast() {
        return east;
    }

    /** The western edge. */
    public double getLonWest() {
        return west;
    }

    public static final class Builder {
        private double north = Double.NaN;
        private double south;
        private double east;
        private double west;

        public Builder include(LatLng latLng) {
            if (Double.isNaN(north)) {
                north = south = latLng.getLatitude();
                east = west = latLng.getLongitude();
            } else {
                north = Math.max(north, latLng.getLatitude());
                south = Math.min(south, latLng.getLatitude());
                east = Math.max(east, latLng.getLongitude());
                west = Math.min(west, latLng.getLongitude());
            }
            return this;
        }

        /** The smallest bounds holding every included point; one point gives a bounds of no size. */
        public LatLngBounds build() {
            // The SDK's builder throws InvalidLatLngBoundsException for fewer than two points;
            // this stub accepts one.
            if (Double.isNaN(north)) {
                throw new IllegalStateException("Cannot create a LatLngBounds from no point");
            }
            return new LatLngBounds(north, south, east, west);
        }
    }
}
