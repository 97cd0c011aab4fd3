// Stand-in for the Mapbox location layer plugin's
// com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerOptions, under the one-letter names of the
// optimised build; it draws nothing and only holds the two colours it is given.
package com.mapbox.mapboxsdk.plugins.locationlayer;

import android.content.Context;

public class LocationLayerOptions {
    private final int backgroundTintColor;
    private final int foregroundTintColor;

    private LocationLayerOptions(Builder builder) {
        backgroundTintColor = builder.backgroundTintColor;
        foregroundTintColor = builder.foregroundTintColor;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int backgroundTintColor;
        private int foregroundTintColor;

        /** c(int): backgroundTintColor(), the colour of the location dot's rim (the caller gives white). */
        public Builder c(int color) {
            backgroundTintColor = color;
            return this;
        }

        /** b(int): foregroundTintColor(), the colour of the location dot (the caller gives blue). */
        public Builder b(int color) {
            foregroundTintColor = color;
            return this;
        }

        /** b(): build(). */
        public LocationLayerOptions b() {
            return new LocationLayerOptions(this);
        }
    }
}
